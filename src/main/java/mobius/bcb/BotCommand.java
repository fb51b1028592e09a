/*
 * Registers every chat command of the bot system with the server's Brigadier dispatcher through
 * the Fabric registration callback: per-world settings, the wiki, the large /bot <name> tree,
 * movement and action commands, take-control, menus, bot groups, debug tools and portal
 * declarations. Almost every bot subcommand resolves its target through requireBot, which checks
 * both that the controller exists and that mayCommand lets the source command it, and then hands
 * the work to BotController or a registry. State lives outside this class in WorldSettings (saved
 * after each change), BotRegistry, GroupRegistry, ChainStore, PortalRegistry and the bot's own
 * BotSettings. The literal "bot" is registered three times, and the dispatcher merges those
 * registrations into one node, so the three blocks can be read as one tree. Tab completion is done
 * by small suggestion providers that swallow their own errors, so a completion request never fails
 * the typed command.
 */
package mobius.bcb;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import carpet.fakes.ServerPlayerInterface;
import carpet.helpers.EntityPlayerActionPack;
import carpet.patches.EntityPlayerMPFake;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import mobius.bcb.control.TakeControlSession;
import mobius.bcb.pathfinding.AStarPathfinder;
import mobius.bcb.process.DimensionalGotoProcess;
import mobius.bcb.process.FaceProcess;
import mobius.bcb.process.WaitProcess;
import mobius.bcb.wiki.Wiki;
import mobius.bcb.workflow.Workflow;
import mobius.bcb.workflow.WorkflowRecorder;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bot commands.
 */
public class BotCommand {

    /**
     * Formats a limit for display, with -1 as the "no limit" sentinel: lim(-1) gives "unlimited",
     * lim(0) gives "0", lim(5) gives "5".
     */
    private static String lim(int v) { return v == -1 ? "unlimited" : String.valueOf(v); }

    /**
     * Shared executor for maxbots and maxbotsperplayer; the flag picks which WorldSettings field
     * the "count" argument lands in, and the argument type has already refused anything below -1.
     */
    private static int setLimit(CommandContext<CommandSourceStack> ctx, boolean total) {
        int count = IntegerArgumentType.getInteger(ctx, "count");
        WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
        // Only one of the two limits is written per call, so setting the per-player limit leaves
        // the server-wide one as it was.
        if (total) w.maxBotsTotal = count; else w.maxBotsPerPlayer = count;
        // Saved straight away so the limit survives a restart without waiting for any other save.
        WorldSettings.save(ctx.getSource().getServer());
        String what = total ? "Server bot limit" : "Bots per player";
        // Passing true as the second argument also relays the message to other operators; for
        // count 5 with total set the text reads "Server bot limit: 5 (bots already out are not
        // removed)", while -1 drops the note because nothing can be over an unlimited cap.
        ctx.getSource().sendSuccess(() -> Component.literal("§a" + what + ": " + lim(count)
                + (count == -1 ? "" : " (bots already out are not removed)")), true);
        return 1;
    }

