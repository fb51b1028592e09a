// The example start: does the Fabric host's part (a Minecraft server with Carpet, and the operator's client with the mod) and no more.
package example;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import carpet.patches.EntityPlayerMPFake;
import mobius.bcb.BaritoneCarpetBotClient;
import mobius.bcb.BaritoneCarpetBotMod;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Starts the server with its three levels over a world folder, loads the mod as the Fabric host
 * would, joins one operator whose client has the mod, then runs the server at 20 ticks a second
 * while reading commands and chat from standard input, one line at a time.
 */
public final class ExampleServer {
    public static final String OPERATOR = "Operator";
    /**
     * Static, so it outlives a single instance: a second `ExampleServer` in the same process skips
     * the mod's initializers.
     */
    private static boolean modLoaded = false;

    public final MinecraftServer server;
    public final Minecraft client;
    public final ServerPlayer operator;
    /** Every line printed, kept for whoever drives the host from code. */
    public final List<String> printed = new ArrayList<>();
    private final PrintStream out;
    /**
     * Tick count set by `/tick sprint`; `handle` runs it after the current line and resets it to
     * 0.
     */
    private int sprint = 0;

    public ExampleServer(Path world, PrintStream out) throws IOException {
        this.out = out;
        // Creates the world folder and any missing parents before the server opens it.
        Files.createDirectories(world);
        server = new MinecraftServer(world);
        Path clientDir = server.getServerDirectory().resolve("client");
        // The client's folder is a `client` subfolder of the server directory, and its
        // `schematics` folder is created up front.
        Files.createDirectories(clientDir.resolve("schematics"));
        client = new Minecraft(clientDir.toFile());
        // Both sinks are static, so the most recently built host receives all player messages and
        // packets. They are set before the mod loads or anyone joins, so nothing sent during
        // start-up is lost.
        ServerPlayer.MESSAGE_SINK = (p, msg) -> print("[to " + p.getGameProfile().name() + "] " + msg.getString());
        ServerGamePacketListenerImpl.PACKET_SINK = this::onPacket;
        // The host loads the mod once per process, as Fabric does.
        if (!modLoaded) {
            modLoaded = true;
            new BaritoneCarpetBotMod().onInitialize();
            new BaritoneCarpetBotClient().onInitializeClient();
        }
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        CommandBuildContext context = CommandBuildContext.simple(server.registryAccess());
        registerHostCommands(dispatcher, context);
        // Host commands are registered first, then the mod's callback receives the same dispatcher
        // with the dedicated-server selection.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, Commands.CommandSelection.DEDICATED);
        // Started listeners fire before the operator joins, so they see a running server with no
        // players.
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        operator = join(OPERATOR, true);
        // Level 4 passes every `hasPermission(2)` check on the host commands below.
        server.getPlayerList().op(operator.nameAndId(), 4);
        client.joinAs(operator);
    }

    private void print(String line) {
        printed.add(line);
        out.println(line);
    }

    /**
     * Only titles, subtitles and opened menus are printed; every other packet is ignored.
     */
    private void onPacket(ServerPlayer p, net.minecraft.network.protocol.Packet packet) {
        String to = "[to " + p.getGameProfile().name() + "] ";
        if (packet instanceof ClientboundSetTitleTextPacket t) print(to + "title: " + t.text().getString());
        else if (packet instanceof ClientboundSetSubtitleTextPacket t) print(to + "subtitle: " + t.text().getString());
        else if (packet instanceof ClientboundOpenScreenPacket open) {
            // What the player's screen would show: the title and every slot that holds something.
            print(to + "menu: " + open.title().getString());
            // Reads the player's current menu when the packet arrives, so the printed indices are
            // that menu's slot numbers.
            List<Slot> slots = p.containerMenu.slots;
            for (int i = 0; i < slots.size(); i++) {
                ItemStack s = slots.get(i).getItem();
                if (!s.isEmpty()) print(to + "  slot " + i + ": " + s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath());
            }
        }
    }

