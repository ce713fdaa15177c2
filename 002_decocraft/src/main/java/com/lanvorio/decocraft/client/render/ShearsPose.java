/*
 * Shears held in both hands: a DecoToolBlockItem whose model has two blades. tool is the one an
 * entity holds (main hand first), rig how its model sits in the player's hands, snip how far it is
 * open now and snipping whether a player holds one, in which case the shears pose owns the arms.
 * - Blades are the model's groups named blade* (without case, in name order); a tool whose model
 *   has fewer than two (the brush) has no rig.
 * - The rig's centre is the first blade's origin (the hinge, model pixels); toPlayer turns the
 *   block model into the player model's frame (a half turn about z, as the held instruments are
 *   turned); place is where the hinge lands, in the player model's pixels: before the chest, where
 *   the hands meet.
 * - snip follows the arm swing: 0 closed at rest, opening to 1 halfway through a swing and closed
 *   again at its end; -1 without shears. Each blade turns by the tool's snip angle times it, the two
 *   in opposite ways.
 * Choices the tree left open: the blade names, the place (0, 2, -8), the swing as the snip.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class ShearsPose {
    private static final Map<DecoToolBlockItem, Optional<Rig>> RIGS = new HashMap<>();

    private ShearsPose() {
    }

    public static final class Rig {
        /** The part UUIDs of the two blades. */
        public final UUID[] halves;
        public final Vector3f place;
        public final Quaternionf toPlayer;
        public final Vector3f centre;

        Rig(UUID[] halves, Vector3f place, Quaternionf toPlayer, Vector3f centre) {
            this.halves = halves;
            this.place = place;
            this.toPlayer = toPlayer;
            this.centre = centre;
        }

        /** Degrees a blade turns about y: the tool's snip angle times the snip amount, the second blade the other way. */
        public float turn(int half, float toolSnip, float riderSnip) {
            return (half == 0 ? toolSnip : -toolSnip) * riderSnip;
        }
    }

    public static @Nullable DecoToolBlockItem tool(LivingEntity entity) {
        for (ItemStack stack : new ItemStack[] {entity.getMainHandItem(), entity.getOffhandItem()})
            if (stack.getItem() instanceof DecoToolBlockItem tool && rig(tool) != null) return tool;
        return null;
    }

    public static @Nullable Rig rig(DecoToolBlockItem tool) {
        return RIGS.computeIfAbsent(tool, t -> Optional.ofNullable(build(t))).orElse(null);
    }

    public static float snip(LivingEntity entity, float partialTicks) {
        return tool(entity) == null ? -1f : (float) Math.sin(entity.getAttackAnim(partialTicks) * Math.PI);
    }

    public static boolean snipping(Player player, float partialTicks) {
        return snip(player, partialTicks) >= 0f;
    }

    private static @Nullable Rig build(DecoToolBlockItem tool) {
        JsonContainer.Entry entry = DecoBenches.entryOf(tool);
        BBModel model = entry != null ? ModuleBlocks.MAT_TO_BB_MODEL.get(DecoBenches.idOf(entry)) : null;
        if (model == null) return null;
        List<BBModelParts.ElementBase> blades = model.outlinerFlatList.stream()
                .filter(n -> n instanceof BBModelParts.OutlinerGroup && n.name != null && n.uuid != null
                        && n.name.toLowerCase(Locale.ROOT).startsWith("blade"))
                .sorted(Comparator.comparing((BBModelParts.ElementBase n) -> n.name.toLowerCase(Locale.ROOT)))
                .toList();
        if (blades.size() < 2) return null;
        var hinge = blades.get(0).origin;
        return new Rig(new UUID[] {blades.get(0).uuid, blades.get(1).uuid}, new Vector3f(0f, 2f, -8f),
                new Quaternionf().rotateZ((float) Math.PI), new Vector3f(hinge.x, hinge.y, hinge.z));
    }
}
