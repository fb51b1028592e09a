/*
 * Runs a server-side six-row chest menu in which a player browses the bots and bot groups they may
 * command, reads their live state and sends them commands. Each viewer has one Session, keyed by
 * UUID, holding the page, the subject name, any picker and paging positions. open() clears and
 * redraws a fresh container through render() and opens a Handler over it. Every click goes from
 * Handler.clicked to onClick and then to one per-page handler, which does one of three things:
 * changes the session page and reopens, runs a chat command as the viewer through run(), or asks a
 * question. A question is asked either in chat through ask() or as a clickable list through
 * openPicker(). tickAll repaints open menus every ten ticks and drops sessions whose menu is no
 * longer on screen.
 */
package mobius.bcb;

import carpet.patches.EntityPlayerMPFake;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import mobius.bcb.control.TakeControlSession;
import mobius.bcb.pathfinding.MovementHelper;
import mobius.bcb.workflow.Workflow;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.ItemLore;

/**
 * The whole bot, in a chest.
 *
 * The same set of commands that work from chat, laid out where you can see them, with
 * the state of the bot next to the buttons that change it, and one consistent way of
 * answering a question no matter what you are asking.
 *
 * Two ways of answering:
 *   VISUAL   - items to click. For picking something FROM a list: a block, an item,
 *              a mob, which group, which workflow, which player.
 *   TYPING   - a chat prompt. For coordinates it is prefilled with where you stand.
 *
 * A per-bot option (visualselect) picks between them.
 *
 * Who appears in the menu is decided by BotCommand.mayCommand, so the menu and the
 * commands agree about what you are allowed to touch.
 *
 * Built as a real menu (MenuType.GENERIC_9x6); clicks are handled on the server in
 * Handler.
 *
 * Nothing is persisted. A session only references things that already exist, and it
 * goes away when the menu closes.
 */
public final class BotMenu {

    /** Where in the navigation we are. */
    public enum Page {
        /** Every bot you may command, and the groups. The front door. */
        HUB,
        /** One bot (or one group) and its live state, with the things you can do to it. */
        PANEL,
        /** The rules, one screen, grouped by category. */
        RULES,
        /** Choosing from a list, a chest at a time. */
        PICK,
        /** Recording and playing workflows. */
        WORKFLOWS,
        /** The command chains this player has saved. */
        CHAINS,
        /** What the bot should mend first, and what it should never touch. */
        MENDORDER,
        /** One bot's groups and who owns it. */
        GROUPS,
        /** The bot's inventories. */
        PACKS,
        /** Carpet's own commands. */
        CARPET,
    }

    /** Oxidized copper chest icon for the mend storage button. */
    private static final Item MEND_STORAGE_ICON =
            (Item) Items.COPPER_CHEST.weathering().oxidized();

    /**
     * Six rows of nine; slots 45 to 53, the bottom row, are used for navigation on every page, and
     * the pickers and the hub fill slots 0 to 44 above it.
     */
    private static final int SIZE = 54;
    /** Items covered per picker page, leaving one row for navigation and the typing option. */
    private static final int PER_PAGE = SIZE - 9;

    /** Who has a menu open, what it is showing, and what it is asking about. */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /** Bot heads per hub page, in the top four rows. */
    private static final int HUB_BOTS = 36;
    /** Group icons per hub page, in the row under the bots. */
    private static final int HUB_GROUPS = 9;

    /** One open bot menu. */
    private static final class Session {
        /** Subject of the open menu: a single bot, or a group name. Null on hub. */
        String bot;
        /**
         * Selects the render and click branch; it is set before each reopen, and a renderer may
         * rewrite it to HUB or PANEL when its subject has gone.
         */
        Page page;
        /**
         * Replaced by a new container on every open(), so the Handler built for that open reads
         * exactly the container that was just drawn.
         */
        SimpleContainer inv;
        /** Active chest picker, when page == PICK. */
        Picker picker;
        /** Which page of the bot/group grid the hub is showing. */
        int hubPage;
        /** Chain drilled into on the CHAINS page; its steps, rather than the list of chains. */
        String chain;
        /** Which page of Carpet's command set is showing. */
        int carpetPage;
    }

    /** A question being answered by clicking, and what to do with the answer. */
    private static final class Picker {
        String heading;
        List<Choice> choices;
        int page;
        /**
         * The page restored after a pick, after Back, or when switching to chat; openPicker never
         * stores PICK here, so leaving a picker cannot land in another picker.
         */
        Page returnTo;
        /**
         * Receives the id of the chosen Choice, or the typed text when the player switches to
         * chat, so both paths feed the same callback.
         */
        Consumer<String> onPick;
        /** Everything needed to fall back to chat with the same question. */
        String prompt;
        String prefill;
        String hint;
    }

    /** One answer in a picker: its icon, its label, the id it submits, and an optional note. */
    private record Choice(ItemStack icon, String label, String id, String note) {}

    /** Open, or re-open, the menu for one bot. */
    public static void open(ServerPlayer viewer, String botName, Page page) {
        // computeIfAbsent keeps an existing session, so hubPage, chain, carpetPage and picker
        // survive a reopen; only the subject, the page and the container are replaced here.
        Session s = SESSIONS.computeIfAbsent(viewer.getUUID(), u -> new Session());
        s.bot = botName;
        s.page = page;
        // A fresh container each time means the menu being opened never shares slots with the one
        // it replaces.
        s.inv = new SimpleContainer(SIZE);
        // Opening any other page forgets any in-progress pick, which is also the
        // backstop for leaving a picker without answering it.
        if (page != Page.PICK) s.picker = null;
        // Drawn before openMenu so the container is already full when the menu is created and
        // first synced to the client.
        render(viewer, s);

        // Tell the client, if it listens for it, which menu page is open.
        if (ServerPlayNetworking.canSend(viewer, ScreenPackets.OpenBotMenuPayload.ID)) {
            // The hub has no subject, so a null name is sent as an empty string; the page sent is
            // the one requested, before render may have changed it.
            ServerPlayNetworking.send(viewer,
                    new ScreenPackets.OpenBotMenuPayload(botName == null ? "" : botName, page.name()));
        }
        // Captured in a local so the menu factory closes over this container rather than over the
        // session field, which a later open() replaces.
        Container backing = s.inv;
        // title(s) is read after render(), so when render fell back to the hub or the panel, the
        // window title matches what is actually drawn.
        viewer.openMenu(new SimpleMenuProvider(
                (syncId, playerInventory, p) -> new Handler(syncId, playerInventory, backing),
                Component.literal(title(s))));
    }

    /**
     * Covers every Page; on PICK it shows the picker's heading, or just the subject name if no
     * picker is set.
     */
    private static String title(Session s) {
        return switch (s.page) {
            case HUB -> "Möbius Automata";
            case PANEL -> s.bot + " — control";
            case RULES -> s.bot + " — rules";
            case PICK -> s.picker == null ? s.bot : s.picker.heading;
            case WORKFLOWS -> s.bot + " — workflows";
            case CHAINS -> s.bot + " — command chains";
            case MENDORDER -> s.bot + " — what to mend first";
            case GROUPS -> s.bot + " — groups & ownership";
            case PACKS -> s.bot + " — inventories";
            case CARPET -> "Carpet commands";
        };
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /** Every half second, repaint anything open that is showing state that changes. */
    public static void tickAll(MinecraftServer server) {
        // The server runs at twenty ticks a second, so repainting only on multiples of ten gives
        // two repaints a second; at tick 30 it runs, at tick 31 it returns.
        if (server.getTickCount() % 10 != 0) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Session s = SESSIONS.get(p.getUUID());
            if (s == null) continue;
            // A closed chest leaves the player on their own inventory menu, which is not a
            // Handler, so any other menu means this session is stale.
            if (!(p.containerMenu instanceof Handler)) {
                // It has closed. Nobody else will tell us.
                SESSIONS.remove(p.getUUID());
                continue;
            }
            // Repaints into the same container the open Handler is showing; broadcastChanges then
            // sends only the slots that differ to the client.
            render(p, s);
            p.containerMenu.broadcastChanges();
        }
    }

    private static void render(ServerPlayer viewer, Session s) {
        // Every renderer sets only the slots it uses, so clearing first stops items from the
        // previous page lingering in slots the new page leaves empty.
        for (int i = 0; i < SIZE; i++) s.inv.setItem(i, ItemStack.EMPTY);
        switch (s.page) {
            case HUB -> renderHub(viewer, s);
            case PANEL -> renderPanel(viewer, s);
            case RULES -> renderRules(viewer, s);
            case PICK -> renderPick(viewer, s);
            case WORKFLOWS -> renderWorkflows(viewer, s);
            case CHAINS -> renderChains(viewer, s);
            case MENDORDER -> renderMendOrder(viewer, s);
            case GROUPS -> renderGroups(viewer, s);
            case PACKS -> renderPacks(viewer, s);
            case CARPET -> renderCarpet(viewer, s);
        }
    }

