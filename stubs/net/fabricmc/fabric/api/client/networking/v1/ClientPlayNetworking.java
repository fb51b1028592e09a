// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (plain; in-process delivery).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Client side of the mod's payloads; the client is {@link Minecraft#getInstance()}, playing as its {@code player}. */
public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    /** False when a receiver for this type was already registered. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Delivers the payload, through its codec, to the server receiver with this client's player. */
    public static void send(CustomPacketPayload payload) {
        // The payload is encoded, decoded and handed straight to ServerPlayNetworking on this
        // thread, where Fabric's send writes it to the client's connection.
        CustomPacketPayload copy = PayloadTypeRegistry.serverboundPlay().transfer(payload, new FriendlyByteBuf());
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) throw new IllegalStateException("Cannot send payloads while not in game");
        ServerPlayNetworking.receive(client.player, copy);
    }

    /** Called by ServerPlayNetworking: hands a payload that reached {@code client} to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft client, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler == null) return;
        // The handler runs at once on the calling thread; Fabric runs play payload handlers on the
        // client's main thread.
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return client; }
            @Override public ServerPlayer player() { return client.player; }
            @Override public PacketSender responseSender() { return ClientPlayNetworking::send; }
        });
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        /** In-process, the client's player is the server-side player it plays. */
        ServerPlayer player();

        PacketSender responseSender();
    }
}
