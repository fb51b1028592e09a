// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (plain; members the mod calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid kind: water or lava, each as a source and a flowing variant; nothing flows here. */
public class Fluid {
    private final String name;
    private final boolean source;
    private final FluidState defaultState;
    Fluid sameKind;

    Fluid(String name, boolean source, boolean empty) {
        this.name = name;
        this.source = source;
        this.defaultState = new FluidState(this, empty ? 0 : 8, source);
    }

    public FluidState defaultFluidState() { return defaultState; }

    /** Flowing variant with the given amount (1..8). */
    public FluidState getFlowing(int amount, boolean falling) {
        Fluid f = source ? sameKind : this;
        // The falling flag is ignored and the amount is clamped to 1..8 in this stub; Minecraft
        // keeps falling as a property of the flowing fluid's state.
        return new FluidState(f, Math.max(1, Math.min(8, amount)), false);
    }

    public boolean isSame(Fluid other) { return other == this || other == sameKind; }

    public boolean is(TagKey<Fluid> t) { return t.contains(this); }

    @Override
    public String toString() { return name; }
}