    /** Every live bot this player may command. */
    private static List<String> hubBots(ServerPlayer viewer) {
        // Keeps the registry's iteration order and filters with mayCommand, the same check the
        // commands use, so the hub lists exactly what commands would accept.
        List<String> out = new ArrayList<>();
        for (var e : BotRegistry.getAll().entrySet()) {
            if (BotCommand.mayCommand(viewer, e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    // ------------------------------------------------------------------
    // HUB - the front door
    // ------------------------------------------------------------------

    private static void renderHub(ServerPlayer viewer, Session s) {
        List<String> bots = hubBots(viewer);
        List<String> groups = GroupRegistry.groupNames(viewer.getUUID());
        // The hub pages bots and groups together, so the page count is the larger of the two, and
        // at least one; 40 bots and 3 groups give max(2, 1) = 2 pages.
        int pages = Math.max(1,
                Math.max((bots.size() + HUB_BOTS - 1) / HUB_BOTS,
                        (groups.size() + HUB_GROUPS - 1) / HUB_GROUPS));
        // Clamps after bots or groups have gone; on page index 2 with only one page left, the hub
        // moves back to index 0.
        if (s.hubPage >= pages) s.hubPage = pages - 1;

        for (int i = 0; i < HUB_BOTS; i++) {
            // Bots fill slots 0 to 35 of each page, so page index 1 shows bots 36 to 71.
            int idx = s.hubPage * HUB_BOTS + i;
            if (idx >= bots.size()) break;
            String name = bots.get(idx);
            BotController bot = BotRegistry.get(name);
            // The name list and the lookup are separate reads, so a bot that despawned between
            // them leaves its slot empty rather than failing.
            if (bot == null) continue;
            // Any state other than IDLE counts as busy and is shown in green; idle bots are gold.
            boolean busy = bot.getState() != BotController.State.IDLE;
            s.inv.setItem(i, head(bot, name,
                    busy ? ChatFormatting.GREEN : ChatFormatting.GOLD,
                    bot.describeJob(),
                    Math.round(bot.getPlayer().getHealth()) + "/20 health",
                    bot.getPlayer().blockPosition().toShortString(),
                    BotCommand.isOwner(viewer, bot) ? "" : "Shared with you",
                    "",
                    "Click to open"));
        }
        // Groups use the same hubPage but nine to a page in slots 36 to 44, so page index 1 shows
        // groups 9 to 17.
        for (int i = 0; i < HUB_GROUPS; i++) {
            int idx = s.hubPage * HUB_GROUPS + i;
            if (idx >= groups.size()) break;
            String g = groups.get(idx);
            List<String> mem = GroupRegistry.members(viewer.getUUID(), g);
            // A null member list reads as "empty"; otherwise the lore lists every member name,
            // however many there are.
            s.inv.setItem(HUB_BOTS + i, button(Items.PAPER, g, ChatFormatting.BLUE,
                    mem == null ? "empty" : mem.size() + " bots: " + String.join(", ", mem),
                    "",
                    "Click to open — every command",
                    "applies to all of its bots"));
        }

        // Navigation
        if (s.hubPage > 0) s.inv.setItem(45,
                button(Items.ARROW, "← Previous", ChatFormatting.YELLOW, "Page " + s.hubPage + " of " + pages));
        // These slot numbers must match the HUB cases in onClick: 45 previous, 46 new bot, 47 new
        // group, 48 close, 49 refresh and 53 next.
        s.inv.setItem(46, button(Items.EGG, "New bot", ChatFormatting.GREEN,
                "Spawns one where you stand", "", "Click to name it"));
        s.inv.setItem(47, button(Items.NAME_TAG, "New group", ChatFormatting.BLUE,
                "Name it, then pick the bot", "that starts it off"));
        s.inv.setItem(48, button(Items.BARRIER, "Close", ChatFormatting.RED));
        s.inv.setItem(49, button(Items.CLOCK, "Refresh", ChatFormatting.GRAY,
                bots.size() + " bots, " + groups.size() + " groups",
                "Page " + (s.hubPage + 1) + " of " + pages,
                "", "Values update by themselves;", "this forces it now"));
        // On the hub, slot 53 is Next rather than Close; onClick exempts HUB from its slot-53
        // close rule for this reason.
        if (s.hubPage < pages - 1) s.inv.setItem(53,
                button(Items.ARROW, "Next →", ChatFormatting.YELLOW, "Page " + (s.hubPage + 2) + " of " + pages));
    }

    // ------------------------------------------------------------------
    // PANEL - one bot (or group) and its live state
    // ------------------------------------------------------------------

    private static void renderPanel(ServerPlayer viewer, Session s) {
        // subject() is null when the bot is gone, when the viewer may not command it, or when it
        // is a group with no live member; the session then falls back to the hub.
        BotController bot = subject(viewer, s);
        if (bot == null) {
            s.page = Page.HUB;
            renderHub(viewer, s);
            return;
        }
        // Decides between group readouts and single-bot readouts; the same flag also changes the
        // wording of Stop, Rules and slot 50 below.
        boolean group = isGroup(viewer, s);
        BotSettings set = bot.getSettings();
        // The Mine, Craft and Place hints reflect the subject's visualselect setting, which also
        // decides whether those clicks open a picker.
        String how = visual(viewer, s) ? "Pick it from a chest" : "Say it in chat";

        if (group) {
            // There is no one HP and no one job here, so do not print one. Show the
            // group's shape, and leave the real answer in Status.
            List<String> mem = GroupRegistry.members(viewer.getUUID(), s.bot);
            if (mem == null) mem = List.of();
            // A header, a blank line and at most five member lines; seven members give seven
            // entries: "7 bots", "" and the first five names with their jobs.
            String[] doing = new String[Math.min(mem.size(), 5) + 2];
            doing[0] = mem.size() + " bots";
            doing[1] = "";
            for (int i = 0; i < Math.min(mem.size(), 5); i++) {
                BotController m = BotRegistry.get(mem.get(i));
                // A member name with no live bot is still listed, marked "gone", instead of being
                // skipped.
                doing[i + 2] = mem.get(i) + " — " + (m == null ? "gone" : m.describeJob());
            }
            s.inv.setItem(0, button(Items.PAPER, s.bot, ChatFormatting.BLUE, doing));
            s.inv.setItem(1, button(Items.GOLDEN_APPLE, "Health", ChatFormatting.RED, healthLine(viewer, s)));
            s.inv.setItem(2, button(Items.COOKED_BEEF, "Busy", ChatFormatting.GOLD, busyLine(viewer, s)));
            s.inv.setItem(3, button(Items.COMPASS, "Spread", ChatFormatting.AQUA, spreadLine(viewer, s)));
        } else {
            // A single bot shows its own head with its job, and whether the viewer owns it or has
            // it shared.
            s.inv.setItem(0, head(bot, s.bot, ChatFormatting.YELLOW,
                    bot.describeJob(),
                    "",
                    BotCommand.isOwner(viewer, bot) ? "Yours" : "Shared with you"));
            // Health and maximum health are rounded separately, so 19.6 of 20 shows as "20 / 20".
            s.inv.setItem(1, button(Items.GOLDEN_APPLE, "Health", ChatFormatting.RED,
                    Math.round(bot.getPlayer().getHealth()) + " / "
                            + Math.round(bot.getPlayer().getMaxHealth())));
            s.inv.setItem(2, button(Items.COOKED_BEEF, "Hunger", ChatFormatting.GOLD,
                    bot.getPlayer().getFoodData().getFoodLevel() + " / 20"));
            s.inv.setItem(3, button(Items.COMPASS, "Position", ChatFormatting.AQUA,
                    bot.getPlayer().blockPosition().toShortString()));
            s.inv.setItem(7, button(Items.BUNDLE, "Inventories", ChatFormatting.LIGHT_PURPLE,
                    "Its pack, and its enderchest"));
        }
        // Take control is a thing you do TO a body, not a count of anything, so it is
        // not a readout in an info line - it is a button, and it reads its own state.
        s.inv.setItem(5, button(Items.ARMOR_STAND, "Take control", ChatFormatting.LIGHT_PURPLE,
                TakeControlSession.isControlling(viewer.getUUID())
                        ? "§aDriving — click to let go"
                        : "See through its eyes and drive it",
                "", "Click again to hand the body back"));
        // For a single bot the lore names every group of this viewer that contains it; for a group
        // it describes the group itself.
        s.inv.setItem(6, button(Items.LEAD, "Groups & ownership", ChatFormatting.BLUE,
                group ? "Who is in " + s.bot
                        : GroupRegistry.groupsContaining(viewer.getUUID(), s.bot).isEmpty()
                        ? "Not in any group"
                        : "In: " + String.join(", ", GroupRegistry.groupsContaining(viewer.getUUID(), s.bot)),
                "",
                "Groups, sharing and handing it on"));
        // Slot 8 runs the status command and leaves the menu open, so the chat readout appears
        // behind it.
        s.inv.setItem(8, button(Items.BOOK, "Status in chat", ChatFormatting.GRAY,
                "The full readout, as text"));

        // Doing things
        s.inv.setItem(10, button(Items.IRON_PICKAXE, "Mine", ChatFormatting.WHITE,
                how + ",", "then it mines that block", "until you stop it"));
        s.inv.setItem(11, button(Items.TNT, "Mine area", ChatFormatting.WHITE,
                "Both corners, in chat", "— prefilled with where you stand"));
        s.inv.setItem(12, button(Items.BRICKS, "Build", ChatFormatting.WHITE,
                "Choose one of your schematics,", "then where it goes"));
        s.inv.setItem(13, button(Items.CRAFTING_TABLE, "Craft", ChatFormatting.WHITE,
                how + " — it works out", "the recipe and the materials"));
        s.inv.setItem(14, button(Items.SPONGE, "Drain", ChatFormatting.WHITE,
                "Both corners, in chat", "— same as mine area"));
        s.inv.setItem(15, button(Items.FISHING_ROD, "Fish", ChatFormatting.WHITE,
                "Finds water and fishes"));
        s.inv.setItem(16, button(Items.IRON_SWORD, "Hunt", ChatFormatting.WHITE,
                visual(viewer, s) ? "Pick a mob from a chest," : "Name a player or a mob,",
                "then it goes after it"));

        s.inv.setItem(19, button(Items.ENDER_PEARL, "Go to", ChatFormatting.YELLOW,
                "Coordinates in chat", "— prefilled with where you stand"));
        s.inv.setItem(20, button(Items.SCAFFOLDING, "Place a block", ChatFormatting.YELLOW,
                how + ",", "then where to put it"));
        // Bodyguarding shows its state on the button itself. A group cannot guard, so
        // for a group the button always offers to start.
        String guarding = group ? null : bot.getBodyguardProtectee();
        // Green with "Click to call it off" while guarding; onPanelClick slot 21 then sends
        // bodyguard stop instead of asking who to guard.
        s.inv.setItem(21, button(Items.SHIELD, "Bodyguard",
                guarding != null ? ChatFormatting.GREEN : ChatFormatting.YELLOW,
                guarding != null ? "Guarding " + guarding : "Follows and protects someone",
                "",
                guarding != null ? "Click to call it off" : "Click to choose who"));
        // The lore uses storageLine with build false, which is the gather storage, the target that
        // the store command fills.
        s.inv.setItem(23, button(Items.SHULKER_BOX, "Store", ChatFormatting.YELLOW,
                "Puts a set amount of one item", "into the gather storage",
                "", storageLine(bot, false)));
        // facingLine gives the current job only while the bot is in the FACE state.
        s.inv.setItem(24, button(Items.ENDER_EYE, "Face", ChatFormatting.YELLOW,
                facingLine(bot),
                "",
                "Turns to look at the nearest", "of whatever you name"));
        // A plain click runs mend at once; a shift-click opens the mend order editor through
        // askMendOrder.
        s.inv.setItem(25, button(Items.EXPERIENCE_BOTTLE, "Mend", ChatFormatting.YELLOW,
                set.mend ? "On — repairs at 20 durability" : "Off",
                "", "Click to mend now, shift-click", "to set the order"));

        // Workflows and chains
        s.inv.setItem(33, button(Items.MUSIC_DISC_CAT, "Workflows", ChatFormatting.AQUA,
                "Record what you do, then have", "the bot repeat it"));
        s.inv.setItem(34, button(Items.IRON_CHAIN, "Command chains", ChatFormatting.AQUA,
                "A list of jobs, run in order.", "Save them and edit any part"));

        // The wiki: the addon's own reference, opened in chat.
        s.inv.setItem(40, button(Items.WRITABLE_BOOK, "Wiki", ChatFormatting.YELLOW,
                "Every command and rule,", "explained. Opens in chat."));

        // Carpet commands - their own page.
        s.inv.setItem(32, button(Items.CARPET.white(), "Carpet commands", ChatFormatting.AQUA,
                "Every command Carpet adds,", "in one place — rules, fake players,",
                "counters, ticks and the rest"));

        // Stockpile links

        s.inv.setItem(28, button(Items.CHEST, "Build storage", ChatFormatting.LIGHT_PURPLE,
                storageLine(bot, true), "", "Click to set it — chat asks", "for the spot and the radius"));
        // Slots 28, 29 and 30 each ask in chat for a position and a radius and then run the
        // matching storage subcommand.
        s.inv.setItem(29, button(Items.BARREL, "Gather storage", ChatFormatting.LIGHT_PURPLE,
                storageLine(bot, false), "", "Click to set it — chat asks", "for the spot and the radius"));
        // Shows where the mend storage is, or that the ender chest is used when none is set.
        s.inv.setItem(30, button(MEND_STORAGE_ICON, "Mend storage", ChatFormatting.LIGHT_PURPLE,
                mendStorageLine(bot), "",
                "Spare tools and XP bottles live here",
                "instead of the ender chest", "",
                "Click to set it — chat asks", "for the spot and the radius"));

        // Navigation
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        // The stop command goes through prefix(), so for a group it is sent as a botgroup command
        // to every member.
        s.inv.setItem(48, button(Items.REDSTONE_BLOCK, "Stop", ChatFormatting.RED,
                group ? "Every member drops what it is doing"
                        : "Drops whatever it is doing"));
        // Opens the RULES page; a rule click there goes through prefix(), so for a group it
        // applies to all members.
        s.inv.setItem(49, button(Items.COMPARATOR, "Rules", ChatFormatting.GREEN,
                group ? "Applies them to every member" : "Everything the bot is allowed to do"));
        // Slot 50 acts only on a shift-click; a plain click just prints the confirm hint in chat.
        s.inv.setItem(50, group
                ? button(Items.BONE, "Disband group", ChatFormatting.DARK_RED,
                "The bots carry on, ungrouped", "", "Shift-click to confirm")
                : button(Items.BONE, "Kill bot", ChatFormatting.DARK_RED,
                "It keeps its items", "", "Shift-click to confirm"));
        // Close in slot 53 is handled by onClick before any page handler runs.
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /** True when the subject is one of this player's groups rather than a live bot. */
    private static boolean isGroup(ServerPlayer viewer, Session s) {
        // A live bot name wins over a group of the same name, so such a name is treated as the
        // bot.
        return s.bot != null && BotRegistry.get(s.bot) == null
                && GroupRegistry.members(viewer.getUUID(), s.bot) != null;
    }

    /**
     * The one bot to read live state from, or null if there is none: the bot itself if
     * this player may command it, or the first live member of a group.
     */
    private static BotController subject(ServerPlayer viewer, Session s) {
        // The hub has no subject, so there is nothing to read.
        if (s.bot == null) return null;
        BotController bot = BotRegistry.get(s.bot);
        // A live bot is returned only if this viewer may command it; otherwise the name is not
        // tried as a group.
        if (bot != null) return BotCommand.mayCommand(viewer, bot) ? bot : null;
        // For a group, the first member in the group's order that has a live bot supplies the
        // state shown.
        List<String> mem = GroupRegistry.members(viewer.getUUID(), s.bot);
        if (mem == null) return null;
        for (String m : mem) {
            BotController b = BotRegistry.get(m);
            if (b != null) return b;
        }
        return null;
    }

    private static String prefix(ServerPlayer viewer, Session s) {
        // Every command the menu sends starts here, for example "bot Digger" for one bot or
        // "botgroup crew" for a group.
        return (isGroup(viewer, s) ? "botgroup " : "bot ") + s.bot;
    }

    /**
     * Keeps only members with a live bot, so group readouts reflect bodies that exist now.
     */
    private static List<BotController> members(ServerPlayer viewer, Session s) {
        List<BotController> out = new ArrayList<>();
        List<String> mem = GroupRegistry.members(viewer.getUUID(), s.bot);
        if (mem != null) {
            for (String m : mem) {
                BotController b = BotRegistry.get(m);
                if (b != null) out.add(b);
            }
        }
        return out;
    }

    private static String healthLine(ServerPlayer viewer, Session s) {
        List<BotController> ms = members(viewer, s);
        if (ms.isEmpty()) return "no live members";
        // With healths 20, 10 and 15 this gives "lowest 10, average 15".
        float low = Float.MAX_VALUE, total = 0;
        for (BotController b : ms) {
            float h = b.getPlayer().getHealth();
            low = Math.min(low, h);
            total += h;
        }
        return "lowest " + Math.round(low) + ", average " + Math.round(total / ms.size());
    }

    private static String busyLine(ServerPlayer viewer, Session s) {
        List<BotController> ms = members(viewer, s);
        int busy = 0;
        // An empty group reads "0 of 0 working" rather than being treated as an error.
        for (BotController b : ms) if (b.getState() != BotController.State.IDLE) busy++;
        return busy + " of " + ms.size() + " working";
    }

    private static String spreadLine(ServerPlayer viewer, Session s) {
        List<BotController> ms = members(viewer, s);
        if (ms.isEmpty()) return "nowhere";
        // Distances are measured from the first live member, not between every pair, so "apart" is
        // the farthest any member is from that one.
        BlockPos first = ms.get(0).getPlayer().blockPosition();
        double far = 0;
        for (BotController b : ms) {
            // distSqr gives the squared distance; the square root turns it into blocks, so members
            // 3 and 4 blocks apart on two axes read as 5.
            far = Math.max(far, Math.sqrt(b.getPlayer().blockPosition().distSqr(first)));
        }
        return first.toShortString() + ", up to " + Math.round(far) + " apart";
    }

    private static String sharedLine(ServerPlayer viewer, BotController bot) {
        // sharedWith is a map keyed by UUID; an empty map means only the owner can command it.
        if (bot.getSettings().sharedWith.isEmpty()) return "Nobody else can command it";
        List<String> names = new ArrayList<>();
        // Each UUID goes through nameOf, so the names match those the chat command prints.
        for (UUID u : bot.getSettings().sharedWith.keySet()) names.add(nameOf(viewer, bot, u));
        return "Shared with " + String.join(", ", names);
    }

    private static String ownerOf(ServerPlayer viewer, BotController bot) {
        // The owner is resolved the same way as shared names.
        return nameOf(viewer, bot, bot.getSettings().ownerUuid);
    }

    /**
     * Uses the viewer's own command source, so the lookup runs with the viewer's permissions and
     * context.
     */
    private static String nameOf(ServerPlayer viewer, BotController bot, UUID id) {
        // The same resolution the chat command uses, so the menu names people the way
        // the command does.
        return BotCommand.playerName(viewer.createCommandSourceStack(), bot, id);
    }

    // ------------------------------------------------------------------
    // RULES - one screen instead of twenty commands
    // ------------------------------------------------------------------

    private static void renderRules(ServerPlayer viewer, Session s) {
        // A subject is needed to read each rule's current value; without one the page falls back
        // to the hub.
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; renderHub(viewer, s); return; }
        int row = 0;
        // Each category with at least one known rule gets one row; empty categories take no row.
        for (Category c : CATEGORIES) {
            List<BotRules.Rule> rules = c.rules();
            if (rules.isEmpty()) continue;
            // Row n starts at slot 9n, so the second category's heading is in slot 9 and its rules
            // in slots 10 to 17.
            int base = row++ * 9;
            // Heading, then the rules themselves, one row each, up to eight to a row.
            s.inv.setItem(base, button(c.icon, c.title, ChatFormatting.YELLOW, c.blurb));
            // Rules go in columns 1 to 8 after the heading in column 0; any rule past the eighth
            // in a category is not shown.
            int col = 1;
            for (BotRules.Rule r : rules) {
                if (col > 8) break;
                s.inv.setItem(base + col++, ruleButton(bot, r));
            }
            // Stops after five rows so the bottom row stays free for Back and Close.
            if (row >= 5) break;
        }
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    // ------------------------------------------------------------------
    // PICK - answering by clicking
    // ------------------------------------------------------------------

    private static void renderPick(ServerPlayer viewer, Session s) {
        // A PICK page without a picker has nothing to show, so it falls back to the panel.
        Picker p = s.picker;
        if (p == null) { s.page = Page.PANEL; renderPanel(viewer, s); return; }
        // 45 choices fit on each page; 100 choices give (100 + 44) / 45 = 3 pages.
        int pages = Math.max(1, (p.choices.size() + PER_PAGE - 1) / PER_PAGE);
        // Clamps the page if the list shrank, so the picker never shows an empty page past the
        // end.
        if (p.page >= pages) p.page = pages - 1;
        int from = p.page * PER_PAGE;
        // Page index 1 shows choices 45 to 89 in slots 0 to 44; the loop also stops at the end of
        // the list.
        for (int i = 0; i < PER_PAGE && from + i < p.choices.size(); i++) {
            Choice c = p.choices.get(from + i);
            // Copied so that setting the name and lore here never changes the icon stored in the
            // Choice.
            ItemStack st = c.icon().copy();
            // The label is white and not italic, so it reads as the choice itself and not as a
            // renamed item.
            st.set(DataComponents.CUSTOM_NAME, Component.literal(c.label()).withStyle(ChatFormatting.WHITE)
                    .withStyle(x -> x.withItalic(false)));
            List<Component> lines = new ArrayList<>();
            // The id, in dark grey, is the first lore line, which is the exact text a pick
            // submits.
            lines.add(lore("§8" + c.id()));
            if (c.note() != null) lines.add(lore("§7" + c.note()));
            st.set(DataComponents.LORE, new ItemLore(lines));
            s.inv.setItem(i, st);
        }
        // The slot numbers used here (45, 48, 49, 50 and 53) are the ones onPickClick and onClick
        // handle.
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY, "Return to the panel"));
        if (p.page > 0) s.inv.setItem(48,
                button(Items.ARROW, "← Previous", ChatFormatting.YELLOW, "Page " + p.page + " of " + pages));
        // The heading button in slot 49 doubles as the switch to typing the answer in chat
        // instead.
        s.inv.setItem(49, button(Items.PAPER, p.heading, ChatFormatting.WHITE,
                "Page " + (p.page + 1) + " of " + pages,
                p.choices.size() + " to choose from", "", "Click to type it in chat instead"));
        if (p.page < pages - 1) s.inv.setItem(50,
                button(Items.ARROW, "Next →", ChatFormatting.YELLOW, "Page " + (p.page + 2) + " of " + pages));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /** A text description of the open menu and every filled slot in it. */
    static List<String> dump(ServerPlayer viewer) {
        // Reads only the stored session and container, so it reports what was last drawn, not a
        // fresh render.
        Session s = SESSIONS.get(viewer.getUUID());
        if (s == null) return List.of("no menu open");
        List<String> out = new ArrayList<>();
        // The header shows page, subject and picker paging, for example: page=PICK bot=Digger
        // picker="Mine which block?" page 1/3 of 120.
        out.add("page=" + s.page + " bot=" + s.bot + (s.picker == null ? ""
                : " picker=\"" + s.picker.heading + "\" page " + (s.picker.page + 1) + "/"
                + Math.max(1, (s.picker.choices.size() + PER_PAGE - 1) / PER_PAGE)
                + " of " + s.picker.choices.size()));
        for (int i = 0; i < SIZE; i++) {
            ItemStack st = s.inv.getItem(i);
            if (st.isEmpty()) continue;
            // Each filled slot is listed with its index, its shown name and its item, in slot
            // order.
            out.add("  " + i + ": " + st.getHoverName().getString() + " [" + st.getItem() + "]");
        }
        return out;
    }

    /**
     * A labelled row of rules for the RULES page; names list the rule names it shows.
     */
    private record Category(Item icon, String title, String blurb, String... names) {
        /**
         * Each name is looked up in COMBAT first and then GAMEPLAY; names found in neither are
         * dropped, so the row just shows fewer buttons.
         */
        List<BotRules.Rule> rules() {
            List<BotRules.Rule> out = new ArrayList<>();
            for (String n : names) {
                BotRules.Rule r = BotRules.byName(BotRules.Group.COMBAT, n);
                if (r == null) r = BotRules.byName(BotRules.Group.GAMEPLAY, n);
                if (r != null) out.add(r);
            }
            return out;
        }
    }

    /**
     * The array order is the row order on the RULES page, so the category listed first is drawn in
     * the top row.
     */
    private static final Category[] CATEGORIES = {
            new Category(Items.IRON_SWORD, "Combat", "Weapons and mobility in a fight",
                    "allowbow", "allowmace", "allowspear", "allowelytra", "allowtrident"),
            new Category(Items.GOLDEN_APPLE, "Staying alive", "Looking after itself",
                    "mobdefense", "breathing", "eating"),
            new Category(Items.IRON_PICKAXE, "Working",
                    "How it goes about a job",
                    "durability", "mend", "pickmineitems", "draining", "biomeseek",
                    "workflowloop", "chainloop"),
            new Category(Items.LEVER, "Control",
                    "How you drive it",
                    "easycontrols", "visualselect"),
    };

    /**
     * The button's name is the rule's name, which onRulesClick reads back to find the rule again.
     */
    private static ItemStack ruleButton(BotController bot, BotRules.Rule r) {
        // The current value decides the icon, colour and hint: emerald and green when on, redstone
        // and red when off.
        boolean on = r.get(bot);
        return button(on ? Items.EMERALD : Items.REDSTONE, r.name(),
                on ? ChatFormatting.GREEN : ChatFormatting.RED,
                r.label(), "", on ? "On — click to turn off" : "Off — click to turn on");
    }

    // ------------------------------------------------------------------
    // WORKFLOWS - recording and playing, behind buttons
    // ------------------------------------------------------------------

    private static void renderWorkflows(ServerPlayer viewer, Session s) {
        // Workflows are per viewer, while the loop flag is read from the subject bot's settings.
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; renderHub(viewer, s); return; }
        boolean loop = bot.getSettings().workflowLoop;
        // Only the count is shown here; the names are listed when Play is clicked.
        int saved = Workflow.list(viewer.level().getServer(), viewer.getUUID()).size();
        // The slots used here (11, 13, 15 and 45) are the ones onWorkflowsClick handles.
        s.inv.setItem(11, button(Items.MUSIC_DISC_CAT, "Record", ChatFormatting.AQUA,
                "Double-tap shift to start,", "do your cycle, double-tap to end",
                "", "Click to name the recording"));
        s.inv.setItem(13, button(Items.JUKEBOX, "Play", ChatFormatting.AQUA,
                saved == 0 ? "Nothing recorded yet" : saved + " saved", "",
                "The bot walks to the start", "and repeats it exactly"));
        // Reflects the subject's workflowLoop setting; slot 15 toggles it.
        s.inv.setItem(15, button(loop ? Items.EMERALD : Items.REDSTONE, "Repeat forever",
                loop ? ChatFormatting.GREEN : ChatFormatting.GRAY,
                loop ? "On — never stops" : "Off — one cycle"));
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /**
     * Clicks are ignored once the subject is gone; the next repaint then moves the page to the
     * hub.
     */
    private static void onWorkflowsClick(ServerPlayer viewer, Session s, int slot) {
        var bot = subject(viewer, s);
        if (bot == null) return;
        String cmd = prefix(viewer, s);
        switch (slot) {
            // Naming a recording closes the menu through runAndClose, so the player is free to act
            // it out.
            case 11 -> ask(viewer, "Name this recording", "myworkflow",
                    "one word — replay it later by this name", false,
                    t -> runAndClose(viewer, cmd + " recordworkflow " + t));
            // Lets the player pick or type a saved workflow name, then starts it and closes the
            // menu.
            case 13 -> askWorkflow(viewer, s, t -> runAndClose(viewer, cmd + " doworkflow " + t));
            // Sends the opposite of the current setting; a true workflowLoop becomes "gameplayrule
            // workflowloop false".
            case 15 -> run(viewer, cmd + " gameplayrule workflowloop " + !bot.getSettings().workflowLoop);
            // Back returns to the panel.
            case 45 -> { s.page = Page.PANEL; reopen(viewer, s); }
            default -> {}
        }
    }

    // ------------------------------------------------------------------
    // CHAINS - the saved lists, editable without retyping
    //
    // A list of saved chains, and inside one, its steps, which are editable and
    // removable in place.
    // ------------------------------------------------------------------

    private static void renderChains(ServerPlayer viewer, Session s) {
        // Chains are stored per viewer, but the page still needs a subject to run them on.
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; renderHub(viewer, s); return; }
        // Read before checking the drill-in, because a deleted chain falls through to this list.
        List<String> saved = ChainStore.names(viewer.getUUID());

        // With a chain selected, the page shows its steps instead of the list of chains.
        if (s.chain != null) {
            List<String> steps = ChainStore.get(viewer.getUUID(), s.chain);
            // A null step list means the chain no longer exists, so the page forgets it and draws
            // the list instead.
            if (steps == null) {
                // It was deleted underneath us.
                s.chain = null;
                // The recursive call runs with chain cleared, so it takes the list branch and
                // cannot recurse again.
                renderChains(viewer, s);
                return;
            }
            // Up to 36 steps are shown, in slots 0 to 35; step i is in slot i, which is how
            // onChainsClick maps a click back to a step.
            for (int i = 0; i < steps.size() && i < 36; i++) {
                s.inv.setItem(i, button(Items.PAPER, (i + 1) + ". " + steps.get(i),
                        ChatFormatting.WHITE, "Click to rewrite this step",
                        "Shift-click to remove it"));
            }
            s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
            s.inv.setItem(47, button(Items.WRITABLE_BOOK, "Add a step", ChatFormatting.GREEN,
                    "Goes on the end"));
            // Runs this chain on the subject; the lore warns when chainLoop will repeat it.
            s.inv.setItem(48, button(Items.EMERALD, "Run it", ChatFormatting.GREEN,
                    steps.size() + " steps",
                    bot.getSettings().chainLoop ? "chainloop is on — it will repeat" : ""));
            // Deletion needs a shift-click, enforced in onChainsClick.
            s.inv.setItem(51, button(Items.BONE, "Delete chain", ChatFormatting.DARK_RED,
                    "", "Shift-click to confirm"));
            s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
            return;
        }

        // Chain i is in slot i, up to 36 chains, and onChainsClick relies on that same mapping.
        for (int i = 0; i < saved.size() && i < 36; i++) {
            List<String> steps = ChainStore.get(viewer.getUUID(), saved.get(i));
            // A chain whose steps cannot be read shows as 0 steps instead of being hidden.
            int n = steps == null ? 0 : steps.size();
            s.inv.setItem(i, button(Items.IRON_CHAIN, saved.get(i), ChatFormatting.AQUA,
                    n + " steps",
                    steps == null || steps.isEmpty() ? "" : "1. " + steps.get(0),
                    "",
                    "Click to open, shift-click to run"));
        }
        // describe returns null when no chain is running for this subject, and the Stop button is
        // drawn only when it is not null.
        String running = ChainRunner.describe(s.bot);
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(47, button(Items.WRITABLE_BOOK, "New chain", ChatFormatting.GREEN,
                "Type the steps in chat,", "separated by commas"));
        if (running != null) s.inv.setItem(49, button(Items.REDSTONE_BLOCK, "Stop the chain",
                ChatFormatting.RED, running));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /**
     * Like the renderer, this has two modes: clicks inside one chain's steps, or clicks on the
     * list of chains.
     */
    private static void onChainsClick(ServerPlayer viewer, Session s, int slot, boolean shift) {
        BotController bot = subject(viewer, s);
        if (bot == null) return;
        String cmd = prefix(viewer, s);
        String botName = s.bot;

        // Inside a chain, the steps are read again on every click so the slot mapping matches the
        // stored list.
        if (s.chain != null) {
            List<String> steps = ChainStore.get(viewer.getUUID(), s.chain);
            // If the chain was deleted while open, the click only returns to the list.
            if (steps == null) { s.chain = null; reopen(viewer, s); return; }
            // Copied so the chat callbacks keep this chain name after the session moves on.
            String chain = s.chain;
            switch (slot) {
                case 45 -> { s.chain = null; reopen(viewer, s); }
                // Prefilled with a goto to where the viewer stands; the true flag reopens the menu
                // after the answer.
                case 47 -> ask(viewer, "Add a step to " + chain, "goto " + here(viewer),
                        "one command, as you would type it", true, t -> {
                    // Read again when the answer arrives, because the chain may have changed or
                    // been deleted while the player was typing.
                    List<String> now = ChainStore.get(viewer.getUUID(), chain);
                    if (now == null) return;
                    // Trimmed and appended as the last step, then the whole list is stored back.
                    now.add(t.trim());
                    ChainStore.put(viewer.getUUID(), chain, now);
                });
                // Runs the chain by name on the subject and closes the menu.
                case 48 -> runAndClose(viewer, cmd + " commandchain run " + chain);
                // Slot 51 deletes only on a shift-click; a plain click prints the hint instead.
                case 51 -> {
                    if (!shift) { say(viewer, "Shift-click to delete " + chain + "."); return; }
                    run(viewer, cmd + " commandchain delete " + chain);
                    s.chain = null;
                    reopen(viewer, s);
                }
                default -> {
                    // The step index is the slot itself; clicks on empty slots past the last step
                    // do nothing.
                    if (slot < steps.size() && slot < 36) {
                        int idx = slot;
                        if (shift) {
                            // A shift-click removes the step at once and redraws, so the later
                            // steps move up one slot.
                            ChainStore.removeStep(viewer.getUUID(), chain, idx);
                            reopen(viewer, s);
                        } else {
                            // The prompt is prefilled with the current step text so it can be
                            // edited rather than retyped.
                            ask(viewer, "Step " + (idx + 1) + " of " + chain, steps.get(idx),
                                    "one command, as you would type it", true,
                                    t -> ChainStore.setStep(viewer.getUUID(), chain, idx, t.trim()));
                        }
                    }
                }
            }
            return;
        }

        // The list branch maps slot i to saved chain i, as renderChains drew it.
        List<String> saved = ChainStore.names(viewer.getUUID());
        switch (slot) {
            case 45 -> { s.page = Page.PANEL; reopen(viewer, s); }
            case 47 -> askNewChain(viewer, s);
            // Stop acts only while a chain is running, the same check that decides whether slot 49
            // is drawn.
            case 49 -> { if (ChainRunner.describe(botName) != null) { run(viewer, cmd + " commandchain stop"); reopen(viewer, s); } }
            default -> {
                if (slot < saved.size() && slot < 36) {
                    // A shift-click runs the chain right away; a plain click opens its steps.
                    if (shift) runAndClose(viewer, cmd + " commandchain run " + saved.get(slot));
                    else { s.chain = saved.get(slot); reopen(viewer, s); }
                }
            }
        }
    }

    /**
     * Two questions in turn: the name, then the steps. Only the second reopens the menu.
     */
    private static void askNewChain(ServerPlayer viewer, Session s) {
        ask(viewer, "Name the new chain", "harvest", "one word", false, name ->
                ask(viewer, "Steps for " + name, "mine oak_log 5, store oak_log all",
                        "commands separated by commas", true, steps -> {
                    // An answer that parses to no steps is refused and nothing is saved.
                    List<String> parsed = ChainStore.parse(steps);
                    if (parsed.isEmpty()) { say(viewer, "That is no steps at all."); return; }
                    // The name is trimmed here but not in the prompt's heading, so the stored key
                    // has no stray spaces.
                    ChainStore.put(viewer.getUUID(), name.trim(), parsed);
                    say(viewer, "Saved " + name.trim() + " — " + parsed.size() + " steps.");
                }));
    }

    // ------------------------------------------------------------------
    // MENDORDER - an editor for what to mend first and what never to mend
    // ------------------------------------------------------------------

    private static void renderMendOrder(ServerPlayer viewer, Session s) {
        // Reads the subject's own lists and inventory; without a subject the page falls back to
        // the hub.
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; renderHub(viewer, s); return; }
        BotSettings set = bot.getSettings();
        List<String> pool = new ArrayList<>();
        var inv = bot.getPlayer().getInventory();
        Set<String> seen = new LinkedHashSet<>();
        // Walks every non-equipment slot and then four more; with 36 such slots, i goes 0 to 39
        // and i = 36 maps to inventory index 36, i = 39 to 39.
        for (int i = 0; i < inv.getNonEquipmentItems().size() + 4; i++) {
            var st = inv.getItem(i < inv.getNonEquipmentItems().size()
                    ? i : 36 + (i - inv.getNonEquipmentItems().size()));
            // Only damageable stacks that BotUtils reports as having mending are offered.
            if (st.isEmpty() || st.getMaxDamage() <= 0
                    || !BotUtils.hasMending(bot.getPlayer(), st)) continue;
            // Registry paths without a namespace are used, the same form the lists store and
            // toolButton looks up.
            String id = BuiltInRegistries.ITEM.getKey(st.getItem()).getPath();
            // The set keeps each tool id once, and the pool leaves out any id already in the order
            // or the blacklist.
            if (seen.add(id) && !set.mendOrder.contains(id) && !set.mendBlacklist.contains(id)) pool.add(id);
        }
        // Mending tools it carries or wears, that neither list names yet.
        for (int i = 0; i < pool.size() && i < 9; i++) {
            // Up to nine pool tools are shown, in slots 0 to 8; a click on one adds it to the end
            // of the order.
            s.inv.setItem(i, toolButton(pool.get(i), ChatFormatting.WHITE, "Click to add it to the order"));
        }
        s.inv.setItem(18, button(Items.EMERALD, "Mend first", ChatFormatting.GREEN,
                "Left to right", "", "Click one to blacklist it"));
        // Order entries go in slots 19 to 26, numbered from 1; more than eight are stored but not
        // drawn.
        for (int i = 0; i < set.mendOrder.size() && i < 8; i++) {
            s.inv.setItem(19 + i, toolButton(set.mendOrder.get(i), ChatFormatting.GREEN,
                    "#" + (i + 1) + " — click to blacklist"));
        }
        s.inv.setItem(36, button(Items.REDSTONE, "Never mend", ChatFormatting.RED,
                "Left to wear out", "", "Click one to release it"));
        // Blacklist entries go in slots 37 to 44, in the set's iteration order, up to eight.
        int i = 0;
        for (String id : set.mendBlacklist) {
            if (i >= 8) break;
            s.inv.setItem(37 + i++, toolButton(id, ChatFormatting.RED, "Click to stop ignoring it"));
        }
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /**
     * The subject supplies the current lists; without one the click does nothing.
     */
    private static void onMendOrderClick(ServerPlayer viewer, Session s, int slot) {
        BotController bot = subject(viewer, s);
        if (bot == null) return;
        BotSettings set = bot.getSettings();
        // Copies, because the new lists are applied by running the mendOrder command, not by
        // writing the settings directly.
        List<String> order = new ArrayList<>(set.mendOrder);
        List<String> black = new ArrayList<>(set.mendBlacklist);
        // Back is handled before reading the slot, since slot 45 holds no tool.
        if (slot == 45) { s.page = Page.PANEL; reopen(viewer, s); return; }
        // Slots 0-8 are the pool, 19-26 the order, 37-44 the blacklist. A click moves a
        // tool between lists, then both lists are sent through the mendOrder command.
        ItemStack st = s.inv.getItem(slot);
        // Empty slots and filler slots between the rows carry no tool, so they are ignored.
        if (st.isEmpty()) return;
        // The id comes from the first lore line toolButton drew, so it is the same path form the
        // lists store, also for a tool drawn as a barrier.
        String id = st.get(DataComponents.LORE).lines().get(0).getString().substring(2);
        // A pool click appends to the order if absent, an order click moves the tool to the
        // blacklist, and a blacklist click only releases it, so the tool shows in the pool again
        // if still carried.
        if (slot < 9) { if (!order.contains(id)) order.add(id); }
        else if (slot >= 19 && slot <= 26) { order.remove(id); if (!black.contains(id)) black.add(id); }
        else if (slot >= 37 && slot <= 44) { black.remove(id); }
        else return;
        // Both lists are sent in full on every change, for example "bot Digger mendOrder
        // diamond_pickaxe blacklist shears".
        run(viewer, prefix(viewer, s) + " mendOrder " + String.join(" ", order)
                + (black.isEmpty() ? "" : " blacklist " + String.join(" ", black)));
        // Reopens so the three rows redraw from the updated settings.
        reopen(viewer, s);
    }

    // ------------------------------------------------------------------
    // PACKS - the bot's pack and its enderchest
    // ------------------------------------------------------------------

    private static void renderPacks(ServerPlayer viewer, Session s) {
        // Reads the ender chest live each render, so the used count follows changes made
        // elsewhere.
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; renderHub(viewer, s); return; }
        int enderUsed = 0;
        var ender = bot.getPlayer().getEnderChestInventory();
        // Counts filled slots; a stack of any size counts as one slot used.
        for (int i = 0; i < ender.getContainerSize(); i++) if (!ender.getItem(i).isEmpty()) enderUsed++;
        s.inv.setItem(11, button(Items.BUNDLE, "Pack", ChatFormatting.LIGHT_PURPLE,
                "What it is carrying right now", "", "Editable"));
        // Slot numbers 11, 15 and 31 match onPacksClick.
        s.inv.setItem(15, button(Items.ENDER_CHEST, "Enderchest", ChatFormatting.DARK_PURPLE,
                enderUsed + " of 27 slots used", "",
                "Its spare kit: bottles, food, tools.",
                "The bot reaches this from anywhere.", "Editable"));
        s.inv.setItem(31, button(Items.HOPPER, "Enderchest spares", ChatFormatting.YELLOW,
                "Sends everything this job cannot use",
                "to its enderchest", "",
                "Best armour, one weapon, the best of",
                "each tool and travel kit stay on it"));
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /**
     * The subject is resolved once; each action below checks it again for null.
     */
    private static void onPacksClick(ServerPlayer viewer, Session s, int slot) {
        BotController bot = subject(viewer, s);
        String name = s.bot;
        switch (slot) {
            // This menu is closed first, and its session removed, before the bot's inventory view
            // opens in its place.
            case 11 -> { if (bot != null) { close(viewer); BotCommand.openBotInventory(viewer, bot, name); } }
            case 15 -> { if (bot != null) { close(viewer); BotCommand.openBotEnderchest(viewer, bot, name); } }
            // The enderchest command sorts the spares away, then the menu closes.
            case 31 -> { if (bot != null) { run(viewer, prefix(viewer, s) + " enderchest"); close(viewer); } }
            case 45 -> { s.page = Page.PANEL; reopen(viewer, s); }
            case 53 -> viewer.closeContainer();
        }
    }

    // ------------------------------------------------------------------
    // GROUPS - membership and ownership, behind buttons
    // ------------------------------------------------------------------

    private static void renderGroups(ServerPlayer viewer, Session s) {
        // A group page is allowed even without a live member, because its buttons act on the
        // group's names, not on a bot.
        BotController bot = subject(viewer, s);
        boolean group = isGroup(viewer, s);
        if (bot == null && !group) { s.page = Page.HUB; renderHub(viewer, s); return; }

        // A group offers adding and removing members in slots 11 and 15; a single bot uses slots
        // 10, 12, 14 and 16 instead.
        if (group) {
            s.inv.setItem(11, button(Items.LEAD, "Add a bot", ChatFormatting.BLUE,
                    "Put another of your bots", "into " + s.bot));
            s.inv.setItem(15, button(Items.SHEARS, "Remove a bot", ChatFormatting.BLUE,
                    "Take one out. The group goes", "with its last member"));
        } else {
            // The viewer's groups that already contain this bot, shown in both the add and remove
            // lore.
            List<String> in = GroupRegistry.groupsContaining(viewer.getUUID(), s.bot);
            s.inv.setItem(10, button(Items.LEAD, "Add to group", ChatFormatting.BLUE,
                    in.isEmpty() ? "Not in any group" : "In: " + String.join(", ", in),
                    "", "Name an existing group or a new one"));
            // With no groups, the remove button is drawn grey; askGroup then answers with a
            // message.
            s.inv.setItem(12, in.isEmpty()
                    ? button(Items.SHEARS, "Remove from group", ChatFormatting.DARK_GRAY, "Not in any group")
                    : button(Items.SHEARS, "Remove from group", ChatFormatting.BLUE,
                            "In: " + String.join(", ", in)));

            // Ownership only changes the look and wording here; askShare and askTransfer check it
            // again when clicked.
            boolean owner = BotCommand.isOwner(viewer, bot);
            s.inv.setItem(14, button(Items.PLAYER_HEAD, "Share", owner ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY,
                    sharedLine(viewer, bot), "",
                    owner ? "They can do everything you can," : "Only " + ownerOf(viewer, bot) + " can change this",
                    owner ? "except give it away" : ""));
            // Transfer needs a shift-click, enforced in askTransfer.
            s.inv.setItem(16, button(Items.WRITABLE_BOOK, "Transfer ownership",
                    owner ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY,
                    owner ? "Hand it over for good — it" : "Only the owner can do this",
                    owner ? "leaves your menu and groups" : "", "",
                    owner ? "Shift-click to confirm" : ""));
        }
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /**
     * Each case acts only in the mode that drew its slot, so a stale click from the other mode is
     * ignored.
     */
    private static void onGroupsClick(ServerPlayer viewer, Session s, int slot, boolean shift) {
        BotController bot = subject(viewer, s);
        boolean group = isGroup(viewer, s);
        switch (slot) {
            case 10 -> { if (!group) askGroup(viewer, s, true); }
            case 12 -> { if (!group) askGroup(viewer, s, false); }
            case 11 -> { if (group) askGroupMember(viewer, s, true); }
            case 15 -> { if (group) askGroupMember(viewer, s, false); }
            case 14 -> { if (!group && bot != null) askShare(viewer, s, bot); }
            case 16 -> { if (!group && bot != null) askTransfer(viewer, s, bot, shift); }
            case 45 -> { s.page = Page.PANEL; reopen(viewer, s); }
            case 53 -> viewer.closeContainer();
        }
    }

    /** A tool icon for a mend order slot; unknown ids show as a barrier. */
    private static ItemStack toolButton(String id, ChatFormatting colour, String note) {
        // Ids are looked up in the minecraft namespace only; an id with no such item becomes a
        // barrier icon.
        Item it = BuiltInRegistries.ITEM
                .getOptional(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", id))
                .orElse(null);
        ItemStack icon = new ItemStack(it == null ? Items.BARRIER : it);
        // The first lore line is "§8" followed by the id; onMendOrderClick strips those two
        // characters to get the id back.
        return button(icon.getItem(), icon.getHoverName().getString(), colour, "§8" + id, "", note);
    }

    /**
     * Open MendOrder as a screen when picking visually, and as the command otherwise.
     * The list is whatever you would type after it.
     */
    private static void askMendOrder(ServerPlayer viewer, Session s, BotController bot) {
        // With visual picking on, the editor page opens instead of a chat prompt.
        if (visual(viewer, s)) {
            s.page = Page.MENDORDER;
            reopen(viewer, s);
            return;
        }
        // The prompt is prefilled with the current order joined by spaces, so editing it keeps the
        // existing entries.
        ask(viewer, "What should " + s.bot + " mend first?",
                String.join(" ", bot.getSettings().mendOrder),
                "tools in order, then blacklist and the ones to ignore", true,
                t -> run(viewer, prefix(viewer, s) + " mendOrder " + t));
    }

    /** Click a stack to pick it: consolidated by item rather than listed slot by slot. */
    private static List<Choice> heldChoices(BotController bot) {
        // Only the first stack of each item is listed, with that stack's count; stacks of 64 and
        // 10 cobblestone give one choice reading "64 carried".
        List<Choice> out = new ArrayList<>();
        Set<Item> seen = new LinkedHashSet<>();
        var inv = bot.getPlayer().getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || !seen.add(st.getItem())) continue;
            out.add(choice(st.getItem(), st.getCount() + " carried"));
        }
        return out;
    }

    /** What it should face: the nearest player, or any kind of mob. */
    private static void askEntityKind(ServerPlayer viewer, Session s, Consumer<String> onPick) {
        // The prompt and hint are shared by the chat and picker forms, so switching to chat asks
        // the same question.
        String prompt = "Face what?";
        String hint = "a mob id like pig, or player";
        if (!visual(viewer, s)) { ask(viewer, prompt, "player", hint, false, onPick); return; }
        List<Choice> cs = new ArrayList<>();
        // Player comes first with the id "player", which the face command reads as the nearest
        // player.
        cs.add(new Choice(new ItemStack(Items.PLAYER_HEAD), "Player", "player", "whoever is nearest"));
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            // MISC entity types are left out, so only the other mob categories are offered.
            if (t.getCategory() == MobCategory.MISC) continue;
            ItemStack egg = eggFor(t);
            // Types with no spawn egg still get a choice, shown with a nether star.
            if (egg.isEmpty()) egg = new ItemStack(Items.NETHER_STAR);
            cs.add(new Choice(egg, t.getDescription().getString(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath(), null));
        }
        openPicker(viewer, s, prompt, "player", hint, cs, onPick);
    }

    /** What it is watching, when it is on a face job. */
    private static String facingLine(BotController bot) {
        // Outside the FACE state the line says it is not watching anything, whatever the current
        // job is.
        return bot.getState() == BotController.State.FACE ? bot.describeJob() : "Not watching anything";
    }

    /** Where the mend storage is, or that the ender chest is used instead. */
    private static String mendStorageLine(BotController bot) {
        // A set position reads like "10, 64, -5 r8"; the mend command then uses that storage.
        BotSettings set = bot.getSettings();
        return set.mendStoragePos != null
                ? set.mendStoragePos.toShortString() + " r" + set.mendStorageRadius
                : "Not set — uses the ender chest";
    }

    // ------------------------------------------------------------------
    // CARPET - the commands Carpet adds, laid out where they can be seen
    //
    // Each entry is a title, the command after "/bot <name>", its kind (0 runs as is,
    // 1 asks once/hold/interval, 2 asks for an argument) and a blurb.
    // ------------------------------------------------------------------

    private static final String[][] CARPET_CMDS = {
        {"Attack", "attack", "1", "Swing at whatever it is looking at"},
        {"Use", "use", "1", "Right-click: place, eat, open, fire"},
        {"Jump", "jump", "1", "Hop, or hold it down"},
        {"Drop item", "drop", "1", "Throw the held item"},
        {"Drop stack", "dropStack", "1", "Throw the whole stack"},
        {"Swap hands", "swapHands", "1", "Main hand ↔ off hand"},
        {"Forward", "move forward", "0", "Hold forward"},
        {"Backward", "move backward", "0", "Hold backward"},
        {"Strafe left", "move left", "0", "Hold left"},
        {"Strafe right", "move right", "0", "Hold right"},
        {"Stop moving", "move stop", "0", "Let go of every direction"},
        {"Sneak", "sneak", "0", "Hold shift"},
        {"Unsneak", "unsneak", "0", "Let go of shift"},
        {"Sprint", "sprint", "0", "Hold sprint"},
        {"Unsprint", "unsprint", "0", "Let go of sprint"},
        {"Look", "look", "2", "Point it: north/up/at x y z"},
        {"Turn", "turn", "2", "Turn by degrees, or a direction"},
        {"Hotbar slot", "hotbar", "2", "Select hotbar slot 1-9"},
        {"Mount", "mount", "0", "Get on the nearest rideable"},
        {"Dismount", "dismount", "0", "Get off"},
    };
    /**
     * Indexed in step with CARPET_CMDS, so entry i's icon is here at i; both arrays hold twenty
     * entries and must keep the same length and order.
     */
    private static final Item[] CARPET_ICONS = {
        Items.IRON_SWORD, Items.FLINT_AND_STEEL, Items.RABBIT_FOOT,
        Items.DROPPER, Items.HOPPER, Items.SHIELD,
        Items.LEATHER_BOOTS, Items.LEATHER_BOOTS, Items.LEATHER_BOOTS, Items.LEATHER_BOOTS,
        Items.BARRIER, Items.LEATHER_LEGGINGS, Items.LEATHER_LEGGINGS, Items.FEATHER,
        Items.FEATHER, Items.ENDER_EYE, Items.COMPASS, Items.CHEST, Items.SADDLE, Items.LEAD,
    };

    /** What a storage is currently pointed at, phrased like the panel's other lines. */
    private static String storageLine(BotController bot, boolean build) {
        // Build storage lives in the bot's BuildState, which may be null, and both a null state
        // and an unset position read "Not set".
        if (build) {
            BuildState bs = bot.getBuildState();
            return bs != null && bs.storagePos != null
                    ? bs.storagePos.toShortString() + " r" + bs.storageRadius : "Not set";
        }
        // Gather storage is in the settings, shown as its position and radius.
        return bot.getSettings().gatherStoragePos != null
                ? bot.getSettings().gatherStoragePos.toShortString() + " r" + bot.getSettings().gatherStorageRadius
                : "Not set";
    }

    /**
     * Carpet commands go in slots 0 to 44 in array order; each button's lore shows the full
     * command it sends.
     */
    private static void renderCarpet(ServerPlayer viewer, Session s) {
        for (int i = 0; i < SIZE; i++) s.inv.setItem(i, ItemStack.EMPTY);
        // A command's slot is its index in CARPET_CMDS, which is how clickCarpet maps a click back
        // to it.
        for (int i = 0; i < CARPET_CMDS.length && i < 45; i++) {
            String[] c = CARPET_CMDS[i];
            // The kind is kept as text in the table and parsed here: 0 runs as is, 1 asks how
            // often, 2 asks for an argument.
            int kind = Integer.parseInt(c[2]);
            java.util.List<String> lore = new java.util.ArrayList<>();
            lore.add(c[3]);
            lore.add("");
            // The exact command line, for example "/bot Digger attack" or "/botgroup crew attack".
            lore.add("/" + prefix(viewer, s) + " " + c[1]);
            if (kind == 1) {
                lore.add("");
                // HELD keys are the subject name, a bar and the command, so the same command can
                // be held separately for different bots.
                lore.add(HELD.contains(s.bot + "|" + c[1])
                        ? "§aRunning — click to stop" : "Click, then say: once, hold,");
                if (!HELD.contains(s.bot + "|" + c[1])) lore.add("or a number of ticks");
            } else if (kind == 2) {
                lore.add("");
                lore.add("Click — fill in the argument");
            }
            s.inv.setItem(i, button(CARPET_ICONS[i], c[0], ChatFormatting.AQUA, lore.toArray(new String[0])));
        }
        s.inv.setItem(45, button(Items.ARROW, "Back", ChatFormatting.GRAY));
        s.inv.setItem(49, button(Items.CARPET.white(), "Carpet controls", ChatFormatting.WHITE,
                "What a hand on the keyboard", "would do, as commands"));
        s.inv.setItem(53, button(Items.BARRIER, "Close", ChatFormatting.RED));
    }

    /** What is being held on, so a button can say so and a click can stop it. */
    private static final java.util.Set<String> HELD = new java.util.HashSet<>();

    /**
     * Back and Close are handled first, since their slots are past the command buttons.
     */
    private static void clickCarpet(ServerPlayer viewer, Session s, int slot, boolean shift) {
        if (slot == 45) { s.page = Page.PANEL; reopen(viewer, s); return; }
        if (slot == 53) { close(viewer); return; }
        // Slots past the last command carry nothing to run.
        if (slot < 0 || slot >= CARPET_CMDS.length) return;
        String[] c = CARPET_CMDS[slot];
        int kind = Integer.parseInt(c[2]);
        // The command is built through prefix(), so a group subject sends it to every member.
        String cmd = prefix(viewer, s) + " " + c[1];
        switch (kind) {
            case 1 -> {
                // The same key the renderer checks, so the button's running state and this toggle
                // agree.
                String key = s.bot + "|" + c[1];
                // A click on a held command stops it, with no question, and returns before the
                // reopen below.
                if (HELD.contains(key)) {
                    HELD.remove(key);
                    run(viewer, cmd + " stop");
                    say(viewer, c[0] + " stopped.");
                    return;
                } else {
                    ask(viewer, c[0] + " — how?", "once",
                            "once, hold, or a number of ticks", false, how -> {
                        // Trimmed and lowercased with the ROOT locale, so "Hold " and "HOLD" both
                        // match.
                        String a = how.trim().toLowerCase(java.util.Locale.ROOT);
                        // Runs a single time and does not mark the command as held.
                        if (a.startsWith("once")) { run(viewer, cmd + " once"); return; }
                        // "hold" and anything starting "cont" both start continuous mode and mark
                        // it held.
                        if (a.startsWith("hold") || a.startsWith("cont")) {
                            HELD.add(key);
                            run(viewer, cmd + " continuous");
                            say(viewer, c[0] + " held — click it again to stop.");
                            return;
                        }
                        // Typing stop also ends a held command, without needing a click.
                        if (a.startsWith("stop")) { HELD.remove(key); run(viewer, cmd + " stop"); return; }
                        int ticks;
                        // All non-digits are stripped, so "every 20 ticks" gives 20; an answer
                        // with no digits leaves an empty string, which fails to parse.
                        try { ticks = Integer.parseInt(a.replaceAll("[^0-9]", "")); }
                        catch (NumberFormatException e) {
                            say(viewer, "Say 'once', 'hold', 'stop', or how many ticks between goes.");
                            return;
                        }
                        // Zero is refused, since an interval must be at least one tick; "0" gives
                        // this message.
                        if (ticks < 1) { say(viewer, "That has to be at least 1 tick."); return; }
                        HELD.add(key);
                        // An interval is marked held, so the button shows it as running and a
                        // later click stops it.
                        run(viewer, cmd + " interval " + ticks);
                        say(viewer, c[0] + " every " + ticks + " ticks — click it again to stop.");
                    });
                }
            }
            // The hint for the command serves as both the prefill and the hint; "look" gets
            // "north".
            case 2 -> ask(viewer, c[0] + " — /" + cmd,
                    argumentHint(c[1]), argumentHint(c[1]), false,
                    t -> run(viewer, cmd + " " + t));
            // Kind 0 runs as it is.
            default -> run(viewer, cmd);
        }
        // Reopens right after the click, before any chat answer arrives; the chat callbacks above
        // do not reopen.
        reopen(viewer, s);
    }

    /**
     * Only look, turn and hotbar have a hint; anything else gets an empty prefill.
     */
    private static String argumentHint(String cmd) {
        if (cmd.startsWith("look")) return "north";
        if (cmd.startsWith("turn")) return "90 0";
        if (cmd.startsWith("hotbar")) return "1";
        return "";
    }

    // ------------------------------------------------------------------
    // Clicks
    // ------------------------------------------------------------------

    static void onClick(ServerPlayer viewer, int slot, int button, boolean shift) {
        // A click without a session comes from a menu whose session has been removed, so it is
        // ignored.
        Session s = SESSIONS.get(viewer.getUUID());
        if (s == null) return;                 // no menu of ours is open
        // Button 1 is the right mouse button; only the panel handler receives this flag.
        boolean right = button == 1;

        // Outside the hub, slot 53 is always Close, and it never asks.
        if (slot == 53 && s.page != Page.HUB) { close(viewer); return; }

        switch (s.page) {
            case HUB -> {
                List<String> bots = hubBots(viewer);
                List<String> groups = GroupRegistry.groupNames(viewer.getUUID());
                // The same page count renderHub uses, so the arrow clicks stay within the pages
                // that were drawn.
                int pages = Math.max(1,
                        Math.max((bots.size() + HUB_BOTS - 1) / HUB_BOTS,
                                (groups.size() + HUB_GROUPS - 1) / HUB_GROUPS));
                switch (slot) {
                    // The arrows only move within range; a click past either end does nothing.
                    case 45 -> { if (s.hubPage > 0) { s.hubPage--; reopen(viewer, s); } }
                    case 53 -> { if (s.hubPage < pages - 1) { s.hubPage++; reopen(viewer, s); } }
                    case 46 -> askNewBot(viewer);
                    case 47 -> askNewGroup(viewer, s);
                    case 48 -> close(viewer);
                    case 49 -> reopen(viewer, s);
                    default -> {
                        // Slots 0 to 35 are bots; page index 1, slot 3 maps to bot 39 of hubBots.
                        if (slot < HUB_BOTS) {
                            int idx = s.hubPage * HUB_BOTS + slot;
                            // The list is read again here, so a slot whose bot has left since the
                            // last draw does nothing.
                            if (idx >= bots.size()) return;
                            s.bot = bots.get(idx);
                            s.page = Page.PANEL;
                            reopen(viewer, s);
                        } else if (slot < HUB_BOTS + HUB_GROUPS) {
                            // Slots 36 to 44 are groups; page index 0, slot 38 maps to group 2.
                            int idx = s.hubPage * HUB_GROUPS + (slot - HUB_BOTS);
                            if (idx >= groups.size()) return;
                            // A group's name becomes the subject; isGroup later tells it apart
                            // from a bot.
                            s.bot = groups.get(idx);
                            s.page = Page.PANEL;
                            reopen(viewer, s);
                        }
                    }
                }
            }
            // The other pages each hand off to their own click handler.
            case PANEL -> onPanelClick(viewer, s, slot, right, shift);
            case RULES -> onRulesClick(viewer, s, slot);
            case PICK -> onPickClick(viewer, s, slot);
            case WORKFLOWS -> onWorkflowsClick(viewer, s, slot);
            case CHAINS -> onChainsClick(viewer, s, slot, shift);
            case MENDORDER -> onMendOrderClick(viewer, s, slot);
            case GROUPS -> onGroupsClick(viewer, s, slot, shift);
            case PACKS -> onPacksClick(viewer, s, slot);
            case CARPET -> clickCarpet(viewer, s, slot, shift);
        }
    }

    /**
     * The subject is resolved again on every click, so a bot that has gone sends the viewer back
     * to the hub.
     */
    private static void onPanelClick(ServerPlayer viewer, Session s, int slot, boolean right, boolean shift) {
        BotController bot = subject(viewer, s);
        if (bot == null) { s.page = Page.HUB; reopen(viewer, s); return; }
        boolean group = isGroup(viewer, s);
        String name = s.bot;
        // Every command below starts with "bot <name>" or "botgroup <name>".
        String cmd = prefix(viewer, s);
        switch (slot) {
            // A group cannot be driven, so slot 5 only explains that.
            case 5 -> {
                if (group) {
                    say(viewer, "Take control works on one bot, not a group.");
                    break;
                }
                // The menu closes so the player can see through the bot's view.
                runAndClose(viewer, cmd + " takeControl");
            }
            case 6 -> { s.page = Page.GROUPS; reopen(viewer, s); }
            // Packs exist only for a single bot, so a group ignores this slot.
            case 7 -> { if (!group) { s.page = Page.PACKS; reopen(viewer, s); } }
            // Status runs and the menu stays open.
            case 8 -> run(viewer, cmd + " status");

            // The supplier is only called when a picker will be shown, so the block scan around
            // the bot does not run for a chat answer.
            case 10 -> askItem(viewer, s, "Mine which block?", "stone", "block id, e.g. oak_log",
                    () -> blockChoices(viewer, s), t -> runAndClose(viewer, cmd + " mine " + t));
            // The position is prefilled twice as both corners, "x y z x y z", for the player to
            // edit.
            case 11 -> ask(viewer, "Area to mine", here(viewer) + " " + here(viewer),
                    "x y z x y z — both corners", false, t -> run(viewer, cmd + " mine area " + t));
            // Two questions: the schematic, then where; the name is quoted because it may contain
            // spaces.
            case 12 -> askSchematic(viewer, s, t -> ask(viewer, "Build it where?", here(viewer), "x y z", false,
                    pos -> run(viewer, cmd + " build " + quote(t) + " " + pos)));
            // Choices come from every craftable item; the typed form allows a count after the id.
            case 13 -> askItem(viewer, s, "Craft what?", "crafting_table", "item id, add a count to repeat",
                    () -> craftChoices(viewer), t -> runAndClose(viewer, cmd + " craft " + t));
            case 14 -> ask(viewer, "Area to drain", here(viewer) + " " + here(viewer),
                    "x y z x y z — both corners", false, t -> run(viewer, cmd + " drain " + t));
            // Fishing is sent with a fixed 64.
            case 15 -> runAndClose(viewer, cmd + " fish 64");
            // Whether "player " is added is decided when the answer arrives: a name that matches
            // an online player is hunted as a player, anything else as a mob id.
            case 16 -> askEntity(viewer, s, t -> runAndClose(viewer,
                    cmd + " hunt " + (viewer.level().getServer().getPlayerList().getPlayerByName(t) != null
                            ? "player " : "") + t));

            case 19 -> ask(viewer, "Go where?", here(viewer), "x y z", false,
                    t -> run(viewer, cmd + " goto " + t));
            // Choices start with placeable stacks the bot carries; the position question follows
            // the block.
            case 20 -> askItem(viewer, s, "Place which block?", "",
                    "block id, from its inventory", () -> carriedChoices(bot),
                    t -> ask(viewer, "Put the " + t + " where?", here(viewer), "x y z", false, pos ->
                            run(viewer, cmd + " place " + t + " " + pos)));
            // Already guarding: the click calls it off and no question is asked.
            case 21 -> {
                // When already guarding, a click calls it off.
                if (!group && bot.getBodyguardProtectee() != null) {
                    run(viewer, cmd + " bodyguard stop");
                    break;
                }
                // Offers the viewer and other bots, excluding this bot itself by name.
                askPlayer(viewer, s, "Guard who?", true, true, name, t ->
                        runAndClose(viewer, cmd + " bodyguard start " + t));
            }
            // Item, then amount; the hint lists the amount forms the store command accepts.
            case 23 -> askItem(viewer, s, "Store which item?", "", "item id, from its pack",
                    () -> heldChoices(bot), t -> ask(viewer, "How much " + t + "?", "all",
                    "64, 2 stacks, 62 3stack, all, all - 23 2stack", false,
                    amt -> runAndClose(viewer, cmd + " store " + t + " " + amt)));
            // Any answer starting with "o" means once, everything else means constant, so "Once"
            // sends once and "c" sends constant.
            case 24 -> askEntityKind(viewer, s, t -> ask(viewer, "Watch " + t + " constantly, "
                    + "or just turn once?", "constant", "constant or once", false,
                    how -> runAndClose(viewer, cmd + " face " + t + " "
                            + (how.toLowerCase(java.util.Locale.ROOT).startsWith("o") ? "once" : "constant"))));
            // A plain click mends now and closes the menu; a shift-click opens the order editor.
            case 25 -> {
                if (shift) { askMendOrder(viewer, s, bot); break; }
                runAndClose(viewer, cmd + " mend");
            }

            // Prefilled with where the viewer stands and a radius of 8; the true flag reopens the
            // menu after.
            case 28 -> ask(viewer, "Build storage", here(viewer) + " 8", "x y z radius", true,
                    t -> run(viewer, cmd + " storage build " + t));
            case 29 -> ask(viewer, "Gather storage", here(viewer) + " 8", "x y z radius", true,
                    t -> run(viewer, cmd + " storage gather " + t));
            case 30 -> ask(viewer, "Mend storage", here(viewer) + " 8", "x y z radius", true,
                    t -> run(viewer, cmd + " storage mend " + t));

            // The Carpet page always opens at its first page.
            case 32 -> { s.page = Page.CARPET; s.carpetPage = 0; reopen(viewer, s); }
            case 33 -> { s.page = Page.WORKFLOWS; reopen(viewer, s); }
            case 34 -> { s.page = Page.CHAINS; reopen(viewer, s); }
            // The menu closes before the wiki opens in chat; the session stays until tickAll sees
            // the menu closed.
            case 40 -> {
                viewer.closeContainer();
                mobius.bcb.wiki.Wiki.root(viewer);
            }
            case 45 -> { s.page = Page.HUB; reopen(viewer, s); }

            // Stop sends the command and keeps the menu open, so the next repaint shows the new
            // state.
            case 48 -> run(viewer, cmd + " stop");
            case 49 -> { s.page = Page.RULES; reopen(viewer, s); }
            // Slot 50 asks for a shift-click before it acts.
            case 50 -> {
                if (!shift) { say(viewer, "Shift-click to confirm " + (group ? "disbanding " : "killing ") + name + "."); break; }
                if (group) {
                    // Each member is kicked from the group; the bots themselves are untouched.
                    for (String m : GroupRegistry.members(viewer.getUUID(), name)) {
                        GroupRegistry.kick(viewer.getUUID(), name, m);
                    }
                    say(viewer, "Group " + name + " disbanded.");
                    // The subject no longer exists as a group, so the session goes back to the hub
                    // with no subject.
                    s.bot = null;
                    s.page = Page.HUB;
                    reopen(viewer, s);
                    break;
                }
                // This branch runs only for a single bot, so it sends "bot" directly rather than
                // going through prefix().
                run(viewer, "bot " + name + " kill");
                s.bot = null;
                s.page = Page.HUB;
                reopen(viewer, s);
            }
            default -> {}
        }
    }

    // ------------------------------------------------------------------
    // Hub prompts
    // ------------------------------------------------------------------

    private static void askNewBot(ServerPlayer viewer) {
        // The new bot spawns where the viewer stands.
        ask(viewer, "Name the new bot", "Digger", "one word, up to 16 characters", true,
                t -> run(viewer, "bot " + t + " spawn"));
    }

    /**
     * A group needs a starting bot, so with none to command the player is told and nothing is
     * asked.
     */
    private static void askNewGroup(ServerPlayer viewer, Session s) {
        List<String> mine = hubBots(viewer);
        if (mine.isEmpty()) { say(viewer, "Make a bot first — a group is the bots you put in it."); return; }
        // Name first, then a starting bot chosen from the bots commandable when the name arrives;
        // adding it is what creates the group.
        ask(viewer, "Name the new group", "crew", "one word", false, name ->
                pickOrTypeBots(viewer, s, "Which bot starts " + name + "?", hubBots(viewer), bot ->
                        run(viewer, "botgroup " + name + " add " + bot)));
    }

    // ------------------------------------------------------------------
    // Groups panel
    // ------------------------------------------------------------------

    private static void askGroup(ServerPlayer viewer, Session s, boolean add) {
        // Operates on the current subject bot; the group lists are read once, when asked.
        String botName = s.bot;
        List<String> in = GroupRegistry.groupsContaining(viewer.getUUID(), botName);
        List<String> all = GroupRegistry.groupNames(viewer.getUUID());
        // Removal only offers the groups that already contain the bot.
        if (!add) {
            if (in.isEmpty()) { say(viewer, botName + " is not in a group."); return; }
            pickOrType(viewer, s, "Remove " + botName + " from which group?", in, Items.PAPER,
                    g -> run(viewer, "botgroup " + g + " remove " + botName));
            return;
        }
        // Offer only groups it is not already in; typing a new name makes a new group.
        List<String> options = new ArrayList<>(all);
        options.removeAll(in);
        // The picker is used only when visual and when there is something to list; otherwise chat
        // is prefilled with the first group, or "crew" if there are none.
        if (visual(viewer, s) && !options.isEmpty()) {
            pickOrType(viewer, s, "Add " + botName + " to which group?", options, Items.PAPER,
                    g -> run(viewer, "botgroup " + g + " add " + botName));
        } else {
            ask(viewer, "Add " + botName + " to which group?",
                    all.isEmpty() ? "crew" : all.get(0),
                    "a group name — a new one is made if it does not exist", true,
                    g -> run(viewer, "botgroup " + g + " add " + botName));
        }
    }

    /**
     * The subject here is a group name; its member names are read once, when asked.
     */
    private static void askGroupMember(ServerPlayer viewer, Session s, boolean add) {
        String groupName = s.bot;
        List<String> mem = GroupRegistry.members(viewer.getUUID(), groupName);
        if (mem == null) mem = List.of();
        // Removal offers current members by name, including members with no live bot.
        if (!add) {
            pickOrTypeBots(viewer, s, "Remove which bot from " + groupName + "?", mem,
                    t -> run(viewer, "botgroup " + groupName + " remove " + t));
            return;
        }
        // Candidates are commandable bots not already in the group.
        List<String> free = new ArrayList<>(hubBots(viewer));
        free.removeAll(mem);
        if (free.isEmpty()) {
            say(viewer, "Every bot you can command is already in " + groupName + ".");
            return;
        }
        pickOrTypeBots(viewer, s, "Add which bot to " + groupName + "?", free,
                t -> run(viewer, "botgroup " + groupName + " add " + t));
    }

    /** Type a bot name, or when picking visually click one of yours. */
    private static void pickOrTypeBots(ServerPlayer viewer, Session s, String prompt,
                                       List<String> names, Consumer<String> onPick) {
        // An empty list is answered with a message instead of an empty question.
        if (names.isEmpty()) { say(viewer, "Nothing to choose from."); return; }
        if (!visual(viewer, s)) {
            // In chat the first name is prefilled and every name is listed as clickable
            // suggestions underneath.
            ask(viewer, prompt, names.get(0), null, true, onPick);
            ChatInput.suggest(viewer, "or click one:", names);
            return;
        }
        List<Choice> cs = new ArrayList<>();
        for (String n : names) {
            BotController b = BotRegistry.get(n);
            // Live bots show their own head and job; names with no live bot show a plain head and
            // "not spawned".
            cs.add(new Choice(b == null ? new ItemStack(Items.PLAYER_HEAD) : headOf(b.getPlayer()),
                    n, n, b == null ? "not spawned" : b.describeJob()));
        }
        openPicker(viewer, s, prompt, names.get(0), null, cs, onPick);
    }

    /**
     * A player head carrying this player's resolved profile, so it shows their skin.
     */
    private static ItemStack headOf(ServerPlayer p) {
        ItemStack st = new ItemStack(Items.PLAYER_HEAD);
        st.set(DataComponents.PROFILE, net.minecraft.world.item.component.ResolvableProfile.createResolved(p.getGameProfile()));
        return st;
    }

    /**
     * Only the owner may change sharing; anyone else is told who owns the bot.
     */
    private static void askShare(ServerPlayer viewer, Session s, BotController bot) {
        if (!BotCommand.isOwner(viewer, bot)) {
            say(viewer, "Only " + ownerOf(viewer, bot) + " can change who may command " + s.bot + ".");
            return;
        }
        String botName = s.bot;
        List<Choice> people = new ArrayList<>();
        // Players already shared are listed first, by stored name, with a note that picking them
        // revokes.
        for (UUID u : bot.getSettings().sharedWith.keySet()) {
            ServerPlayer p = viewer.level().getServer().getPlayerList().getPlayer(u);
            // Already shared: picking one of these revokes it.
            String n = nameOf(viewer, bot, u);
            people.add(new Choice(p == null ? new ItemStack(Items.PLAYER_HEAD) : headOf(p),
                    n, n, "already shared — click to revoke"));
        }
        // Then online players who are neither the viewer nor a fake player, and who are not
        // already shared.
        for (ServerPlayer p : viewer.level().getServer().getPlayerList().getPlayers()) {
            // Not fake players.
            if (p == viewer || p instanceof EntityPlayerMPFake) continue;
            if (bot.getSettings().sharedWith.containsKey(p.getUUID())) continue;
            people.add(new Choice(headOf(p), p.getName().getString(), p.getName().getString(), null));
        }
        // With nobody listed there is nothing to offer, so the player is told and no question is
        // asked.
        if (people.isEmpty()) { say(viewer, "Nobody else is online to share " + botName + " with."); return; }
        // Whether a pick shares or revokes depends on who was shared with when the
        // question was asked.
        Set<UUID> already = new HashSet<>(bot.getSettings().sharedWith.keySet());
        // An online name already shared revokes; an offline name matching a stored share name,
        // ignoring case, revokes too; any other name shares.
        Consumer<String> apply = t -> {
            ServerPlayer p = viewer.level().getServer().getPlayerList().getPlayerByName(t);
            // It revokes for a name that was shared when asked: an online player by uuid, an offline
            // one by the name stored with the share. Every other name is sent as share.
            boolean revoke = p != null ? already.contains(p.getUUID())
                    : already.stream().anyMatch(u -> t.equalsIgnoreCase(bot.getSettings().nameFor(u)));
            // Sent as an ownership subcommand on the bot itself, never through a group.
            run(viewer, "bot " + botName + " ownership " + (revoke ? "unshare " : "share ") + t);
        };
        // In chat the first listed person is the prefill; the picker has no prefill when switching
        // to chat.
        if (visual(viewer, s)) openPicker(viewer, s, "Share " + botName + " with?", "", "a player name", people, apply);
        else ask(viewer, "Share " + botName + " with?", people.get(0).id(), "a player name", true, apply);
    }

    /**
     * Only the owner may give the bot away.
     */
    private static void askTransfer(ServerPlayer viewer, Session s, BotController bot, boolean shift) {
        if (!BotCommand.isOwner(viewer, bot)) {
            say(viewer, "Only " + ownerOf(viewer, bot) + " can give " + s.bot + " away.");
            return;
        }
        // A plain click only explains; the question is asked only on a shift-click.
        if (!shift) { say(viewer, "Shift-click to give " + s.bot + " away for good."); return; }
        String botName = s.bot;
        // Only real players other than the viewer are offered.
        askPlayer(viewer, s, "Give " + botName + " to?", false, false, null, t -> {
            // After the transfer the viewer may no longer command it, so the menu closes.
            run(viewer, "bot " + botName + " ownership transfer " + t);
            // It has left this menu.
            close(viewer);
        });
    }

    /**
     * Pick a player to hand something to or guard.
     *
     * The answer is whatever you would type after the verb, so typing a name not listed
     * works too.
     */
    private static void askPlayer(ServerPlayer viewer, Session s, String prompt,
                                  boolean includeSelf, boolean includeBots, String exclude,
                                  Consumer<String> onPick) {
        // The viewer is listed first when wanted, with the note "you".
        java.util.List<Choice> people = new java.util.ArrayList<>();
        if (includeSelf) people.add(new Choice(headOf(viewer), viewer.getName().getString(),
                viewer.getName().getString(), "you"));
        // Every other online player; fake players are listed as bots only when bots are wanted.
        for (var p : viewer.level().getServer().getPlayerList().getPlayers()) {
            if (p == viewer) continue;
            boolean isBot = p instanceof EntityPlayerMPFake;
            if (isBot && !includeBots) continue;
            String n = p.getName().getString();
            if (isBot) {
                var en = BotRegistry.entryFor(p);
                // Fake players not in the bot registry are skipped, as is the excluded name; bots
                // are listed under their registry key.
                if (en == null || en.getKey().equals(exclude)) continue;
                people.add(new Choice(headOf(p), en.getKey(), en.getKey(), en.getValue().describeJob()));
                continue;
            }
            people.add(new Choice(headOf(p), n, n, null));
        }
        if (people.isEmpty()) { say(viewer, "Nobody is online to pick."); return; }
        // The first entry is the prefill used when the player switches the picker to chat.
        if (visual(viewer, s)) { openPicker(viewer, s, prompt, people.get(0).id(), "a name", people, onPick); return; }
        // When typing, still show who is actually here rather than asking for names blind.
        ask(viewer, prompt, people.get(0).id(), "a name", false, onPick);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Choice c : people) names.add(c.id());
        ChatInput.suggest(viewer, "or click one:", names);
    }

    /** Pick a recorded workflow by name. */
    private static void askWorkflow(ServerPlayer viewer, Session s, Consumer<String> onPick) {
        // Workflows are per viewer; with none saved, the player is told to record one.
        java.util.List<String> saved = new java.util.ArrayList<>(
                Workflow.list(viewer.level().getServer(), viewer.getUUID()));
        if (saved.isEmpty()) { say(viewer, "You have no recordings yet \u2014 record one first."); return; }
        // Picked or typed; the answer is the workflow name.
        pickOrType(viewer, s, "Play which workflow?", saved, Items.MUSIC_DISC_CAT, onPick);
    }

    /** Click one of these, or type a name the menu does not know. */
    private static void pickOrType(ServerPlayer viewer, Session s, String prompt,
                                   java.util.List<String> options, Item icon, Consumer<String> onPick) {
        // Like pickOrTypeBots, but every option gets the same icon and no note.
        if (options.isEmpty()) { say(viewer, "Nothing to choose from."); return; }
        if (!visual(viewer, s)) {
            ask(viewer, prompt, options.get(0), null, true, onPick);
            ChatInput.suggest(viewer, "or click one:", options);
            return;
        }
        java.util.List<Choice> cs = new java.util.ArrayList<>();
        for (String o : options) cs.add(new Choice(new ItemStack(icon), o, o, null));
        openPicker(viewer, s, prompt, options.get(0), null, cs, onPick);
    }

    /**
     * Back is handled before the rule lookup, since slot 45 holds no rule.
     */
    private static void onRulesClick(ServerPlayer viewer, Session s, int slot) {
        if (slot == 45) { s.page = Page.PANEL; reopen(viewer, s); return; }
        BotController bot = subject(viewer, s);
        if (bot == null) return;
        ItemStack st = s.inv.getItem(slot);
        if (st.isEmpty()) return;
        // The name on a rule button is the rule's name, as ruleButton set it.
        String name = st.getHoverName().getString();
        // Tries each rule group in turn; the first match decides whether a combatrule or a
        // gameplayrule command is sent.
        for (BotRules.Group g : BotRules.Group.values()) {
            BotRules.Rule r = BotRules.byName(g, name);
            if (r != null) {
                // Sends the opposite of the current value, so each click toggles the rule.
                run(viewer, prefix(viewer, s) + " "
                        + (g == BotRules.Group.COMBAT ? "combatrule " : "gameplayrule ")
                        + r.name() + " " + !r.get(bot));
                return;
            }
        }
    }

    // ------------------------------------------------------------------
    // The picker
    // ------------------------------------------------------------------

    private static void onPickClick(ServerPlayer viewer, Session s, int slot) {
        // A click on a PICK page without a picker returns to the panel.
        Picker p = s.picker;
        if (p == null) { s.page = Page.PANEL; reopen(viewer, s); return; }
        int pages = Math.max(1, (p.choices.size() + PER_PAGE - 1) / PER_PAGE);
        switch (slot) {
            // Back drops the picker and returns to the page it was opened from.
            case 45 -> { s.picker = null; s.page = p.returnTo; reopen(viewer, s); }
            case 48 -> { if (p.page > 0) { p.page--; reopen(viewer, s); } }
            // Switching to chat asks the same prompt, prefill and hint, and the same callback
            // receives the typed answer.
            case 49 -> {
                s.picker = null;
                s.page = p.returnTo;
                ask(viewer, p.prompt, p.prefill, p.hint, false, p.onPick);
            }
            case 50 -> { if (p.page < pages - 1) { p.page++; reopen(viewer, s); } }
            default -> {
                // Slots past the last choice row are navigation, so they are not choices.
                if (slot >= PER_PAGE) return;
                // Page index 1, slot 0 maps to choice 45.
                int idx = p.page * PER_PAGE + slot;
                if (idx >= p.choices.size()) return;
                // The callback is taken and the session restored before it runs, since it may open
                // a new picker or reopen the menu itself.
                Consumer<String> onPick = p.onPick;
                s.picker = null;
                s.page = p.returnTo;
                onPick.accept(p.choices.get(idx).id());
            }
        }
    }

    // ------------------------------------------------------------------
    // Asking - one method for every answer
    // ------------------------------------------------------------------

    private static boolean visual(ServerPlayer viewer, Session s) {
        // A subject bot's own visualselect decides the answer.
        BotController bot = s == null ? null : subject(viewer, s);
        if (bot != null) return bot.getSettings().visualSelect;
        // In the hub a question is about no bot, so it is visual if ANY of yours wants it.
        for (String n : hubBots(viewer)) {
            BotController b = BotRegistry.get(n);
            if (b != null && b.getSettings().visualSelect) return true;
        }
        return false;
    }

    /**
     * The one way to ask a question in chat anywhere in this menu.
     *
     * @param prefill the answer offered up front
     * @param hint    shown after the prompt, not as a field value - a field value
     *                cannot be distinguished from an answer the player has typed
     * @param reopen  whether to open the menu again after the answer
     */
    private static void ask(ServerPlayer viewer, String prompt, String prefill, String hint,
                            boolean reopen, Consumer<String> onText) {
        // The subject and page are captured now, not when the answer arrives.
        Session s = SESSIONS.get(viewer.getUUID());
        String bot = s == null ? null : s.bot;
        // PICK is replaced by PANEL so a later reopen never lands on a picker that has already
        // been cleared.
        Page pg = s != null && s.page != Page.PICK ? s.page : Page.PANEL;
        // The hint is added after the prompt in dark grey, so it is never part of the prefilled
        // answer.
        if (hint != null && !hint.isEmpty()) prompt = prompt + " §8(" + hint + ")";
        // ChatInput calls back with the typed text; the callback runs the answer, then reopens if
        // asked to.
        ChatInput.ask(viewer, prompt, prefill, text -> {
            onText.accept(text);
            // Reopens at the page captured above, and only when the session had a subject.
            if (reopen && bot != null) open(viewer, bot, pg);
        }, null);
    }

    /** A question whose answer is an item or block: click it, or type it. */
    private static void askItem(ServerPlayer viewer, Session s, String prompt, String prefill, String hint,
                                Supplier<List<Choice>> list, Consumer<String> onPick) {
        // Typing is used when visual picking is off.
        if (!visual(viewer, s)) { ask(viewer, prompt, prefill, hint, false, onPick); return; }
        List<Choice> choices = list.get();
        // An empty choice list falls back to chat rather than showing an empty picker.
        if (choices.isEmpty()) { ask(viewer, prompt, prefill, hint, false, onPick); return; }
        openPicker(viewer, s, prompt, prefill, hint, choices, onPick);
    }

    /** "Hunt who?" - a mob OR a person. */
    private static void askEntity(ServerPlayer viewer, Session s, Consumer<String> onPick) {
        // An empty prefill: there is no sensible default target.
        String prompt = "Hunt who?";
        String hint = "a player name, or a mob id like zombie";
        if (!visual(viewer, s)) { ask(viewer, prompt, "", hint, false, onPick); return; }
        openPicker(viewer, s, prompt, "", hint, entityChoices(viewer), onPick);
    }

    /**
     * The schematics this player can build with, from the server's schematics folder
     * plus the names the client reported.
     */
    private static void askSchematic(ServerPlayer viewer, Session s, Consumer<String> onPick) {
        // Folder and client names are combined, and the extension is already stripped.
        List<String> files = schematics(viewer);
        String prompt = "Build which schematic?";
        String hint = "file name";

        if (files.isEmpty()) {
            say(viewer, "No schematics found \u2014 put .litematic files in the schematics folder.");
            return;
        }

        if (visual(viewer, s)) {
            List<Choice> cs = new ArrayList<>();
            // Every schematic gets a map icon and submits its name.
            for (String f : files) cs.add(new Choice(new ItemStack(Items.FILLED_MAP), f, f, null));
            openPicker(viewer, s, prompt, files.get(0), hint, cs, onPick);
            return;
        }
        ask(viewer, prompt, files.get(0), hint, false, onPick);
        // In chat, the schematics are also offered as clickable suggestions.
        ChatInput.suggest(viewer, "or click one of yours:", files);
    }

    /**
     * Stores the question in a new picker and shows it on the PICK page.
     */
    private static void openPicker(ServerPlayer viewer, Session s, String prompt, String prefill, String hint,
                                   List<Choice> choices, Consumer<String> onPick) {
        Picker p = new Picker();
        p.heading = prompt;
        p.choices = choices;
        p.page = 0;
        // Opened from PICK it returns to PANEL, so a picker never returns to another picker.
        p.returnTo = s.page == Page.PICK ? Page.PANEL : s.page;
        p.onPick = onPick;
        p.prompt = prompt;
        p.prefill = prefill;
        p.hint = hint;
        // The session may have been removed, for example by a close, so the live one is fetched or
        // created again.
        Session live = SESSIONS.computeIfAbsent(viewer.getUUID(), u -> new Session());
        // A new session copies the subject and hub page from the one the caller held.
        if (live != s) { live.bot = s.bot; live.hubPage = s.hubPage; }
        live.picker = p;
        live.page = Page.PICK;
        // Reopens through open(), which keeps the picker because the page is PICK.
        reopen(viewer, live);
    }

    /**
     * Starts with blocks found around the subject, most common first, then every other block item.
     */
    private static List<Choice> blockChoices(ServerPlayer viewer, Session s) {
        List<Choice> out = new ArrayList<>();
        Set<Item> seen = new LinkedHashSet<>();
        BotController bot = subject(viewer, s);
        if (bot != null) {
            // What is actually around the bot, most common first.
            Map<Item, Integer> counts = new LinkedHashMap<>();
            BlockPos c = bot.getPlayer().blockPosition();
            var w = bot.getPlayer().level();
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            // A cube 24 blocks each way: 49 × 49 × 49 = 117,649 positions read per call.
            final int r = 24;
            for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) for (int dy = -r; dy <= r; dy++) {
                m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                // Positions above or below the build height are skipped.
                if (w.isOutsideBuildHeight(m.getY())) continue;
                net.minecraft.world.level.block.state.BlockState st = w.getBlockState(m);
                if (st.isAir()) continue;
                Item it = st.getBlock().asItem();
                // Blocks with no item form have nothing to pick, so they are skipped.
                if (it == Items.AIR) continue;
                counts.merge(it, 1, Integer::sum);
            }
            // Sorted by count, highest first, and limited to 45 so the nearby blocks fill the
            // first picker page.
            counts.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(PER_PAGE)
                    .forEach(e -> {
                        seen.add(e.getKey());
                        out.add(choice(e.getKey(), "nearby — " + e.getValue() + " within " + r + " blocks"));
                    });
        }
        // Then every block, so nothing is unreachable. The picker pages, so this costs nothing.
        for (Item it : BuiltInRegistries.ITEM) {
            // Then every block item not already listed, so any block can still be picked.
            if (!(it instanceof BlockItem) || seen.contains(it)) continue;
            out.add(choice(it, null));
        }
        return out;
    }

    /**
     * Placeable stacks the bot carries come first, each item once with that stack's count.
     */
    private static List<Choice> carriedChoices(BotController bot) {
        List<Choice> out = new ArrayList<>();
        Set<Item> seen = new LinkedHashSet<>();
        var inv = bot.getPlayer().getInventory();
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || seen.contains(st.getItem())) continue;
            // Stacks that MovementHelper does not call placeable are left out of the carried part.
            if (!MovementHelper.isPlaceableStack(st)) continue;
            seen.add(st.getItem());
            out.add(choice(st.getItem(), st.getCount() + " carried"));
        }
        // Every other block item follows, like blockChoices.
        for (Item it : BuiltInRegistries.ITEM) {
            if (!(it instanceof BlockItem) || seen.contains(it)) continue;
            out.add(choice(it, null));
        }
        return out;
    }

