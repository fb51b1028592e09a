/*
 * Builds the in-game manual and sends it as chat messages on three levels: the contents page lists
 * categories, a category page lists its entries, and an entry page prints its body lines. Every
 * link runs CMD with the category key and then the entry key, so each click goes back through the
 * command, which opens the next page. index() rebuilds the category map on every call, keeping the
 * order of CATEGORIES and filling the empty combat and gameplay categories from BotRules.
 * category() and entry() return false for an unknown key and then send nothing.
 */
package mobius.bcb.wiki;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobius.bcb.BotRules;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The in-game manual.
 *
 * <p>Pages are chat messages whose links carry a {@code ClickEvent} that runs the next
 * {@code /automatawiki} command. {@code CATEGORIES} is the reference text; the combat and gameplay
 * rule entries are generated from {@code BotRules}.
 */
public final class Wiki {
  /** Command with no arguments: opens the manual. */
  public static final String CMD = "/automatawiki";

  /**
   * Only static members are used, so the class is never instantiated.
   */
  private Wiki() {}

  /** A page: one title, one or more lines. */
  public record Entry(String key, String title, List<String> body) {}

  /** A category on the first page. */
  public record Category(String key, String title, String summary, List<Entry> entries) {}

  /** Shorthand for an entry whose body is the given lines. */
  private static Entry e(String key, String title, String... body) {
    // List.of copies the varargs into an immutable list and throws NullPointerException for a null
    // line. By convention a body starts with its syntax lines, but some entries, such as
    // workflows, have none.
    return new Entry(key, title, List.of(body));
  }

