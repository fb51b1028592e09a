// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemArgument (plain; members the mod calls).
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * An item id ({@code stick}, {@code minecraft:stick}) with, of the component syntax, only
 * {@code damage} and {@code enchantments}: {@code diamond_pickaxe[damage=1200,enchantments={mending:1}]}.
 */
public class ItemArgument implements ArgumentType<ItemInput> {
    private final CommandBuildContext context;

    private ItemArgument(CommandBuildContext context) {
        this.context = context;
    }

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static ItemInput getItem(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String id = readId(reader);
        Optional<Item> item = byId(id).flatMap(BuiltInRegistries.ITEM::getOptional);
        if (id.isEmpty() || item.isEmpty()) {
            reader.setCursor(start);
            throw reader.error("Unknown item '" + id + "'");
        }
        Integer damage = null;
        Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String component = readId(reader);
                expect(reader, '=');
                if (component.equals("damage") || component.equals("minecraft:damage")) {
                    // A component given twice keeps its last value here, while Minecraft rejects
                    // the repeat. Removal entries such as !damage are not read.
                    damage = reader.readInt();
                } else if (component.equals("enchantments") || component.equals("minecraft:enchantments")) {
                    readEnchantments(reader, enchantments);
                } else {
                    reader.setCursor(at);
                    throw reader.error("Unknown component '" + component + "'");
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            expect(reader, ']');
        }
        return new ItemInput(BuiltInRegistries.ITEM.wrapAsHolder(item.get()), damage, enchantments);
    }

    /** {@code {mending:1,"minecraft:unbreaking":3}}. */
    private void readEnchantments(StringReader reader, Map<Holder<Enchantment>, Integer> into) throws CommandSyntaxException {
        expect(reader, '{');
        // Only ids and integer levels, joined by ':' and separated by ',' with no whitespace, are
        // read here. Minecraft parses the value as SNBT.
        while (reader.canRead() && reader.peek() != '}') {
            int at = reader.getCursor();
            String id = reader.peek() == '"' || reader.peek() == '\'' ? reader.readQuotedString() : reader.readUnquotedString();
            Optional<Holder<Enchantment>> enchantment = byId(id).flatMap(this::enchantment);
            if (enchantment.isEmpty()) {
                reader.setCursor(at);
                throw reader.error("Unknown enchantment '" + id + "'");
            }
            expect(reader, ':');
            into.put(enchantment.get(), reader.readInt());
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        expect(reader, '}');
    }

    private Optional<Holder<Enchantment>> enchantment(Identifier id) {
        return context.lookupOrThrow(Registries.ENCHANTMENT).get(id).map(h -> h);
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw reader.error("Expected '" + c + "'");
        reader.skip();
    }

    private static Optional<Identifier> byId(String id) {
        return Optional.ofNullable(Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id));
    }

    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/' || c == ':';
    }
}
