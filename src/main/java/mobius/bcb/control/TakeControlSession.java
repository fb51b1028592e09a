package mobius.bcb.control;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** An operator driving a bot directly. (Members only; the behaviour comes with its issue.) */
public final class TakeControlSession {
    private TakeControlSession() {}

    public static boolean start(ServerPlayer op, String bot) { return false; }
    public static void stop(ServerPlayer op, String reason) {}
    public static boolean isControlling(UUID op) { return false; }
    public static String getBotName(UUID op) { return null; }
    public static boolean isBotControlled(String bot) { return false; }
    public static void tickAll(MinecraftServer server) {}
    public static boolean onOperatorWouldDie(ServerPlayer op) { return true; }
    public static void onBotRemoved(String bot, MinecraftServer server) {}
}
