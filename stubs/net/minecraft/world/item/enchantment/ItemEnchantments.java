// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments (plain; enchantment levels of a stack).
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.AbstractObject2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.core.Holder;

/** Immutable: with(...) gives a changed copy. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = levels;
    }

    /** A copy with the level set (0 removes it). Holders of the same enchantment count as one. */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>(levels);
        m.keySet().removeIf(h -> h.value().equals(enchantment.value()));
        if (level > 0) m.put(enchantment, level);
        return new ItemEnchantments(m);
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) {
            // The match is by enchantment value, so any holder of the same enchantment hits, while
            // Minecraft looks the holder itself up.
            if (e.getKey().value().equals(enchantment.value())) return e.getValue();
        }
        return 0;
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        Set<Object2IntMap.Entry<Holder<Enchantment>>> out = new LinkedHashSet<>();
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) {
            out.add(new AbstractObject2IntMap.BasicEntry<>(e.getKey(), e.getValue()));
        }
        return out;
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    /** Compared by enchantment and level, whatever holder wraps them. */
    private Map<Enchantment, Integer> byValue() {
        Map<Enchantment, Integer> m = new LinkedHashMap<>();
        levels.forEach((h, l) -> m.put(h.value(), l));
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && other.byValue().equals(byValue());
    }

    @Override
    public int hashCode() {
        return byValue().hashCode();
    }
}
