/*
 * Stores one recording, made of sampled poses and block interactions, and moves it to and from an
 * NBT file at world/data/bcb/workflows/<owner UUID>/<sanitized name>.nbt. save() quantizes each
 * frame into parallel arrays: positions to thousandths of a block, yaw and pitch to hundredths of
 * a degree packed into one int, and sneak and sprint as bit flags. load() reverses this and
 * supplies defaults for missing tags. Both methods sanitize the name the same way, so names that
 * differ only in replaced characters share one file.
 */
package mobius.bcb.workflow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import mobius.bcb.BaritoneCarpetBotMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.storage.LevelResource;

/**
 * A recorded sequence of poses and actions, saved per owner as NBT in the world folder.
 *
 * <p>Poses are quantized and stored as parallel int arrays.
 */
public class Workflow {
  public String name;
  public UUID owner;
  /**
   * A dimension id string, written as is. load() falls back to minecraft:overworld when it is
   * missing.
   */
  public String dim;

  /** A sampled pose. */
  public record Frame(
      double x, double y, double z, float yaw, float pitch, boolean sneak, boolean sprint) {}

  /** An item movement: item id and count. */
  public record Transfer(String item, int count) {}

  /**
   * A recorded interaction at a block position, with the item involved, a count and any item
   * transfers that came with it.
   */
  public record Action(
      int tick,
      int kind,
      int bx,
      int by,
      int bz,
      int face,
      String item,
      int count,
      List<Transfer> transfers) {
    /**
     * Shorthand for a single interaction with a count of 1 and no transfers.
     */
    public Action(int tick, int kind, int bx, int by, int bz, int face, String item) {
      this(tick, kind, bx, by, bz, face, item, 1, List.of());
    }

    /**
     * Shorthand for a count of 1 with the given transfers.
     */
    public Action(
        int tick,
        int kind,
        int bx,
        int by,
        int bz,
        int face,
        String item,
        List<Transfer> transfers) {
      this(tick, kind, bx, by, bz, face, item, 1, transfers);
    }
  }

  /**
   * Frames are stored in recording order; frame i maps to index i of each parallel array in the
   * file.
   */
  public final List<Frame> frames = new ArrayList<>();
  public final List<Action> actions = new ArrayList<>();

  /**
   * Each call creates the owner's folder if needed. A failure here is swallowed and shows up later
   * as a failed write or an empty listing.
   */
  private static Path dir(
      MinecraftServer server, UUID owner) {
    Path d =
        server
            .getWorldPath(LevelResource.ROOT)
            .resolve("data")
            .resolve("bcb")
            .resolve("workflows")
            .resolve(owner.toString());
    try {
      Files.createDirectories(d);
    } catch (IOException ignored) {
    }
    return d;
  }

  private static String sanitize(String n) {
    // Each character outside letters, digits, underscore and hyphen becomes an underscore, so "my
    // farm.v2" turns into "my_farm_v2".
    return n.replaceAll("[^A-Za-z0-9_-]", "_");
  }

  public void save(MinecraftServer server) {
    CompoundTag nbt = new CompoundTag();
    nbt.putString("name", name);
    nbt.putString("owner", owner.toString());
    nbt.putString("dim", dim);

    // Frames go into parallel arrays rather than a list of compounds.
    int n = frames.size();
    int[] px = new int[n],
        py = new int[n],
        pz = new int[n],
        look = new int[n];
    byte[] flags = new byte[n];
    for (int i = 0; i < n; i++) {
      Frame f = frames.get(i);
      // Rounds to the nearest thousandth of a block, so x = 100.4567 is stored as 100457. An int
      // caps coordinates at about ±2.1 million blocks.
      px[i] = (int) Math.round(f.x() * 1000);
      py[i] = (int) Math.round(f.y() * 1000);
      pz[i] = (int) Math.round(f.z() * 1000);
      // Yaw is wrapped to ±180 before scaling, then truncated and masked to 16 bits, so -90.5
      // becomes -9050 and then 0xDCA6. Pitch is not wrapped. Masking it keeps its sign bits from
      // overwriting the yaw half in the OR.
      int yaw100 = ((int) (Mth.wrapDegrees(f.yaw()) * 100f)) & 0xFFFF;
      int pitch100 = ((int) (f.pitch() * 100f)) & 0xFFFF;
      look[i] = (yaw100 << 16) | pitch100; // 16 bits each covers ±327 degrees at 1/100
      // Bit 0 is sneak and bit 1 is sprint. load() tests the same bits.
      flags[i] = (byte) ((f.sneak() ? 1 : 0) | (f.sprint() ? 2 : 0));
    }
    nbt.putIntArray("px", px);
    nbt.putIntArray("py", py);
    nbt.putIntArray("pz", pz);
    nbt.putIntArray("look", look);
    nbt.putByteArray("flags", flags);

    ListTag acts = new ListTag();
    for (Action a : actions) {
      CompoundTag c = new CompoundTag();
      c.putInt("t", a.tick());
      c.putInt("k", a.kind());
      c.putInt("x", a.bx());
      c.putInt("y", a.by());
      c.putInt("z", a.bz());
      c.putInt("f", a.face());
      c.putString("i", a.item());
      // The count is written only when it differs from 1, which works because load() reads a
      // missing "n" as 1.
      if (a.count() != 1) c.putInt("n", a.count());
      // The transfer list is omitted when empty, and load() then reads an empty list.
      if (!a.transfers().isEmpty()) {
        ListTag tr = new ListTag();
        for (Transfer t : a.transfers()) {
          CompoundTag tc = new CompoundTag();
          tc.putString("i", t.item());
          tc.putInt("c", t.count());
          tr.add(tc);
        }
        c.put("tr", tr);
      }
      acts.add(c);
    }
    nbt.put("actions", acts);
    try {
      // A write error is only logged, so the caller gets no signal that the save failed.
      NbtIo.write(nbt, dir(server, owner).resolve(sanitize(name) + ".nbt"));
    } catch (IOException e) {
      BaritoneCarpetBotMod.LOGGER.warn("workflow save failed: " + e.getMessage());
    }
  }

