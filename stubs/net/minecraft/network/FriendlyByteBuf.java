// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf (plain growable byte buffer; members the codecs call).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Bytes written at the end and read from the front, big-endian like the game's buffers. */
public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf() {}

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeByte(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("read past the end of the buffer");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        for (byte b : bytes) writeByte(b);
        return this;
    }

    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("need " + n + " bytes, have " + readableBytes());
        byte[] out = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return out;
    }

    public FriendlyByteBuf writeInt(int v) {
        return writeByte(v >>> 24).writeByte(v >>> 16).writeByte(v >>> 8).writeByte(v);
    }

    public int readInt() {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    /** 7 bits a byte, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int readVarInt() {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() {
        return readBytes(readVarInt());
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }

    /** Length-prefixed UTF-8; refuses strings longer than maxLength characters. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Here a long string throws IllegalArgumentException and only characters are counted;
        // Minecraft's buffer throws an EncoderException and also limits the encoded byte length.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (" + s.length() + " > " + maxLength + ")");
        return writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public String readUtf() { return readUtf(32767); }

    public String readUtf(int maxLength) {
        // Here the whole array is read before the check, which throws IllegalStateException;
        // Minecraft's buffer checks the byte length first and throws a DecoderException.
        String s = new String(readByteArray(), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("String too big (" + s.length() + " > " + maxLength + ")");
        return s;
    }
}
