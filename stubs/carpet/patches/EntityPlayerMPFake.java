// Stand-in for Carpet's carpet.patches.EntityPlayerMPFake (plain; members the mod calls).
package carpet.patches;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A server-side player with no client, driven through its action pack. */
public class EntityPlayerMPFake extends ServerPlayer {

    protected EntityPlayerMPFake(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile, net.minecraft.server.level.ClientInformation.createDefault());
    }

    /**
     * Asks for a fake player; it joins on the next server tick (not at all if the dimension is
     * unknown or a player of that name is online). Its saved data, if any, is loaded, then it is
     * put at the given place, rotation and game mode.
     */
    public static boolean createFake(String username, MinecraftServer server, Vec3 pos, double yaw, double pitch,
            ResourceKey<Level> dimensionId, GameType gamemode, boolean flying) {
        ServerLevel level = server.getLevel(dimensionId);
        if (level == null) return false;
        server.tell(() -> {
            if (server.getPlayerList().getPlayerByName(username) != null) return;
            // Carpet looks the name up in the server's profile cache, so a known account keeps its
            // UUID and skin; this stub always uses the offline-mode UUID.
            EntityPlayerMPFake fake = new EntityPlayerMPFake(server, level, new GameProfile(offlineUUID(username), username));
            new ServerGamePacketListenerImpl(server, fake);
            server.getPlayerList().placeNewPlayer(fake);
            fake.teleportTo(level, pos.x, pos.y, pos.z, (float) yaw, (float) pitch);
            fake.setHealth(20.0F);
            fake.gameMode.changeGameModeForPlayer(gamemode);
            fake.getAbilities().flying = flying;
        });
        return true;
    }

    /** The UUID an offline-mode server gives that name. */
    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Logs the fake player out: its data is saved and it leaves the player list and the level. */
    @Override
    public void kill(ServerLevel level) {
        if (server.getPlayerList().getPlayer(getUUID()) == this) server.getPlayerList().remove(this);
    }

    /** A fake player cannot respawn: after dying (dropping its things) it logs out. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        kill(level());
    }
}
