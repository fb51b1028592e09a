// Stand-in for Minecraft's net.minecraft.client.Minecraft (plain; the one in-process client).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * The player's client, in the same process as the server. It plays as a server-side player
 * ({@link #joinAs}): packets to that player come here, and so do payloads when the player's
 * {@code clientHasMod} is set.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    /** In-process, the client's player is the server-side player it plays. */
    public ServerPlayer player;
    /** The open screen, or null. */
    public Screen screen;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** This client now plays as {@code player}: packets (and, with the mod, payloads) to that player come here. */
    public void joinAs(ServerPlayer player) {
        this.player = player;
        player.connection.client = this;
    }

    /** Runs the task on the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: runs the queued tasks, then ticks the open screen. The host calls it after each server tick. */
    public void tick() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        if (screen != null) screen.tick();
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        // This stub always gives a screen 427 by 240. Minecraft uses the window's scaled GUI size.
        if (next != null) next.init(this, 427, 240);
    }

    /** A vanilla packet that reached this client: menus open and close their screens. */
    public void handlePacket(Packet packet) {
        if (packet instanceof ClientboundOpenScreenPacket open) {
            MenuScreens.create(open.type(), this, open.containerId(), open.title());
        } else if (packet instanceof ClientboundContainerClosePacket && screen != null) {
            setScreen(null);
        }
    }
}
