// Stand-in for Brigadier's com.mojang.brigadier.arguments.FloatArgumentType (small working replacement).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * Brigadier also has floatArg(min) with only a lower bound; this stub has just these two
     * forms.
     */
    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    /** Reads the number and refuses it outside the bounds, pointing at where it starts. */
    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < minimum) {
            reader.setCursor(start);
            throw reader.error("Float must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw reader.error("Float must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
