/*
 * Moves schematic files and file listings from a player's client to the server over custom
 * play-phase payloads. The server sends a RequestPayload naming a file, and the client answers
 * with an UploadPayload. The upload receiver either turns a listing reply into the per-player
 * fileCache or hands file bytes to the callback that requestFromClient parked in pending.
 * registerTypes binds the codecs these sends and receivers use, and both maps are
 * ConcurrentHashMaps keyed by player UUID.
 */
package mobius.bcb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lets the server request a schematic file from a specific player's client.
 *
 * <p>Usage: call {@link #requestFromClient(ServerPlayer, String, BiConsumer)}.
 * The callback fires on the server main thread with the filename and the raw bytes.</p>
 */
public final class SchematicPackets {

    private SchematicPackets() {}

    // One outstanding request per player at a time.
    private static final Map<UUID, BiConsumer<String, byte[]>> pending = new ConcurrentHashMap<>();

    /** Per-player cache of the last known schematic file listing. */
    private static final Map<UUID, List<String>> fileCache = new ConcurrentHashMap<>();

    /**
     * Drops only the cached listing; a pending file callback for the same player stays in place.
     */
    public static void clearCache(UUID uuid) { fileCache.remove(uuid); }

    /**
     * Returns the last listing stored for the player, or an empty list when none has arrived.
     */
    public static List<String> getCachedFiles(ServerPlayer player) {
        return fileCache.getOrDefault(player.getUUID(), Collections.emptyList());
    }

    /**
     * Request a specific file from the player's client.
     *
     * @param player   target player
     * @param filename filename to fetch
     * @param callback called on the server main thread; receives {@code (filename, bytes)}.
     */
    public static void requestFromClient(ServerPlayer player,
                                         String filename, BiConsumer<String, byte[]> callback) {
        // If the client has not registered the request channel, this returns without storing the
        // callback, so the callback never runs.
        if (!ServerPlayNetworking.canSend(player, RequestPayload.ID)) return;
        // Stored before sending so the reply always finds its callback; a newer request for the
        // same player replaces the older callback, which then never runs.
        pending.put(player.getUUID(), callback);
        ServerPlayNetworking.send(player, new RequestPayload(filename));
    }

    /** Send a list request to a player. */
    public static void requestFileList(ServerPlayer player) {
        // Uses the reserved filename "__LIST__"; the reply updates fileCache instead of firing any
        // pending callback.
        if (ServerPlayNetworking.canSend(player, RequestPayload.ID))
            ServerPlayNetworking.send(player, new RequestPayload("__LIST__"));
    }

    // ── Payload types ─────────────────────────────────────────────────────────

    /** Server → client: request the client to send back its file listing. */
    public record ListRequestPayload() implements CustomPacketPayload {
        public static final Type<ListRequestPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_list_req"));
        public static final StreamCodec<FriendlyByteBuf, ListRequestPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> {}, buf -> new ListRequestPayload());
        @Override public Type<ListRequestPayload> type() { return ID; }
    }

    /** Client → server: reply with the list of available schematic filenames. */
    public record ListResponsePayload(List<String> filenames) implements CustomPacketPayload {
        public static final Type<ListResponsePayload> ID = new Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_list_resp"));
        public static final StreamCodec<FriendlyByteBuf, ListResponsePayload> CODEC =
                StreamCodec.ofMember(
                    (p, buf) -> { buf.writeVarInt(p.filenames().size()); for (String f : p.filenames()) buf.writeUtf(f, 512); },
                    buf -> { int n = buf.readVarInt(); List<String> out = new ArrayList<>(); for (int i=0;i<n;i++) out.add(buf.readUtf(512)); return new ListResponsePayload(out); }
                );
        @Override public Type<ListResponsePayload> type() { return ID; }
    }

    /** Server → client: "please send this file", or the listing for {@code "__LIST__"}. */
    public record RequestPayload(String filename) implements CustomPacketPayload {
        public static final Type<RequestPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_request"));
        public static final StreamCodec<FriendlyByteBuf, RequestPayload> CODEC =
                StreamCodec.ofMember((p, buf) -> buf.writeUtf(p.filename()), buf -> new RequestPayload(buf.readUtf()));
        @Override public Type<RequestPayload> type() { return ID; }
    }

    /**
     * Client → server: the requested file's bytes.
     * When the filename is {@code "__LIST__"} the bytes are a newline-separated file listing.
     */
    public record UploadPayload(String filename, byte[] bytes) implements CustomPacketPayload {
        public static final Type<UploadPayload> ID =
                new Type<>(Identifier.fromNamespaceAndPath("bcb", "schematic_upload"));
        public static final StreamCodec<FriendlyByteBuf, UploadPayload> CODEC =
                StreamCodec.ofMember(
                        (p, buf) -> { buf.writeUtf(p.filename()); buf.writeByteArray(p.bytes()); },
                        buf -> new UploadPayload(buf.readUtf(), buf.readByteArray()));
        @Override public Type<UploadPayload> type() { return ID; }
    }

    // ── Registration ──────────────────────────────────────────────────────────

    public static void registerTypes() {
        // Clientbound entries are the server-to-client payloads and serverbound the
        // client-to-server ones, so each type can only travel in its registered direction.
        PayloadTypeRegistry.clientboundPlay().register(RequestPayload.ID, RequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ListRequestPayload.ID, ListRequestPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UploadPayload.ID, UploadPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ListResponsePayload.ID, ListResponsePayload.CODEC);
    }

    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(UploadPayload.ID, (payload, context) -> {
            // A listing sent as an upload: the bytes are decoded as UTF-8, split on newlines and
            // blank lines dropped, so "a\n\nb\n" caches the two names a and b.
            if ("__LIST__".equals(payload.filename())) {
                // List response sent as an upload
                String joined = new String(payload.bytes(), StandardCharsets.UTF_8);
                List<String> names = new ArrayList<>();
                for (String n : joined.split("\n")) if (!n.isBlank()) names.add(n);
                fileCache.put(context.player().getUUID(), names);
                // Returns without touching pending, so a file request in flight stays outstanding.
                return;
            }
            // remove makes each callback one-shot; an upload with no pending request is ignored.
            BiConsumer<String, byte[]> cb = pending.remove(context.player().getUUID());
            // The callback is queued onto the server's executor rather than run inside the packet
            // handler.
            if (cb != null) context.server().execute(() -> cb.accept(payload.filename(), payload.bytes()));
        });
        ServerPlayNetworking.registerGlobalReceiver(ListResponsePayload.ID, (payload, context) -> {
            // Stores the decoded list as it is, replacing any earlier listing for the player.
            fileCache.put(context.player().getUUID(), payload.filenames());
        });
    }

}
