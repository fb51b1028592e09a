// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance (plain; members the mod calls).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity: which, for how many ticks (-1 for ever), and how strong (0 is level I). */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    public int getDuration() { return duration; }

    public int getAmplifier() { return amplifier; }

    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }

    /** One tick passes; false once the effect has run out. */
    public boolean tick() {
        // Only counts the duration down, while the game's tick takes the entity and also applies
        // the effect to it.
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    @Override public String toString() { return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
