// Stand-in for Brigadier's FloatArgumentType: floats within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) { this.min = min; this.max = max; }

    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        float v = reader.readFloat();
        // Out of range leaves the cursor past the number; Brigadier moves it back to the start.
        if (v < min || v > max) throw new CommandSyntaxException("Float must be between " + min + " and " + max + ", found " + v);
        return v;
    }
}
