// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockInput (plain; members the mod calls).
package net.minecraft.commands.arguments.blocks;

import net.minecraft.world.level.block.state.BlockState;

/** A block state read from a command. */
public class BlockInput {
    private final BlockState state;

    public BlockInput(BlockState state) {
        this.state = state;
    }

    public BlockState getState() { return state; }
}
