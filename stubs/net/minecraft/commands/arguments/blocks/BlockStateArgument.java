// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateArgument (plain; members the mod calls).
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block id ({@code stone}, {@code minecraft:oak_log}) with optional properties ({@code [axis=x]}). */
public class BlockStateArgument implements ArgumentType<BlockInput> {
    private BlockStateArgument() {}

    /**
     * This stub ignores the context. Blocks are looked up directly in BuiltInRegistries.BLOCK.
     */
    public static BlockStateArgument block(CommandBuildContext context) {
        return new BlockStateArgument();
    }

    public static BlockInput getBlock(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String id = readId(reader);
        Identifier key = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        Optional<Block> block = key == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(key);
        if (id.isEmpty() || block.isEmpty()) {
            reader.setCursor(start);
            throw reader.error("Unknown block type '" + id + "'");
        }
        BlockState state = block.get().defaultBlockState();
        // Only a property list is read after the id. Block entity data in braces is not parsed
        // here, unlike Minecraft. No whitespace is skipped inside the brackets.
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                int at = reader.getCursor();
                String name = reader.readUnquotedString();
                Property<?> property = block.get().getStateDefinition().getProperty(name);
                if (property == null) {
                    reader.setCursor(at);
                    throw reader.error("Block " + id + " does not have property '" + name + "'");
                }
                if (!reader.canRead() || reader.read() != '=') throw reader.error("Expected value for property '" + name + "'");
                at = reader.getCursor();
                String text = reader.readUnquotedString();
                BlockState next = with(state, property, text);
                if (next == null) {
                    reader.setCursor(at);
                    throw reader.error("Block " + id + " does not accept '" + text + "' for " + name + " property");
                }
                // A property given twice keeps its last value here, while Minecraft rejects the
                // duplicate.
                state = next;
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Expected closing ] for block state properties");
            reader.skip();
        }
        return new BlockInput(state);
    }

    private static String readId(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && isIdChar(reader.peek())) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static boolean isIdChar(char c) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || c == '/' || c == ':';
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text) {
        Optional<T> value = property.getValue(text);
        return value.isPresent() ? state.setValue(property, value.get()) : null;
    }
}
