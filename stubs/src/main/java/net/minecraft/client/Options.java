// Stand-in for Minecraft's Options: the client settings and key bindings the mod reads.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public final KeyMapping keyAttack = new KeyMapping("key.attack");
    public final KeyMapping keyShift = new KeyMapping("key.sneak");
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private int renderDistance = 12;

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
    /**
     * Returns the stored value only; Minecraft's Options prefers a render distance sent by the
     * server when one is set.
     */
    public int getEffectiveRenderDistance() { return renderDistance; }
    public void setRenderDistance(int chunks) { renderDistance = chunks; }
}
