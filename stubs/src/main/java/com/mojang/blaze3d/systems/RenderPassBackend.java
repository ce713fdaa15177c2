// Stand-in for Blaze3d's RenderPassBackend: a backend's render pass.
package com.mojang.blaze3d.systems;

public interface RenderPassBackend {
}
