package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

import net.minecraft.core.BlockPos;

/** Goes to a goal in another dimension through a known portal. (Members only; the behaviour comes with its issue.) */
public class DimensionalGotoProcess {
    public enum TargetDimension { NETHER, END, OVERWORLD }

    public boolean allowElytra, allowTrident, announceArrival;
    private EntityPlayerMPFake player;

    public DimensionalGotoProcess(EntityPlayerMPFake player, BlockPos goal, TargetDimension dim, int tolerance) {
        this.player = player;
    }

    public void setAllowElytra(boolean allow) { this.allowElytra = allow; }
    public void tick() {}
    public boolean isDone() { return false; }
    public boolean isFailed() { return true; }
    public void cancel() {}
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public boolean isElytraFlying() { return false; }
}
