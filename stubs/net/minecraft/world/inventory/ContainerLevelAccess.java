// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess (plain; where a block menu was opened).
package net.minecraft.world.inventory;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override public Optional<Level> level() { return Optional.empty(); }
        @Override public Optional<BlockPos> pos() { return Optional.empty(); }
    };

    /**
     * The game's interface offers evaluate and execute instead of these getters.
     */
    Optional<Level> level();

    Optional<BlockPos> pos();
}
