// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (plain; a player's account id and name).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
    /** The id an offline-mode server gives a name. */
    public static GameProfile offline(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), name);
    }
}
