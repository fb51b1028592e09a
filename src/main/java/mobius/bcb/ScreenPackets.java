/*
 * Defines the custom payloads that tell a client to open a bot menu or a bot inventory screen, and
 * that let the client report the inventory screen closing. registerTypes binds each payload's
 * codec to its direction, and send pushes the inventory payload to a single viewer. ClientState
 * holds two static values the client side can keep between receiving the open payload and showing
 * the screen.
 */
package mobius.bcb;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Play-phase packets for opening and closing bot screens.
 */
public final class ScreenPackets {

    private ScreenPackets() {}

    /**
     * Names a bot and a page as two UTF strings, written and read in that order.
     */
    public record OpenBotMenuPayload(String bot, String page)
            implements CustomPacketPayload {
        public static final Type<OpenBotMenuPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "open_bot_menu"));
        public static final StreamCodec<FriendlyByteBuf, OpenBotMenuPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> { buf.writeUtf(p.bot()); buf.writeUtf(p.page()); },
                        buf -> new OpenBotMenuPayload(buf.readUtf(), buf.readUtf()));
        @Override public Type<OpenBotMenuPayload> type() { return ID; }
    }

    /**
     * Three fixed 4-byte ints in the order bot entity id, sync id, base slot count; encoder and
     * decoder must keep that order.
     */
    public record OpenBotInvPayload(int botEntityId, int syncId, int baseSlotCount)
            implements CustomPacketPayload {
        public static final Type<OpenBotInvPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "open_bot_inv"));
        public static final StreamCodec<FriendlyByteBuf, OpenBotInvPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> { buf.writeInt(p.botEntityId()); buf.writeInt(p.syncId()); buf.writeInt(p.baseSlotCount()); },
                        buf -> new OpenBotInvPayload(buf.readInt(), buf.readInt(), buf.readInt()));
        @Override public Type<OpenBotInvPayload> type() { return ID; }
    }

    /** Client → server: the bot inventory screen was closed. */
    public record CloseBotInvPayload(int baseSlotCount) implements CustomPacketPayload {
        public static final Type<CloseBotInvPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "close_bot_inv"));
        /**
         * Sends only the base slot count back to the server.
         */
        public static final StreamCodec<FriendlyByteBuf, CloseBotInvPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> buf.writeInt(p.baseSlotCount()),
                        buf -> new CloseBotInvPayload(buf.readInt()));
        @Override public Type<CloseBotInvPayload> type() { return ID; }
    }

    /** Registers the payload types. */
    public static void registerTypes() {
        // The open payloads are clientbound and the close payload serverbound, matching which side
        // sends each.
        PayloadTypeRegistry.clientboundPlay().register(OpenBotInvPayload.ID, OpenBotInvPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenBotMenuPayload.ID, OpenBotMenuPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CloseBotInvPayload.ID, CloseBotInvPayload.CODEC);
    }

    /**
     * Send {@link OpenBotInvPayload} to one viewer so their client opens the inventory screen.
     */
    public static void send(ServerPlayer viewer, int botEntityId, int syncId, int baseSlotCount) {
        // Reaches only this one viewer; the ids and slot count are passed through unchanged.
        ServerPlayNetworking.send(viewer, new OpenBotInvPayload(botEntityId, syncId, baseSlotCount));
    }

    /**
     * Client-side pending state for the bot inventory screen.
     */
    public static final class ClientState {
        /**
         * -1 marks that no open payload is waiting; these are plain static fields shared across
         * the whole process.
         */
        public static int pendingBotEntityId = -1;
        public static int pendingSyncId      = -1;
        private ClientState() {}
    }
}
