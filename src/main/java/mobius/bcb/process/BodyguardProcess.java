package mobius.bcb.process;

import carpet.patches.EntityPlayerMPFake;

/** Follows a player and defends them. (Members only; the behaviour comes with its issue.) */
public class BodyguardProcess {
    public boolean allowBow, allowElytra;
    private EntityPlayerMPFake player;
    private final String protectee;

    public BodyguardProcess(EntityPlayerMPFake player, String protectee) {
        this.player = player;
        this.protectee = protectee;
    }

    public void tick() {}
    public boolean isDone() { return true; }
    public void cancel() {}
    public void updatePlayer(EntityPlayerMPFake p) { this.player = p; }
    public boolean isOfflineMode() { return true; }
    public String getProtecteeName() { return protectee; }
    public boolean isElytraFlying() { return false; }
    public boolean isPursuing() { return false; }
    public boolean isCatchingUp() { return false; }
}
