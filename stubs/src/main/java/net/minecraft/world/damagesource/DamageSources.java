// Stand-in for Minecraft's DamageSources: the damage causes entities take.
package net.minecraft.world.damagesource;

public class DamageSources {
    private static final DamageSource FALL = new DamageSource("fall");
    private static final DamageSource FLY_INTO_WALL = new DamageSource("fly_into_wall");
    private static final DamageSource GENERIC = new DamageSource("generic");

    public DamageSource fall() {
        return FALL;
    }

    public DamageSource flyIntoWall() {
        return FLY_INTO_WALL;
    }

    public DamageSource generic() {
        return GENERIC;
    }
}
