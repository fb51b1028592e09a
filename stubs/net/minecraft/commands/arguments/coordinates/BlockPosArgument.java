// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument (plain; members the mod calls).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** {@code x y z}: whole numbers, or {@code ~} / {@code ~n} relative to the source's position. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Expected integer");
            // Minecraft accepts local ^ coordinates for block positions; this stub rejects them.
            if (reader.peek() == '^') throw reader.error("Local coordinates (^) are not supported here");
            if (reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                if (reader.canRead() && reader.peek() != ' ') value[i] = reader.readDouble();
            } else {
                value[i] = reader.readInt();
            }
        }
        return source -> {
            Vec3 at = source.getPosition();
            return new Vec3(relative[0] ? at.x + value[0] : value[0],
                    relative[1] ? at.y + value[1] : value[1],
                    relative[2] ? at.z + value[2] : value[2]);
        };
    }
}
