// Stand-in for Minecraft's client: one instance holding the local player, the client level, options, the current screen and the client managers.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft implements java.util.concurrent.Executor {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final net.minecraft.server.packs.repository.PackRepository resourcePackRepository = new net.minecraft.server.packs.repository.PackRepository();
    private final ResourceManager resourceManager = new ResourceManager();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ShaderManager shaderManager = new ShaderManager(resourceManager);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private Entity cameraEntity;
    private boolean controlDown;
    private int rightClickDelay;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public ResourceManager getResourceManager() { return resourceManager; }
    public TextureManager getTextureManager() { return textureManager; }
    public ModelManager getModelManager() { return modelManager; }
    public AtlasManager getAtlasManager() { return atlasManager; }
    public ShaderManager getShaderManager() { return shaderManager; }
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    public Window getWindow() { return window; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }
    public void setCameraEntity(Entity entity) { cameraEntity = entity; }

    public boolean hasControlDown() { return controlDown; }
    public void setControlDown(boolean down) { controlDown = down; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs at once on the client thread; from another thread the task waits for {@link #runTasks}. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else schedule(task);
    }

    /** Queues the task for the next {@link #tick}, even on the client thread. */
    public void schedule(Runnable task) {
        synchronized (tasks) { tasks.add(task); }
    }

    /**
     * One client tick, in the game's order: queued tasks, START_CLIENT_TICK, the in-bed chat opened for a sleeping
     * player with no screen, the screen's tick, the held and pressed keys while no screen is open (use repeats every 4
     * ticks while held), the level's tick and END_LEVEL_TICK, the sounds, then END_CLIENT_TICK.
     */
    public void tick() {
        runTasks();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        if (rightClickDelay > 0) rightClickDelay--;
        if (gui.screen() == null && player != null && player.isSleeping()) gui.setScreen(new net.minecraft.client.gui.screens.InBedChatScreen());
        if (gui.screen() != null) gui.screen().tick();
        else if (player != null) {
            while (options.keyUse.consumeClick()) startUseItem();
            while (options.keyAttack.consumeClick()) startAttack();
            if (options.keyUse.isDown() && rightClickDelay == 0) startUseItem();
        }
        if (level != null) {
            level.tick();
            net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
        }
        soundManager.tick(false);
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** A right click; the use itself (the game mode's use packets) is not made here, where mods hook its start. */
    private void startUseItem() {
        rightClickDelay = 4;
    }

    /** A left click on a block: the game mode starts breaking it, where Fabric asks AttackBlockCallback first (no block is broken here). */
    private void startAttack() {
        if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK && !level.getBlockState(hit.getBlockPos()).isAir())
            net.fabricmc.fabric.api.event.player.AttackBlockCallback.EVENT.invoker().interact(player, level, net.minecraft.world.InteractionHand.MAIN_HAND, hit.getBlockPos(), hit.getDirection());
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /**
     * Reloads the client's resources as the game does: the pack repository finds its packs again and the resources take
     * them (every pack is selected here), the models are loaded and baked, then the mods' reload listeners run.
     */
    public java.util.concurrent.CompletableFuture<Void> reloadResourcePacks() {
        resourcePackRepository.reload();
        resourceManager.setPacks(resourcePackRepository.getAvailablePacks().values().stream().map(net.minecraft.server.packs.repository.Pack::open).toList());
        modelManager.reload(resourceManager);
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES).reload(resourceManager);
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

    /** The client shutting down: its renderer is closed. */
    public void close() {
        gameRenderer.close();
    }

    public void runTasks() {
        Runnable r;
        while ((r = pollTask()) != null) r.run();
    }

    private Runnable pollTask() {
        synchronized (tasks) { return tasks.poll(); }
    }
}
