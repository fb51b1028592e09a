// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (plain; members the mod calls, plus the tick loop the host drives).
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The server: three levels (overworld, nether, end) over a world folder, the player list, the command
 * dispatcher, the recipes, a tick counter and a task queue. The host calls {@link #tickServer()} 20 times
 * a second, on the thread that made the server.
 */
public class MinecraftServer implements Executor {
    private final Path serverDirectory, worldDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final RecipeManager recipeManager = new RecipeManager();
    private final Services services = new Services(new net.minecraft.server.players.CachedUserNameToIdResolver());
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final boolean dedicated;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    /** A dedicated server whose world folder is {@code worldDirectory}; the server folder is the world's parent. */
    public MinecraftServer(Path worldDirectory) { this(worldDirectory.toAbsolutePath().getParent(), worldDirectory, true); }

    public MinecraftServer(Path serverDirectory, Path worldDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.dedicated = dedicated;
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public RegistryAccess registryAccess() { return RegistryAccess.SERVER; }
    public Services services() { return services; }
    public int getTickCount() { return tickCount; }
    public boolean isDedicatedServer() { return dedicated; }

    /** The owner of a singleplayer world; a dedicated server has none. */
    public boolean isSingleplayerOwner(NameAndId who) { return false; }

    /** A file or folder in the world folder. */
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()).normalize(); }
    public Path getServerDirectory() { return serverDirectory; }

    // --- tasks ---
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task now when on the server thread, else at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** Queues the task for the next tick, even on the server thread. */
    public void tell(Runnable task) { tasks.add(task); }

    // --- ticking ---
    /** One tick: queued tasks, every level (its entities), then END_SERVER_TICK. */
    public void tickServer() {
        // In this stub the server thread becomes whichever thread ticks. In Minecraft it is fixed
        // when the server is made.
        serverThread = Thread.currentThread();
        tickCount++;
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerLevel level : new ArrayList<>(levels.values())) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Saves and logs out every player. */
    public void stopServer() {
        // This stub only removes the players. Minecraft's stopServer also saves and closes every
        // level and stops the network.
        playerList.removeAll();
    }
}
