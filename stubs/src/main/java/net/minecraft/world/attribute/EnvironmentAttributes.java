// Stand-in for Minecraft's EnvironmentAttributes: the environment settings this project reads.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<BedRule> BED_RULE = new EnvironmentAttribute<>(new BedRule(true, false));
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>(0x78A7FF);

    private EnvironmentAttributes() {
    }
}
