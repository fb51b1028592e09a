// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (plain; members the mod calls).
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;

/** Base of Block: holds the settings a block is made with. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Block settings, set fluently when the block is made. */
    public static class Properties {
        public float destroyTime;
        public boolean requiresCorrectToolForDrops;
        public boolean hasCollision = true;
        public boolean replaceable;
        public boolean air;
        public boolean seeThrough;
        /** Collision box when it is not a full cube (null = full cube). */
        public VoxelShape shape;
        /** Item id dropped when broken: null = the block's own item, "" = nothing. */
        public String drops;
        public int dropCount = 1;

        public static Properties of() { return new Properties(); }

        /**
         * Explosion resistance is dropped here; Minecraft stores it and uses it when explosions
         * break blocks.
         */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0f, 0f); }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.hasCollision = false;
            this.replaceable = true;
            this.drops = "";
            return this;
        }

        public Properties noOcclusion() {
            this.seeThrough = true;
            return this;
        }

        /**
         * Friction is ignored here; Minecraft keeps it and uses it for how far entities slide.
         */
        public Properties friction(float friction) {
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties drops(String itemId) { return drops(itemId, 1); }

        public Properties drops(String itemId, int count) {
            this.drops = itemId;
            this.dropCount = count;
            return this;
        }

        public Properties noLootTable() { return drops(""); }
    }
}
