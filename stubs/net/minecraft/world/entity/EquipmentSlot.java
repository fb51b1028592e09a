// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot (plain; members the mod calls).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, -1), OFFHAND(Type.HAND, 1, 40),
    FEET(Type.HUMANOID_ARMOR, 0, 36), LEGS(Type.HUMANOID_ARMOR, 1, 37),
    CHEST(Type.HUMANOID_ARMOR, 2, 38), HEAD(Type.HUMANOID_ARMOR, 3, 39);

    public enum Type { HAND, HUMANOID_ARMOR }

    private final Type type;
    private final int index;
    /** The player inventory slot holding this equipment; -1 for the main hand (the selected hotbar slot). */
    private final int inventorySlot;

    EquipmentSlot(Type type, int index, int inventorySlot) {
        this.type = type;
        this.index = index;
        this.inventorySlot = inventorySlot;
    }

    public Type getType() { return type; }
    public int getIndex() { return index; }
    public int inventorySlot() { return inventorySlot; }
    public boolean isArmor() { return type == Type.HUMANOID_ARMOR; }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
