// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates (plain; members the mod calls).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A parsed x y z, each absolute or relative ({@code ~}, {@code ~n}) to the source's position. */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) {
        return BlockPos.containing(getPosition(source));
    }
}
