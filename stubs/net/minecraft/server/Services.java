// Stand-in for Minecraft's net.minecraft.server.Services (plain; the server's look-up services the mod calls).
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
