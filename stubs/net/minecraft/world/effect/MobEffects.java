// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (plain; members the mod calls).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The effects, as registry holders. */
public final class MobEffects {
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost");
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing");
    public static final Holder<MobEffect> LEVITATION = register("levitation");

    private static Holder<MobEffect> register(String name) {
        // Registers a bare MobEffect, while the game's effects carry a category, a colour and
        // attribute modifiers.
        return BuiltInRegistries.MOB_EFFECT.registerForHolder(Identifier.withDefaultNamespace(name), new MobEffect());
    }

    private MobEffects() {}
}
