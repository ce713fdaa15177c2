// Stand-in for Minecraft's FeatureRenderDispatcher: the frame of submitted features it draws (nothing is drawn here).
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
    public static class PreparedFrame {
        public void executeTranslucent() {}
    }
}
