// Stand-in for Minecraft's net.minecraft.tags.ItemTags (plain; members the mod calls).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Item tags; members are added by the item owner. */
public final class ItemTags {
    public static final TagKey<Item> ARROWS = create("arrows");
    public static final TagKey<Item> SPEARS = create("spears");

    public static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }

    private ItemTags() {}
}
