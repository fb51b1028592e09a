// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser (plain; members the mod calls).
package net.minecraft.world.entity;

/** Someone who opens a container: a living entity. */
public interface ContainerUser {
}
