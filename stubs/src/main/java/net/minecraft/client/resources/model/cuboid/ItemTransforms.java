// Stand-in for Minecraft's ItemTransforms: the transform of each display context.
package net.minecraft.client.resources.model.cuboid;

public record ItemTransforms(ItemTransform thirdPersonLeftHand, ItemTransform thirdPersonRightHand, ItemTransform firstPersonLeftHand,
                             ItemTransform firstPersonRightHand, ItemTransform head, ItemTransform gui, ItemTransform ground,
                             ItemTransform fixed, ItemTransform fixedFromBottom) {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM,
            ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM,
            ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM, ItemTransform.NO_TRANSFORM);
}