  /** The whole catalogue of command syntax. */
  private static final List<Category> CATEGORIES =
      List.of(
          new Category(
              "basics", "Basics", "Spawning, ownership, stopping a bot",
              List.of(
                  e("spawn", "spawn",
                      "/bot <name> spawn",
                      "Creates the fake player and registers it with the mod. A bot that was placed by",
                      "any other means is not registered and will not accept commands.",
                      "Carpet lower-cases fake player names."),
                  e("stop", "stop",
                      "/bot <name> stop",
                      "Cancels the current job and clears all movement input. The bot keeps its",
                      "inventory, position and rules."),
                  e("kill", "kill",
                      "/bot <name> kill",
                      "Removes the bot from the world. It keeps everything: the disconnect is an",
                      "ordinary logout, so its inventory, ender chest and position are saved exactly",
                      "as a player's would be, and spawning the same name again brings it all back.",
                      "Nothing is dropped on the ground."),
                  e("ownership", "ownership",
                      "/bot <name> ownership",
                      "/bot <name> ownership share <player>",
                      "/bot <name> ownership unshare <player>",
                      "/bot <name> ownership transfer <player>",
                      "With no argument, says who owns the bot and who it is shared with. share lets",
                      "another player command it as well; transfer hands it over entirely.",
                      "Operators may command any bot."),
                  e("wiki", "wiki",
                      CMD,
                      "Opens this manual. Also the book in the bot menu."),
                  e("takecontrol", "takeControl",
                      "/bot <name> takeControl",
                      "Toggles direct control. While held, the operator's own inputs drive the bot and",
                      "the mod's own jobs are suspended. Running it again returns the bot to itself.",
                      "Takes no argument."))),
          new Category(
              "jobs", "Jobs", "Mining, building, crafting, fishing and the rest",
              List.of(
                  e("mine", "mine",
                      "/bot <name> mine <block>",
                      "/bot <name> mine area <x y z> <x y z>",
                      "Mines every instance of a block it can reach, or every block inside a box.",
                      "Selects the correct tool for each block. Stops when the seam is exhausted or the",
                      "area is clear."),
                  e("goto", "goto",
                      "/bot <name> goto <x y z>",
                      "Walks to a position. Breaks, bridges, pillars and swims as the route requires."),
                  e("build", "build",
                      "/bot <name> build <schematic> <x y z>",
                      "Places a .litematic schematic with its corner at the given position. Schematics",
                      "are read from the server's schematics folder."),
                  e("craft", "craft",
                      "/bot <name> craft <item> [count]",
                      "Crafts an item, including every intermediate step it has the materials for."),
                  e("fish", "fish",
                      "/bot <name> fish [count]",
                      "Fishes until the count is reached. Requires a fishing rod."),
                  e("drain", "drain",
                      "/bot <name> drain <x y z> <x y z>",
                      "Removes fluid from a box using a bucket."),
                  e("hunt", "hunt",
                      "/bot <name> hunt <mob>",
                      "/bot <name> hunt player <player>",
                      "Pursues and attacks the nearest matching mob, or a named player. Digs through",
                      "blocks between itself and the target. Every mob type is a valid target,",
                      "including bosses."),
                  e("bodyguard", "bodyguard",
                      "/bot <name> bodyguard start <player>",
                      "/bot <name> bodyguard stop",
                      "Follows a player and attacks whatever attacks them."))),
          new Category(
              "storage", "Storage", "Where a bot puts things and takes them from",
              List.of(
                  e("gather", "gather",
                      "/bot <name> storage gather <x y z> [radius]",
                      "Containers the bot takes materials from.",
                      "With no radius, the container at exactly those coordinates and nothing else."),
                  e("build-storage", "build",
                      "/bot <name> storage build <x y z> [radius]",
                      "Containers the bot deposits finished output into.",
                      "With no radius, the container at exactly those coordinates and nothing else."),
                  e("mend", "mend",
                      "/bot <name> storage mend <x y z> [radius]",
                      "Containers holding spare tools and experience bottles. The bot repairs Mending",
                      "gear from here, takes a replacement when a tool breaks, and returns bottles it",
                      "did not use. Bottles are thrown straight down from the middle of a block."),
                  e("store", "store",
                      "/bot <name> store <item> <amount>",
                      "/bot <name> store <item> <amount> at <x y z> [radius]",
                      "Puts a measured amount of one item into the gather storage, or into the chest",
                      "named after at. Amounts read the way you would say them: 64, 2 stacks,",
                      "62 3stack, all, all - 23 2stack."),
                  e("enderchest", "ender chest",
                      "/bot <name> enderchest",
                      "Sends the bot to stow its spare tools in its own ender chest. A job that runs",
                      "once, not a setting - there is nothing to switch on or off."))),
          new Category(
              "combat", "Combat", "What the bot is allowed to fight with",
              // filled from the rule table in index()
              List.of()),
          new Category(
              "gameplay", "Gameplay", "Eating, survival and self-preservation",
              List.of()),
          new Category(
              "carpet", "Carpet controls", "Direct fake-player inputs",
              List.of(
                  e("actions", "actions",
                      "/bot <name> <action> [once|continuous|interval <n>]",
                      "Drives one raw input. Actions: use, attack, jump, drop, dropStack, swapHands.",
                      "once fires a single time. continuous holds it. interval repeats every n ticks.",
                      "With no modifier the action fires once.",
                      "sneak, unsneak, sprint, unsprint, mount and dismount are separate commands that",
                      "take no modifier - they set or clear a state rather than repeating."),
                  e("look", "look and move",
                      "/bot <name> look <yaw> <pitch>",
                      "/bot <name> turn <degrees>",
                      "/bot <name> move <forward|backward|left|right|stop>",
                      "/bot <name> hotbar <1-9>",
                      "Sets facing, movement input and the selected hotbar slot directly."))),
          new Category(
              "server", "Server settings", "Operator-only limits for the whole server",
              List.of(
                  e("worldsettings", "world settings",
                      "/automataworldsettings",
                      "Shows the current settings. Operator only.",
                      "Stored in the world folder, so a world copied elsewhere carries its own."),
                  e("maxbots", "maxbots",
                      "/automataworldsettings maxbots <count>",
                      "Total bots allowed on the server at once. -1 removes the limit.",
                      "Bots already spawned are not removed; the limit applies to new ones."),
                  e("maxbotsperplayer", "maxbotsperplayer",
                      "/automataworldsettings maxbotsperplayer <count>",
                      "Bots allowed per owner at once. -1 removes the limit."),
                  e("oponly", "oponly",
                      "/automataworldsettings oponly <true|false>",
                      "Only operators may spawn bots. Off by default."),
                  e("opsurpasslimit", "opsurpasslimit",
                      "/automataworldsettings opsurpasslimit <true|false>",
                      "Operators are not counted against maxbots or maxbotsperplayer. Off by default.",
                      "Does not exempt them from protectplayers."),
                  e("protectplayers", "protectplayers",
                      "/automataworldsettings protectplayers <true|false>",
                      "Refuses bot names belonging to players who have joined this server.",
                      "A fake player is a player entity, and the server loads player data by name, so a bot named after an offline player spawns holding their inventory and ender chest. On by default. Operators are subject to it."),
                  e("gototolerance", "gototolerance",
                      "/automataworldsettings gototolerance <blocks>",
                      "How close the goto command has to get before it counts as arrived. Half a block",
                      "by default. Only the goto command - every other job keeps its own tolerance."),
                  e("allowname", "allowname",
                      "/automataworldsettings allowname <name>",
                      "/automataworldsettings forgetname <name>",
                      "Marks a name as a bot name, so protectplayers allows it.",
                      "Names the mod spawns are recorded automatically. This is for names already in use before that list existed."))),
          new Category("groups", "Groups and workflows", "Running many bots, and recording jobs",
              List.of(
                  e("groups", "groups",
                      "/botgroup <group> <command>",
                      "Runs one command once per member of a group."),
                  e("workflows", "workflows",
                      "Records a sequence of commands and replays it. A workflow runs its steps in",
                      "order and stops at the first step that fails."),
                  e("chains", "command chains",
                      "Runs several commands in sequence on one bot."))));

