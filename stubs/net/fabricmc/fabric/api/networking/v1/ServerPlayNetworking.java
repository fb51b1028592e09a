// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (plain; in-process delivery).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the mod's payloads. A payload goes to the player's in-process client (the
 * {@code client} of its connection) and only when that client has the mod ({@code clientHasMod}).
 */
public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** False when a receiver for this type was already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True only if the player's client has the mod and listens for this type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Minecraft client = clientOf(player);
        return client != null && ClientPlayNetworking.hasReceiver(type);
    }

    /** Delivers the payload, through its codec, to the receiver on the player's client; dropped without one. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().transfer(payload, new FriendlyByteBuf());
        Minecraft client = clientOf(player);
        // Delivery here is synchronous and in-process. The payload reaches only the connection's
        // own client, and only when the player's clientHasMod is set. Otherwise it is encoded and
        // then dropped.
        if (client != null) ClientPlayNetworking.receive(client, copy);
    }

    /** Called by ClientPlayNetworking: hands a payload from the client of {@code player} to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        // A payload with no server receiver is ignored silently in this stub.
        if (handler == null) return;
        MinecraftServer server = player.level().getServer();
        // The handler runs on the caller's thread here, with no hand-off to the server thread.
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return server; }
            @Override public ServerPlayer player() { return player; }
            @Override public PacketSender responseSender() { return p -> send(player, p); }
        });
    }

    /** The player's in-process client if it has the mod, else null. */
    private static Minecraft clientOf(ServerPlayer player) {
        if (player == null || !player.clientHasMod || player.connection == null) return null;
        return player.connection.client;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
