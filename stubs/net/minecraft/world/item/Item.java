// Stand-in for Minecraft's net.minecraft.world.item.Item (plain; members the mod and the stand-in call).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * An item kind: its default components (stack size, durability, food, tool, equippable slot, ...)
 * and what using it does. Uses that create entities (bottles, hooks, arrows, rockets, tridents)
 * come from {@link #USE_HOOKS} / {@link #RELEASE_HOOKS}, filled by the entity side.
 */
public class Item implements ItemLike {
    /** The block item of each block. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    /** Item-specific use (right-click in the air) supplied from elsewhere; wins over the built-in use. */
    public interface UseHook {
        InteractionResult use(ItemStack stack, Level level, Player player, InteractionHand hand);
    }

    /** Item-specific release of a held use (bow, trident) supplied from elsewhere. */
    public interface ReleaseHook {
        boolean release(ItemStack stack, Level level, LivingEntity user, int timeLeft);
    }

    public static final Map<Item, UseHook> USE_HOOKS = new HashMap<>();
    public static final Map<Item, ReleaseHook> RELEASE_HOOKS = new HashMap<>();

    final Map<DataComponentType<?>, Object> components;
    /** Ticks a held use lasts (0: the item is not held in use unless it is food). */
    private final int useTicks;

    public Item(Properties properties) {
        this.components = new LinkedHashMap<>(properties.components);
        this.useTicks = properties.useTicks;
        // In the game item tags come from data packs; here an item joins its tags when it is made.
        for (TagKey<Item> t : properties.tags) t.add(this);
    }

    /** The item itself. */
    @Override
    public Item asItem() {
        return this;
    }

    public int getDefaultMaxStackSize() {
        return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public Identifier getId() {
        return BuiltInRegistries.ITEM.getKey(this);
    }

    /** A readable English name made from the id: "iron_pickaxe" becomes "Iron Pickaxe". */
    public Component getName() {
        // The game gives a translatable name from the item's description key instead of text built
        // from the id.
        Identifier id = getId();
        String path = id == null ? "unknown" : id.getPath();
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.literal(sb.toString());
    }

    public Component getName(ItemStack stack) {
        // The game reads the stack's item name component; this ignores the stack.
        return getName();
    }

    // ---- using ----

    /** Right-click in the air: a hook if there is one, food starts eating, held items start their use. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        UseHook hook = USE_HOOKS.get(this);
        if (hook != null) return hook.use(stack, level, player, hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null) {
            if (!player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        if (useTicks > 0) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        if (eq != null && eq.slot() != EquipmentSlot.OFFHAND && eq.slot() != EquipmentSlot.MAINHAND) {
            // Right-click with armour puts it on when that slot is free.
            if (player.getItemBySlot(eq.slot()).isEmpty()) {
                player.setItemSlot(eq.slot(), stack.copy());
                stack.setCount(0);
                return InteractionResult.SUCCESS;
            }
            // The game swaps the worn piece for the held one here unless they are the same or the
            // worn one has curse of binding; this stub refuses.
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }

    /** Right-click on a block. Plain items do nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Ticks a held use lasts; food takes its eating time. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        if (useTicks > 0) return useTicks;
        return stack.has(DataComponents.FOOD) ? 32 : 0;
    }

    /** The held use ran its full time: food is eaten. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return stack;
        if (entity instanceof Player player) {
            player.getFoodData().eat(food.nutrition(), food.saturation());
        }
        if (this == Items.GOLDEN_APPLE || this == Items.ENCHANTED_GOLDEN_APPLE) {
            // Stands in for regeneration and absorption: a golden apple heals at once.
            entity.heal(this == Items.GOLDEN_APPLE ? 4.0F : 8.0F);
        }
        stack.consume(1, entity);
        return stack;
    }

    /** A held use was let go before (or without) finishing. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        ReleaseHook hook = RELEASE_HOOKS.get(this);
        return hook != null && hook.release(stack, level, entity, timeLeft);
    }

    @Override
    public String toString() {
        Identifier id = getId();
        return id == null ? "unregistered_item" : id.toString();
    }

    /** Item settings, set fluently when the item is made. */
    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        final java.util.List<TagKey<Item>> tags = new java.util.ArrayList<>();
        int useTicks;

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        /** Damageable: stack size 1 and the given number of uses. */
        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties food(FoodProperties food) {
            return component(DataComponents.FOOD, food);
        }

        public Properties equippable(EquipmentSlot slot) {
            return component(DataComponents.EQUIPPABLE, new Equippable(slot));
        }

        /** The item is held in use (bow, shield, trident) for up to this many ticks. */
        public Properties usable(int ticks) {
            this.useTicks = ticks;
            return this;
        }

        public Properties tag(TagKey<Item> tag) {
            tags.add(tag);
            return this;
        }
    }
}