  public static Workflow load(
      MinecraftServer server, UUID owner, String name) {
    // The path is built exactly as in save(), so the same name resolves to the same file.
    Path p = dir(server, owner).resolve(sanitize(name) + ".nbt");
    if (!Files.exists(p)) return null;
    try {
      CompoundTag nbt = NbtIo.read(p);
      if (nbt == null) return null;
      Workflow w = new Workflow();
      // The name stored in the file is preferred over the argument, which may be the sanitized
      // form.
      w.name = nbt.getString("name").orElse(name);
      w.owner = owner;
      w.dim = nbt.getString("dim").orElse("minecraft:overworld");
      int[] px = nbt.getIntArray("px").orElse(new int[0]),
          py = nbt.getIntArray("py").orElse(new int[0]),
          pz = nbt.getIntArray("pz").orElse(new int[0]),
          look = nbt.getIntArray("look").orElse(new int[0]);
      byte[] flags = nbt.getByteArray("flags").orElse(new byte[0]);
      // The frame count comes from px. If look or flags is shorter, the index exception is caught
      // below and the whole load returns null.
      for (int i = 0; i < px.length; i++) {
        // The short cast sign-extends each 16-bit half, so 0xDCA6 returns to -9050 and then to
        // -90.5 degrees.
        float yaw = ((short) ((look[i] >> 16) & 0xFFFF)) / 100f;
        float pitch = ((short) (look[i] & 0xFFFF)) / 100f;
        w.frames.add(
            new Frame(
                px[i] / 1000.0,
                py[i] / 1000.0,
                pz[i] / 1000.0,
                yaw,
                pitch,
                (flags[i] & 1) != 0,
                (flags[i] & 2) != 0));
      }
      ListTag acts = nbt.getListOrEmpty("actions");
      for (int i = 0; i < acts.size(); i++) {
        CompoundTag c = acts.getCompoundOrEmpty(i);
        List<Transfer> transfers = new ArrayList<>();
        ListTag tr = c.getListOrEmpty("tr");
        for (int j = 0; j < tr.size(); j++) {
          CompoundTag tc = tr.getCompoundOrEmpty(j);
          transfers.add(
              new Transfer(
                  tc.getString("i").orElse("minecraft:air"), tc.getInt("c").orElse(0)));
        }
        w.actions.add(
            new Action(
                c.getInt("t").orElse(0),
                c.getInt("k").orElse(0),
                c.getInt("x").orElse(0),
                c.getInt("y").orElse(0),
                c.getInt("z").orElse(0),
                c.getInt("f").orElse(1),
                c.getString("i").orElse("minecraft:air"),
                c.getInt("n").orElse(1),
                transfers));
      }
      return w;
    } catch (Exception e) {
      // Any read or parse failure is reported only as null, the same result as a missing file.
      return null;
    }
  }

  public static List<String> list(
      MinecraftServer server, UUID owner) {
    List<String> out = new ArrayList<>();
    // Returns the file stems, which are the sanitized names, so passing one to load() finds the
    // same file. The order is whatever Files.list yields, and an I/O error gives a partial or
    // empty list.
    try (Stream<Path> s = Files.list(dir(server, owner))) {
      s.filter(f -> f.getFileName().toString().endsWith(".nbt"))
          .forEach(f -> out.add(f.getFileName().toString().replaceAll("\\.nbt$", "")));
    } catch (IOException ignored) {
    }
    return out;
  }
}
