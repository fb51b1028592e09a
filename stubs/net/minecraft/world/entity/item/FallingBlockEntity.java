// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity (plain; members the mod calls).
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block (sand, gravel) falling; it lands as the block again. */
public class FallingBlockEntity extends Entity {
    /**
     * Always sand here; Minecraft's holds whichever block fell.
     */
    private BlockState blockState = Blocks.SAND.defaultBlockState();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    @Override
    public void tick() {
        super.tick();
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround() || getY() < level().getMinY() - 10) {
            BlockPos p = blockPosition();
            // An unplaceable block vanishes here; Minecraft drops it as an item.
            if (getY() >= level().getMinY() && level().getBlockState(p).canBeReplaced()) level().setBlock(p, blockState, 3);
            discard();
        }
    }
}
