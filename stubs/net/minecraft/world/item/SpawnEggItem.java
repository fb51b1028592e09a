// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem (plain; the egg item of an entity type).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();
    private final EntityType<?> type;

    public SpawnEggItem(EntityType<?> type, Item.Properties properties) {
        super(properties);
        this.type = type;
        BY_ID.put(type, this);
    }

    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        BuiltInRegistries.bootstrap(); // the eggs are made with the other items
        SpawnEggItem egg = BY_ID.get(type);
        return egg == null ? Optional.empty() : Optional.of(egg.builtInRegistryHolder());
    }
}
