// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (plain; members the mod calls).
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", false, true);
    public static final Fluid WATER = new Fluid("water", true, false);
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water", false, false);
    public static final Fluid LAVA = new Fluid("lava", true, false);
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava", false, false);

    static {
        WATER.sameKind = FLOWING_WATER;
        FLOWING_WATER.sameKind = WATER;
        LAVA.sameKind = FLOWING_LAVA;
        FLOWING_LAVA.sameKind = LAVA;
        // Fluid tags are filled in code in this stub; in Minecraft they are loaded from data
        // packs.
        FluidTags.WATER.add(WATER, FLOWING_WATER);
        FluidTags.LAVA.add(LAVA, FLOWING_LAVA);
        Registry.register(BuiltInRegistries.FLUID, "empty", EMPTY);
        Registry.register(BuiltInRegistries.FLUID, "water", WATER);
        Registry.register(BuiltInRegistries.FLUID, "flowing_water", FLOWING_WATER);
        Registry.register(BuiltInRegistries.FLUID, "lava", LAVA);
        Registry.register(BuiltInRegistries.FLUID, "flowing_lava", FLOWING_LAVA);
    }

    private Fluids() {}
}