    /** A player joins at spawn; {@code withMod}: its client has the mod. */
    private ServerPlayer join(String name, boolean withMod) {
        ServerLevel level = server.overworld();
        // The UUID comes from the name through Carpet's offline helper, so a name always maps to
        // the same UUID.
        ServerPlayer p = new ServerPlayer(server, level, new GameProfile(EntityPlayerMPFake.offlineUUID(name), name),
            ClientInformation.createDefault());
        new ServerGamePacketListenerImpl(server, p);
        p.clientHasMod = withMod;
        // Every joining player is placed at the centre of block 0, -60, 0 in the overworld before
        // the player list adds them.
        p.teleportTo(level, 0.5, -60, 0.5, 0f, 0f);
        server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** One server tick, then one tick of the operator's client. */
    public void tick() {
        // The server ticks first, so the client's tick sees that tick's results.
        server.tickServer();
        client.tick();
    }

    public void ticks(int n) {
        // Zero or a negative `n` runs no ticks.
        for (int i = 0; i < n; i++) tick();
    }

    /** One line of input: {@code [@name] /command} or {@code [@name] chat}. */
    public void handle(String line) {
        // A blank or all-space line does nothing and never reaches the sprint check.
        line = line.strip();
        if (line.isEmpty()) return;
        ServerPlayer who = operator;
        // For example, "@Bob /give Bob diamond 3" runs the command as Bob, and "@Bob hi" chats as
        // Bob. "@Bob" alone only makes sure Bob is present and returns.
        if (line.startsWith("@")) {
            int sp = line.indexOf(' ');
            String name = sp < 0 ? line.substring(1) : line.substring(1, sp);
            line = sp < 0 ? "" : line.substring(sp + 1).strip();
            who = server.getPlayerList().getPlayerByName(name);
            // An unknown name joins a new player whose client lacks the mod.
            if (who == null) who = join(name, false);
            if (line.isEmpty()) return;
        }
        if (line.startsWith("/")) {
            // Runs the command with the slash still in front, through the player's own command
            // source and permissions.
            server.getCommands().performPrefixedCommand(who.createCommandSourceStack(), line);
        } else {
            // Chat is unsigned. `ALLOW_CHAT_MESSAGE` listeners can veto it, and one false result
            // suppresses the broadcast.
            PlayerChatMessage msg = PlayerChatMessage.unsigned(who.getUUID(), line);
            ChatType.Bound params = ChatType.bind(ChatType.CHAT, who);
            if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(msg, who, params)) {
                // The message goes out as a decorated system message rather than a player chat
                // packet.
                server.getPlayerList().broadcastSystemMessage(params.decorate(msg.decoratedContent()), false);
            }
        }
        if (sprint > 0) {
            // The field is cleared before ticking, so a later line does not repeat the sprint. The
            // ticks run inside this call, so the main loop's next tick waits until they finish.
            int n = sprint;
            sprint = 0;
            ticks(n);
        }
    }

    public void stop() {
        server.stopServer();
    }

    // ── The host's own commands ──

