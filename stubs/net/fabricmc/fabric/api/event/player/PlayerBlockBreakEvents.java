// Stand-in for Fabric API's net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents (plain; members the mod calls).
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class PlayerBlockBreakEvents {
    /** Fired by the player's game mode after it broke a block. */
    public static final Event<After> AFTER = new Event<>(listeners -> (level, player, pos, state, blockEntity) -> {
        for (After l : listeners) l.afterBlockBreak(level, player, pos, state, blockEntity);
    });

    private PlayerBlockBreakEvents() {}

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
