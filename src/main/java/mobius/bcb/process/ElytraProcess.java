package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;

/** Flies to a far goal with an elytra. (Members only; the behaviour comes with its issue.) */
public class ElytraProcess {
    private final EntityPlayerMPFake player;
    private BlockPos goal;

    public ElytraProcess(EntityPlayerMPFake player, BlockPos goal) {
        this.player = player;
        this.goal = goal;
    }

    public static boolean hasElytraAndFireworks(EntityPlayerMPFake player) { return false; }

    public void setGoal(BlockPos goal) { this.goal = goal; }
    public void tick() {}
    public boolean isDone() { return false; }
    public boolean isFailed() { return true; }
    public void cancel() {}
}
