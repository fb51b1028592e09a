package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;

/** Fishes until a count is reached. (Members only; the behaviour comes with its issue.) */
public class FishProcess {
    public boolean allowElytra;
    public BlockPos storagePos;
    public int storageRadius;
    private EntityPlayerMPFake player;

    public FishProcess(EntityPlayerMPFake player, int count) {
        this.player = player;
    }

    public void tick() {}
    public boolean isDone() { return true; }
    public void cancel() {}
    public String describe() { return "fishing"; }
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
}
