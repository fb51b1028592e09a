package mobius.bcb.process;

import java.util.UUID;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;

/** Hunts a mob type or a player. (Members only; the behaviour comes with its issue.) */
public class HuntProcess {
    public boolean allowElytra, allowSpear, allowMace, allowBow, allowTrident;
    private EntityPlayerMPFake player;

    public HuntProcess(EntityPlayerMPFake player, String target, boolean isPlayer) {
        this.player = player;
    }

    public void tick() {}
    public boolean isDone() { return true; }
    public void cancel() {}
    public String describe() { return "hunting"; }
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public UUID getHuntedUuid() { return null; }
    public BlockPos getCurrentTarget() { return null; }
    public boolean isElytraFlying() { return false; }
    public boolean isSpearCharging() { return false; }
    public boolean isPursuing() { return false; }
    public boolean isMaceSmashing() { return false; }
    public boolean isCatchingUp() { return false; }
}
