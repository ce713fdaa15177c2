// Stand-in for Minecraft's Variant: a model location with its rotation state.
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Transformation;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4f;

public record Variant(Identifier modelLocation, SimpleModelState modelState) implements ResolvableModel {
    public Variant(Identifier modelLocation) {
        this(modelLocation, new SimpleModelState(0, 0, false));
    }

    @Override
    public void resolveDependencies(Resolver resolver) { resolver.markDependency(modelLocation); }

    /** Bakes through the baker's loaded models. */
    public BlockStateModelPart bake(ModelBaker baker) {
        if (baker instanceof PartBaker parts) return parts.bakePart(modelLocation, modelState.asModelState());
        throw new IllegalStateException("No model for " + modelLocation);
    }

    /** A baker that can bake a loaded model by location (the stand-in's model manager). */
    public interface PartBaker {
        BlockStateModelPart bakePart(Identifier location, ModelState state);
    }

    public record SimpleModelState(int x, int y, boolean uvLock) {
        /** Rotation by x then y in whole quarter turns about the origin; the baker turns the model about the block centre. */
        public ModelState asModelState() {
            Matrix4f m = new Matrix4f().rotateY((float) Math.toRadians(-y)).rotateX((float) Math.toRadians(-x));
            Transformation t = new Transformation(m);
            return new ModelState() {
                @Override
                public Transformation transformation() { return t; }
            };
        }
    }
}
