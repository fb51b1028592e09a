package mobius.bcb;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mobius.bcb.control.TakeControlSession;
import mobius.bcb.screen.BotInventoryScreenHandler;
import mobius.bcb.workflow.WorkflowRecorder;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaritoneCarpetBotMod implements ModInitializer {
    public static final String MOD_ID = "baritone-carpet-bot-mod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        BotRegistry.register();
        BotCommand.register();
        EasyControls.register();
        ChatInput.register();
        WorkflowRecorder.register();
        SchematicPackets.registerTypes();
        // END_SERVER_TICK listeners run in registration order. Take-control sessions tick before
        // menus, chat input, chains and the join counter below.
        ServerTickEvents.END_SERVER_TICK.register(TakeControlSession::tickAll);
        ServerTickEvents.END_SERVER_TICK.register(BotMenu::tickAll);
        ServerTickEvents.END_SERVER_TICK.register(ChatInput::tick);
        ServerTickEvents.END_SERVER_TICK.register(ChainRunner::tickAll);
        // Let the take-control session decide whether a controlling operator may die.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            // Returning false cancels the death. Only players in an active take-control session
            // are affected.
            if (entity instanceof ServerPlayer sp
                && TakeControlSession.isControlling(sp.getUUID())) {
                return TakeControlSession.onOperatorWouldDie(sp);
            }
            return true;
        });
        // Bot-inventory screen handler setup (server side).
        BotInventoryScreenHandler.initServer();

        // Schematic upload receiver.
        SchematicPackets.registerServerReceiver();

        // On close, trim slots appended to the player's inventory menu back to the base count.
        ScreenPackets.registerTypes();
        ServerPlayNetworking.registerGlobalReceiver(
            ScreenPackets.CloseBotInvPayload.ID,
            (payload, ctx) -> ctx.server().execute(() -> {
                ServerPlayer sp = ctx.player();
                InventoryMenu menu = sp.inventoryMenu;
                // The count comes from the client. A value below the menu's own 46 slots (result,
                // 2x2 grid, armour, 36 inventory slots, offhand) or an oversized value changes
                // nothing, and an equal value removes no slots.
                int base = payload.baseSlotCount();
                // Only trim when the base count is within the current slot count.
                if (base >= 46 && base <= menu.slots.size()) {
                    while (menu.slots.size() > base) menu.slots.remove(menu.slots.size() - 1);
                }
            }));

        // Count ticks since join for each player:
        //   - from 20 ticks on, if the client can receive schematic requests, refresh its
        //     schematic cache and request its file list (once).
        //   - at 60 ticks without the channel, show the install message if enabled.
        Map<UUID, Integer> joinTicks = new ConcurrentHashMap<>();
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A rejoin resets the counter to 0.
            joinTicks.put(handler.player.getUUID(), 0);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            joinTicks.remove(handler.player.getUUID());
            // The cached schematic data is cleared together with the counter, so a reconnect
            // starts fresh.
            SchematicPackets.clearCache(handler.player.getUUID());
            // End any active take-control session silently.
            if (TakeControlSession.isControlling(handler.player.getUUID())) {
                TakeControlSession.stop(handler.player, "silent");
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Only players with an entry, added on join and removed on disconnect, are
                // counted.
                joinTicks.computeIfPresent(p.getUUID(), (uuid, t) -> {
                    // Re-check can-send each tick so clients are detected once negotiation finishes.
                    boolean can = ServerPlayNetworking.canSend(p, SchematicPackets.RequestPayload.ID);
                    if (t >= 20 && can) {
                        SchematicPackets.clearCache(uuid);
                        SchematicPackets.requestFileList(p);
                        return null; // one-shot: the entry is dropped until the next join
                    }
                    // The counter passes 60 exactly once per join, so the message is sent at most
                    // once. If the channel appears first, the entry is dropped and no message is
                    // sent.
                    if (t == 60 && !can && AutomataConfig.showInstallMsg() && AutomataConfig.chatOutput()) {
                        p.sendSystemMessage(Component.literal(
                            "\u00a7c[M\u00f6bius Automata] \u00a77This server has The M\u00f6bius Automata installed. "
                            + "Install the mod to your client to use /bot build with your schematics and use the openInv command properly."));
                    }
                    // Capped at 200, the counter stays bounded for clients that never gain the
                    // channel. Their entry remains until disconnect.
                    return t < 200 ? t + 1 : 200;
                });
            }
        });
        // Load server-local registries and config.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // These need the running server for its world path, so they run at start rather than
            // during mod init.
            PortalRegistry.init(server);
            GroupRegistry.init(server);
            ChainStore.init(server);
            AutomataConfig.init(server);
        });

        // Register nether and end portal blocks found in loaded chunks.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk, generated) -> scanChunkForPortals(world, chunk));

        LOGGER.info("BCB initialised");
    }

    private static void scanChunkForPortals(ServerLevel world, LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        // Section i starts at minY + 16 * i. With minY -64, section 5 starts at y 16.
        int minY = world.getMinY();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection sec = sections[i];
            if (sec == null || sec.hasOnlyAir()) continue;
            boolean hasNether = false, hasEnd = false;
            // The first pass only checks for presence and stops once both kinds are seen. Sections
            // with no portal block skip the second pass.
            scan:
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        Block b = sec.getBlockState(x, y, z).getBlock();
                        if (b == Blocks.NETHER_PORTAL) hasNether = true;
                        else if (b == Blocks.END_PORTAL) hasEnd = true;
                        if (hasNether && hasEnd) break scan;
                    }
                }
            }
            if (!hasNether && !hasEnd) continue;
            int baseX = chunk.getPos().getMinBlockX();
            int baseY = minY + i * 16;
            int baseZ = chunk.getPos().getMinBlockZ();
            // Every portal block is registered at its own world position, so a portal of 6 blocks
            // gives 6 registrations.
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        Block b = sec.getBlockState(x, y, z).getBlock();
                        if (b == Blocks.NETHER_PORTAL) {
                            PortalRegistry.registerNetherPortal(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        } else if (b == Blocks.END_PORTAL) {
                            PortalRegistry.registerEndPortal(new BlockPos(baseX + x, baseY + y, baseZ + z));
                        }
                    }
                }
            }
        }
    }
}