    /**
     * One choice per item from CraftHelper, in its order, with no note.
     */
    private static List<Choice> craftChoices(ServerPlayer viewer) {
        List<Choice> out = new ArrayList<>();
        for (Item it : CraftHelper.craftableItems(viewer.level().getServer())) out.add(choice(it, null));
        return out;
    }

    /**
     * Players come first, noted "player"; their ids are plain names, which the hunt callback
     * matches against online players.
     */
    private static List<Choice> entityChoices(ServerPlayer viewer) {
        List<Choice> out = new ArrayList<>();
        // Other players first, then every mob kind.
        for (ServerPlayer p : viewer.level().getServer().getPlayerList().getPlayers()) {
            if (p == viewer) continue;
            ItemStack st = new ItemStack(Items.PLAYER_HEAD);
            st.set(DataComponents.PROFILE,
                    net.minecraft.world.item.component.ResolvableProfile.createResolved(p.getGameProfile()));
            out.add(new Choice(st, p.getName().getString(), p.getName().getString(), "player"));
        }
        // Then every non-MISC entity type, like askEntityKind.
        for (EntityType<?> t : BuiltInRegistries.ENTITY_TYPE) {
            if (t.getCategory() == MobCategory.MISC) continue;
            ItemStack egg = eggFor(t);
            if (egg.isEmpty()) egg = new ItemStack(Items.NETHER_STAR);
            out.add(new Choice(egg, t.getDescription().getString(),
                    BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath(), null));
        }
        return out;
    }

