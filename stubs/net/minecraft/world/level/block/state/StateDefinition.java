// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (plain; members the mod calls).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and every state they make. */
public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    StateDefinition(O owner, Map<String, Property<?>> properties, List<S> states) {
        this.properties = Collections.unmodifiableMap(properties);
        this.states = Collections.unmodifiableList(states);
    }

    public static <O, S> StateDefinition<O, S> of(O owner, Map<String, Property<?>> properties, List<S> states) {
        return new StateDefinition<>(owner, properties, states);
    }

    public Property<?> getProperty(String name) { return properties.get(name); }

    /** Collects the properties a block declares in createBlockStateDefinition. */
    public static class Builder<O, S> {
        final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
        }

        public Builder<O, S> add(Property<?>... props) {
            // In this stub a second property with the same name silently replaces the first;
            // Minecraft's builder throws for a duplicate name.
            for (Property<?> p : props) properties.put(p.getName(), p);
            return this;
        }

        public List<Property<?>> getProperties() { return new ArrayList<>(properties.values()); }
    }
}
