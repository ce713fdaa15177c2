// Stand-in for Minecraft's DamageSource: a cause of damage.
package net.minecraft.world.damagesource;

public record DamageSource(String type) {
}
