// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (plain; members the mod calls).
package net.minecraft.world.effect;

/** A kind of status effect; registered in BuiltInRegistries.MOB_EFFECT by MobEffects. */
public class MobEffect {
}
