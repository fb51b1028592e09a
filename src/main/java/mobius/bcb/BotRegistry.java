/*
 * Keeps a registry of fake-player bots keyed by name and drives them once per server tick. spawn
 * asks Carpet to create the fake player and records a pending entry, because the player only shows
 * up in the player list later. After register hooks the end-of-tick event, each tick promotes
 * pending names whose fake player has appeared into BotController entries, or gives up after the
 * retries run out. The same tick then drops dead bots, rebinds controllers to the current entity
 * and ticks every bot that is not under manual control. Both maps are static and shared by every
 * method here.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mobius.bcb.control.TakeControlSession;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BotRegistry {
    /**
     * Bots that are fully registered, keyed by player name.
     */
    private static final Map<String, BotController> bots = new HashMap<>();
    /**
     * Spawns that have been requested but whose fake player has not yet been seen. An entry leaves
     * this map when it is promoted, when its retries run out, or when the bot is killed.
     */
    private static final Map<String, PendingSpawn> pending = new HashMap<>();
    
    private record PendingSpawn(String name, int retriesLeft, UUID ownerUuid) {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(BotRegistry::onServerTick);
    }

    /**
     * Order matters here: promotion runs first, so a bot registered this tick is also ticked in
     * the loop below during the same call.
     */
    private static void onServerTick(MinecraftServer server) {
        pending.entrySet().removeIf(entry -> {
            String name = entry.getKey();
            PendingSpawn ps = entry.getValue();
            // Only a Carpet fake player counts, so a real player with the same name never promotes
            // the entry.
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            if (player instanceof EntityPlayerMPFake fake) {
                BotSettings settings = new BotSettings(name, server);
                if (ps.ownerUuid() != null) {
                    ServerPlayer owner = server.getPlayerList().getPlayer(ps.ownerUuid());
                    // The owner's display name is null when that owner is not online at
                    // registration time.
                    settings.setOwner(ps.ownerUuid(), owner == null ? null : owner.getName().getString());
                }
                bots.put(name, new BotController(fake, settings));
                BotUtils.broadcast(fake, "§c[Möbius Automata] §7Bot '" + name + "' ready");
                return true;
            }
            // retriesLeft starts at 40 and drops by one on each tick the player is missing. The
            // entry is checked at 40, 39, and so on down to 0, which gives 41 ticks before failure
            // is reported.
            if (ps.retriesLeft() <= 0) {
                if (AutomataConfig.chatOutput()) server.getPlayerList().getPlayers().forEach(p ->
                    p.sendSystemMessage(Component.literal("§c[Möbius Automata] §7Failed to register bot '" + name + "'")));
                BaritoneCarpetBotMod.LOGGER.warn("[Möbius Automata] Failed to register bot '{}'", name);
                return true;
            }
            // Replaces the value in place through the entry while iterating, which a HashMap entry
            // set allows inside removeIf.
            entry.setValue(new PendingSpawn(name, ps.retriesLeft() - 1, ps.ownerUuid()));
            return false;
        });

        // Notifies TakeControlSession before a dead bot is dropped, so any control session on it
        // can be ended.
        bots.entrySet().removeIf(e -> {
            if (!e.getValue().isAlive()) {
                TakeControlSession.onBotRemoved(e.getKey(), server);
                return true;
            }
            return false;
        });
        
        for (Map.Entry<String, BotController> entry : bots.entrySet()) {
            BotController bot = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayerByName(entry.getKey());
            // The player list can hold a different entity object under the same name, so the
            // controller is pointed at the current one.
            if (player instanceof EntityPlayerMPFake fake && fake != bot.getPlayer()) {
                bot.updatePlayer(fake);
            }
            // Bots under manual control are kept but skip their own tick.
            if (!bot.isControlled) {
                bot.tick(server);
            }
        }
    }

    public static void spawn(String name, ServerLevel world, Vec3 pos, double yaw, double pitch, UUID ownerUuid) {
        // A name that is already registered or pending is silently ignored.
        if (bots.containsKey(name) || pending.containsKey(name)) return;
        ResourceKey<Level> dimension = world.dimension();
        EntityPlayerMPFake.createFake(name, world.getServer(), pos, yaw, pitch, dimension, GameType.SURVIVAL, false);
        pending.put(name, new PendingSpawn(name, 40, ownerUuid));
    }

    /**
     * Cancels the controller's work before killing the entity. Unknown names are a no-op.
     */
    public static void kill(String name) {
        pending.remove(name);
        BotController bot = bots.remove(name);
        if (bot != null) {
            bot.cancel();
            EntityPlayerMPFake fake = bot.getPlayer();
            fake.kill(fake.level());
        }
    }

    /**
     * Linear scan by reference identity, returning null when the entity is not a registered bot.
     */
    public static Map.Entry<String, BotController> entryFor(Entity e) {
        for (var en : bots.entrySet()) if (en.getValue().getPlayer() == e) return en;
        return null;
    }

    public static BotController get(String name) {
        return bots.get(name);
    }

    /**
     * Also true for bots that are still pending, unlike isReady.
     */
    public static boolean has(String name) { return bots.containsKey(name) || pending.containsKey(name); }

    public static boolean isReady(String name) { return bots.containsKey(name); }

    /**
     * Read-only view that still reflects later changes to the live map.
     */
    public static Map<String, BotController> getAll() { return Collections.unmodifiableMap(bots); }
}