    private void registerHostCommands(CommandDispatcher<CommandSourceStack> d, CommandBuildContext context) {
        // Two forms: "/tp x y z" moves the sender, and "/tp name x y z" moves a named player. Both
        // need permission level 2.
        d.register(literal("tp").requires(s -> s.hasPermission(2))
            .then(argument("pos", BlockPosArgument.blockPos())
                .executes(c -> teleport(c, c.getSource().getPlayerOrException())))
            .then(argument("player", StringArgumentType.word())
                .then(argument("pos", BlockPosArgument.blockPos())
                    .executes(c -> teleport(c, player(c))))));
        // The count is optional and at least 1; "/give Bob diamond" gives one.
        d.register(literal("give").requires(s -> s.hasPermission(2))
            .then(argument("player", StringArgumentType.word())
                .then(argument("item", ItemArgument.item(context))
                    .executes(c -> give(c, 1))
                    .then(argument("count", IntegerArgumentType.integer(1))
                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        d.register(literal("setblock").requires(s -> s.hasPermission(2))
            .then(argument("pos", BlockPosArgument.blockPos())
                .then(argument("block", BlockStateArgument.block(context))
                    .executes(c -> {
                        BlockPos p = BlockPosArgument.getBlockPos(c, "pos");
                        // Places in the sender's level, with no check that the position is loaded
                        // or inside the world.
                        c.getSource().getLevel().setBlock(p, BlockStateArgument.getBlock(c, "block").getState(), 3);
                        c.getSource().sendSuccess(() -> Component.literal("Changed the block at " + p.toShortString()), false);
                        return 1;
                    }))));
        d.register(literal("fill").requires(s -> s.hasPermission(2))
            .then(argument("from", BlockPosArgument.blockPos())
                .then(argument("to", BlockPosArgument.blockPos())
                    .then(argument("block", BlockStateArgument.block(context))
                        .executes(this::fill)))));
        d.register(literal("summon").requires(s -> s.hasPermission(2))
            .then(argument("entity", StringArgumentType.word())
                .then(argument("pos", BlockPosArgument.blockPos())
                    .executes(this::summon))));
        // What the client's input packet does: the movement keys the typing player holds, until set again.
        d.register(literal("keys")
            .then(argument("keys", StringArgumentType.greedyString())
                .executes(ExampleServer::keys)));
        d.register(literal("tick").requires(s -> s.hasPermission(2))
            .then(literal("sprint")
                .then(argument("ticks", IntegerArgumentType.integer(1))
                    .executes(c -> {
                        // Only stores the count; the ticks run once `handle` has finished this
                        // line.
                        sprint = IntegerArgumentType.getInteger(c, "ticks");
                        return 1;
                    }))));
    }

    /** The named player, or null after telling the source that there is none. */
    private static ServerPlayer player(CommandContext<CommandSourceStack> c) {
        // Looks up online players only, by exact name.
        ServerPlayer p = c.getSource().getServer().getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player"));
        if (p == null) c.getSource().sendFailure(Component.literal("No player was found"));
        return p;
    }

    private static int teleport(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // A null player was already reported by `player`, so the command just fails with 0.
        if (p == null) return 0;
        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
        // Lands on the block's centre in x and z and keeps the player's facing.
        p.teleportTo(c.getSource().getLevel(), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, p.getYRot(), p.getXRot());
        c.getSource().sendSuccess(() -> Component.literal("Teleported " + p.getGameProfile().name() + " to " + pos.toShortString()), false);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = player(c);
        if (p == null) return 0;
        // The count is capped only by the argument's lower bound of 1.
        ItemStack stack = ItemArgument.getItem(c, "item").createItemStack(count, true);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // When the inventory cannot take everything, whatever remains of the stack is dropped at
        // the player.
        if (!p.getInventory().add(stack)) p.drop(stack, false);
        c.getSource().sendSuccess(() -> Component.literal("Gave " + count + " " + id + " to " + p.getGameProfile().name()), false);
        return 1;
    }

    private static int keys(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Splits on runs of spaces, so "forward  jump" gives forward and jump.
        List<String> held = List.of(StringArgumentType.getString(c, "keys").split(" +"));
        // Any unknown word rejects the whole line and leaves the old input. "none" is accepted and
        // sets every key to released.
        if (!List.of("forward", "backward", "left", "right", "jump", "sneak", "sprint", "none").containsAll(held)) {
            c.getSource().sendFailure(Component.literal("Keys: forward, backward, left, right, jump, sneak, sprint or none"));
            return 0;
        }
        // The argument order follows `Input`'s constructor: forward, backward, left, right, jump,
        // sneak, sprint.
        c.getSource().getPlayerOrException().setLastClientInput(new Input(held.contains("forward"),
            held.contains("backward"), held.contains("left"), held.contains("right"), held.contains("jump"),
            held.contains("sneak"), held.contains("sprint")));
        c.getSource().sendSuccess(() -> Component.literal("Holding " + String.join(" ", held)), false);
        return 1;
    }

    private int fill(CommandContext<CommandSourceStack> c) {
        // Corners may come in either order, and both are included. For example, 0 0 0 to 2 0 1
        // fills 3*1*2 = 6 blocks.
        BlockPos a = BlockPosArgument.getBlockPos(c, "from"), b = BlockPosArgument.getBlockPos(c, "to");
        BlockState state = BlockStateArgument.getBlock(c, "block").getState();
        ServerLevel level = c.getSource().getLevel();
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(a, b)) {
            // `betweenClosed` hands out one mutable position, so each is copied before use.
            level.setBlock(p.immutable(), state, 3);
            n++;
        }
        // Copied into an effectively final local, because the message lambda cannot capture the
        // changing `n`.
        int filled = n;
        c.getSource().sendSuccess(() -> Component.literal("Successfully filled " + filled + " block(s)"), false);
        return n;
    }

    private int summon(CommandContext<CommandSourceStack> c) {
        String id = StringArgumentType.getString(c, "entity");
        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
        ServerLevel level = c.getSource().getLevel();
        // A bare id gets the "minecraft:" namespace. An unknown id and a type that creates no
        // entity both end up null.
        Entity e = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(id.contains(":") ? id : "minecraft:" + id))
            .map(type -> (Entity) type.create(level)).orElse(null);
        if (e == null) {
            c.getSource().sendFailure(Component.literal("Cannot summon " + id));
            return 0;
        }
        // Placed at the block's centre in x and z, like /tp.
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(e);
        c.getSource().sendSuccess(() -> Component.literal("Summoned new " + id), false);
        return 1;
    }

    public static void main(String[] args) throws Exception {
        // Points the simple logger at standard output before anything logs, so log lines and host
        // output share one stream.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        // The first argument is the world folder, or run/world when none is given.
        Path world = Path.of(args.length > 0 ? args[0] : "run/world");
        ExampleServer host = new ExampleServer(world, System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A fresh String compared by identity, so only the reader's end marker stops the loop; a
        // typed line "EOF" is handled as input.
        String eof = new String("EOF");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {}
            // Added after end of input or a read error alike, so the main loop always learns that
            // input is over.
            lines.add(eof);
        }, "stdin");
        // A daemon thread, so a reader blocked on input does not keep the process alive at exit.
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; one line of input is handled before each tick.
        while (true) {
            long start = System.nanoTime();
            // `poll` never waits, so ticks keep running with no input; at most one line is taken
            // per tick.
            String line = lines.poll();
            if (line == eof) break;
            if (line != null) host.handle(line);
            host.tick();
            // Sleeps what is left of 50 ms. For example, a 12 ms line-and-tick sleeps 38 ms, and
            // one of 60 ms does not sleep at all.
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) Thread.sleep(sleep);
        }
        host.stop();
        System.out.flush();
        // The server stops and output is flushed first, then the process exits without waiting for
        // the blocked reader.
        System.exit(0);
    }
}
