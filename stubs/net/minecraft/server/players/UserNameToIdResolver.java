// Stand-in for Minecraft's net.minecraft.server.players.UserNameToIdResolver (plain; members the mod calls).
package net.minecraft.server.players;

import java.util.Optional;

/** Finds the account of a name among those the server has seen. */
public interface UserNameToIdResolver {
    Optional<NameAndId> get(String name);

    void add(NameAndId who);
}
