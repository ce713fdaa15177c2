/*
 * Packs square pages into GPU textures, four per sheet in a 2x2 grid, with one sheet per sampler
 * name and a full mip chain. allocate must be called before upload: it frees any earlier sheets,
 * clamps the page count to capacity and creates just enough sheets. upload maps a page number and
 * mip level to a sheet and a tile offset inside it, while view and sampler give the renderer what
 * it binds. close releases everything and leaves the object ready to allocate again.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Decocraft;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;

/**
 * Pages packed into sheet textures, one sheet per sampler.
 * <p>
 * Each sheet tiles its pages 2x2 and carries a full mip chain. 4 pages fill a sheet.
 */
public final class DecoPageSheets implements AutoCloseable {

    /**
     * a sheet tiles 2x2 pages.
     */
    public static final int TILES = 2;
    /**
     * Four pages per sheet.
     */
    public static final int PER_SHEET = TILES * TILES;

    private final String label;
    private final String[] samplers;
    /**
     * Side of one page at mip 0, in texels.
     */
    private final int pageSize;
    /**
     * Extra mip levels; each texture gets mips + 1 levels in all.
     */
    private final int mips;
    /**
     * Whether the sampler filters linearly (with mipmaps) or stays nearest.
     */
    private final boolean linear;

    /**
     * Start empty so close before any allocate does nothing.
     */
    private GpuTexture[] textures = new GpuTexture[0];
    private GpuTextureView[] views = new GpuTextureView[0];
    /**
     * Pages currently allocated, never above capacity; upload ignores any page at or past it.
     */
    private int layers;


    public DecoPageSheets(String label, String[] samplers, int pageSize, int mips, boolean linear) {
        this.label = label;
        this.samplers = samplers;
        this.pageSize = pageSize;
        this.mips = mips;
        this.linear = linear;
    }

    public String[] samplers() {
        return samplers;
    }

    /**
     * How many pages the sheets can hold at once - ask before planning. Exceed it and the rest are left out.
     */
    public int capacity() {
        return samplers.length * PER_SHEET;
    }

    public int layers() {
        return layers;
    }


    /**
     * Opens room for [pages] on the sheets. Anything past [capacity] is left out and logged as an error.
     */
    public void allocate(int pages) {
        // Closing first frees any earlier sheets, so reallocating also discards every page
        // uploaded before.
        close();
        if (pages > capacity()) {
            Decocraft.LOGGER.error("{}: {} pages, room for {} ({} sheets of {}); the rest are left out",
                    label, pages, capacity(), samplers.length, PER_SHEET);
            pages = capacity();
        }
        // A negative count becomes 0 and creates no sheets.
        layers = Math.max(0, pages);
        // Ceiling division: 5 pages need 2 sheets, 4 need 1, 0 need none.
        var sheets = (layers + PER_SHEET - 1) / PER_SHEET;
        textures = new GpuTexture[sheets];
        views = new GpuTextureView[sheets];
        GpuDevice device = RenderSystem.getDevice();
        // For example, 256-texel pages give 512-texel sheets.
        int side = pageSize * TILES;
        for (int i = 0; i < sheets; i++) {
            final String name = label + " sheet " + i;
            // Each sheet is one layer deep with mips + 1 levels, level 0 measuring side by side
            // texels.
            textures[i] = device.createTexture(() -> name,
                    5,
                    GpuFormat.RGBA8_UNORM, side, side, 1, mips + 1);
            views[i] = device.createTextureView(textures[i]);
        }
    }


    /**
     * Sends a page's one mip to its tile window on its sheet.
     */
    public void upload(int page, int mip, int x, int y, int w, int h, ByteBuffer rgba) {
        // Pages outside the allocated range are skipped silently.
        if (page < 0 || page >= layers) {
            return;
        }
        // For example, page 6 with 256-texel pages at mip 1 lands on sheet 1, tile 2; side is 128,
        // so the tile starts at column 0, row 1, which is (0 + x, 128 + y).
        int tile = page % PER_SHEET;
        // x, y, w and h are measured within the page at this mip level, whose side halves with
        // each level.
        int side = pageSize >> mip;
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(textures[page / PER_SHEET], rgba, mip, 0,
                (tile % TILES) * side + x, (tile / TILES) * side + y, w, h);
    }

    public @Nullable GpuTextureView view(int sheet) {
        // Null for an index at or past the allocated sheet count.
        return sheet < views.length ? views[sheet] : null;
    }


    /**
     * One clamped sampler for every sheet.
     */
    public GpuSampler sampler() {
        // Linear filtering uses mipmaps; nearest filtering does not. Both clamp to the edge.
        return linear
                ? RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR, true)
                : RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }


    @Override
    public void close() {
        // Views are closed before the textures they were made from.
        for (var view : views) {
            view.close();
        }
        for (var texture : textures) {
            texture.close();
        }
        // Fresh empty arrays make a second close a no-op, and layers 0 makes upload ignore every
        // page.
        textures = new GpuTexture[0];
        views = new GpuTextureView[0];
        layers = 0;
    }


    /**
     * The sampler-name list for a sheet bank: the prefix followed by 0 up to count - 1.
     */
    public static String[] names(String prefix, int count) {
        // For example, names("page", 3) gives "page0", "page1" and "page2".
        var names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = prefix + i;
        }
        return names;
    }
}
