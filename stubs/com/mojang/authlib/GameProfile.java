// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile (plain; a player's account id and name).
package com.mojang.authlib;

import java.util.UUID;

/**
 * Holds no properties map, unlike authlib's GameProfile.
 */
public record GameProfile(UUID id, String name) {
}
