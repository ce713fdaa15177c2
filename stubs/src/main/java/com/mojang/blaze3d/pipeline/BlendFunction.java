// Stand-in for Blaze3d's BlendFunction: the colour and alpha blend equations.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.BlendFactor;

public record BlendFunction(Equation color, Equation alpha) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);

    public BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
        this(new Equation(sourceColor, destColor), new Equation(sourceAlpha, destAlpha));
    }

    public BlendFunction(BlendFactor source, BlendFactor dest) {
        this(source, dest, source, dest);
    }

    public record Equation(BlendFactor sourceFactor, BlendFactor destFactor) {
    }
}
