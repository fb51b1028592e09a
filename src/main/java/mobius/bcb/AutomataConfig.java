package mobius.bcb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-local configuration persisted at
 *   {world}/data/bcb/config.nbt
 * Holds two flags: whether players see the "install Automata" chat message
 * on join, and whether the mod sends chat output. Both default to {@code true}.
 */
public final class AutomataConfig {
    private AutomataConfig() {}

    private static boolean showInstallMsg = true;
    /** When false, the mod stops sending chat messages (including the install reminder). Default true. */
    private static boolean chatOutput = true;
    /**
     * This stays null until init runs. Setters used before that change only the in-memory flags,
     * and save skips writing.
     */
    private static MinecraftServer server;

    public static void init(MinecraftServer s) {
        server = s;
        load();
    }

    public static boolean showInstallMsg() { return showInstallMsg; }

    public static void setShowInstallMsg(boolean v) {
        showInstallMsg = v;
        save();
    }

    public static boolean chatOutput() { return chatOutput; }

    public static void setChatOutput(boolean v) {
        chatOutput = v;
        save();
    }

    private static Path path() {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("bcb");
        // A failure here is ignored, so the later read or write reports the error.
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve("config.nbt");
    }

    private static void load() {
        if (server == null) return;
        try {
            Path p = path();
            // The flags are static, so they go back to their defaults first: with no file, a later
            // server in the same process does not inherit values from the previous one.
            showInstallMsg = true;
            chatOutput = true;
            if (!Files.exists(p)) return;
            CompoundTag nbt = NbtIo.read(p);
            if (nbt == null) return;
            // A missing key falls back to true.
            showInstallMsg = nbt.getBoolean("showInstallMsg").orElse(true);
            chatOutput     = nbt.getBoolean("chatOutput").orElse(true);
        } catch (Exception ignored) {
            // Corrupt or unreadable data - keep defaults.
        }
    }

    private static void save() {
        if (server == null) return;
        CompoundTag nbt = new CompoundTag();
        nbt.putBoolean("showInstallMsg", showInstallMsg);
        nbt.putBoolean("chatOutput", chatOutput);
        try {
            NbtIo.write(nbt, path());
        } catch (IOException e) {
            // A failed write is only logged. The in-memory flag keeps the new value for this
            // session.
            BaritoneCarpetBotMod.LOGGER.warn("config save failed: {}", e.getMessage());
        }
    }
}
