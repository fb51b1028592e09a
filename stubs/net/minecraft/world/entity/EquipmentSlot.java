// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (plain; members the mod calls).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, -1), OFFHAND(Type.HAND, 1, 40),
    FEET(Type.HUMANOID_ARMOR, 0, 36), LEGS(Type.HUMANOID_ARMOR, 1, 37),
    CHEST(Type.HUMANOID_ARMOR, 2, 38), HEAD(Type.HUMANOID_ARMOR, 3, 39);

    public enum Type { HAND, HUMANOID_ARMOR }

    private final int index;

    /**
     * Drops the type, which Minecraft keeps for getType.
     */
    EquipmentSlot(Type type, int index, int inventorySlot) {
        this.index = index;
    }

    public int getIndex() { return index; }
}