    /**
     * Adds a listener only; the commands come into being each time the server builds its
     * dispatcher and fires the callback, so calling this once at start-up is enough.
     */
    public static void register() {
        // registryAccess is the build context that the block and item argument types need to
        // resolve registry names while parsing.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

            // ── /automataworldsettings ───────────────────────────────────────
            // Per-world bot limits and bot-name rules, for those allowed by mayEditWorldSettings.
            dispatcher.register(literal("automataworldsettings")
                .requires(BotCommand::mayEditWorldSettings)
                .executes(ctx -> {
                    // The bare command only reports; knownBotNames may be null as well as empty,
                    // and both read as "none".
                    WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§7Automata world settings:"
                        + "\n§f  maxbots §7" + lim(w.maxBotsTotal)
                        + "\n§f  maxbotsperplayer §7" + lim(w.maxBotsPerPlayer)
                        + "\n§f  protectplayers §7" + w.protectRealPlayers
                        + "\n§8  protectplayers refuses bot names belonging to players who have joined this server."
                        + "\n§f  oponly §7" + w.opOnly
                        + "\n§f  opsurpasslimit §7" + w.opSurpassLimit
                        + "\n§f  gototolerance §7" + w.gotoTolerance
                        + "\n§8  how close /bot <name> goto must get, in blocks."
                        + "\n§8  known bot names: " + (w.knownBotNames == null || w.knownBotNames.isEmpty()
                            ? "none" : String.join(", ", w.knownBotNames))), false);
                    return 1;
                })
                .then(literal("gototolerance")
                    .then(argument("blocks", DoubleArgumentType.doubleArg(0.05, 16.0))
                        .executes(ctx -> {
                            // The argument type already bounds the value to 0.05 through 16.0, so
                            // no range check is needed before it is stored.
                            double v = DoubleArgumentType.getDouble(ctx, "blocks");
                            WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                            // The new tolerance applies to later goto commands; nothing here
                            // touches goals that are already running.
                            w.gotoTolerance = v;
                            WorldSettings.save(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§7goto now finishes within §f" + v + "§7 blocks of its target."), true);
                            return 1;
                        }))) // how close /bot <name> goto must get
                .then(literal("maxbots")
                    .then(argument("count", IntegerArgumentType.integer(-1))
                        .executes(ctx -> setLimit(ctx, true)))) // -1 = unlimited
                .then(literal("maxbotsperplayer")
                    .then(argument("count", IntegerArgumentType.integer(-1))
                        .executes(ctx -> setLimit(ctx, false))))
                .then(literal("oponly")
                    .then(argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // The same read-set-save-reply pattern as every other toggle in this
                            // block; the reply is relayed to operators because it changes who may
                            // spawn.
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                            w.opOnly = on;
                            WorldSettings.save(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal(on
                                ? "§aOnly operators may spawn bots." : "§7Anyone may spawn bots."), true);
                            return 1;
                        }))) // when on, only operators may spawn bots
                .then(literal("opsurpasslimit")
                    .then(argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // When on, operators are left out of the counting that refuseSpawn
                            // does against maxbots and maxbotsperplayer.
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                            w.opSurpassLimit = on;
                            WorldSettings.save(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal(on
                                ? "§aOperators are not counted against the bot limits."
                                : "§7Operators are counted against the bot limits."), true);
                            return 1;
                        })))
                .then(literal("allowname") // adds a name to this world's known bot names
                    .then(argument("bot", StringArgumentType.word())
                        .executes(ctx -> {
                            // StringArgumentType.word() stops at the first space, so only a
                            // single-token name can be allowed.
                            String nm = StringArgumentType.getString(ctx, "bot");
                            // rememberBotName does the storing and any saving itself, which is why
                            // no WorldSettings.save follows here.
                            WorldSettings.rememberBotName(ctx.getSource().getServer(), nm);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§a'" + nm + "' may be used as a bot name."), true);
                            return 1;
                        })))
                .then(literal("forgetname")
                    .then(argument("bot", StringArgumentType.word())
                        .executes(ctx -> {
                            // Forgetting works on the loaded settings object directly, unlike
                            // allowname which goes through rememberBotName.
                            String nm = StringArgumentType.getString(ctx, "bot");
                            WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                            // knownBotNames can be null on a world that has never stored a name,
                            // so the removal is guarded.
                            if (w.knownBotNames != null) {
                                // Matching ignores case: "forgetname steve" also drops a stored
                                // "Steve", and every stored spelling of it.
                                w.knownBotNames.removeIf(x -> x.equalsIgnoreCase(nm));
                            }
                            // Saved even when nothing matched, and the reply is the same either
                            // way, so the command cannot tell you whether the name was present.
                            WorldSettings.save(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                "§7'" + nm + "' is no longer treated as a bot name."), true);
                            return 1;
                        })))
                .then(literal("protectplayers")
                    .then(argument("on", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // Turning this off is answered in red because spawn then accepts any
                            // name, including one whose player data would be loaded for the bot.
                            boolean on = BoolArgumentType.getBool(ctx, "on");
                            WorldSettings w = WorldSettings.get(ctx.getSource().getServer());
                            w.protectRealPlayers = on;
                            WorldSettings.save(ctx.getSource().getServer());
                            ctx.getSource().sendSuccess(() -> Component.literal(on
                                ? "§aBot names belonging to real players are now refused."
                                : "§cOFF - a bot may now be spawned with any name, including one that will load another player's inventory."), true);
                            return 1;
                        }))) // refuse a bot name that matches a real player who has joined this server, so it can never claim their inventory
            );

            // /automatawiki only shows pages to a player; run from the console it returns 0
            // without a message.
            dispatcher.register(literal("automatawiki")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().getPlayer();
                    // getPlayer returns null for non-player sources such as the console or a
                    // command block.
                    if (p == null) return 0;
                    Wiki.root(p);
                    return 1;
                })
                .then(argument("category", StringArgumentType.word())
                    .executes(ctx -> {
                        ServerPlayer p = ctx.getSource().getPlayer();
                        if (p == null) return 0;
                        String cat = StringArgumentType.getString(ctx, "category");
                        // Wiki.category reports false for an unknown section, and that becomes the
                        // failure text; the page itself is shown by the Wiki call.
                        if (!Wiki.category(p, cat)) {
                            ctx.getSource().sendFailure(Component.literal("No such wiki section: " + cat));
                            return 0;
                        }
                        return 1;
                    })
                    .then(argument("entry", StringArgumentType.word())
                        .executes(ctx -> {
                            ServerPlayer p = ctx.getSource().getPlayer();
                            if (p == null) return 0;
                            String cat = StringArgumentType.getString(ctx, "category");
                            String en = StringArgumentType.getString(ctx, "entry");
                            // Both the category and the entry must exist for Wiki.entry to show
                            // anything; a single generic message covers either being wrong.
                            if (!Wiki.entry(p, cat, en)) {
                                ctx.getSource().sendFailure(Component.literal("No such wiki page."));
                                return 0;
                            }
                            return 1;
                        }))));

            // ── /bot <name> ... ──────────────────────────────────────────────
            dispatcher.register(literal("bot")
                .then(argument("name", StringArgumentType.word())
                    .suggests((ctx, builder) -> {
                        // Every registered bot name is offered, whoever owns it; ownership is only
                        // enforced when the command runs.
                        BotRegistry.getAll().keySet().forEach(builder::suggest);
                        return builder.buildFuture();
                    })

                    // /bot <name> spawn
                    .then(literal("spawn")
                        .executes(ctx -> {
                            // Spawn checks run cheapest first: name length, existing bot, group
                            // name, active control session, then the world's limits; the first
                            // refusal ends the command before anything is recorded or spawned.
                            String name = StringArgumentType.getString(ctx, "name");
                            CommandSourceStack src = ctx.getSource();
                            // Names over 16 characters are refused before anything else, no matter who runs it.
                            if (name.length() > 16) {
                                src.sendFailure(Component.literal("§cBot name '" + name
                                    + "' is too long (max 16 characters). This would crash the server."));
                                return 0;
                            }
                            // A name already in the registry, even one still spawning, is refused,
                            // so two spawns with one name cannot race.
                            if (BotRegistry.has(name)) {
                                src.sendFailure(Component.literal("Bot '" + name + "' already exists"));
                                return 0;
                            }
                            // isGroupAnywhere looks at every player's groups, not only the
                            // caller's, since group names and bot names share one space for
                            // /botgroup.
                            if (GroupRegistry.isGroupAnywhere(name)) {
                                // a bot may not share its name with a bot group
                                src.sendFailure(Component.literal("'" + name
                                    + "' is a group name — can't spawn a bot with it."));
                                return 0;
                            }
                            // A name still held by a take-control session cannot be spawned again
                            // while that session lasts.
                            if (TakeControlSession.isBotControlled(name)) {
                                src.sendFailure(Component.literal("Bot '" + name + "' is currently being controlled — cannot respawn"));
                                return 0;
                            }
                            // The bot appears at the exact position and facing of the command
                            // source, so a command block spawns it at the block.
                            ServerLevel world = src.getLevel();
                            Vec3 pos = src.getPosition();
                            float yaw = src.getRotation().y;
                            float pitch = src.getRotation().x;
                            // The console and command blocks give a null owner, and such a bot is
                            // reported as belonging to "the server" by playerName.
                            java.util.UUID ownerUuid = ctx.getSource().getPlayer() != null
                                    ? ctx.getSource().getPlayer().getUUID() : null;
                            // Enforce the world's spawn limits before anything spawns
                            boolean isOp = src.getPlayer() == null
                                    || src.getServer().getPlayerList().isOp(src.getPlayer().nameAndId());
                            // refuseSpawn returns null to allow the spawn, otherwise the reason to
                            // show; a non-player source counts as an operator here, so the console
                            // is treated like an op against the limits.
                            String refusal = WorldSettings.refuseSpawn(src.getServer(), name, ownerUuid, isOp);
                            if (refusal != null) {
                                src.sendFailure(Component.literal("§c" + refusal));
                                return 0;
                            }
                            // Remember the name as a known bot name
                            WorldSettings.rememberBotName(src.getServer(), name);
                            // The name is recorded as a known bot name just before this call;
                            // spawning finishes later, so until BotRegistry.get returns a
                            // controller requireBot answers "still spawning".
                            BotRegistry.spawn(name, world, pos, yaw, pitch, ownerUuid);
                            // The reply says "Spawning" rather than "spawned" for that reason, and
                            // is not relayed to operators.
                            src.sendSuccess(() -> Component.literal("Spawning bot '" + name + "'..."), false);
                            return 1;
                        }))

                    // /bot <name> kill
                    .then(literal("kill")
                        .executes(ctx -> {
                            // Kill checks the registry itself rather than using requireBot, then
                            // refuses a player who may not command the bot and tells them whose
                            // permission to ask.
                            String name = StringArgumentType.getString(ctx, "name");
                            if (!BotRegistry.has(name)) {
                                ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'"));
                                return 0;
                            }
                            BotController target = BotRegistry.get(name);
                            // The refusal names the owner through ownerName, which falls back to
                            // "its owner" when the bot has no owner uuid.
                            if (target != null && !mayCommand(ctx.getSource(), target)) {
                                ctx.getSource().sendFailure(Component.literal("'" + name + "' is not yours. Ask "
                                        + ownerName(ctx.getSource(), target) + " to share it with you."));
                                return 0;
                            }
                            BotRegistry.kill(name);
                            ctx.getSource().sendSuccess(() -> Component.literal("Killed bot '" + name + "'"), false);
                            return 1;
                        }))

                    // /bot <name> goto <pos>
                    .then(literal("goto")
                        .then(argument("pos", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                // A same-dimension goto; the position argument already resolves
                                // relative forms such as ~ ~1 ~ against the source.
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                // The reply echoes the goal through toShortString, for example
                                // "Bot 'Alex' → 10, 64, -3".
                                bot.goto_(goal, 0);
                                ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' → " + goal.toShortString()), false);
                                return 1;
                            })
                            // /bot <name> goto <pos> nether
                            .then(literal("nether")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    // The three dimension variants differ only in the
                                    // TargetDimension passed and the reply text; the goal
                                    // coordinates are passed as typed, with no conversion between
                                    // dimensions here.
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.NETHER);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Bot going to nether: " + goal.toShortString()), false);
                                    return 1;
                                }))
                            // /bot <name> goto <pos> end
                            .then(literal("end")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.END);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Bot going to end: " + goal.toShortString()), false);
                                    return 1;
                                }))
                            // /bot <name> goto <pos> overworld
                            .then(literal("overworld")
                                .executes(ctx -> {
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    BlockPos goal = BlockPosArgument.getBlockPos(ctx, "pos");
                                    bot.startDimGoto(goal, DimensionalGotoProcess.TargetDimension.OVERWORLD);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Bot going to overworld: " + goal.toShortString()), false);
                                    return 1;
                                }))
                        )
                    )

                    // /bot <name> declareNetherPortal <pos>
                    .then(literal("declareNetherPortal")
                        .then(argument("dpos", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                // The portal goes into the shared PortalRegistry rather than onto
                                // the named bot, and the reply is the same as the top-level
                                // /declareNetherPortal except that it is not relayed to operators.
                                BlockPos portal = BlockPosArgument.getBlockPos(ctx, "dpos");
                                // Registration is global, so every bot that later travels between
                                // dimensions sees the same declared portals.
                                PortalRegistry.registerNetherPortal(portal);
                                ctx.getSource().sendSuccess(() -> Component.literal("Nether portal declared at " + portal.toShortString()), false);
                                return 1;
                            })))

                    // /bot <name> declareEndPortal <pos>
                    .then(literal("declareEndPortal")
                        .then(argument("dpos2", BlockPosArgument.blockPos())
                            .executes(ctx -> {
                                BlockPos portal = BlockPosArgument.getBlockPos(ctx, "dpos2");
                                PortalRegistry.registerEndPortal(portal);
                                ctx.getSource().sendSuccess(() -> Component.literal("End portal declared at " + portal.toShortString()), false);
                                return 1;
                            })))

                    // /bot <name> mine <block> [count | area <x1> <y1> <z1> <x2> <y2> <z2>]
                    .then(literal("mine")
                        // /bot <name> mine area <x1> <y1> <z1> <x2> <y2> <z2>
                        .then(literal("area")
                            .then(argument("x1", IntegerArgumentType.integer())
                                .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().x))); } catch (Exception e) {} return b.buildFuture(); })
                                .then(argument("y1", IntegerArgumentType.integer())
                                    .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().y))); } catch (Exception e) {} return b.buildFuture(); })
                                    .then(argument("z1", IntegerArgumentType.integer())
                                        .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().z))); } catch (Exception e) {} return b.buildFuture(); })
                                        .then(argument("x2", IntegerArgumentType.integer())
                                            .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().x))); } catch (Exception e) {} return b.buildFuture(); })
                                            .then(argument("y2", IntegerArgumentType.integer())
                                                .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().y))); } catch (Exception e) {} return b.buildFuture(); })
                                                .then(argument("z2", IntegerArgumentType.integer())
                                                    .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().z))); } catch (Exception e) {} return b.buildFuture(); })
                                                    .executes(ctx -> {
                                                        // Area mining takes two corners in any order and
                                                        // passes them as given; each coordinate suggester
                                                        // offers the source's floored position, so x = -3.7
                                                        // suggests -4 rather than the -3 that a plain cast
                                                        // would give.
                                                        String name = StringArgumentType.getString(ctx, "name");
                                                        BotController bot = requireBot(ctx.getSource(), name);
                                                        if (bot == null) return 0;
                                                        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
                                                        int y1 = IntegerArgumentType.getInteger(ctx, "y1");
                                                        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
                                                        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
                                                        int y2 = IntegerArgumentType.getInteger(ctx, "y2");
                                                        int z2 = IntegerArgumentType.getInteger(ctx, "z2");
                                                        // The corners are not sorted here, so (10,70,10) to
                                                        // (0,60,0) and the reverse describe the same box
                                                        // only if startAreaMine treats them that way.
                                                        BlockPos c1 = new BlockPos(x1, y1, z1);
                                                        BlockPos c2 = new BlockPos(x2, y2, z2);
                                                        // The reply repeats both corners as typed, which
                                                        // lets the player check which box was sent.
                                                        bot.startAreaMine(c1, c2);
                                                        ctx.getSource().sendSuccess(() -> Component.literal(
                                                                "Mining area " + c1.toShortString() + " to " + c2.toShortString()), false);
                                                        return 1;
                                                    }))))))))
                        // /bot <name> mine <block>
                        .then(argument("block", BlockStateArgument.block(registryAccess))
                            .executes(ctx -> {
                                // Only the Block is kept; block-state properties typed in brackets
                                // are parsed but then dropped by getBlock.
                                BlockState bs = BlockStateArgument.getBlock(ctx, "block").getState();
                                // Without a count the sentinel Integer.MAX_VALUE is passed, which
                                // startMine shows as "∞".
                                return startMine(ctx.getSource(), StringArgumentType.getString(ctx, "name"), bs.getBlock(), Integer.MAX_VALUE);
                            })
                            // /bot <name> mine <block> <count>
                            .then(argument("count", IntegerArgumentType.integer(1, 9999))
                                .executes(ctx -> {
                                    // The count argument is bounded to 1 through 9999 by its type,
                                    // so startMine never sees zero or a negative count.
                                    BlockState bs = BlockStateArgument.getBlock(ctx, "block").getState();
                                    return startMine(ctx.getSource(), StringArgumentType.getString(ctx, "name"), bs.getBlock(),
                                            IntegerArgumentType.getInteger(ctx, "count"));
                                }))))
                    // /bot <name> drain <x1> <y1> <z1> <x2> <y2> <z2>
                    .then(literal("drain")
                        .then(argument("x1", IntegerArgumentType.integer())
                            .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().x))); } catch (Exception e) {} return b.buildFuture(); })
                            .then(argument("y1", IntegerArgumentType.integer())
                                .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().y))); } catch (Exception e) {} return b.buildFuture(); })
                                .then(argument("z1", IntegerArgumentType.integer())
                                    .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().z))); } catch (Exception e) {} return b.buildFuture(); })
                                    .then(argument("x2", IntegerArgumentType.integer())
                                        .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().x))); } catch (Exception e) {} return b.buildFuture(); })
                                        .then(argument("y2", IntegerArgumentType.integer())
                                            .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().y))); } catch (Exception e) {} return b.buildFuture(); })
                                            .then(argument("z2", IntegerArgumentType.integer())
                                                .suggests((ctx, b) -> { try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().z))); } catch (Exception e) {} return b.buildFuture(); })
                                                .executes(ctx -> {
                                                    // Drain uses the same six-integer corner layout and
                                                    // suggesters as area mining, and the corners are
                                                    // passed to startDrain unsorted.
                                                    String name = StringArgumentType.getString(ctx, "name");
                                                    BotController bot = requireBot(ctx.getSource(), name);
                                                    if (bot == null) return 0;
                                                    // Each corner is built straight from the parsed
                                                    // arguments; unlike goto, these integers are
                                                    // absolute and take no ~ relative forms.
                                                    BlockPos c1 = new BlockPos(
                                                            IntegerArgumentType.getInteger(ctx, "x1"),
                                                            IntegerArgumentType.getInteger(ctx, "y1"),
                                                            IntegerArgumentType.getInteger(ctx, "z1"));
                                                    BlockPos c2 = new BlockPos(
                                                            IntegerArgumentType.getInteger(ctx, "x2"),
                                                            IntegerArgumentType.getInteger(ctx, "y2"),
                                                            IntegerArgumentType.getInteger(ctx, "z2"));
                                                    bot.startDrain(c1, c2);
                                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                                            "Bot '" + name + "' draining " + c1.toShortString()
                                                            + " to " + c2.toShortString()), false);
                                                    return 1;
                                                }))))))))
                    // /bot <name> craft
                    .then(literal("craft")
                        .then(argument("item", ItemArgument.item(registryAccess))
                            .executes(ctx -> craftExec(ctx, 1, false, false))
                            .then(literal("once")        // /bot <name> craft <item> once
                                .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, false, false))
                                .then(literal("drop")    // once drop
                                    .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, false, true))))
                            .then(literal("max")
                                .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, false, false))
                                .then(literal("drop")    // max drop
                                    .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, false, true))))
                            .then(literal("repeat")      // /bot <name> craft <item> repeat
                                .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, true, false))
                                .then(literal("drop")    // repeat drop
                                    .executes(ctx -> craftExec(ctx, Integer.MAX_VALUE, true, true))))
                            .then(argument("count", IntegerArgumentType.integer(1, 9999))
                                .executes(ctx -> craftExec(ctx, -1, false, false))
                                .then(literal("drop")
                                    .executes(ctx -> craftExec(ctx, -1, false, true))))))

                    // /bot <name> combatrule <rule|all> <on|off>
                    .then(literal("combatrule")
                        .then(ruleArg(BotRules.Group.COMBAT)))

                    // /bot <name> gameplayrule <rule|all> <on|off>
                    .then(literal("gameplayrule")
                        .then(ruleArg(BotRules.Group.GAMEPLAY)))

                    // /bot <name> hunt player <playername>
                    // /bot <name> hunt <entity_type>
                    .then(literal("hunt")
                        .then(literal("player")
                            .then(argument("player_name", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Suggestions list every online player, bots included, since
                                    // fake players sit in the same player list.
                                    ctx.getSource().getServer().getPlayerList().getPlayers()
                                            .forEach(p -> builder.suggest(p.getName().getString()));
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    // The target name is not checked against online players here;
                                    // it is passed with the flag true to mark it as a player hunt.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    String target = StringArgumentType.getString(ctx, "player_name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    // The second argument separates a player hunt (true) from an
                                    // entity-type hunt (false), which shares the same hunt method.
                                    bot.hunt(target, true);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' hunting player '" + target + "'"), false);
                                    return 1;
                                })))
                        .then(argument("entity_type", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Suggestions show only the path of each entity type id, such as
                                // "zombie", because the check below adds the default namespace
                                // back.
                                BuiltInRegistries.ENTITY_TYPE.registryKeySet()
                                    .forEach(key -> builder.suggest(key.identifier().getPath()));
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                // The bot is resolved before the entity type is checked, so an
                                // unknown bot is reported first even when the type is also wrong.
                                String name = StringArgumentType.getString(ctx, "name");
                                String entityType = StringArgumentType.getString(ctx, "entity_type");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // Only ids in the default namespace can match: "zombie" is looked
                                // up as minecraft:zombie, so a type from another namespace is
                                // refused as unknown.
                                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.withDefaultNamespace(entityType))) {
                                    ctx.getSource().sendFailure(Component.literal("Unknown entity type '" + entityType + "'"));
                                    return 0;
                                }
                                bot.hunt(entityType, false);
                                ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' hunting '" + entityType + "'"), false);
                                return 1;
                            }))
                    )

                    // /bot <name> bodyguard start <playername>
                    // /bot <name> bodyguard stop
                    .then(literal("bodyguard")
                        .then(literal("stop")
                            .executes(ctx -> {
                                // Stop only succeeds while a protectee is set; otherwise it fails
                                // without cancelling whatever else the bot is doing.
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // The protectee is read before cancel so the reply can still name
                                // who was being guarded.
                                String prev = bot.getBodyguardProtectee();
                                if (prev == null) {
                                    ctx.getSource().sendFailure(Component.literal("Bot '" + name + "' is not in bodyguard mode."));
                                    return 0;
                                }
                                // Bodyguard mode ends through the bot's general cancel, which also
                                // ends any other job it was running.
                                bot.cancel();
                                ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' stopped guarding '" + prev + "'"), false);
                                return 1;
                            }))
                        .then(literal("start")
                            .then(argument("protectee", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    ctx.getSource().getServer().getPlayerList().getPlayers()
                                            .forEach(p -> builder.suggest(p.getName().getString()));
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> {
                                    // The protectee name is passed as typed; whether that player
                                    // is online is not checked here.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    String protectee = StringArgumentType.getString(ctx, "protectee");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    // Starting a new bodyguard job goes through the controller,
                                    // which decides how it replaces a running one.
                                    bot.startBodyguard(protectee);
                                    ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' now guarding '" + protectee + "'"), false);
                                    return 1;
                                })))
                    )

                    // /bot <name> openInv
                    .then(literal("openInv")
                        .executes(ctx -> {
                            // The inventory view needs a player to open a menu for, so the bot is
                            // checked first and then the viewer.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // The console has no screen, so a null viewer is answered with a
                            // failure rather than a menu.
                            ServerPlayer viewer = ctx.getSource().getPlayer();
                            if (viewer == null) { ctx.getSource().sendFailure(Component.literal("Must be run by a player.")); return 0; }
                            // openBotInventory logs its own exception and returns false, which is
                            // turned into the short failure here.
                            if (openBotInventory(viewer, bot, name)) return 1;
                            ctx.getSource().sendFailure(Component.literal("openInv failed — see server log."));
                            return 0;
                        }))

                    // /bot <name> dropall
                    .then(literal("dropall")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // dropAll acts on the fake player entity directly, outside any running
                            // job.
                            BotUtils.dropAll(bot.getPlayer());
                            ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' dropped all items"), false);
                            return 1;
                        }))

                    // /bot <name> stop
                    // Stops the running job and every action started by an operator.
                    .then(literal("stop")
                        .executes(ctx -> {
                            // Stop clears the bot in three layers: the running job, the actions an
                            // operator started through the action commands, and then everything
                            // left in the Carpet action pack.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController botCtrl = requireBot(ctx.getSource(), name);
                            if (botCtrl == null) return 0;
                            // cancel ends the job first, so the later action clean-up is not
                            // undone by a job still driving the action pack.
                            botCtrl.cancel();
                            // Operator actions are the ones doAction recorded; clearing them also
                            // drops that record.
                            botCtrl.clearOperatorActions();  // also revert operator-started actions
                            // The fake player can be null here, and stopAll is only called when it
                            // exists.
                            EntityPlayerMPFake fake = botCtrl.getPlayer();
                            if (fake != null) {
                                ((ServerPlayerInterface) fake).getActionPack().stopAll();
                            }
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("§c[Möbius Automata] §7Bot '" + name + "' stopped."), false);
                            return 1;
                        }))

                    // /bot <name> status
                    // The bot's job, position, vitals, storage and rules in one report.
                    .then(literal("status")
                        .executes(ctx -> {
                            // The whole report is built by statusReport into one multi-line
                            // message and sent once.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // The report is not relayed to operators; only the asking source sees
                            // it.
                            ctx.getSource().sendSuccess(() -> Component.literal(statusReport(name, bot)), false);
                            return 1;
                        }))

                    // /bot <name> build <schematic> <x> <y> <z>
                    // /bot <name> build               (lists available schematics)
                    // /bot <name> build stop
                    .then(literal("build")
                        // /bot <name> build  — list available schematics
                        .executes(ctx -> {
                            // With no further arguments, build lists the schematic files kept on
                            // the server; the bot is still resolved so an unknown bot is refused
                            // before the folder is read.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            CommandSourceStack src = ctx.getSource();
                            // The folder is the "schematics" directory under the server's own
                            // directory, the same one the build step reads from first.
                            java.nio.file.Path schematicDir = src.getServer().getServerDirectory().resolve("schematics");
                            // A missing folder is reported with its full path, so the operator can
                            // see where to create it.
                            if (!java.nio.file.Files.isDirectory(schematicDir)) {
                                src.sendFailure(Component.literal("Schematics folder not found: " + schematicDir +
                                    ". Create it and add .litematic files, or install Litematica to auto-create it."));
                                return 0;
                            }
                            // Directory entries are collected before sorting because a
                            // DirectoryStream has no defined order.
                            java.util.List<String> files = new ArrayList<>();
                            try (java.nio.file.DirectoryStream<java.nio.file.Path> stream =
                                     java.nio.file.Files.newDirectoryStream(schematicDir, "*.litematic")) {
                                for (java.nio.file.Path p : stream) {
                                    files.add(p.getFileName().toString());
                                }
                            } catch (java.io.IOException e) {
                                // A read error ends the listing; the message carries the exception
                                // text.
                                src.sendFailure(Component.literal("Error reading schematics: " + e.getMessage()));
                                return 0;
                            }
                            // A folder holding no .litematic files is treated as a failure, not an
                            // empty success.
                            if (files.isEmpty()) {
                                src.sendFailure(Component.literal("No .litematic files in " + schematicDir));
                                return 0;
                            }
                            // String.compareTo sorts by character code, so "Tower.litematic" comes
                            // before "house.litematic".
                            files.sort(String::compareTo);
                            src.sendSuccess(() -> Component.literal("Schematics (" + files.size() + "):"), false);
                            for (String f : files) {
                                // One message per file keeps long lists readable instead of
                                // joining them into a single line.
                                src.sendSuccess(() -> Component.literal("  " + f), false);
                            }
                            // The usage line reminds the player of the argument order of the build
                            // form.
                            src.sendSuccess(() -> Component.literal("Usage: /bot " + name + " build < file> <x> <y> <z>"), false);
                            return 1;
                        })
                        .then(argument("schematic", StringArgumentType.string())
                            .suggests((ctx, builder) -> {
                                // Suggestions merge two sources, the server folder and the
                                // client's cached list; the LinkedHashSet drops duplicates and
                                // keeps the server's sorted names first.
                                java.util.Set<String> names = new java.util.LinkedHashSet<>();
                                // Any failure reading the server folder is swallowed so the
                                // client's names can still be offered.
                                try {
                                    java.nio.file.Path dir = ctx.getSource().getServer().getServerDirectory()
                                            .resolve("schematics");
                                    if (java.nio.file.Files.isDirectory(dir)) {
                                        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(dir)) {
                                            s.map(f -> f.getFileName().toString())
                                                    .filter(n -> n.endsWith(".litematic"))
                                                    .sorted()
                                                    .forEach(names::add);
                                        }
                                    }
                                } catch (Exception e) {
                                    // the server's own folder just can't be read; the player's one still can
                                }
                                // Add the client's cached file names and ask it for a fresh list.
                                net.minecraft.server.level.ServerPlayer p = ctx.getSource().getPlayer();
                                // Only a player has a client to ask; console completion sees the
                                // server folder alone.
                                if (p != null) {
                                    // The cached names come from earlier answers of that player's
                                    // client.
                                    names.addAll(SchematicPackets.getCachedFiles(p));
                                    // The fresh list is not awaited; this completion uses only
                                    // what was already cached.
                                    SchematicPackets.requestFileList(p);
                                }
                                // A leading quote the player typed is skipped when matching.
                                String typed = builder.getRemainingLowerCase();
                                // getRemainingLowerCase already lowercased the input, so matching
                                // below ignores case; a leading quote typed to start a quoted name
                                // is dropped, so "\"my" still matches "my house".
                                if (typed.startsWith("\"")) typed = typed.substring(1);
                                for (String f : names) {
                                    // Blank names are skipped so an empty entry never becomes a
                                    // suggestion.
                                    if (f.isBlank()) continue;
                                    // Ten characters is the length of ".litematic", so "my
                                    // house.litematic" becomes "my house"; names without that
                                    // ending are offered whole.
                                    String base = f.endsWith(".litematic") ? f.substring(0, f.length() - 10) : f;
                                    // Prefix matching is case-insensitive: typing "tow" matches
                                    // "Tower_v2".
                                    if (!base.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) continue;
                                    // Quote anything the parser would split on; plain names go in bare
                                    boolean plain = base.chars().allMatch(c ->
                                            c == '_' || c == '-' || c == '.' || c == '+'
                                            || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
                                    // A name made only of letters, digits and _ - . + is offered
                                    // bare; anything else is quoted, with backslashes doubled
                                    // before quotes are escaped so the added backslashes are not
                                    // doubled again, turning my "big" house into "my \"big\"
                                    // house".
                                    builder.suggest(plain ? base : "\"" + base.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                                }
                                // The suggestions are built synchronously even though a file list
                                // request may still be on its way.
                                return builder.buildFuture();
                            })
                            .then(argument("bx", IntegerArgumentType.integer())
                                .suggests((ctx, b) -> {
                                    try {
                                        // Each coordinate suggests the source's floored position;
                                        // a source without a position throws, and that only means
                                        // no suggestion.
                                        int px = (int) Math.floor(ctx.getSource().getPosition().x);
                                        b.suggest(String.valueOf(px));
                                    } catch (Exception e) { /* ignore */ }
                                    return b.buildFuture();
                                })
                                .then(argument("by", IntegerArgumentType.integer())
                                    .suggests((ctx, b) -> {
                                        try {
                                            int py = (int) Math.floor(ctx.getSource().getPosition().y);
                                            b.suggest(String.valueOf(py));
                                        } catch (Exception e) { /* ignore */ }
                                        return b.buildFuture();
                                    })
                                    .then(argument("bz", IntegerArgumentType.integer())
                                        .suggests((ctx, b) -> {
                                            try {
                                                int pz = (int) Math.floor(ctx.getSource().getPosition().z);
                                                b.suggest(String.valueOf(pz));
                                            } catch (Exception e) { /* ignore */ }
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // The build form resolves the bot first so a missing
                                            // or foreign bot is refused before any file is
                                            // touched.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            BotController bot = requireBot(ctx.getSource(), name);
                                            if (bot == null) return 0;
                                            CommandSourceStack src = ctx.getSource();
                                            // The schematic argument uses
                                            // StringArgumentType.string(), so a quoted name may
                                            // contain spaces, which is why the suggester quotes
                                            // such names.
                                            String file = StringArgumentType.getString(ctx, "schematic");
                                            int bx = IntegerArgumentType.getInteger(ctx, "bx");
                                            int by = IntegerArgumentType.getInteger(ctx, "by");
                                            int bz = IntegerArgumentType.getInteger(ctx, "bz");
                                            // The origin is passed to the bot as the build's
                                            // placement position and is echoed in every message
                                            // below.
                                            BlockPos origin = new BlockPos(bx, by, bz);
                                            // The extension is optional: "house" becomes
                                            // "house.litematic", while "house.litematic" is used
                                            // unchanged.
                                            String fname = file.endsWith(".litematic") ? file : file + ".litematic";

                                            // The server's schematics folder is tried first; otherwise the file is
                                            // requested from the player's client.

                                            net.minecraft.server.level.ServerPlayer cmdPlayer = ctx.getSource().getPlayer();
                                            // A player is required before the server folder is
                                            // even checked, so the console cannot build even a
                                            // file the server holds.
                                            if (cmdPlayer == null) {
                                                src.sendFailure(Component.literal("Must be run by a player (not console)."));
                                                return 0;
                                            }

                                            // Parse and hand off, whichever folder the bytes came from.
                                            java.util.function.BiConsumer<String, byte[]> load = (fn, bytes) -> {
                                                // An empty byte array is how a missing file arrives,
                                                // and it is reported as not found in the player's
                                                // folder.
                                                if (bytes.length == 0) {
                                                    src.sendFailure(Component.literal("File '" + fn + "' not found in your .minecraft/schematics/ folder."));
                                                    return;
                                                }
                                                try {
                                                    // Parsing errors of any kind are caught below and
                                                    // reported as a parse failure; the bot is left
                                                    // untouched in that case.
                                                    LitematicReader.Schematic schem = LitematicReader.loadBytes(bytes, fn);
                                                    src.sendSuccess(() -> Component.literal("§c[Möbius Automata] §7Loaded " + schem.blocks.size()
                                                            + " blocks, origin=" + origin.toShortString()
                                                            + " first=" + (schem.blocks.isEmpty() ? "none" : schem.blocks.get(0).pos().toShortString())), false);
                                                    // initBuild always runs, so the schematic and origin
                                                    // stay set on the bot even when startBuild then
                                                    // refuses to begin.
                                                    bot.initBuild(schem, origin);
                                                    // startBuild returns null when building began,
                                                    // otherwise an error string; its text is not shown,
                                                    // and the reply instead tells the player to set
                                                    // build storage.
                                                    String buildErr = bot.startBuild();
                                                    String msg = "Loaded '" + fn + "': " + schem.blocks.size() + " blocks at " + origin.toShortString();
                                                    // For example, a bot with no build storage gets
                                                    // "Loaded 'house.litematic': 412 blocks at 0, 64, 0.
                                                    // Set storage first: /bot Alex storage build <x> <y>
                                                    // <z> <radius>".
                                                    if (buildErr != null) {
                                                        msg += ". Set storage first: /bot " + name + " storage build <x> <y> <z> <radius>";
                                                    } else {
                                                        msg += ". Building started.";
                                                    }
                                                    // msg was reassigned above, so this final copy is
                                                    // what the lambda captures.
                                                    String fm = msg;
                                                    src.sendSuccess(() -> Component.literal(fm), false);
                                                } catch (Exception e) {
                                                    // Only the exception message is shown; the stack
                                                    // trace is not logged here.
                                                    src.sendFailure(Component.literal("Failed to parse schematic: " + e.getMessage()));
                                                }
                                            };

                                            // The server's own folder always wins over the
                                            // player's, so a same-named file on the client is
                                            // never requested when the server has one.
                                            Path local = src.getServer().getServerDirectory().resolve("schematics").resolve(fname);
                                            // Only a regular file counts; a directory with a
                                            // matching name falls through to the client request.
                                            if (Files.isRegularFile(local)) {
                                                try {
                                                    // The server file goes through the same load step as
                                                    // a client answer, so both paths report and start
                                                    // the build in the same way.
                                                    load.accept(fname, Files.readAllBytes(local));
                                                } catch (java.io.IOException e) {
                                                    src.sendFailure(Component.literal("Could not read " + local + ": " + e.getMessage()));
                                                }
                                                // The command counts as run even when reading
                                                // failed, because the failure has already been
                                                // reported.
                                                return 1;
                                            }

                                            // Without the client mod the player's own folder cannot be read.
                                            if (!ServerPlayNetworking.canSend(cmdPlayer, SchematicPackets.RequestPayload.ID)) {
                                                // Sending is possible only when the player's client
                                                // registered the request payload, which is how a
                                                // client without the mod is detected.
                                                src.sendFailure(Component.literal("'" + fname + "' is not in the server's schematics folder,"
                                                        + " and without the mod installed your own folder cannot be read. Put the file on the server."));
                                                return 0;
                                            }
                                            // From here the work is asynchronous: load runs when
                                            // the client answers, and the command returns 1 at
                                            // once.
                                            src.sendSuccess(() -> Component.literal("Requesting '" + fname + "' from your client..."), false);
                                            // The load consumer travels with the request and is
                                            // called with the file name and the bytes received,
                                            // empty if the client had no such file.
                                            SchematicPackets.requestFromClient(cmdPlayer, fname, load);
                                            // The result only means the request was sent, not that
                                            // the schematic loaded.
                                            return 1;
                                        })))))
                        // /bot <name> build stop
                        .then(literal("stop")
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // stopBuild ends only the building job; the stored schematic and
                                // storage settings are left to the controller.
                                bot.stopBuild();
                                ctx.getSource().sendSuccess(() -> Component.literal("Build cancelled for '" + name + "'"), false);
                                return 1;
                            }))
                    )

                    // /bot <name> menu -- opens the bot's control panel.
                    .then(literal("menu")
                        .executes(ctx -> {
                            // The menu needs a player viewer, and the bot is checked first so an
                            // unknown bot is reported even from the console.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            ServerPlayer viewer = ctx.getSource().getPlayer();
                            if (viewer == null) {
                                ctx.getSource().sendFailure(Component.literal("Must be run by a player."));
                                return 0;
                            }
                            // The PANEL page is the per-bot panel; the hub opened by /automatamenu
                            // passes a null bot name instead.
                            BotMenu.open(viewer, name, BotMenu.Page.PANEL);
                            return 1;
                        }))

                    // /bot <name> place <block> <x> <y> <z> — place a block at an absolute position
                    // /bot <name> place <block> <x1> <y1> <z1> <x2> <y2> <z2> — fill the cuboid
                    .then(literal("place")
                        .then(argument("block", StringArgumentType.word())
                            // Suggest only placeable items the bot is carrying.
                            .suggests((ctx, b) -> {
                                // Only placeable items from the bot's non-equipment slots are
                                // offered, each once, by its id path.
                                String typed = b.getRemainingLowerCase();
                                // Any exception, such as a bot whose player is not yet there, just
                                // yields no suggestions.
                                try {
                                    // BotRegistry.get is used directly, so suggestions come
                                    // regardless of ownership.
                                    BotController bot = BotRegistry.get(StringArgumentType.getString(ctx, "name"));
                                    if (bot != null) {
                                        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
                                        net.minecraft.world.entity.player.Inventory inv = bot.getPlayer().getInventory();
                                        // getNonEquipmentItems covers the hotbar and main
                                        // inventory; armor and offhand are left out of the
                                        // suggestions.
                                        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
                                            net.minecraft.world.item.ItemStack st = inv.getItem(i);
                                            // isPlaceableStack decides what counts as a block the
                                            // bot could place.
                                            if (!st.isEmpty() && mobius.bcb.pathfinding.MovementHelper.isPlaceableStack(st)) {
                                                seen.add(net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                        .getKey(st.getItem()).getPath());
                                            }
                                        }
                                        for (String s2 : seen) {
                                            // typed is already lowercase, and paths are lowercase
                                            // ids, so "oak" matches "oak_planks" and "oak_log".
                                            if (s2.startsWith(typed)) b.suggest(s2);
                                        }
                                    }
                                } catch (Exception e) { /* nothing to suggest */ }
                                return b.buildFuture();
                            })
                            .then(argument("px", IntegerArgumentType.integer())
                                .suggests((ctx, b) -> {
                                    try {
                                        int px = (int) Math.floor(ctx.getSource().getPosition().x);
                                        b.suggest(String.valueOf(px));
                                    } catch (Exception e) { /* ignore */ }
                                    return b.buildFuture();
                                })
                                .then(argument("py", IntegerArgumentType.integer())
                                    .suggests((ctx, b) -> {
                                        try {
                                            int py = (int) Math.floor(ctx.getSource().getPosition().y);
                                            b.suggest(String.valueOf(py));
                                        } catch (Exception e) { /* ignore */ }
                                        return b.buildFuture();
                                    })
                                    .then(argument("pz", IntegerArgumentType.integer())
                                        .suggests((ctx, b) -> {
                                            try {
                                                int pz = (int) Math.floor(ctx.getSource().getPosition().z);
                                                b.suggest(String.valueOf(pz));
                                            } catch (Exception e) { /* ignore */ }
                                            return b.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            // The single-block form of place; the seven-argument
                                            // form continues in placeArea.
                                            String name = StringArgumentType.getString(ctx, "name");
                                            BotController bot = requireBot(ctx.getSource(), name);
                                            if (bot == null) return 0;
                                            // The block argument is a plain word, so any text
                                            // reaches this point and is checked as an item id
                                            // below.
                                            String id = StringArgumentType.getString(ctx, "block");
                                            // An id without a colon gets the minecraft namespace;
                                            // case is kept, so "Stone" fails to parse into a valid
                                            // id and is refused, while placeArea lowercases first
                                            // through itemByName.
                                            Identifier ident = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
                                            // The lookup is only attempted when the id parsed.
                                            Item item = ident == null ? null : BuiltInRegistries.ITEM.getValue(ident);
                                            // containsKey is checked as well because the item
                                            // registry falls back to a default entry for unknown
                                            // ids instead of returning null.
                                            if (item == null || !BuiltInRegistries.ITEM.containsKey(ident)) {
                                                ctx.getSource().sendFailure(Component.literal("Unknown item '" + id + "'"));
                                                return 0;
                                            }
                                            BlockPos pos = new BlockPos(
                                                    IntegerArgumentType.getInteger(ctx, "px"),
                                                    IntegerArgumentType.getInteger(ctx, "py"),
                                                    IntegerArgumentType.getInteger(ctx, "pz"));
                                            // The position is absolute; the bot works out how to
                                            // reach it.
                                            bot.placeBlock(item, pos);
                                            ctx.getSource().sendSuccess(() -> Component.literal(
                                                    "Placing " + id + " at " + pos.toShortString()), false);
                                            return 1;
                                        })
                                        // /bot <name> place <block> <x1> <y1> <z1> <x2> <y2> <z2>
                                        .then(argument("qx", IntegerArgumentType.integer())
                                            .then(argument("qy", IntegerArgumentType.integer())
                                                .then(argument("qz", IntegerArgumentType.integer())
                                                    .executes(ctx -> placeArea(ctx))))))))))

                    // /bot <name> storage build|gather|mend  -- where to find things
                    .then(literal("storage")
                        .then(literal("build")
                            .then(storageArgs("build")))
                        .then(literal("gather")
                            .then(storageArgs("gather")))
                        .then(literal("mend")
                            .then(storageArgs("mend"))))

                    // /bot <name> ownership                    -- who owns this bot, and who it is shared with
                    // /bot <name> ownership share   <player>   -- that player may command it
                    // /bot <name> ownership unshare <player>   -- that player may not
                    // /bot <name> ownership transfer <player>  -- give it away; you lose it yourself
                    .then(literal("ownership")
                        .executes(ctx -> ownershipReport(ctx))
                        .then(literal("share")
                            .then(argument("player", StringArgumentType.word())
                                .suggests(BotCommand::suggestOnlinePlayers)
                                .executes(ctx -> ownership(ctx, Ownership.SHARE))))
                        .then(literal("unshare")
                            .then(argument("player", StringArgumentType.word())
                                .suggests(BotCommand::suggestSharedPlayers)
                                .executes(ctx -> ownership(ctx, Ownership.UNSHARE))))
                        .then(literal("transfer")
                            .then(argument("player", StringArgumentType.word())
                                .suggests(BotCommand::suggestOnlinePlayers)
                                .executes(ctx -> ownership(ctx, Ownership.TRANSFER)))))

                    // /bot <name> commandchain                            -- list what you have saved, and what is running
                    // /bot <name> commandchain save <chain> <steps...>    -- store a chain under a name
                    // /bot <name> commandchain delete <chain>
                    // /bot <name> commandchain run <chain>                -- run one you saved
                    // /bot <name> commandchain <steps...>                 -- run steps typed right there
                    // /bot <name> commandchain stop
                    .then(literal("commandchain")
                        .executes(ctx -> chainList(ctx))
                        .then(literal("stop")
                            .executes(ctx -> {
                                // Stop still goes through requireBot, so a player cannot stop the
                                // chain of a bot they may not command.
                                String name = StringArgumentType.getString(ctx, "name");
                                if (requireBot(ctx.getSource(), name) == null) return 0;
                                // ChainRunner keeps running chains by bot name, so stopping is per
                                // bot.
                                ChainRunner.stop(name);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Chain stopped for '" + name + "'."), false);
                                return 1;
                            }))
                        .then(literal("save")
                            .then(argument("chain", StringArgumentType.word())
                                .then(argument("steps", StringArgumentType.greedyString())
                                    .executes(ctx -> chainSave(ctx)))))
                        .then(literal("delete")
                            .then(argument("chain", StringArgumentType.word())
                                .suggests(BotCommand::suggestChains)
                                .executes(ctx -> chainDelete(ctx))))
                        .then(literal("run")
                            .then(argument("chain", StringArgumentType.word())
                                .suggests(BotCommand::suggestChains)
                                .executes(ctx -> chainRunSaved(ctx))))
                        .then(argument("steps", StringArgumentType.greedyString())
                            .executes(ctx -> chainRunNow(ctx))))

                    // /bot <name> store <item> <amount> [at <x> <y> <z> [radius]]
                    .then(literal("store")
                        .then(argument("item", StringArgumentType.word())
                            .suggests(BotCommand::suggestCarried)
                            // The amount may end in an `at` clause, so it is read as one greedy string
                            // and handed to Amount once the clause is cut off.
                            .then(argument("amount", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> {
                                    // The fixed suggestions show the amount forms Amount
                                    // understands and the at clause; they are matched by prefix
                                    // against what is typed.
                                    for (String s : new String[]{"all", "64", "1 stack",
                                            "5 stacks", "all at ", "64 at "}) {
                                        // getRemaining is not lowercased here, so typing "All"
                                        // matches none of them.
                                        if (s.startsWith(b.getRemaining())) b.suggest(s);
                                    }
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    // Store resolves the bot, then the item, then the optional at
                                    // clause, then the amount, and stops at the first failure.
                                    String name = StringArgumentType.getString(ctx, "name");
                                    BotController bot = requireBot(ctx.getSource(), name);
                                    if (bot == null) return 0;
                                    // itemByName lowercases ids without a namespace, so "Oak_Log"
                                    // works here.
                                    Item it = itemByName(StringArgumentType.getString(ctx, "item"));
                                    if (it == null) {
                                        ctx.getSource().sendFailure(Component.literal("No such item."));
                                        return 0;
                                    }
                                    // `at <x> <y> <z> [radius]` names a specific storage position.
                                    String raw = StringArgumentType.getString(ctx, "amount");
                                    // A null position means no specific container was named and
                                    // the bot's own storage choice applies.
                                    BlockPos at = null;
                                    int atRadius = 0;
                                    // AT_CLAUSE must sit at the end of the text: "64 at 10 64 -5
                                    // 3" gives x 10, y 64, z -5 and radius 3, leaving "64" as the
                                    // amount.
                                    java.util.regex.Matcher m = AT_CLAUSE.matcher(raw);
                                    // find searches the whole string, but the pattern is anchored
                                    // at the end, so an "at" in the middle of the amount is not
                                    // taken.
                                    if (m.find()) {
                                        at = new BlockPos(Integer.parseInt(m.group(1)),
                                                Integer.parseInt(m.group(2)),
                                                Integer.parseInt(m.group(3)));
                                        // The radius has no sign in the pattern, so it is never
                                        // negative; without it the radius stays 0, which means
                                        // that block only.
                                        if (m.group(4) != null) atRadius = Integer.parseInt(m.group(4));
                                        // The clause is cut off before parsing the amount, so
                                        // Amount never sees the coordinates.
                                        raw = raw.substring(0, m.start()).trim();
                                        // no amount before `at` means all
                                        if (raw.isEmpty()) raw = "all";
                                    }
                                    // Amount.parse returns null on text it cannot read, for
                                    // example "lots"; then nothing is started.
                                    Amount amt = Amount.parse(raw);
                                    if (amt == null) {
                                        ctx.getSource().sendFailure(Component.literal(
                                                "Amounts look like: 64, 2 stacks, 62 3stack, all, all - 23 2stack"));
                                        return 0;
                                    }
                                    // at and atRadius are reassigned above, so final copies are
                                    // taken for the reply lambda.
                                    BlockPos atFinal = at;
                                    int radFinal = atRadius;
                                    // startStore returns null on success or a message explaining
                                    // the refusal.
                                    String err = bot.startStore(it, amt, at, atRadius);
                                    if (err != null) {
                                        ctx.getSource().sendFailure(Component.literal(err));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Bot '" + name + "' storing " + amt + " "
                                            + StringArgumentType.getString(ctx, "item")
                                            + (atFinal == null ? "" : " into " + atFinal.toShortString()
                                                + (radFinal == 0 ? " (that block only)" : " radius " + radFinal))), false);
                                    return 1;
                                }))))

                    // /bot <name> face <player/entity> [once]   turn once
                    // /bot <name> face <player/entity> constant keep watching
                    .then(literal("face")
                        // Suggests players and living entity types near the bot.
                        .then(argument("entity", StringArgumentType.word())
                            .suggests(BotCommand::suggestFaceTargets)
                            .executes(ctx -> face(ctx, false))
                            .then(literal("once")
                                .executes(ctx -> face(ctx, false)))
                            .then(literal("constant")
                                .executes(ctx -> face(ctx, true)))))

                    // /bot <name> mend
                    .then(literal("mend")
                        .executes(ctx -> {
                            // Mend starts at once with the false flag; the order and blacklist set
                            // by mendOrder are read by the bot's settings, not here.
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // Mending replaces whatever job the controller decides it replaces;
                            // the reply does not report a previous job.
                            bot.startMend(false);
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' mending."), false);
                            return 1;
                        }))

                    // /bot <name> mendOrder                              -- show the order
                    // /bot <name> mendOrder <tool> <tool> … [blacklist <tool> …]
                    //
                    // With no order set the most damaged tool is mended first.
                    .then(literal("mendOrder")
                        .executes(ctx -> mendOrderReport(ctx))
                        .then(argument("tools", StringArgumentType.greedyString())
                            .suggests(BotCommand::suggestMendOrder)
                            .executes(ctx -> setMendOrder(ctx))))

                    // /bot <name> enderchest
                    .then(literal("enderchest")
                        .executes(ctx -> {
                            String name = StringArgumentType.getString(ctx, "name");
                            BotController bot = requireBot(ctx.getSource(), name);
                            if (bot == null) return 0;
                            // The enderchest job decides for itself which items count as spares.
                            bot.startEnderchest();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                    "Bot '" + name + "' enderchesting its spares."), false);
                            return 1;
                        }))

                    // /bot <name> wait <time>
                    .then(literal("wait")
                        .then(argument("time", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                // Suggestions show sample forms; the actual accepted forms are
                                // decided by WaitProcess.parse.
                                for (String t : new String[]{"30s", "1m", "5m", "10m", "1m30s"}) {
                                    if (t.startsWith(b.getRemaining())) b.suggest(t);
                                }
                                return b.buildFuture();
                            })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                // The time text is converted to ticks by WaitProcess.parse, and
                                // clock formats the same tick count back for the reply.
                                int ticks = WaitProcess.parse(StringArgumentType.getString(ctx, "time"));
                                // Zero or a negative result is the parse failure signal, so a wait
                                // of zero cannot be requested.
                                if (ticks <= 0) {
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Times look like: 90, 45s, 5m, 1m30s"));
                                    return 0;
                                }
                                // The wait is a bot job like any other, so chains and stop treat
                                // it the same way.
                                bot.startWait(ticks);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot '" + name + "' waiting " + WaitProcess.clock(ticks)), false);
                                return 1;
                            })))

                    // /bot <name> fish [count]
                    .then(literal("fish")
                        .executes(ctx -> startFish(ctx.getSource(), StringArgumentType.getString(ctx, "name"), Integer.MAX_VALUE))
                        .then(argument("count", IntegerArgumentType.integer(1, 9999))
                            .executes(ctx -> startFish(ctx.getSource(), StringArgumentType.getString(ctx, "name"),
                                    IntegerArgumentType.getInteger(ctx, "count"))))
                    )

                    // /bot <name> recordworkflow <workflow>   record yourself doing it
                    .then(literal("recordworkflow")
                        .then(argument("workflow", StringArgumentType.word())
                            .executes(ctx -> {
                                // Recording belongs to the player who runs the command;
                                // WorkflowRecorder.begin is given only the player and the workflow
                                // name, with no bot lookup.
                                ServerPlayer op = ctx.getSource().getPlayer();
                                if (op == null) { ctx.getSource().sendFailure(Component.literal("Players only.")); return 0; }
                                // The recorder reports its own progress, so no success message is
                                // sent here.
                                WorkflowRecorder.begin(op, StringArgumentType.getString(ctx, "workflow"));
                                return 1;
                            })))

                    // /bot <name> doworkflow <workflow>   run one of yours
                    // The name is a saved workflow, not a bot: a workflow belongs to its recorder.
                    .then(literal("doworkflow")
                        .then(argument("workflow", StringArgumentType.word())
                            .suggests((ctx, builder) -> {
                                // Workflows are listed by the player's uuid, so each player is
                                // offered only their own.
                                if (ctx.getSource().getPlayer() != null)
                                    Workflow.list(ctx.getSource().getServer(),
                                            ctx.getSource().getPlayer().getUUID()).forEach(builder::suggest);
                                return builder.buildFuture();
                            })
                            .executes(ctx -> {
                                String name = StringArgumentType.getString(ctx, "name");
                                String wfName = StringArgumentType.getString(ctx, "workflow");
                                // The bot is checked before the workflow, so a missing bot is
                                // reported first.
                                BotController bot = requireBot(ctx.getSource(), name);
                                if (bot == null) return 0;
                                ServerPlayer op = ctx.getSource().getPlayer();
                                if (op == null) { ctx.getSource().sendFailure(Component.literal("Players only.")); return 0; }
                                // load returns null when this player has no workflow of that name,
                                // even if another player has one.
                                Workflow wf = Workflow.load(ctx.getSource().getServer(), op.getUUID(), wfName);
                                if (wf == null) {
                                    ctx.getSource().sendFailure(Component.literal("You have no workflow '" + wfName + "'"));
                                    return 0;
                                }
                                // a workflow only runs in the dimension it was recorded in
                                String botDim = bot.getPlayer().level().dimension().identifier().toString();
                                // Dimensions are compared as full ids such as minecraft:overworld,
                                // so a workflow recorded in the nether refuses to run on an
                                // overworld bot.
                                if (!botDim.equals(wf.dim)) {
                                    ctx.getSource().sendFailure(Component.literal(
                                            "Workflow '" + wfName + "' was recorded in " + wf.dim
                                            + " — the bot is in " + botDim));
                                    return 0;
                                }
                                // The workflow is handed over whole; replaying it is the
                                // controller's job.
                                bot.startWorkflow(wf);
                                ctx.getSource().sendSuccess(() -> Component.literal(
                                        "Bot '" + name + "' running workflow '" + wfName + "'"), false);
                                return 1;
                            })))
                )
            );

            // ── /bot <name> move|use|attack|jump|drop|dropStack|swapHands|sneak|sprint ──
            dispatcher.register(literal("bot")
                .then(argument("name", StringArgumentType.word())
                    .then(literal("move")
                        .then(literal("forward").executes(ctx -> move(ctx, 1f, 0f)))
                        .then(literal("backward").executes(ctx -> move(ctx, -1f, 0f)))
                        .then(literal("left").executes(ctx -> move(ctx, 0f, 1f)))
                        .then(literal("right").executes(ctx -> move(ctx, 0f, -1f)))
                        .then(literal("stop").executes(ctx -> {
                            // move stop goes through getBotPlayer, so the same ownership check
                            // applies as for every other action command.
                            String name = StringArgumentType.getString(ctx, "name");
                            // getBotPlayer has already sent the failure message when it returns
                            // null.
                            var bot = getBotPlayer(ctx.getSource(), name);
                            if (bot == null) return 0;
                            ((ServerPlayerInterface) bot).getActionPack().stopMovement();
                            return 1;
                        })))
                    .then(makeActionCmd("use", EntityPlayerActionPack.ActionType.USE))
                    .then(makeActionCmd("attack", EntityPlayerActionPack.ActionType.ATTACK))
                    .then(makeActionCmd("jump", EntityPlayerActionPack.ActionType.JUMP))
                    .then(makeActionCmd("drop", EntityPlayerActionPack.ActionType.DROP_ITEM))
                    .then(makeActionCmd("dropStack", EntityPlayerActionPack.ActionType.DROP_STACK))
                    .then(makeActionCmd("swapHands", EntityPlayerActionPack.ActionType.SWAP_HANDS))
                    .then(literal("sneak")
                        .executes(ctx -> pack(ctx, p -> p.setSneaking(true))))
                    .then(literal("unsneak")
                        .executes(ctx -> pack(ctx, p -> p.setSneaking(false))))
                    .then(literal("sprint")
                        .executes(ctx -> pack(ctx, p -> p.setSprinting(true))))
                    .then(literal("unsprint")
                        .executes(ctx -> pack(ctx, p -> p.setSprinting(false))))
                    .then(literal("mount")
                        .executes(ctx -> pack(ctx, p -> p.mount(true))))
                    .then(literal("dismount")
                        .executes(ctx -> pack(ctx, p -> p.dismount())))
                    .then(literal("hotbar")
                        .then(argument("slot", IntegerArgumentType.integer(1, 9))
                            .executes(ctx -> pack(ctx, p -> p.setSlot(IntegerArgumentType.getInteger(ctx, "slot"))))))
                    .then(literal("look")
                        .then(argument("where", StringArgumentType.word())
                            .suggests((c, b) -> { for (String d : new String[]{"north", "south", "east", "west", "up", "down"}) b.suggest(d); return b.buildFuture(); })
                            .executes(ctx -> lookWhere(ctx, StringArgumentType.getString(ctx, "where"))))
                        .then(argument("x", DoubleArgumentType.doubleArg())
                            .then(argument("y", DoubleArgumentType.doubleArg())
                                .then(argument("z", DoubleArgumentType.doubleArg())
                                    .executes(ctx -> pack(ctx, p -> p.lookAt(new Vec3(
                                        DoubleArgumentType.getDouble(ctx, "x"),
                                        DoubleArgumentType.getDouble(ctx, "y"),
                                        DoubleArgumentType.getDouble(ctx, "z")))))))))
                    .then(literal("turn")
                        .then(argument("yaw", FloatArgumentType.floatArg())
                            .executes(ctx -> pack(ctx, p -> p.turn(FloatArgumentType.getFloat(ctx, "yaw"), 0f)))
                            .then(argument("pitch", FloatArgumentType.floatArg())
                                .executes(ctx -> pack(ctx, p -> p.turn(
                                    FloatArgumentType.getFloat(ctx, "yaw"),
                                    FloatArgumentType.getFloat(ctx, "pitch"))))))))
            );

            // ── /bot <name> takeControl ──────────────────────────────────────────────────────
            dispatcher.register(literal("bot")
                .then(argument("name", StringArgumentType.word())
                    .then(literal("takeControl")
                        .executes(ctx -> {
                            // takeControl works as a toggle: a player already controlling a bot
                            // always releases it first and this call ends there.
                            String name = StringArgumentType.getString(ctx, "name");
                            ServerPlayer viewer = ctx.getSource().getPlayer();
                            if (viewer == null) {
                                ctx.getSource().sendFailure(Component.literal("Must be a player."));
                                return 0;
                            }
                            // Already controlling a bot: this releases it, and says so if it was another bot
                            if (TakeControlSession.isControlling(viewer.getUUID())) {
                                // The bot name is read before stopping the session, since stopping
                                // may clear it.
                                String driving = TakeControlSession.getBotName(viewer.getUUID());
                                // The release happens whatever name was typed; "released" is the
                                // reason passed to the session.
                                TakeControlSession.stop(viewer, "released");
                                // For example, driving Alpha and typing "/bot Beta takeControl"
                                // releases Alpha and asks the player to say it again; typing "/bot
                                // Alpha takeControl" releases without that extra line.
                                if (driving != null && !driving.equalsIgnoreCase(name)) {
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                            "Let go of " + driving + " first — say it again to take "
                                            + name + "."), false);
                                }
                                // A release counts as success even though no new session began.
                                return 1;
                            }
                            // has covers bots still spawning, which pass this check and then meet
                            // the ownership check only if a controller exists.
                            if (!BotRegistry.has(name)) {
                                ctx.getSource().sendFailure(Component.literal("No bot '" + name + "'."));
                                return 0;
                            }
                            // The controller may still be missing for a spawning bot, which is why
                            // the next check guards against null.
                            BotController target = BotRegistry.get(name);
                            // The player overload of mayCommand is used because viewer is known to
                            // be a player here.
                            if (target != null && !mayCommand(viewer, target)) {
                                ctx.getSource().sendFailure(Component.literal("'" + name + "' is not yours. Ask "
                                        + ownerName(ctx.getSource(), target) + " to share it with you."));
                                return 0;
                            }
                            // start returns false when the bot is busy or already controlled, and
                            // nothing changes in that case.
                            if (!TakeControlSession.start(viewer, name)) {
                                ctx.getSource().sendFailure(Component.literal(
                                        "§cCannot take control of '" + name + "'. Bot busy or already controlled."));
                                return 0;
                            }
                            return 1;
                        })))
            );

            // ── /automatamenu ─────────────────────────────────────────────────────────────────
            dispatcher.register(literal("automatamenu")
                .executes(ctx -> {
                    // The hub needs a player to open a menu for; the console is refused.
                    ServerPlayer viewer = ctx.getSource().getPlayer();
                    if (viewer == null) {
                        ctx.getSource().sendFailure(Component.literal("Must be run by a player."));
                        return 0;
                    }
                    // A null bot name with the HUB page opens the overview rather than one bot's
                    // panel.
                    BotMenu.open(viewer, null, BotMenu.Page.HUB);
                    return 1;
                }));

            // ── /botgroup <group> ... ─────────────────────────────────────────────────────────
            // Groups belong to the player. Adding a bot goes through requireBot, so a group only
            // holds bots its owner may command one at a time.
            dispatcher.register(literal("botgroup")
                .then(argument("group", StringArgumentType.word())
                    .suggests((ctx, b) -> {
                        // Group names are suggested per player, so each player sees only their own
                        // groups.
                        ServerPlayer p = ctx.getSource().getPlayer();
                        // A console source gets no suggestions since groups are keyed by player
                        // uuid.
                        if (p != null) GroupRegistry.groupNames(p.getUUID()).forEach(b::suggest);
                        return b.buildFuture();
                    })
                    .executes(BotCommand::groupList)

                    .then(literal("add")
                        .then(argument("bots", StringArgumentType.greedyString())
                            .suggests((ctx, b) -> suggestBotsForGroup(ctx, b, false))
                            .executes(ctx -> groupMembership(ctx, true))))

                    .then(literal("remove")
                        .then(argument("bots", StringArgumentType.greedyString())
                            .suggests((ctx, b) -> suggestBotsForGroup(ctx, b, true))
                            .executes(ctx -> groupMembership(ctx, false))))

                    // Anything after the group that isn't one of those reads as a command for the bots.
                    .then(argument("command", StringArgumentType.greedyString())
                        .suggests((ctx, b) -> suggestGroupCommand(dispatcher, ctx, b))
                        .executes(ctx -> groupRun(dispatcher, ctx)))));

            // ── /botgroups ────────────────────────────────────────────────────────────────────
            dispatcher.register(literal("botgroups")
                .executes(ctx -> {
                    // Lists every group of the player with its members in one line each.
                    ServerPlayer p = ctx.getSource().getPlayer();
                    if (p == null) { ctx.getSource().sendFailure(Component.literal("Players only.")); return 0; }
                    // groupNames returns an empty list for a player with no groups, which is
                    // answered as a success.
                    List<String> groups = GroupRegistry.groupNames(p.getUUID());
                    if (groups.isEmpty()) {
                        ctx.getSource().sendSuccess(
                                () -> Component.literal("§7You have no bot groups."), false);
                        return 1;
                    }
                    ctx.getSource().sendSuccess(() -> Component.literal("§6Your bot groups:"), false);
                    for (String g : groups) {
                        // Members are listed by name whether or not those bots are spawned now.
                        List<String> mem = GroupRegistry.members(p.getUUID(), g);
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "§e" + g + "§7 — " + (mem.isEmpty() ? "(empty)" : String.join(", ", mem))), false);
                    }
                    return 1;
                }));

            // ── /automatadebug ────────────────────────────────────────────────────────────────
            // Switches server-wide output and stats, so only for those allowed by mayEditWorldSettings.
            dispatcher.register(literal("automatadebug")
                .requires(BotCommand::mayEditWorldSettings)
                .then(literal("digaudit")
                    .then(argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // Dig audit is one static flag for the whole server, shared by every
                            // bot.
                            boolean en = BoolArgumentType.getBool(ctx, "enabled");
                            // The reply is not relayed to operators even though the switch affects
                            // everyone.
                            BotUtils.digAudit = en;
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("§7Dig audit: " + (en ? "§aON" : "§cOFF")), false);
                            return 1;
                        }))
                )
                .then(literal("path")
                    .then(argument("name", StringArgumentType.word())
                        .then(argument("px", IntegerArgumentType.integer())
                            .then(argument("py", IntegerArgumentType.integer())
                                .then(argument("pz", IntegerArgumentType.integer())
                                    .then(argument("tol", IntegerArgumentType.integer(0, 8))
                                        .executes(ctx -> debugPath(ctx))))))))
                .then(literal("perf")
                    .executes(ctx -> {
                        // The pathfinder counters are static totals across all searches since the
                        // last read.
                        long n = AStarPathfinder.statNodes, se = AStarPathfinder.statSearches, sl = AStarPathfinder.statSlices;
                        // Nanoseconds are divided by 1e6 to give milliseconds: 2,500,000 ns shows
                        // as 2.5ms.
                        double ms = AStarPathfinder.statNanos / 1e6, max = AStarPathfinder.statMaxNanos / 1e6;
                        // Reading resets the counters, so each /automatadebug perf reports only
                        // what happened since the previous call.
                        AStarPathfinder.statReset();
                        StringBuilder sb = new StringBuilder(String.format(
                                "A*: %d searches, %d slices, %d nodes, %.1fms total, %.2fms worst tick",
                                se, sl, n, ms, max));
                        // STAT_NAMES and the three stat arrays share indexes, so entry i of each
                        // describes the same measured step.
                        for (int i = 0; i < mobius.bcb.process.MineProcess.STAT_NAMES.length; i++) {
                            long calls = mobius.bcb.process.MineProcess.statCalls[i];
                            // Steps never called since the last reset are left out of the report.
                            if (calls == 0) continue;
                            sb.append(String.format("\n  %-16s %6d calls %8.1fms total %6.2fms worst",
                                mobius.bcb.process.MineProcess.STAT_NAMES[i], calls,
                                mobius.bcb.process.MineProcess.statNanos[i] / 1e6,
                                mobius.bcb.process.MineProcess.statWorst[i] / 1e6));
                        }
                        // The mining stats are reset after being read, just like the pathfinder
                        // ones.
                        mobius.bcb.process.MineProcess.statReset();
                        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                        return 1;
                    }))
                .then(literal("mine")
                    .then(argument("name", StringArgumentType.word())
                        .executes(ctx -> {
                            // The mine debug dump still honours ownership through requireBot.
                            BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                            if (bot == null) return 0;
                            // A bot without a mine job returns null and is reported as "no mine
                            // job".
                            mobius.bcb.process.MineProcess mp = bot.getMineProcess();
                            ctx.getSource().sendSuccess(() -> Component.literal(
                                mp == null ? "no mine job" : mp.debugState()), false);
                            return 1;
                        })))
                .then(literal("joinmsg")
                    .then(argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // The install message setting is stored in AutomataConfig rather than
                            // in per-world settings.
                            boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                            // setShowInstallMsg stores the value; this command only reports it
                            // back.
                            AutomataConfig.setShowInstallMsg(enabled);
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("§7Automata client-install message: "
                                + (enabled ? "§aON" : "§cOFF")), false);
                            return 1;
                        })))
                .then(literal("all")
                    .then(argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> {
                            // Turning chat output off keeps errors, as the reply text says.
                            boolean enabled = BoolArgumentType.getBool(ctx, "enabled");
                            // The setting is global, not per bot or per player.
                            AutomataConfig.setChatOutput(enabled);
                            ctx.getSource().sendSuccess(
                                () -> Component.literal("§7Automata chat output: "
                                + (enabled ? "§aON" : "§cOFF — errors only")), false);
                            return 1;
                        })))
                .then(literal("menu")
                    .then(literal("open")
                        .then(argument("viewer", StringArgumentType.word())
                            .then(argument("target", StringArgumentType.word())
                                .executes(ctx -> debugMenuOpen(ctx,
                                    StringArgumentType.getString(ctx, "target"), BotMenu.Page.PANEL)))
                            .executes(ctx -> debugMenuOpen(ctx, null, BotMenu.Page.HUB))))
                    .then(literal("dump")
                        .then(argument("viewer", StringArgumentType.word())
                            .executes(ctx -> {
                                // The "viewer" here is a bot name: these debug commands drive
                                // menus through a bot player so they can be tested without a real
                                // client.
                                BotController v = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "viewer"));
                                if (v == null) return 0;
                                // dump returns the lines describing that bot's open menu, and each
                                // one is sent as its own message.
                                for (String line : BotMenu.dump(v.getPlayer()))
                                    ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                                return 1;
                            })))
                    .then(literal("click")
                        .then(argument("viewer", StringArgumentType.word())
                            .then(argument("slot", IntegerArgumentType.integer(0, 53))
                                .executes(ctx -> debugClick(ctx, false))
                                .then(argument("shift", BoolArgumentType.bool())
                                    .executes(ctx -> debugClick(ctx, BoolArgumentType.getBool(ctx, "shift")))))))
                    .then(literal("interact")
                        .then(argument("viewer", StringArgumentType.word())
                            .then(argument("target", StringArgumentType.word())
                                .then(argument("sneak", BoolArgumentType.bool())
                                    .executes(ctx -> {
                                        // The viewer bot must pass requireBot, while the target is
                                        // looked up directly, so only the viewer is checked for
                                        // ownership.
                                        BotController v = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "viewer"));
                                        // Both must have controllers; a missing one returns 0
                                        // without any message.
                                        BotController t = BotRegistry.get(StringArgumentType.getString(ctx, "target"));
                                        if (v == null || t == null) return 0;
                                        // Sneaking is set only around the call so the simulated
                                        // interaction sees the requested shift state.
                                        v.getPlayer().setShiftKeyDown(BoolArgumentType.getBool(ctx, "sneak"));
                                        // Invokes the Fabric use-entity listeners as if the viewer
                                        // right-clicked the target with the main hand, with no hit
                                        // result; the result is reported, not acted on further
                                        // here.
                                        var r = net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.invoker()
                                            .interact(v.getPlayer(), v.getPlayer().level(),
                                                net.minecraft.world.InteractionHand.MAIN_HAND, t.getPlayer(), null);
                                        // Sneak is cleared afterwards whatever was asked, so the
                                        // bot never stays crouched from a test.
                                        v.getPlayer().setShiftKeyDown(false);
                                        ctx.getSource().sendSuccess(() -> Component.literal("interact -> " + r), false);
                                        return 1;
                                    })))))
                    .then(literal("say")
                        .then(argument("viewer", StringArgumentType.word())
                            .then(argument("text", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // Say builds a chat message as if the viewer bot had typed it
                                    // and runs only the allow-chat listeners; the message is not
                                    // broadcast.
                                    BotController v = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "viewer"));
                                    if (v == null) return 0;
                                    String text = StringArgumentType.getString(ctx, "text");
                                    // The waiting state is read before the listeners run, so the
                                    // report shows what they found.
                                    boolean waiting = ChatInput.isWaiting(v.getPlayer());
                                    // The message is unsigned and attributed to the bot's uuid.
                                    var msg = net.minecraft.network.chat.PlayerChatMessage.unsigned(
                                        v.getPlayer().getUUID(), text);
                                    // allowed is what the listeners decided about broadcasting
                                    // this message.
                                    boolean allowed = net.fabricmc.fabric.api.message.v1.ServerMessageEvents
                                        .ALLOW_CHAT_MESSAGE.invoker()
                                        .allowChatMessage(msg, v.getPlayer(),
                                            net.minecraft.network.chat.ChatType.bind(
                                                net.minecraft.network.chat.ChatType.CHAT, v.getPlayer()));
                                    // Both values are reported together so a listener that
                                    // consumes chat input can be checked in one step.
                                    ctx.getSource().sendSuccess(() -> Component.literal(
                                        "wasWaiting=" + waiting + " broadcast=" + allowed), false);
                                    return 1;
                                })))))
            );

            // ── /declareNetherPortal <pos> ────────────────────────────────────
            dispatcher.register(literal("declareNetherPortal")
                .then(argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> {
                        // The top-level declaration has no permission check and no bot, and writes
                        // to the same PortalRegistry as the /bot form.
                        BlockPos p = BlockPosArgument.getBlockPos(ctx, "pos");
                        PortalRegistry.registerNetherPortal(p);
                        // This form relays the reply to operators, unlike the /bot <name>
                        // declareNetherPortal form.
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("Nether portal declared at " + p.toShortString()), true);
                        return 1;
                    })));

            // ── /declareEndPortal <pos> ───────────────────────────────────────
            dispatcher.register(literal("declareEndPortal")
                .then(argument("pos", BlockPosArgument.blockPos())
                    .executes(ctx -> {
                        // End portals are kept separately from nether portals in PortalRegistry.
                        BlockPos p2 = BlockPosArgument.getBlockPos(ctx, "pos");
                        PortalRegistry.registerEndPortal(p2);
                        ctx.getSource().sendSuccess(
                            () -> Component.literal("End portal declared at " + p2.toShortString()), true);
                        return 1;
                    })));

        });
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static int startMine(CommandSourceStack src, String name, Block block, int count) {
        // Shared by both mine block forms; the count is already bounded by the argument or is the
        // MAX_VALUE sentinel.
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        // Mining starts before the reply is built, so the reply reflects a started job.
        bot.mine(block, count);
        // The reply uses the block's id path, such as "stone", without the namespace.
        String blockName = BuiltInRegistries.BLOCK.getKey(block).getPath();
        // For example mine stone with no count replies "mining ∞x stone", and with 10 replies
        // "mining 10x stone".
        String countStr = (count == Integer.MAX_VALUE) ? "∞" : String.valueOf(count);
        src.sendSuccess(() -> Component.literal("Bot '" + name + "' mining " + countStr + "x " + blockName), false);
        return 1;
    }

    /**
     * Shared executor for every craft form; count -1 means "read the count argument", and
     * Integer.MAX_VALUE means craft as many as possible.
     */
    @SuppressWarnings("unchecked")
    private static int craftExec(CommandContext<CommandSourceStack> ctx, int count, boolean repeat, boolean drop) throws CommandSyntaxException {
        // Only the count forms pass -1, so the "count" argument is read only where the command
        // tree has one.
        if (count == -1) count = IntegerArgumentType.getInteger(ctx, "count");
        String name = StringArgumentType.getString(ctx, "name");
        // The item argument gives a holder, and value() unwraps it to the Item.
        Item item = ItemArgument.getItem(ctx, "item").item().value();
        // The item is parsed before the bot is checked, so a bad item is a parse error before any
        // bot message.
        BotController bot = requireBot(ctx.getSource(), name);
        if (bot == null) return 0;
        // repeat and drop are passed through unchanged; their meaning belongs to the crafting job.
        bot.craft(item, count, repeat, drop);
        String itemName = BuiltInRegistries.ITEM.getKey(item).getPath();
        // For example the max form replies "crafting max stick", repeat replies "crafting max
        // (repeating) stick", and a count of 4 replies "crafting 4x stick".
        String countStr = (count == Integer.MAX_VALUE) ? (repeat ? "max (repeating) " : "max ") : (count + "x ");
        String fb = "Bot '" + name + "' crafting " + countStr + itemName + (drop ? " (dropping)" : "");
        ctx.getSource().sendSuccess(() -> Component.literal(fb), false);
        return 1;
    }

    /**
     * Shared by both fish forms; the MAX_VALUE sentinel means no catch limit.
     */
    private static int startFish(CommandSourceStack src, String name, int count) {
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        bot.fish(count);
        // The limit is shown as "∞" for the sentinel, otherwise as the number.
        String countStr = (count == Integer.MAX_VALUE) ? "∞" : String.valueOf(count);
        src.sendSuccess(() -> Component.literal("Bot '" + name + "' fishing (" + countStr + ")"), false);
        return 1;
    }

    /** Run the pathfinder (up to 400 ticks) right now and report what it found */
    private static int debugPath(CommandContext<CommandSourceStack> ctx) {
        // The path debug command resolves the bot through requireBot, so only bots the source may
        // command can be probed.
        ServerPlayer bp = getBotPlayer(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
        if (bp == null) return 0;
        net.minecraft.core.BlockPos goal = new net.minecraft.core.BlockPos(
                IntegerArgumentType.getInteger(ctx, "px"), IntegerArgumentType.getInteger(ctx, "py"),
                IntegerArgumentType.getInteger(ctx, "pz"));
        // tol is bounded to 0 through 8 by its argument type.
        int tol = IntegerArgumentType.getInteger(ctx, "tol");
        var world = bp.level();
        // A fresh pathfinder is built from the bot's current block and inventory, apart from any
        // path the bot is following.
        mobius.bcb.pathfinding.AStarPathfinder pf = new mobius.bcb.pathfinding.AStarPathfinder(
                world, bp.getInventory(), bp.blockPosition(), goal, tol);
        // guard caps the loop at 400 ticks of the pathfinder, all inside this one server tick, so
        // the report may show an unfinished or empty path.
        int guard = 0;
        while (!pf.isDone() && guard++ < 400) pf.tick();
        // getPath is read whether or not the search finished.
        java.util.List<mobius.bcb.pathfinding.PathNode> path = pf.getPath();
        // The header gives start, goal, tolerance and node count, for example "from 0, 64, 0 to 5,
        // 64, 5 tol1: 7 nodes".
        StringBuilder sb = new StringBuilder("from " + bp.blockPosition().toShortString()
                + " to " + goal.toShortString() + " tol" + tol + ": " + path.size() + " nodes");
        for (mobius.bcb.pathfinding.PathNode n : path) sb.append(" | ").append(n.moveType)
                .append(' ').append(n.pos.toShortString());
        // List the moves generated from the start cell
        net.minecraft.core.BlockPos start = mobius.bcb.pathfinding.MovementHelper.feetCell(
                world, bp.blockPosition());
        // feetCell may differ from the raw block position, so the start cell used for the move
        // list is printed.
        sb.append(" [from ").append(start.toShortString()).append(":");
        // The candidate moves are generated one step from that cell, with the goal and inventory,
        // independently of the search above.
        for (mobius.bcb.pathfinding.Movements.Candidate c
                : mobius.bcb.pathfinding.Movements.generateMoves(world, start, bp.getInventory(), goal)) {
            // Each candidate is printed as type@position/cost with one decimal, for example
            // WALK@1, 64, 0/1.0.
            sb.append(' ').append(c.type()).append('@').append(c.pos().toShortString())
              .append('/').append(String.format("%.1f", c.cost()));
        }
        sb.append("]");
        ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /** /bot <name> place <block> <x1> <y1> <z1> <x2> <y2> <z2> */
    private static int placeArea(CommandContext<CommandSourceStack> ctx) {
        // placeArea handles the seven-argument place form; it reuses the px, py, pz arguments as
        // the first corner.
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(ctx.getSource(), name);
        if (bot == null) return 0;
        String id = StringArgumentType.getString(ctx, "block");
        // itemByName lowercases ids without a namespace, so "Stone" works here although the
        // single-block place refuses it.
        Item item = itemByName(id);
        if (item == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown item '" + id + "'"));
            return 0;
        }
        net.minecraft.core.BlockPos a = new net.minecraft.core.BlockPos(
                IntegerArgumentType.getInteger(ctx, "px"),
                IntegerArgumentType.getInteger(ctx, "py"),
                IntegerArgumentType.getInteger(ctx, "pz"));
        net.minecraft.core.BlockPos b = new net.minecraft.core.BlockPos(
                IntegerArgumentType.getInteger(ctx, "qx"),
                IntegerArgumentType.getInteger(ctx, "qy"),
                IntegerArgumentType.getInteger(ctx, "qz"));
        // The two corners are passed unsorted; placing them is the bot's job.
        bot.placeArea(item, a, b);
        ctx.getSource().sendSuccess(() -> Component.literal(
                "Placing " + id + " from " + a.toShortString() + " to " + b.toShortString()), false);
        return 1;
    }

    // ── /bot <name> commandchain ─────────────────────────────────────────────

    /** What is running, and what is saved. */
    private static int chainList(CommandContext<CommandSourceStack> ctx) {
        // The listing needs a player because saved chains are keyed by player uuid, while the
        // running chain is keyed by bot name.
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        // The bot is checked first, so a player cannot see what a bot they may not command is
        // running.
        if (requireBot(src, name) == null) return 0;
        ServerPlayer p = src.getPlayer();
        // The console is refused after the bot check, so a missing bot is still reported to it.
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        // describe returns null when no chain is running on that bot, and then the running line is
        // left out.
        String running = ChainRunner.describe(name);
        if (running != null) {
            src.sendSuccess(() -> Component.literal("§6" + name + "§7 is on " + running), false);
        }
        // Saved chains belong to the player, not to the bot, so the same chains can be run on any
        // of their bots.
        List<String> saved = ChainStore.names(p.getUUID());
        // An empty list is answered with a sample save command showing the step syntax.
        if (saved.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§7No saved chains. Make one with: /bot "
                    + name + " commandchain save <chainname> " + "mine oak_log 5, store all, goto 0 64 0"), false);
            return 1;
        }
        src.sendSuccess(() -> Component.literal("§6Your chains:"), false);
        for (String c : saved) {
            // Steps are joined with a grey bar so each one stays visible in one chat line.
            List<String> steps = ChainStore.get(p.getUUID(), c);
            src.sendSuccess(() -> Component.literal("§e" + c + "§7 — "
                    + String.join(" §8|§7 ", steps)), false);
        }
        return 1;
    }

    /**
     * Saving still requires a bot the player may command, although the chain itself is stored for
     * the player.
     */
    private static int chainSave(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (requireBot(src, StringArgumentType.getString(ctx, "name")) == null) return 0;
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        String chain = StringArgumentType.getString(ctx, "chain");
        // parse turns the greedy text into separate steps, in the form shown by chainList's hint;
        // an empty result is refused.
        List<String> steps = ChainStore.parse(StringArgumentType.getString(ctx, "steps"));
        // A chain with no steps would do nothing, so it is never stored.
        if (steps.isEmpty()) {
            src.sendFailure(Component.literal("A chain needs at least one step."));
            return 0;
        }
        // A chain saved under an existing name is handed to ChainStore.put, which decides whether
        // it replaces the old one.
        ChainStore.put(p.getUUID(), chain, steps);
        src.sendSuccess(() -> Component.literal("§aSaved §e" + chain + "§a — " + steps.size()
                + " steps."), false);
        // The command's result is the number of steps saved, which command blocks can read.
        return steps.size();
    }

    /**
     * Deletion is per player; the bot name only decides who may use the command.
     */
    private static int chainDelete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        if (requireBot(src, StringArgumentType.getString(ctx, "name")) == null) return 0;
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        String chain = StringArgumentType.getString(ctx, "chain");
        // delete returns false when the player has no chain of that name.
        if (!ChainStore.delete(p.getUUID(), chain)) {
            src.sendFailure(Component.literal("You have no chain '" + chain + "'."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("§7Deleted " + chain + "."), false);
        return 1;
    }

    /**
     * Runs one of the player's saved chains on this bot; the loop setting comes from the bot, not
     * the chain.
     */
    private static int chainRunSaved(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        String chain = StringArgumentType.getString(ctx, "chain");
        // null means no such saved chain for this player.
        List<String> steps = ChainStore.get(p.getUUID(), chain);
        if (steps == null) {
            src.sendFailure(Component.literal("You have no chain '" + chain + "'."));
            return 0;
        }
        // The source is handed to ChainRunner so its replies and step commands go to the same
        // place.
        ChainRunner.start(src, name, chain, steps, bot.getSettings().chainLoop);
        // The result is the number of steps in the chain, not whether they all succeed.
        return steps.size();
    }

    /**
     * Runs steps typed right after the command without storing them; unlike the saved forms it
     * works from the console too.
     */
    private static int chainRunNow(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;

        // The same parser as saving, so typed and saved chains accept the same syntax.
        List<String> steps = ChainStore.parse(StringArgumentType.getString(ctx, "steps"));
        if (steps.isEmpty()) {
            src.sendFailure(Component.literal("A chain needs at least one step."));
            return 0;
        }
        // "(unsaved)" is the label ChainRunner uses in its messages for such a chain.
        ChainRunner.start(src, name, "(unsaved)", steps, bot.getSettings().chainLoop);
        return steps.size();
    }

    /**
     * Offers the player's saved chain names for run and delete.
     */
    private static CompletableFuture<Suggestions> suggestChains(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // No player, no chains to offer.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p != null) for (String c : ChainStore.names(p.getUUID())) b.suggest(c);
        return b.buildFuture();
    }

    /** An item by registry name, with or without the namespace */
    static Item itemByName(String name) {
        // Ids without a namespace are lowercased and given the minecraft namespace: "Oak_Log"
        // becomes minecraft:oak_log; text with a colon is taken as typed, so "Minecraft:Stone"
        // fails to parse and gives null.
        Identifier id = Identifier.tryParse(
                name.contains(":") ? name : "minecraft:" + name.toLowerCase(java.util.Locale.ROOT));
        // containsKey is needed because the registry's plain lookup falls back to a default entry
        // for unknown ids.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return null;
        // Reached only for a registered id, so the Optional is present.
        return BuiltInRegistries.ITEM.getOptional(id).orElse(null);
    }

    // ── /bot <name> face <player/entity> [constant] ──────────────────────────

    /**
     * Face an entity by name. Players by their name; anything else by entity type, which covers
     * every mob without a command tree naming them all.
     */
    private static int face(CommandContext<CommandSourceStack> ctx, boolean constant) {
        // face is shared by the plain, once and constant forms; constant keeps watching instead of
        // turning once.
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(ctx.getSource(), name);
        if (bot == null) return 0;
        String what = StringArgumentType.getString(ctx, "entity");

        // An online player's name is matched first.
        ServerPlayer who = ctx.getSource().getServer().getPlayerList().getPlayerByName(what);
        // An online player's name wins over an entity type, so a player named "zombie" is faced
        // instead of the mob type.
        if (who != null) {
            // The player's own spelling of the name is passed, not what was typed, so "alex" still
            // targets "Alex".
            bot.startFace(null, who.getName().getString(), constant, who.getName().getString());
            ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' "
                    + (constant ? "watching " : "facing ") + who.getName().getString()), false);
            return 1;
        }

        // typeFor returns null for an unknown name; "any" and "anything" are allowed through with
        // a null type.
        EntityType<?> type = FaceProcess.typeFor(what);
        // Any other unknown word ends with a failure before the bot is given a face job.
        if (type == null && !what.equalsIgnoreCase("any") && !what.equalsIgnoreCase("anything")) {
            ctx.getSource().sendFailure(Component.literal("No player or entity type called '" + what + "'."));
            return 0;
        }
        // The bot receives the type, or null for any, together with the text the player typed.
        bot.startFace(type, what, constant);
        ctx.getSource().sendSuccess(() -> Component.literal("Bot '" + name + "' "
                + (constant ? "watching " : "facing ") + what), false);
        return 1;
    }

    /**
     * Tab-complete the tools of `/bot <name> mendOrder ...`.
     * <p>
     * Offered only for a tool the bot is carrying or wearing that can take damage and has Mending,
     * minus any already typed. `blacklist` is offered until it has been typed.
     */
    private static CompletableFuture<Suggestions> suggestMendOrder(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Suggests mendable tools for the next word of a multi-word tool list; a missing bot
        // offers nothing.
        BotController bot = BotRegistry.get(StringArgumentType.getString(ctx, "name"));
        if (bot == null) return b.buildFuture();

        // tail holds everything typed after "mendOrder "; only its last word is being completed.
        String tail = b.getRemaining();
        int lastSpace = tail.lastIndexOf(' ');
        // The offset builder starts just after the last space: for "diamond_pickaxe dia" lastSpace
        // is 15, so suggestions replace only "dia"; with no space lastSpace is -1 and the offset
        // is the start.
        SuggestionsBuilder w = b.createOffset(b.getStart() + lastSpace + 1);
        // Every word typed so far, lowercased, is collected so a tool is not offered twice; the
        // partial last word is in the set too.
        java.util.Set<String> already = new java.util.HashSet<>(java.util.Arrays.asList(
                tail.trim().toLowerCase(java.util.Locale.ROOT).split("\\s+")));

        net.minecraft.world.entity.player.Inventory inv = bot.getPlayer().getInventory();
        java.util.Set<String> tools = new java.util.LinkedHashSet<>();
        // The loop runs over the non-equipment slots and then four more indexes mapped onto 36
        // through 39: with 36 such slots, i from 36 to 39 reads slots 36 to 39, the armor.
        for (int i = 0; i < inv.getNonEquipmentItems().size() + 4; i++) {
            net.minecraft.world.item.ItemStack st =
                    inv.getItem(i < inv.getNonEquipmentItems().size() ? i : 36 + (i - inv.getNonEquipmentItems().size()));
            // A stack qualifies only if it can take damage (max damage above 0) and hasMending
            // finds Mending for this bot.
            if (!st.isEmpty() && st.getMaxDamage() > 0
                    && mobius.bcb.BotUtils.hasMending(bot.getPlayer(), st)) {
                tools.add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getPath());
            }
        }
        // Tools already typed are skipped, and the set keeps each id path once.
        for (String t : tools) if (!already.contains(t)) w.suggest(t);
        // blacklist is offered until it has been typed once.
        if (!already.contains("blacklist")) w.suggest("blacklist");
        return w.buildFuture();
    }

    /** `/bot <name> mendOrder <tools…>` - write it down and tell the player what is now being fixed. */
    private static int setMendOrder(CommandContext<CommandSourceStack> ctx) {
        // Parses the list, then replaces the stored order and blacklist in one call.
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(ctx.getSource(), name);
        if (bot == null) return 0;

        // Words before "blacklist" go to order, words after it to black; for "diamond_pickaxe
        // elytra blacklist shears" order is [diamond_pickaxe, elytra] and black is [shears].
        List<String> order = new ArrayList<>();
        List<String> black = new ArrayList<>();
        boolean inBlack = false;
        // Splitting on runs of whitespace after trimming means extra spaces create no empty words;
        // the empty check below covers what remains.
        for (String w : StringArgumentType.getString(ctx, "tools").trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            // A second "blacklist" changes nothing; everything after the first goes to the
            // blacklist.
            if (w.equalsIgnoreCase("blacklist")) { inBlack = true; continue; }
            Item it = itemByName(w);
            // One unknown word aborts the whole command, so the settings are never half-updated.
            if (it == null) {
                ctx.getSource().sendFailure(Component.literal("No such item '" + w + "'."));
                return 0;
            }
            (inBlack ? black : order).add(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(it).getPath());
        }
        // Both lists are stored as bare id paths; empty order means the most damaged tool goes
        // first, as the reply says.
        bot.getSettings().setMendOrder(order, black);
        // For example the reply reads "Alex mends: diamond_pickaxe → elytra, never shears".
        ctx.getSource().sendSuccess(() -> Component.literal("§6" + name + "§7 mends: §f"
                + (order.isEmpty() ? "whatever is worst" : String.join(" → ", order))
                + (black.isEmpty() ? "" : "§7, never §f" + String.join(", ", black))), false);
        return 1;
    }

    /** `/bot <name> mendOrder` - say what order and blacklist are set. */
    private static int mendOrderReport(CommandContext<CommandSourceStack> ctx) {
        // Shows the order and, only when set, the blacklist.
        String name = StringArgumentType.getString(ctx, "name");
        BotController bot = requireBot(ctx.getSource(), name);
        if (bot == null) return 0;
        // The lists are read from the same BotSettings that setMendOrder writes.
        BotSettings set = bot.getSettings();
        ctx.getSource().sendSuccess(() -> Component.literal("§6" + name + "§7 mends: §f"
                + (set.mendOrder.isEmpty() ? "whatever is worst" : String.join(" → ", set.mendOrder))), false);
        // An empty blacklist produces no second line at all.
        if (!set.mendBlacklist.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("§7 never: §f"
                    + String.join(", ", set.mendBlacklist)), false);
        }
        return 1;
    }

    /** Suggest only what the bot is actually carrying. */
    private static CompletableFuture<Suggestions> suggestCarried(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Offers each distinct item id path found in the bot's non-equipment slots; armor and
        // offhand are not included.
        BotController bot = BotRegistry.get(StringArgumentType.getString(ctx, "name"));
        if (bot == null) return b.buildFuture();
        // LinkedHashSet keeps the inventory's slot order while dropping repeats.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        net.minecraft.world.entity.player.Inventory inv = bot.getPlayer().getInventory();
        // Only the first getNonEquipmentItems().size() slots are read, the hotbar and main
        // inventory.
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            net.minecraft.world.item.ItemStack st = inv.getItem(i);
            if (!st.isEmpty()) {
                seen.add(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(st.getItem()).getPath());
            }
        }
        // typed is lowercased, matching the lowercase id paths.
        String typed = b.getRemainingLowerCase();
        for (String s : seen) if (s.startsWith(typed)) b.suggest(s);
        return b.buildFuture();
    }

    /**
     * Face targets: "player", players by name, plus the kinds of living entity within 64 blocks
     * of the bot.
     */
    private static CompletableFuture<Suggestions> suggestFaceTargets(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // "player" is offered first, then online player names, then entity types near the bot.
        String typed = b.getRemainingLowerCase();
        // The literal "player" is offered as a word of its own.
        if ("player".startsWith(typed)) b.suggest("player");
        for (net.minecraft.server.level.ServerPlayer p
                : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            // Player names are matched case-insensitively but suggested with their real spelling.
            if (p.getName().getString().toLowerCase(java.util.Locale.ROOT).startsWith(typed)) {
                b.suggest(p.getName().getString());
            }
        }
        // Without a bot there is no position to search around, so only player names are offered.
        BotController bot = BotRegistry.get(StringArgumentType.getString(ctx, "name"));
        if (bot != null) {
            // inflate(64) grows the bot's box by 64 blocks on every side, so entities up to 64
            // blocks away on each axis are found.
            net.minecraft.world.phys.AABB box = bot.getPlayer().getBoundingBox().inflate(64);
            java.util.Set<String> near = new java.util.LinkedHashSet<>();
            for (net.minecraft.world.entity.Entity e
                    : bot.getPlayer().level().getEntities(bot.getPlayer(), box)) {
                // Only living entities count; items and other non-living entities are left out,
                // and the bot itself is excluded by getEntities.
                if (e instanceof net.minecraft.world.entity.LivingEntity) {
                    near.add(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                            .getKey(e.getType()).getPath());
                }
            }
            // Each nearby type is offered once, by its id path.
            for (String s : near) if (s.startsWith(typed)) b.suggest(s);
        }
        return b.buildFuture();
    }

    // ── /botgroup <group> ... ────────────────────────────────────────────────

    /** `/botgroup <group>` - say who is in it. */
    private static int groupList(CommandContext<CommandSourceStack> ctx) {
        // Lists one group of the calling player.
        String group = StringArgumentType.getString(ctx, "group");
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayer();
        // Groups are keyed by player uuid, so the console has none.
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }
        // members may return null for a group that does not exist.
        List<String> mem = GroupRegistry.members(p.getUUID(), group);
        // A null and an empty list are treated alike, with a hint on how to make the group.
        if (mem == null || mem.isEmpty()) {
            src.sendFailure(Component.literal("You have no group '" + group
                    + "'. Make one with /botgroup " + group + " add <bot> <bot> …"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("§6" + group + "§7 — " + String.join(", ", mem)), false);
        return 1;
    }

    /**
     * `/botgroup <group> add <bot> ...` and the `remove` twin. Every added name goes through the
     * same `requireBot` check as `/bot <name> <command>` would, so a group can only ever contain
     * bots its owner could name one at a time.
     */
    private static int groupMembership(CommandContext<CommandSourceStack> ctx, boolean add) {
        // Adds or removes several bots at once; each name is handled on its own, so some may
        // succeed while others fail.
        String group = StringArgumentType.getString(ctx, "group");
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        // A group may not take a bot's name
        if (add && BotRegistry.has(group)) {
            // A group may not take the name of an existing bot, just as spawn refuses a group's
            // name.
            src.sendFailure(Component.literal(
                    "'" + group + "' is a bot's name — pick another for the group."));
            return 0;
        }

        // done collects the names actually changed, for the reply and the result.
        List<String> done = new ArrayList<>();
        // The greedy argument is trimmed and split on runs of whitespace, so "  a   b " gives a
        // and b.
        for (String bot : StringArgumentType.getString(ctx, "bots").trim().split("\\s+")) {
            if (bot.isEmpty()) continue;
            if (add) {
                // requireBot sends its own failure for each refused name and that name is skipped.
                if (requireBot(src, bot) == null) continue;     // unknown, still spawning, not yours
                // add returns false when the bot is already in the group.
                if (GroupRegistry.add(p.getUUID(), group, bot)) done.add(bot);
                else src.sendFailure(Component.literal("'" + bot + "' is already in " + group + "."));
            } else if (GroupRegistry.kick(p.getUUID(), group, bot)) {
                done.add(bot);
            } else {
                // Removal has no requireBot check, so a bot that can no longer be commanded can still be removed
                src.sendFailure(Component.literal("'" + bot + "' is not in " + group + "."));
            }
        }
        // Nothing changed means result 0 and no success message; the failures were already sent.
        if (done.isEmpty()) return 0;
        // members returns null once the last member is removed, which the reply reports as the
        // group being gone.
        boolean gone = GroupRegistry.members(p.getUUID(), group) == null;
        src.sendSuccess(() -> Component.literal(add
                ? "§a" + group + " §7now includes §f" + String.join(", ", done)
                : "§7Removed §f" + String.join(", ", done) + "§7 from " + group
                        + (gone ? " — the group is gone with its last member." : "")), false);
        // The result is the number of bots added or removed.
        return done.size();
    }

    /**
     * `/botgroup <group> <command ...>` - run `bot <member> <command ...>` once for every
     * spawned member, under that member's own name.
     */
    private static int groupRun(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandContext<CommandSourceStack> ctx) {
        // Runs the rest of the command once per spawned member as "bot <member> <rest>", each with
        // the caller's source.
        String group = StringArgumentType.getString(ctx, "group");
        String rest = StringArgumentType.getString(ctx, "command");
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.getPlayer();
        if (p == null) { src.sendFailure(Component.literal("Players only.")); return 0; }

        // Membership is read once; changes during the loop do not affect it.
        List<String> mem = GroupRegistry.members(p.getUUID(), group);
        if (mem == null || mem.isEmpty()) {
            src.sendFailure(Component.literal("You have no group '" + group + "'."));
            return 0;
        }
        // ran counts dispatched commands, whether or not each one then succeeds.
        int ran = 0;
        for (String bot : mem) {
            // Members that are not spawned are skipped
            if (BotRegistry.get(bot) == null) continue;
            // Each command goes through the full dispatcher, so every member meets its own
            // requireBot check: "/botgroup miners mine stone 10" runs "bot Alpha mine stone 10"
            // and so on.
            src.getServer().getCommands().performPrefixedCommand(src, "bot " + bot + " " + rest);
            ran++;
        }
        // When every member is unspawned the player is told, and the result is 0.
        if (ran == 0) {
            src.sendFailure(Component.literal("No bot in " + group + " is spawned right now."));
        }
        // The result is the number of members the command was sent to.
        return ran;
    }

    /** Tab-complete `/botgroup <group> ...`: the bot names you may add, or who you may remove. */
    private static CompletableFuture<Suggestions> suggestBotsForGroup(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b, boolean removing) {
        // Add offers bots the player may command that are not yet members; remove offers current
        // members.
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return b.buildFuture();
        String group = StringArgumentType.getString(ctx, "group");
        List<String> mem = GroupRegistry.members(p.getUUID(), group);
        // A missing group gives an empty set, so adding offers every commandable bot.
        java.util.Set<String> already = mem == null ? java.util.Set.of() : new java.util.HashSet<>(mem);

        // tail is everything typed after add or remove; only its last word is completed.
        String tail = b.getRemaining();
        int lastSpace = tail.lastIndexOf(' ');
        // The offset starts after the last space so only the word being typed is replaced.
        SuggestionsBuilder w = b.createOffset(b.getStart() + lastSpace + 1);
        // Names typed so far are compared exactly, including case.
        java.util.Set<String> typed = new java.util.HashSet<>(java.util.Arrays.asList(tail.trim().split("\\s+")));

        // Removing draws from current members, adding from every registered bot.
        for (String name : removing ? already : BotRegistry.getAll().keySet()) {
            if (typed.contains(name)) continue;
            if (!removing && (already.contains(name)
                    || !mayCommand(ctx.getSource(), BotRegistry.get(name)))) continue;
            // A name reaching here is neither typed already nor, for adding, a member or a bot the
            // player may not command.
            w.suggest(name);
        }
        return w.buildFuture();
    }

    /** Tab-complete `/botgroup <group> <command ...>` by completing after the group's first bot. */
    private static CompletableFuture<Suggestions> suggestGroupCommand(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Completes a group command by asking the dispatcher how it would complete the same text
        // after "bot <first member> ".
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) return b.buildFuture();
        // Only the first member stands in for the whole group, so its rules decide what is
        // offered.
        List<String> mem = GroupRegistry.members(p.getUUID(), StringArgumentType.getString(ctx, "group"));
        if (mem == null || mem.isEmpty()) return b.buildFuture();

        // For a first member Alpha the prefix is "bot Alpha ", ten characters long.
        String prefix = "bot " + mem.get(0) + " ";
        String stand = prefix + b.getRemaining();
        // delta shifts ranges back into the real input: typing "botgroup miners mi" puts the
        // command's start at 16, so delta is 16 - 10 = 6.
        int delta = b.getStart() - prefix.length();
        return dispatcher.getCompletionSuggestions(
                        dispatcher.parse(stand, ctx.getSource()))
                .thenApply(s -> {
                    // A suggestion range starting at 10 in "bot Alpha mi" becomes 16 in the real
                    // input; Math.max keeps a start inside the prefix from going negative.
                    SuggestionsBuilder out = new SuggestionsBuilder(b.getInput(),
                            Math.max(0, s.getRange().getStart() + delta));
                    // Text and tooltips are copied over unchanged; only their position moves.
                    for (com.mojang.brigadier.suggestion.Suggestion sug : s.getList()) {
                        out.suggest(sug.getText(), sug.getTooltip());
                    }
                    return out.build();
                });
    }

    // ── /bot <name> ownership ────────────────────────────────────────────────

    /** What `/bot <name> ownership <how> <player>` does. */
    enum Ownership { SHARE, UNSHARE, TRANSFER }

    /**
     * Change who may command a bot. Only its owner may - sharing is not itself something a friend
     * is allowed to hand out.
     */
    private static int ownership(CommandContext<CommandSourceStack> ctx, Ownership what) {
        // Share, unshare and transfer all need a bot the caller may command, then the owner check,
        // then a resolved target uuid.
        String name = StringArgumentType.getString(ctx, "name");
        String target = StringArgumentType.getString(ctx, "player");
        CommandSourceStack src = ctx.getSource();
        // requireBot runs first, so a player with mere sharing rights passes it and is stopped by
        // the owner check.
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;

        ServerPlayer me = src.getPlayer();
        // A non-player source skips the owner check and can change ownership of any bot.
        if (me != null && !isOwner(me, bot)) {
            src.sendFailure(Component.literal("Only " + name + "'s owner can change who may command it."));
            return 0;
        }
        // Only online players can be named, except that a share is revoked by its stored name
        ServerPlayer other = src.getServer().getPlayerList().getPlayerByName(target);
        // Shares are kept in the bot's settings, keyed by uuid with a remembered name.
        BotSettings set = bot.getSettings();
        // An online player gives their uuid; otherwise only unshare looks through stored shares by
        // name, case-insensitive, so a player who went offline can still be removed.
        java.util.UUID id = other != null ? other.getUUID() : what != Ownership.UNSHARE ? null
                : set.sharedWith.keySet().stream().filter(u -> target.equalsIgnoreCase(set.nameFor(u)))
                        .findFirst().orElse(null);
        // A null id means the name matched nobody usable; the message says "not online" even for a
        // stored name that did not match.
        if (id == null) {
            src.sendFailure(Component.literal("'" + target + "' is not online."));
            return 0;
        }

        // Each branch returns 0 on refusal, so only a completed change reaches the final return.
        switch (what) {
            case SHARE:
                // share returns false when the player already has access, and nothing is sent to
                // them.
                if (!set.share(id, target)) {
                    src.sendFailure(Component.literal(target + " can already command " + name + "."));
                    return 0;
                }
                src.sendSuccess(() -> Component.literal("§a" + target + " can now command " + name + "."), false);
                // For share the id came from an online player, so other is present to notify.
                other.sendSystemMessage(Component.literal("§c[Möbius Automata] §7"
                        + (me == null ? "The server" : me.getName().getString())
                        + " shared the bot §f" + name + "§7 with you."));
                break;
            case UNSHARE:
                // unshare returns false when the uuid was not shared.
                if (!set.unshare(id)) {
                    src.sendFailure(Component.literal(target + " does not have " + name + " shared."));
                    return 0;
                }
                src.sendSuccess(() -> Component.literal("§7" + target + " can no longer command " + name + "."), false);
                // An offline target cannot be told, so the notice is sent only when they are
                // online.
                if (other != null) other.sendSystemMessage(Component.literal("§c[Möbius Automata] §7You no longer have "
                        + "access to §f" + name + "§7."));
                break;
            case TRANSFER:
                // Transferring to the current owner is refused before anything changes.
                if (id.equals(set.ownerUuid)) {
                    src.sendFailure(Component.literal(target + " already owns " + name + "."));
                    return 0;
                }
                // The bot leaves its groups before changing hands
                GroupRegistry.forget(name);
                // The bot is dropped from every group first, because groups belong to the previous
                // owner.
                set.transferTo(id, target);
                src.sendSuccess(() -> Component.literal("§7" + name + " now belongs to " + target + "."), false);
                // The new owner is online here, since transfer only resolves online players.
                other.sendSystemMessage(Component.literal("§c[Möbius Automata] §7"
                        + (me == null ? "The server" : me.getName().getString())
                        + " gave you the bot §f" + name + "§7."));
                break;
        }
        // Reached only after a completed change.
        return 1;
    }

    /** Say who owns the bot and who it is shared with. Anyone who can command it may ask. */
    private static int ownershipReport(CommandContext<CommandSourceStack> ctx) {
        // Anyone who may command the bot may see its owner and shares, not only the owner.
        String name = StringArgumentType.getString(ctx, "name");
        CommandSourceStack src = ctx.getSource();
        // requireBot both finds the bot and checks permission before anything is shown.
        BotController bot = requireBot(src, name);
        if (bot == null) return 0;
        BotSettings set = bot.getSettings();

        // A null owner uuid is shown as "the server".
        src.sendSuccess(() -> Component.literal("§6" + name + "§7 belongs to §f"
                + playerName(src, bot, set.ownerUuid)), false);
        // An empty share map gives its own line rather than an empty list.
        if (set.sharedWith.isEmpty()) {
            src.sendSuccess(() -> Component.literal("§7 shared with nobody"), false);
        } else {
            StringBuilder sb = new StringBuilder();
            // Names are joined with commas, each resolved through playerName so online players
            // show their current name.
            for (java.util.UUID u : set.sharedWith.keySet()) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(playerName(src, bot, u));
            }
            src.sendSuccess(() -> Component.literal("§7 shared with §f" + sb), false);
        }
        return 1;
    }

    /** A player's name for display - the live one if they are online, the one we learnt if not. */
    static String playerName(CommandSourceStack src, BotController bot, java.util.UUID id) {
        // A null uuid stands for a bot without a player owner.
        if (id == null) return "the server";
        // An online player is looked up first, by uuid.
        ServerPlayer online = src.getServer().getPlayerList().getPlayer(id);
        // Looking up an online player also refreshes the stored name, so a renamed player shows
        // the new name later even when offline.
        if (online != null) {
            // Keep the stored name current
            bot.getSettings().noteName(id, online.getName().getString());
            // The live name is returned for display.
            return online.getName().getString();
        }
        // An offline player falls back to the name stored in the bot's settings.
        return bot.getSettings().nameFor(id);
    }

    /** Whom you may share with: everyone else online who is not a fake player. */
    private static CompletableFuture<Suggestions> suggestOnlinePlayers(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Offers everyone online except the caller and Carpet fake players, so bots are never
        // offered as share targets.
        ServerPlayer me = ctx.getSource().getPlayer();
        for (ServerPlayer p : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            // Reference comparison is enough because the player list holds the same ServerPlayer
            // objects.
            if (p == me || p instanceof EntityPlayerMPFake) continue;
            b.suggest(p.getName().getString());
        }
        return b.buildFuture();
    }

    /**
     * Whom you may unshare, by name, so the player never has to type a uuid; the shares
     * themselves are keyed by uuid.
     */
    private static CompletableFuture<Suggestions> suggestSharedPlayers(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Offers the names of players the bot is currently shared with; a missing bot offers
        // nothing.
        BotController bot = BotRegistry.get(StringArgumentType.getString(ctx, "name"));
        if (bot != null) {
            for (java.util.UUID u : bot.getSettings().sharedWith.keySet()) {
                // Names go through playerName, which may update stored names as a side effect of
                // completion.
                b.suggest(playerName(ctx.getSource(), bot, u));
            }
        }
        return b.buildFuture();
    }

    // ── /bot <name> storage build|gather|mend ────────────────────────────────

    /**
     * Where this bot finds things: building materials, what it gathers, or what it mends with.
     */
    private static int setStorage(CommandContext<CommandSourceStack> ctx, String which, int radius) {
        // The radius-less storage form lands here with radius 0, which means that block only.
        BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
        if (bot == null) return 0;
        // The position is taken from the sx, sy, sz arguments built by storageArgs.
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "sx"),
                IntegerArgumentType.getInteger(ctx, "sy"),
                IntegerArgumentType.getInteger(ctx, "sz"));
        // "build" and "gather" pick their setter; anything else, in practice "mend", goes to the
        // mend storage.
        switch (which) {
            case "build":  bot.setStorage(pos, radius);       break;
            case "gather": bot.setGatherStorage(pos, radius); break;
            default:       bot.setMendStorage(pos, radius);   break;
        }
        // The first letter is uppercased for the reply: "gather" becomes "Gather".
        String label = Character.toUpperCase(which.charAt(0)) + which.substring(1);
        // Radius 0 reads "(that block only)", any other radius is printed as is.
        ctx.getSource().sendSuccess(() -> Component.literal(label + " storage set at "
                + pos.toShortString() + (radius == 0 ? " (that block only)" : " radius " + radius)), false);
        return 1;
    }

    /** `at <x> <y> <z>` with an optional radius, at the end of a store amount. */
    private static final java.util.regex.Pattern AT_CLAUSE = java.util.regex.Pattern.compile(
            "(?:^|\\s+)at\\s+(-?\\d+)\\s+(-?\\d+)\\s+(-?\\d+)(?:\\s+(\\d+))?\\s*$",
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * Whether this source may change the world's rules: a source with gamemaster permission, or,
     * on a non-dedicated server, the singleplayer owner.
     */
    private static boolean mayEditWorldSettings(CommandSourceStack src) {
        // Gamemaster permission is checked first; such a source always passes.
        if (Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(src)) return true;
        net.minecraft.server.MinecraftServer server = src.getServer();
        // On a dedicated server, or without a server, nobody else may edit.
        if (server == null || server.isDedicatedServer()) return false;
        ServerPlayer p = src.getPlayer();
        // On an integrated server the player who owns the singleplayer world may edit without
        // being an operator.
        return p != null && server.isSingleplayerOwner(
                new net.minecraft.server.players.NameAndId(p.getGameProfile()));
    }

    /** Shared shape of `storage build|gather|mend`: position, then an optional radius. */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, Integer>
            storageArgs(String which) {
        // Builds the shared argument chain for one storage kind; the captured which string decides
        // which setter runs.
        return argument("sx", IntegerArgumentType.integer())
                .suggests((ctx, b) -> {
                    // Each coordinate suggests the source's floored position, swallowing errors
                    // from a source without one.
                    try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().x))); } catch (Exception e) {}
                    return b.buildFuture();
                })
                .then(argument("sy", IntegerArgumentType.integer())
                .suggests((ctx, b) -> {
                    try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().y))); } catch (Exception e) {}
                    return b.buildFuture();
                })
                .then(argument("sz", IntegerArgumentType.integer())
                .suggests((ctx, b) -> {
                    try { b.suggest(String.valueOf((int) Math.floor(ctx.getSource().getPosition().z))); } catch (Exception e) {}
                    return b.buildFuture();
                })
                .executes(ctx -> setStorage(ctx, which, 0))
                .then(argument("radius", IntegerArgumentType.integer(0, 64))
                    .executes(ctx -> {
                        // The radius form resolves the bot again and builds the same position;
                        // radius is bounded to 0 through 64 by its argument.
                        BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                        if (bot == null) return 0;
                        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(ctx, "sx"),
                                IntegerArgumentType.getInteger(ctx, "sy"), IntegerArgumentType.getInteger(ctx, "sz"));
                        // Radius 0 is allowed here too, and then the reply still prints "radius
                        // 0".
                        int radius = IntegerArgumentType.getInteger(ctx, "radius");
                        switch (which) {
                            case "build":  bot.setStorage(pos, radius); break;
                            case "gather": bot.setGatherStorage(pos, radius); break;
                            default:       bot.setMendStorage(pos, radius); break;
                        }
                        // The label is built the same way as in setStorage: "mend" becomes "Mend".
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                which.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + which.substring(1)
                                + " storage set at " + pos.toShortString() + " radius " + radius), false);
                        return 1;
                    }))));
    }

    // ── Rule commands ────────────────────────────────────────────────────────

    /**
     * `/bot <name> combatrule <rule> on|off` and `gameplayrule`. `<rule>` may be `all`.
     */
    private static com.mojang.brigadier.builder.RequiredArgumentBuilder<CommandSourceStack, String>
            ruleArg(BotRules.Group group) {
        // Builds the rule argument for one rule group; combatrule and gameplayrule differ only in
        // the group passed.
        return argument("rule", StringArgumentType.word())
            .suggests((ctx, b) -> {
                // "all" is offered alongside the rule names, all matched by prefix against
                // lowercase input.
                String typed = b.getRemainingLowerCase();
                if ("all".startsWith(typed)) b.suggest("all");
                // Rule names are compared as stored, so a rule with capitals in its name is never
                // matched by the lowercased input.
                for (BotRules.Rule r : BotRules.of(group)) {
                    if (r.name().startsWith(typed)) b.suggest(r.name());
                }
                return b.buildFuture();
            })
            .then(argument("enabled", BoolArgumentType.bool())
                .executes(ctx -> {
                    // Rules are changed only on a bot the caller may command.
                    BotController bot = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "name"));
                    if (bot == null) return 0;
                    String which = StringArgumentType.getString(ctx, "rule");
                    boolean value = BoolArgumentType.getBool(ctx, "enabled");

                    // "all" is recognised in any case; every rule of the group is tried in turn.
                    if (which.equalsIgnoreCase("all")) {
                        List<String> skipped = new ArrayList<>();
                        int done = 0;
                        for (BotRules.Rule r : BotRules.of(group)) {
                            // check returns a reason when the change is refused for this bot; such
                            // rules are listed as skipped and left alone.
                            String veto = r.check(bot, value);
                            if (veto != null) { skipped.add(r.name()); continue; }
                            r.apply(bot, value);
                            done++;
                        }
                        // n is a final copy for the reply lambda; the result is 1 even when every
                        // rule was skipped.
                        int n = done;
                        String tail = skipped.isEmpty() ? "" : " (skipped " + String.join(", ", skipped) + ")";
                        // The group label gets its first letter uppercased, for example "Combat
                        // rules: 5 set ON (skipped fireResistant)".
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                group.label.substring(0, 1).toUpperCase() + group.label.substring(1)
                                        + " rules: " + n + " set " + (value ? "ON" : "OFF") + tail), false);
                        return 1;
                    }

                    // byName returns null for an unknown rule, and the reply lists the valid
                    // names.
                    BotRules.Rule r = BotRules.byName(group, which);
                    if (r == null) {
                        ctx.getSource().sendFailure(Component.literal(
                                "Unknown " + group.label + " rule '" + which + "'. Valid: "
                                        + BotRules.names(group)));
                        return 0;
                    }
                    // A refused change reports why nothing changed
                    String veto = r.check(bot, value);
                    // A refused change shows the rule's own reason, and nothing is applied.
                    if (veto != null) {
                        ctx.getSource().sendFailure(Component.literal(veto));
                        return 0;
                    }
                    // apply runs only after check allowed the change.
                    r.apply(bot, value);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            r.label() + ": " + (value ? "ON" : "OFF")), false);
                    return 1;
                }));
    }

    // ── /bot <name> status ───────────────────────────────────────────────────

    /** A bar of `width` cells, the filled share of `value`/`max` coloured `onColour`, the rest dark grey. */
    private static String bar(double value, double max, int width, String onColour) {
        // Fills round(value/max, clamped to 0..1, times width) cells: value 15, max 20, width 10
        // gives 0.75 × 10 = 7.5, which rounds to 8 coloured cells; max 0 or below gives none.
        int on = max <= 0 ? 0 : (int) Math.round(Math.max(0, Math.min(1, value / max)) * width);
        // The remaining cells are dark grey, so the bar is always width cells long: 8 red and 2
        // grey in the example.
        return onColour + "|".repeat(on) + "§8" + "|".repeat(Math.max(0, width - on));
    }

    /**
     * The bot's job, position, health, hunger, air when short of it, storage, current schematic
     * and which rules are on versus off.
     */
    private static String statusReport(String name, BotController bot) {
        // Builds the status text line by line in one StringBuilder and returns it whole.
        ServerPlayer p = bot.getPlayer();
        StringBuilder s = new StringBuilder();

        s.append("§e== ").append(name).append('\n');
        // describeJob supplies the job text; this report only places it.
        s.append("§7 doing §f").append(bot.describeJob());
        s.append("\n§7 at §f").append(p.blockPosition().toShortString())
                .append(" §7in §f").append(p.level().dimension().identifier().getPath());

        // Health, hunger and air
        float hp = p.getHealth(), hpMax = p.getMaxHealth();
        // Hunger is out of 20, the value the bar and the text both use as maximum.
        int food = p.getFoodData().getFoodLevel();
        // Health is rounded to one decimal: 17.26 × 10 = 172.6, rounded to 173, divided by 10.0
        // gives 17.3.
        s.append("\n§7 health §f").append(Math.round(hp * 10) / 10.0).append("§7/").append(Math.round(hpMax))
                .append("  ").append(bar(hp, hpMax, 10, "§c"));
        // For food 15 the line reads "hunger 15/20" followed by an 8-of-10 orange bar.
        s.append("\n§7 hunger §f").append(food).append("§7/20  ").append(bar(food, 20, 10, "§6"));
        // Air is read for every report but printed only when short.
        int air = p.getAirSupply(), airMax = p.getMaxAirSupply();
        // The air line appears only when air is below the maximum, for example while underwater.
        if (air < airMax) {
            s.append("\n§7 air §f").append(air).append("§7/").append(airMax)
                    .append("  ").append(bar(air, airMax, 10, "§b"));
        }

        // Build storage is read from the build state, gather storage from settings; either may be
        // missing.
        BuildState bs = bot.getBuildState();
        s.append("\n§7 storage build §f");
        // A build storage is shown with its radius, for example "0, 64, 0 r3".
        if (bs != null && bs.storagePos != null) s.append(bs.storagePos.toShortString())
                .append(" §7r").append(bs.storageRadius);
        else s.append("§8none");
        s.append("§7  gather §f");
        // Gather storage lives in the bot's settings rather than in the build state.
        if (bot.getSettings().gatherStoragePos != null) {
            s.append(bot.getSettings().gatherStoragePos.toShortString())
                    .append(" §7r").append(bot.getSettings().gatherStorageRadius);
        } else s.append("§8none");

        // The current schematic, if any
        if (bs != null && bs.schematicFile != null) {
            // The schematic line appears only while a schematic file is set, with its phase and
            // origin when known.
            s.append("\n§7 schematic §f").append(bs.schematicFile)
                    .append(" §7(").append(bs.phase)
                    .append(bs.origin != null ? " @ " + bs.origin.toShortString() : "").append(")");
        }

        // Rules, grouped and sorted on vs off
        for (BotRules.Group g : BotRules.Group.values()) {
            // Each rule group gets a header and up to two lines, one for rules on and one for
            // rules off.
            StringBuilder on = new StringBuilder(), off = new StringBuilder();
            for (BotRules.Rule r : BotRules.of(g)) {
                // r.get reads the rule's current value on this bot.
                StringBuilder t = r.get(bot) ? on : off;
                // A comma goes before every name except the first in each list.
                t.append(t.isEmpty() ? "" : ", ").append(r.name());
            }
            // The header is padded with 22 minus the label length in dashes, never fewer than 2:
            // "combat" gets 16.
            s.append("\n§8 ── §e").append(g.label).append(" §8")
                    .append("─".repeat(Math.max(2, 22 - g.label.length())));
            // A list with no rules is left out, so a group with all rules on shows no off line.
            if (!on.isEmpty()) s.append("\n§7   on   §a").append(on);
            if (!off.isEmpty()) s.append("\n§7   off  §8").append(off);
        }
        return s.toString();
    }

    /**
     * Open the bot's own enderchest container in a three-row chest menu for the viewer.
     */
    public static boolean openBotEnderchest(ServerPlayer viewer, BotController bot, String name) {
        // The bot's own ender chest container is shown directly, so changes land in it at once
        // without any mirror or write-back.
        try {
            // The container comes from the fake player itself.
            net.minecraft.world.inventory.PlayerEnderChestContainer ender =
                    bot.getPlayer().getEnderChestInventory();
            // A three-row chest menu matches the 27 slots of an ender chest container.
            viewer.openMenu(new SimpleMenuProvider(
                    (syncId, inv, p) -> new ChestMenu(MenuType.GENERIC_9x3, syncId, inv, ender, 3),
                    Component.literal("§5" + name + "'s Enderchest")));
            return true;
        } catch (Exception e) {
            // Failures are logged with the stack trace and reported to the caller as false.
            BaritoneCarpetBotMod.LOGGER.error("[Möbius Automata] openEnderchest failed", e);
            return false;
        }
    }

    /**
     * Shows the bot's inventory through a copy: the viewer edits a mirror container, and when the
     * view closes only the slots they changed are written back into the bot, so the bot keeps
     * whatever changed on its side in untouched slots.
     */
    public static boolean openBotInventory(ServerPlayer viewer, BotController bot, String name) {
        try {
            EntityPlayerMPFake fake = bot.getPlayer();
            // The bot's live inventory, used for the initial copy and for every write-back.
            Inventory botInv = fake.getInventory();

            // A viewer whose client can receive the mod's payload gets the full 54-slot layout;
            // anyone else gets the 45-slot fallback.
            boolean hasClientMod = ServerPlayNetworking.canSend(viewer, SchematicPackets.RequestPayload.ID);
            // Both branches end with the menu open and return true; any exception goes to the
            // catch and returns false.
            if (hasClientMod) {
                // ── Full mirror (client has mod) ─── 54-slot chest menu ─────────
                int fEntityId = fake.getId();

                // Layout (54 slots):
                //   slots 0-3:   armor  (mirror container 0-3)
                //   slot  4:     offhand (mirror container 4)
                //   slots 5-31:  main inv (mirror container 5+i maps to bot slot 9+i)
                //   slots 32-40: hotbar (mirror container 32+i maps to bot slot i)
                //   slots 41-53: inert filler (not used for bot operations)
                EquipmentSlot[] BOT_ARMOR_SLOTS = {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
                };
                // opened holds the state of every mirror slot as first shown, the baseline
                // writeBack compares against.
                ItemStack[] opened = new ItemStack[54];
                // The mirror refuses bad placements itself and, when its user stops using it,
                // hands back stray items and writes changes into the bot.
                SimpleContainer mirror = new SimpleContainer(54) {
                    // Reject placements that would go beyond the legitimate bot-inventory range
                    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
                        // Slots above 40 hold nothing of the bot's, so nothing may be placed there
                        // directly.
                        if (slot > 40) return false;
                        // Slots 0 to 3 take only equipment whose slot matches, head through feet
                        // in that order.
                        if (slot >= 0 && slot <= 3) {
                            // An item without the equippable component can never go in an armor
                            // slot.
                            Equippable eq = stack.get(DataComponents.EQUIPPABLE);
                            return eq != null && eq.slot() == BOT_ARMOR_SLOTS[slot];
                        }
                        return true;
                    }
                    // Runs when the viewer closes the container, before the slots are written
                    // back.
                    public void stopOpen(ContainerUser p) {
                        // Whatever is left in the filler slots goes back to the player closing it.
                        if (p instanceof Player pl) {
                            // 41..53 are the row below the bot's inventory, where nothing of the
                            // bot's can go. They may hold whatever the player shift-clicked there.
                            for (int i = 41; i < 54; i++) {
                                // Items left in the filler row are taken out of the mirror so they
                                // cannot be written back anywhere.
                                ItemStack left = getItem(i);
                                if (!left.isEmpty()) {
                                    setItem(i, ItemStack.EMPTY);
                                    // A full player inventory drops the leftover at the player
                                    // instead of losing it.
                                    if (!pl.getInventory().add(left)) pl.drop(left, false);
                                }
                            }
                        }
                        // Flush the slots the viewer changed back into the real inventory.
                        writeBack(this, opened, botInv, 0, 39);  // head
                        // Container index 1 holds the chest piece and is written to bot slot 38,
                        // following the same fixed mapping as the copy-in.
                        writeBack(this, opened, botInv, 1, 38);  // chest
                        writeBack(this, opened, botInv, 2, 37);  // legs
                        writeBack(this, opened, botInv, 3, 36);  // boots
                        // The offhand goes back to Inventory.SLOT_OFFHAND, matching mirror slot 4.
                        writeBack(this, opened, botInv, 4, Inventory.SLOT_OFFHAND);  // offhand
                        // Mirror slots 5 through 31 return to bot slots 9 through 35: mirror 5
                        // goes to bot 9, mirror 31 to bot 35.
                        for (int i = 0; i < 27; i++) writeBack(this, opened, botInv, 5 + i, 9 + i);
                        // Mirror slots 32 through 40 return to the hotbar: mirror 32 goes to bot
                        // 0, mirror 40 to bot 8.
                        for (int i = 0; i < 9;  i++) writeBack(this, opened, botInv, 32 + i, i);
                    }
                };
                // Populate mirror from bot's inventory
                mirror.setItem(0, botInv.getItem(39).copy()); // head
                // Each item is copied so editing the mirror never changes the bot's own stacks
                // until write-back.
                mirror.setItem(1, botInv.getItem(38).copy()); // chest
                mirror.setItem(2, botInv.getItem(37).copy()); // legs
                mirror.setItem(3, botInv.getItem(36).copy()); // boots
                mirror.setItem(4, botInv.getItem(Inventory.SLOT_OFFHAND).copy()); // offhand
                // Bot slots 9 to 35 fill mirror slots 5 to 31.
                for (int i = 0; i < 27; i++) mirror.setItem(5 + i, botInv.getItem(9 + i).copy());
                // The hotbar comes last, into mirror slots 32 to 40.
                for (int i = 0; i < 9;  i++) mirror.setItem(32 + i, botInv.getItem(i).copy());
                // The baseline is snapshot only after all copying, and copied again so later
                // mirror edits cannot change it.
                for (int i = 0; i < 54; i++) opened[i] = mirror.getItem(i).copy();

                // On an integrated server the client runs in the same process, so the shared
                // client state is written directly instead of sending a packet.
                boolean isDedicated = viewer.level().getServer().isDedicatedServer();
                if (!isDedicated) {
                    // Integrated server: set the shared client state directly instead of sending a packet.
                    ScreenPackets.ClientState.pendingBotEntityId = fEntityId;
                    // Both paths carry the same two values, the bot's entity id and -2.
                    ScreenPackets.ClientState.pendingSyncId       = -2;
                } else {
                    // On a dedicated server the same values reach the client as a packet.
                    ScreenPackets.send(viewer, fEntityId, -2, 0);
                }

                // The six-row chest menu is built over the mirror, then its first four slots are
                // replaced with armor-aware ones.
                viewer.openMenu(new SimpleMenuProvider(
                    (syncId, inv, player) -> new ChestMenu(MenuType.GENERIC_9x6, syncId, inv, mirror, 6) {
                        {
                            // Armor slots accept only matching equipment.
                            EquipmentSlot[] armor = { EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                                                      EquipmentSlot.LEGS, EquipmentSlot.FEET };
                            // The replacement slots keep the old screen positions so the layout
                            // does not move.
                            for (int i = 0; i < 4; i++) {
                                EquipmentSlot eSlot = armor[i];
                                int invIdx = i;
                                // The menu's own slots 0 to 3 are the mirror's armor slots.
                                Slot old = this.slots.get(i);
                                // mayPlace limits what the viewer can drop into the slot; the
                                // mirror's canPlaceItem is a second rule on the container side.
                                this.slots.set(i, new Slot(mirror, invIdx, old.x, old.y) {
                                    @Override public boolean mayPlace(ItemStack s) {
                                        Equippable eq = s.get(DataComponents.EQUIPPABLE);
                                        return eq != null && eq.slot() == eSlot;
                                    }
                                });
                            }
                        }
                    },
                    Component.literal("§8" + name + "'s Inventory")
                ));
            } else {
                // ── No-mod fallback ─────────────── 45-slot mirror mapped onto bot's inventory directly.
                // Mapping: 0-26 = bot[9-35], 27-35 = bot[0-8], 36-39 = bot[36-39], 44 = bot[40]
                SimpleContainer fMirror = new SimpleContainer(45);
                // In the fallback, mirror 0 to 26 hold bot slots 9 to 35 and mirror 27 to 35 hold
                // the hotbar, the same order a player inventory screen uses.
                for (int i = 0; i < 27; i++) fMirror.setItem(i, botInv.getItem(9 + i).copy());
                for (int i = 0; i < 9; i++) fMirror.setItem(27 + i, botInv.getItem(i).copy());
                // Armor sits at mirror 36 to 39 in the bot's own order, feet first, the reverse of
                // the full layout.
                fMirror.setItem(36, botInv.getItem(36).copy());  // boots
                fMirror.setItem(37, botInv.getItem(37).copy());  // legs
                fMirror.setItem(38, botInv.getItem(38).copy());  // chest
                fMirror.setItem(39, botInv.getItem(39).copy());  // head
                // The offhand goes to the last slot, 44, leaving 40 to 43 as filler.
                fMirror.setItem(44, botInv.getItem(Inventory.SLOT_OFFHAND).copy());  // offhand
                // fOpened is the baseline for the fallback's write-back, as opened is for the full
                // layout.
                ItemStack[] fOpened = new ItemStack[45];
                // The snapshot is taken after the mirror is filled.
                for (int i = 0; i < 45; i++) fOpened[i] = fMirror.getItem(i).copy();

                // Equipment slot for each of container slots 36-39
                EquipmentSlot[] armorSlots = {
                    EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD
                };

                // A five-row chest holds the 45 fallback slots; the title tells the viewer which
                // slot of row five is which.
                viewer.openMenu(new SimpleMenuProvider(
                    (syncId, inv, player) -> new ChestMenu(MenuType.GENERIC_9x5, syncId, inv, fMirror, 5) {
                        {
                            // Armor slots accept only matching equipment, by the rule pick-all uses below.
                            for (int i = 36; i < 40; i++) {
                                // Menu slots 36 to 39 are the mirror's armor slots; they are
                                // replaced at the same screen positions.
                                Slot old = this.slots.get(i);
                                this.slots.set(i, new Slot(fMirror, i, old.x, old.y) {
                                    // Placing into an armor slot follows the same rule the menu
                                    // uses for collecting items by double-click.
                                    @Override public boolean mayPlace(ItemStack s) { return canTakeItemForPickAll(s, this); }
                                });
                            }
                        }
                        // Governs double-click collection: armor slots take only matching
                        // equipment, filler slots take nothing, other slots follow the normal
                        // chest rule.
                        @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
                            // The container index, not the menu index, decides the rule, so the
                            // player's own inventory slots fall through to the default.
                            int si = slot.getContainerSlot();
                            // Armor slots: only matching equipment
                            if (si >= 36 && si <= 39) {
                                // For example a helmet may only go to slot 39, which maps to the
                                // head entry of armorSlots.
                                Equippable eq = stack.get(DataComponents.EQUIPPABLE);
                                return eq != null && eq.slot() == armorSlots[si - 36];
                            }
                            // Unused filler slots never participate in PickAll
                            if (si >= 40 && si <= 43) return false;
                            // Everything outside armor and filler keeps the chest menu's normal
                            // behaviour.
                            return super.canTakeItemForPickAll(stack, slot);
                        }
                        // Runs when the menu closes, as stopOpen does for the full layout.
                        @Override public void removed(Player p) {
                            // The normal close handling runs first, then stray items are returned.
                            super.removed(p);
                            // 40..43 are filler, where nothing of the bot's can go: whatever the player
                            // put there goes back to them.
                            for (int i = 40; i < 44; i++) {
                                // Each filler slot is emptied even when it held nothing.
                                ItemStack left = fMirror.getItem(i);
                                fMirror.setItem(i, ItemStack.EMPTY);
                                // A full player inventory drops the item at the player.
                                if (!left.isEmpty() && !p.getInventory().add(left)) p.drop(left, false);
                            }
                            // Write-back follows the same mapping as the copy-in, in reverse
                            // direction.
                            for (int i = 0; i < 27; i++) writeBack(fMirror, fOpened, botInv, i, 9 + i);
                            for (int i = 0; i < 9; i++) writeBack(fMirror, fOpened, botInv, 27 + i, i);
                            // Armor slots map to the same numbers in mirror and bot, 36 to 39.
                            for (int i = 36; i < 40; i++) writeBack(fMirror, fOpened, botInv, i, i);
                            // Mirror slot 44 returns to the offhand.
                            writeBack(fMirror, fOpened, botInv, 44, Inventory.SLOT_OFFHAND);
                        }
                    },
                    Component.literal("§8" + name + " §7| row5: boots legs chest head .... offhand | get BCB mod for full UI")
                ));
            }
            // Reached once either menu is open; the bot's inventory is only touched again when the
            // view closes.
            return true;
        } catch (Exception e) {
            // The viewer sees a short failure from the command while the cause goes to the log.
            BaritoneCarpetBotMod.LOGGER.error("[Möbius Automata] openInv failed", e);
            return false;
        }
    }

    /** A mirror slot the viewer changed since the view opened goes into the bot's slot; others are the bot's. */
    private static void writeBack(Container mirror, ItemStack[] opened, Inventory inv, int slot, int botSlot) {
        // ItemStack.matches compares item, count and components; if the viewer emptied mirror slot
        // 5 it differs from the baseline and bot slot 9 is cleared, while an untouched slot leaves
        // whatever the bot now holds there.
        if (!ItemStack.matches(mirror.getItem(slot), opened[slot])) inv.setItem(botSlot, mirror.getItem(slot).copy());
    }

    /// Click a slot of the viewer bot's open menu through BotMenu.onClick
    private static int debugClick(CommandContext<CommandSourceStack> ctx, boolean shift) {
        // Clicks a slot of the viewer bot's menu, always with button 0, shift optional; the slot
        // is bounded to 0 through 53 by its argument.
        BotController v = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "viewer"));
        if (v == null) return 0;
        int slot = IntegerArgumentType.getInteger(ctx, "slot");
        // The click goes through the menu's own handler, as a real click would.
        BotMenu.onClick(v.getPlayer(), slot, 0, shift);
        ctx.getSource().sendSuccess(() -> Component.literal("clicked " + slot + (shift ? " (shift)" : "")), false);
        return 1;
    }

    /// Open a bot-control menu page for the viewer bot
    private static int debugMenuOpen(CommandContext<CommandSourceStack> ctx, String target,
            BotMenu.Page page) {
        // Opens a menu page on a bot player for testing; both viewer and, when given, target must
        // pass requireBot.
        BotController v = requireBot(ctx.getSource(), StringArgumentType.getString(ctx, "viewer"));
        if (v == null) return 0;
        // A null target opens the hub page, so the target check is skipped then.
        if (target != null
                && requireBot(ctx.getSource(), target) == null) return 0;
        // The page and target are passed straight to BotMenu.open.
        BotMenu.open(v.getPlayer(), target, page);
        ctx.getSource().sendSuccess(() -> Component.literal("opened " + page), false);
        return 1;
    }

    /**
     * The one place most commands use to turn a name into a controller: it reports a missing or
     * still-spawning bot and refuses a source without command rights, returning null in all three
     * cases.
     */
    static BotController requireBot(CommandSourceStack src, String name) {
        // get returns null both for unknown names and for names whose bot is still spawning.
        BotController bot = BotRegistry.get(name);
        if (bot == null) {
            // has without get is the spawning state, reported differently so the player knows to
            // wait.
            if (BotRegistry.has(name)) {
                src.sendFailure(Component.literal("Bot '" + name + "' is still spawning"));
            } else {
                src.sendFailure(Component.literal("No bot '" + name + "'"));
            }
            return null;
        }
        // Only operators and players the bot's settings allow may command it; non-player sources always may.
        if (!mayCommand(src, bot)) {
            // The refusal names whom to ask, through ownerName.
            src.sendFailure(Component.literal("'" + name + "' is not yours. Ask "
                    + ownerName(src, bot) + " to share it with you."));
            return null;
        }
        // Only a controller that exists and that the source may command is returned.
        return bot;
    }

    /** May this source command this bot? Non-players and operators keep the keys; everyone else asks the owner. */
    static boolean mayCommand(CommandSourceStack src, BotController bot) {
        // A null player means a non-player source, such as the console or a command block, which
        // always may command.
        ServerPlayer p = src.getPlayer();
        // Any player goes through the player overload.
        return p == null || mayCommand(p, bot);
    }

    /**
     * A player may command a bot when its settings allow their uuid or when they are an operator.
     */
    static boolean mayCommand(ServerPlayer viewer, BotController bot) {
        // The settings decide for owners and shared players; being an operator overrides them.
        return bot.getSettings().mayCommand(viewer.getUUID())
                || viewer.level().getServer().getPlayerList().isOp(viewer.nameAndId());
    }

    /** Is this player the bot's owner, and so entitled to say who else may command it? */
    static boolean isOwner(ServerPlayer viewer, BotController bot) {
        // A bot with a null owner uuid has no owning player, so isOwner is false for everyone.
        return viewer.getUUID().equals(bot.getSettings().ownerUuid);
    }

    /** The owner's name, for saying who to ask. */
    private static String ownerName(CommandSourceStack src, BotController bot) {
        // The owner's name for "ask ... to share it" messages.
        java.util.UUID owner = bot.getSettings().ownerUuid;
        // An ownerless bot is described as "its owner" rather than "the server" here.
        return owner == null ? "its owner" : playerName(src, bot, owner);
    }

    /**
     * Resolves a bot name to its fake player entity for the action commands, with requireBot's
     * checks and messages.
     */
    private static EntityPlayerMPFake getBotPlayer(CommandSourceStack src, String name) {
        BotController ctrl = requireBot(src, name);
        // Null whenever requireBot refused, so callers only need the null check.
        return ctrl != null ? ctrl.getPlayer() : null;
    }

    /**
     * fwd and strafe are the move direction: forward 1, backward -1, left strafe 1, right strafe
     * -1.
     */
    private static int move(CommandContext<CommandSourceStack> ctx, float fwd, float strafe) {
        String name = StringArgumentType.getString(ctx, "name");
        EntityPlayerMPFake bot = getBotPlayer(ctx.getSource(), name);
        if (bot == null) return 0;
        // The Carpet action pack holds the bot's continuing movement.
        EntityPlayerActionPack ap = ((ServerPlayerInterface) bot).getActionPack();
        // Apply only the axes explicitly targeted; leave the other axis untouched so that
        // backward+left (two separate commands) accumulates correctly.
        if (fwd != 0f) ap.setForward(fwd);
        // Only a non-zero axis is set, so "move backward" then "move left" leaves the bot moving
        // back and left at once.
        if (strafe != 0f) ap.setStrafing(strafe);
        return 1;
    }

    // ── Action commands ───────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> makeActionCmd(
            String label, EntityPlayerActionPack.ActionType type) {
        // Builds the action subcommands for one action type: bare and continuous start a
        // continuous action recorded with -1, interval records its tick count, once is not
        // recorded, and stop clears the record.
        return literal(label)
                .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.continuous(), -1))
                .then(literal("once")
                    .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.once(), null)))
                .then(literal("continuous")
                    .executes(ctx -> doAction(ctx, type, EntityPlayerActionPack.Action.continuous(), -1)))
                .then(literal("interval")
                    .then(argument("ticks", IntegerArgumentType.integer(1))
                        .executes(ctx -> doAction(ctx, type,
                            EntityPlayerActionPack.Action.interval(
                                IntegerArgumentType.getInteger(ctx, "ticks")),
                            IntegerArgumentType.getInteger(ctx, "ticks")))))
                .then(literal("stop")
                    .executes(ctx -> doAction(ctx, type, null, null)));
    }

    /** Apply a one-shot change (sneak, sprint, look) to the fake player. */
    private static int pack(CommandContext<CommandSourceStack> ctx, Consumer<EntityPlayerActionPack> what) {
        // Runs one change on the bot's action pack, after the same ownership check as every action
        // command.
        String name = StringArgumentType.getString(ctx, "name");
        EntityPlayerMPFake bot = getBotPlayer(ctx.getSource(), name);
        if (bot == null) return 0;
        // The change runs at once; these changes are not recorded as operator actions.
        what.accept(((ServerPlayerInterface) bot).getActionPack());
        return 1;
    }

    /** `look <north|south|east|west|up|down>` — face a direction. */
    private static int lookWhere(CommandContext<CommandSourceStack> ctx, String where) {
        // The direction is matched case-insensitively, so "North" works although suggestions are
        // lowercase.
        Direction d = switch (where.toLowerCase(java.util.Locale.ROOT)) {
            case "north" -> Direction.NORTH;
            case "south" -> Direction.SOUTH;
            case "east" -> Direction.EAST;
            case "west" -> Direction.WEST;
            case "up" -> Direction.UP;
            case "down" -> Direction.DOWN;
            default -> null;
        };
        // Any other word is refused with the list of valid directions.
        if (d == null) {
            ctx.getSource().sendFailure(Component.literal("Look where? north, south, east, west, up or down."));
            return 0;
        }
        // The action pack turns the bot to face the chosen direction.
        return pack(ctx, p -> p.look(d));
    }

    /**
     * Starts, changes or stops one action type on the bot and keeps the controller's record of
     * operator actions in step, so /bot <name> stop can undo them.
     */
    private static int doAction(CommandContext<CommandSourceStack> ctx,
                                 EntityPlayerActionPack.ActionType type,
                                 EntityPlayerActionPack.Action action,
                                 Integer trackInterval) {
        // The name is resolved through getBotPlayer, which checks ownership.
        String name = StringArgumentType.getString(ctx, "name");
        EntityPlayerMPFake bot = getBotPlayer(ctx.getSource(), name);
        if (bot == null) return 0;
        ((ServerPlayerInterface) bot).getActionPack().start(type, action);
        // Track the action so /bot <name> stop can revert it.
        BotController ctrl = BotRegistry.get(name);
        // The controller is looked up again by name; it exists when getBotPlayer succeeded.
        if (ctrl != null) {
            // A started action with a tracked interval is recorded: continuous with -1, interval
            // with its tick count.
            if (action != null && trackInterval != null) {
                // Recording replaces any earlier record for the same action type.
                ctrl.rememberOperatorAction(type, trackInterval);
            } else {
                // once passes a null interval and stop a null action, so both remove the record of
                // that type.
                ctrl.forgetOperatorAction(type);
            }
        }
        // Success means the action pack was given the change, not that the action has happened
        // yet.
        return 1;
    }

}