  /** Builds the entries of one rule group from the rule table, plus an entry for "all". */
  private static List<Entry> rulesFor(BotRules.Group group, String cmd) {
    // One entry per rule, in the order BotRules.of returns them, and the all entry is added last.
    List<Entry> out = new ArrayList<>();
    // Each rule's name serves as both its key and its title. For a rule named n in COMBAT, the
    // body is "/bot <name> combatrule n <true|false>" followed by the rule's label with a full
    // stop added.
    for (BotRules.Rule r : BotRules.of(group)) {
      out.add(
          new Entry(
              r.name(),
              r.name(),
              List.of(
                  "/bot <name> " + cmd + " " + r.name() + " <true|false>",
                  r.label() + ".")));
    }
    // The all entry is always appended, so even a group with no rules gets a one-entry page.
    out.add(
        e(
            "all",
            "all",
            "/bot <name> " + cmd + " all <true|false>",
            "Sets every rule in this group at once. Rules that cannot be enabled together are",
            "skipped and named."));
    return out;
  }

  /**
   * Resolves the category table used by every page. It is rebuilt on each call, so the rule
   * entries always reflect what BotRules returns at that moment.
   */
  private static Map<String, Category> index() {
    Map<String, Category> m = new LinkedHashMap<>();
    // Category keys in CATEGORIES are all lower case, which is why the lookups below lower-case
    // their argument before calling get.
    for (Category c : CATEGORIES) {
      // Records are immutable, so the placeholder with an empty entry list is replaced by a new
      // Category that has the same key, title and summary. CATEGORIES itself keeps its empty
      // lists.
      if (c.key().equals("combat")) {
        c = new Category(c.key(), c.title(), c.summary(),
            rulesFor(BotRules.Group.COMBAT, "combatrule"));
      } else if (c.key().equals("gameplay")) {
        c = new Category(c.key(), c.title(), c.summary(),
            rulesFor(BotRules.Group.GAMEPLAY, "gameplayrule"));
      }
      // A LinkedHashMap keeps the insertion order of CATEGORIES, and root() lists the categories
      // in that order.
      m.put(c.key(), c);
    }
    return m;
  }

  /** Colour of clickable links. */
  private static final ChatFormatting ACCENT = ChatFormatting.AQUA;

