// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (plain; members the mod calls).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reads and writes the NBT binary format: a root compound as id byte 10, an empty name, then its payload;
 * big-endian numbers and modified UTF-8 strings. "Compressed" means gzip.
 */
public final class NbtIo {
    // Accounting costs: a fixed amount per tag, plus per element or character.
    private static final int TAG_COST = 8, ENTRY_COST = 16;

    /** An uncompressed file; null when it does not exist. */
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (InputStream in = Files.newInputStream(path)) {
            return read(new DataInputStream(new BufferedInputStream(in)), NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (readAnyTag(in, accounter) instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * The given stream is not closed here; Minecraft's method reads through a stream it closes,
     * which also closes this one.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    /** An uncompressed file; missing parent folders are made. */
    public static void write(CompoundTag tag, Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
            write(tag, out);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeAnyTag(tag, out); }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    /**
     * Here gzip is finished but the given stream stays open; Minecraft's method writes through a
     * stream it closes, which also closes this one.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        GZIPOutputStream gz = new GZIPOutputStream(out);
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(gz));
        write(tag, data);
        data.flush();
        gz.finish();
    }

    /** A named root tag; the name is empty. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() == Tag.TAG_END) return;
        out.writeUTF("");
        tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        return readPayload(type, in, accounter);
    }

    /**
     * Strings, arrays, lists and compounds cost less here than in Minecraft's NbtIo, which charges
     * larger fixed amounts per tag and per entry, so the same data uses up less of the quota here.
     */
    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_END: acc.accountBytes(TAG_COST); return EndTag.INSTANCE;
            case Tag.TAG_BYTE: acc.accountBytes(TAG_COST + 1); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(TAG_COST + 2); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(TAG_COST + 4); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(TAG_COST + 8); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(TAG_COST + 4); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(TAG_COST + 8); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readString(in, acc));
            case Tag.TAG_BYTE_ARRAY: {
                int n = readLength(in, acc, 1);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int n = readLength(in, acc, 4);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                int n = readLength(in, acc, 8);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                byte elem = in.readByte();
                int n = readLength(in, acc, 4);
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, acc));
                acc.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(TAG_COST);
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = readString(in, acc);
                    acc.accountBytes(ENTRY_COST);
                    c.put(key, readPayload(t, in, acc));
                }
                acc.popDepth();
                return c;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static String readString(DataInput in, NbtAccounter acc) throws IOException {
        String s = in.readUTF();
        acc.accountBytes(TAG_COST + 2L * s.length());
        return s;
    }

    /** Reads an array or list length and accounts its elements before they are allocated. */
    private static int readLength(DataInput in, NbtAccounter acc, int perElement) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative length: " + n);
        acc.accountBytes(TAG_COST + (long) perElement * n);
        return n;
    }

    private NbtIo() {}
}
