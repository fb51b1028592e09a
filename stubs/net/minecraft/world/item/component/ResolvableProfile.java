// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile (plain; a head's owner profile).
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

public record ResolvableProfile(GameProfile profile) {
    public static ResolvableProfile createResolved(GameProfile profile) {
        return new ResolvableProfile(profile);
    }
}
