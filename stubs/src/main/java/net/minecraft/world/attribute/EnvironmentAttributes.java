// Stand-in for Minecraft's EnvironmentAttributes: the environment settings this project reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>(new BedRule(true, false));
    /** The sun's angle in degrees, 0 at noon. */
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>(0.0F);
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>(0x78A7FF);

    private EnvironmentAttributes() {
    }
}
