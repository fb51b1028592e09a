// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (plain; members the mod calls).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own packet body, known by its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}
}
