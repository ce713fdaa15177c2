// Stand-in for Minecraft's PlayerModel: the humanoid player parts.
package net.minecraft.client.model.player;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Only six bare parts, with no cubes and no hat, sleeve, jacket or pants layers, unlike
 * Minecraft's player model.
 */
public class PlayerModel extends Model<AvatarRenderState> {
    public final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg;

    public PlayerModel() {
        this(part(), part(), part(), part(), part(), part());
    }

    private PlayerModel(ModelPart head, ModelPart body, ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg, ModelPart leftLeg) {
        super(new ModelPart(List.of(), Map.of("head", head, "body", body, "right_arm", rightArm, "left_arm", leftArm, "right_leg", rightLeg, "left_leg", leftLeg)));
        this.head = head;
        this.body = body;
        this.rightArm = rightArm;
        this.leftArm = leftArm;
        this.rightLeg = rightLeg;
        this.leftLeg = leftLeg;
        rightArm.setPos(-5.0F, 2.0F, 0.0F);
        leftArm.setPos(5.0F, 2.0F, 0.0F);
        rightLeg.setPos(-1.9F, 12.0F, 0.0F);
        leftLeg.setPos(1.9F, 12.0F, 0.0F);
    }

    private static ModelPart part() { return new ModelPart(List.of(), Map.of()); }
}