    /**
     * The spawn egg for the type, or an empty stack when there is none.
     */
    private static ItemStack eggFor(EntityType<?> t) {
        return SpawnEggItem.byId(t).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * The label is the item's display name; the id is its registry path, which is what the
     * commands take.
     */
    private static Choice choice(Item it, String note) {
        ItemStack st = new ItemStack(it);
        return new Choice(st, st.getHoverName().getString(), BuiltInRegistries.ITEM.getKey(it).getPath(), note);
    }

    /**
     * Names are kept in a linked set, so a file both in the folder and reported by the client
     * appears once, in folder order.
     */
    private static List<String> schematics(ServerPlayer viewer) {
        Set<String> names = new LinkedHashSet<>();

        // The folder first: it is read on every call, so a file added there is usable
        // right away.
        try {
            // Resolved under the server directory, so the folder is optional; any failure reading
            // it leaves only the client's names.
            Path dir = viewer.level().getServer().getServerDirectory().resolve("schematics");
            if (Files.isDirectory(dir)) {
                try (Stream<Path> st = Files.list(dir)) {
                    // Only .litematic files are kept, sorted by name.
                    st.map(f -> f.getFileName().toString())
                            .filter(name -> name.endsWith(".litematic"))
                            .sorted()
                            .forEach(names::add);
                }
            }
        } catch (Exception ignored) {
        }

        // Then the files the client last reported.
        names.addAll(SchematicPackets.getCachedFiles(viewer));

        // Ask the client for a fresh list for next time.
        SchematicPackets.requestFileList(viewer);

        // The build command takes the name without its extension.
        List<String> out = new ArrayList<>();
        // ".litematic" is ten characters, so "house.litematic" becomes "house"; names without it
        // are kept as they are.
        for (String n : names) out.add(n.endsWith(".litematic") ? n.substring(0, n.length() - 10) : n);
        return out;
    }

    private static String here(ServerPlayer viewer) {
        // Written as "x y z" separated by spaces, the form the prompts prefill and the commands
        // take.
        BlockPos p = viewer.blockPosition();
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    /** Quotes a name for a command, escaping backslashes and quotes. */
    private static String quote(String name) {
        // Backslashes are escaped before quotes so the added escapes are not doubled; my "big"
        // house becomes "my \"big\" house".
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void runAndClose(ServerPlayer viewer, String command) {
        // The command runs before the close, so it still runs while the session exists.
        run(viewer, command);
        close(viewer);
    }

    private static void reopen(ServerPlayer viewer, Session s) {
        // Reopens from the session's own subject and page.
        open(viewer, s.bot, s.page);
    }

    private static void close(ServerPlayer viewer) {
        viewer.closeContainer();
        // Removing the session stops tickAll repainting and onClick acting for this viewer.
        SESSIONS.remove(viewer.getUUID());
    }

    /** A message to the viewer, tagged with the mod's name. */
    private static void say(ServerPlayer viewer, String msg) {
        // Sent to the viewer only, with a coloured tag ahead of grey text.
        viewer.sendSystemMessage(Component.literal("§c[Möbius Automata] §7" + msg));
    }

    /**
     * Run what a button names, as the player who pressed it, so the command's own
     * permission checks apply.
     */
    private static void run(ServerPlayer viewer, String command) {
        // The source is the viewer's own command source stack, so every check the command makes
        // applies to them.
        viewer.level().getServer().getCommands()
                .performPrefixedCommand(viewer.createCommandSourceStack(), command);
    }

    // ------------------------------------------------------------------
    // Items
    // ------------------------------------------------------------------

    private static ItemStack head(BotController bot, String name, ChatFormatting colour, String... lore) {
        // A button with the bot's resolved profile, so it shows the bot's skin.
        ItemStack st = button(Items.PLAYER_HEAD, name, colour, lore);
        st.set(DataComponents.PROFILE,
                net.minecraft.world.item.component.ResolvableProfile.createResolved(bot.getPlayer().getGameProfile()));
        return st;
    }

    /**
     * The name is set non-italic because a custom item name is shown in italics unless told
     * otherwise.
     */
    private static ItemStack button(Item item, String name, ChatFormatting colour, String... lore) {
        ItemStack st = new ItemStack(item);
        st.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(colour)
                .withStyle(s -> s.withItalic(false)));
        // Without lore the stack gets no lore component at all.
        if (lore.length > 0) {
            List<Component> lines = new ArrayList<>();
            for (String l : lore) lines.add(lore(l));
            st.set(DataComponents.LORE, new ItemLore(lines));
        }
        return st;
    }

    /**
     * Grey, non-italic lore text; formatting codes in the string still apply.
     */
    private static Component lore(String line) {
        return Component.literal(line).withStyle(ChatFormatting.GRAY).withStyle(s -> s.withItalic(false));
    }

    /**
     * The menu itself. The Container holds what is drawn; clicks are handled here, on
     * the server, and never move an item.
     */
    public static final class Handler extends ChestMenu {
        /**
         * Six rows of nine over the drawn container, plus the viewer's own inventory below.
         */
        Handler(int syncId, Inventory playerInventory, Container inv) {
            super(MenuType.GENERIC_9x6, syncId, playerInventory, inv, 6);
        }

        @Override
        public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
            // Slots past 53 belong to the player's inventory and are not buttons; QUICK_MOVE is
            // the shift-click.
            if (player instanceof ServerPlayer sp && (slotIndex >= 0 && slotIndex < SIZE)) {
                BotMenu.onClick(sp, slotIndex, button, actionType == ContainerInput.QUICK_MOVE);
            }
            // Push a resync to the viewer so the client never keeps an item it tried to move.
            broadcastChanges();
        }

        @Override
        public ItemStack quickMoveStack(Player player, int slot) {
            // Shift-moving never moves a stack out of this menu or into it.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu has no block behind it, so it stays open wherever the player goes.
            return true;
        }
    }

    /**
     * Holds only static members, so it is never constructed.
     */
    private BotMenu() {}
}
