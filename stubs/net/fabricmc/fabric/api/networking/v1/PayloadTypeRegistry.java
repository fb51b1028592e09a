// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry (plain; members the mod calls).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The codecs of the payload types of one direction; every payload sent goes through its codec. */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");

    private final String direction;
    private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super B, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Server to client. */
    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    /** Client to server. */
    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    /**
     * This stub's register returns nothing, where Fabric API's register returns the payload's
     * TypeAndCodec. Registering a type twice throws, as in Fabric API.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type, codec) != null)
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + direction);
    }

    /** Writes the payload with its codec into a fresh buffer and reads it back, as the wire would. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload, B buf) {
        // Fabric API has no transfer method. Here a sent payload is encoded and decoded again in
        // memory instead of crossing a network. A type with no codec throws.
        StreamCodec<? super B, T> codec = (StreamCodec<? super B, T>) codecs.get(payload.type());
        if (codec == null)
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered " + direction);
        codec.encode(buf, payload);
        T copy = codec.decode(buf);
        if (buf.readableBytes() != 0)
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return copy;
    }
}