  /** Accent-coloured text that runs a command when clicked and shows a hint when hovered over. */
  private static MutableComponent link(String label, String command, String hover) {
    // The command must be a full command line with its leading slash, as the callers build it, for
    // example "/automatawiki basics spawn". The hover text is plain and unstyled.
    return Component.literal(label)
        .withStyle(
            s ->
                s.withColor(ACCENT)
                    // a click event runs the command instantly
                    .withClickEvent(new ClickEvent.RunCommand(command))
                    // shown when hovering over the text
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
  }

  /** Title line framed by struck-through rules. */
  private static void rule(ServerPlayer to, String title) {
    // Uses legacy section-sign codes: §8§m makes the runs of spaces dark-grey struck-through
    // lines, §r resets, and §f§l sets the title in bold white. The result is the title centred
    // between two twenty-space rules.
    to.sendSystemMessage(Component.literal("§8§m                    §r §f§l" + title + " §8§m                    "));
  }

  /** The first page: nothing except the categories. */
  public static void root(ServerPlayer to) {
    rule(to, "MOBIUS AUTOMATA");
    // Each line pairs a link, whose hover shows the summary, with the same summary in dark grey.
    // For storage the link runs "/automatawiki storage".
    for (Category c : index().values()) {
      to.sendSystemMessage(
          Component.literal(" ")
              .append(link("▸ " + c.title(), CMD + " " + c.key(), c.summary()))
              .append(Component.literal("  " + c.summary()).withStyle(ChatFormatting.DARK_GRAY)));
    }
    // The trailing blank line separates the contents from whatever chat follows.
    to.sendSystemMessage(Component.literal(" "));
  }

  /** Category: all entries as links. */
  public static boolean category(ServerPlayer to, String key) {
    // Lower-casing makes the lookup case-insensitive, so "Jobs" finds the jobs category.
    Category c = index().get(key.toLowerCase());
    if (c == null) return false;
    // The header upper-cases the title, so "Carpet controls" becomes "CARPET CONTROLS".
    rule(to, c.title().toUpperCase());
    // Links use keys, not titles. The storage entry titled "build" has the key "build-storage", so
    // its link "/automatawiki storage build-storage" never collides with the jobs entry "build".
    for (Entry en : c.entries()) {
      to.sendSystemMessage(
          Component.literal(" ")
              .append(link("▸ " + en.title(), CMD + " " + c.key() + " " + en.key(), "Open " + en.title())));
    }
    // The back link runs CMD with no arguments, which opens the contents page.
    to.sendSystemMessage(
        Component.literal(" ").append(link("◀ Contents", CMD, "Back to the contents")));
    return true;
  }

  /** An entry as a section: heading, command, what it does, and clickable navigation lines. */
  public static boolean entry(ServerPlayer to, String catKey, String entryKey) {
    // The category key is lower-cased for the map lookup, while entry keys are compared with
    // equalsIgnoreCase. Both levels therefore ignore case.
    Category c = index().get(catKey.toLowerCase());
    if (c == null) return false;
    // A linear scan in which the first matching key wins, and only that entry is shown.
    for (Entry en : c.entries()) {
      if (!en.key().equalsIgnoreCase(entryKey)) continue;
      rule(to, en.title().toUpperCase());
      for (String line : en.body()) {
        // Lines starting with "/" are syntax lines and are drawn in white, while prose is grey.
        // The wiki entry's CMD line counts as syntax.
        boolean isCmd = line.startsWith("/");
        to.sendSystemMessage(
            Component.literal(" " + line)
                .withStyle(isCmd ? ChatFormatting.WHITE : ChatFormatting.GRAY));
      }
      // The navigation row offers two links, back to this entry's category and back to the
      // contents.
      to.sendSystemMessage(
          Component.literal(" ")
              .append(link("◀ " + c.title(), CMD + " " + c.key(), "Back"))
              .append(Component.literal("   ").withStyle(ChatFormatting.DARK_GRAY))
              .append(link("◀ Contents", CMD, "Back to the contents")));
      return true;
    }
    // Reached when the category exists but no entry key matches; nothing has been sent at this
    // point.
    return false;
  }
}
