// Stand-in for Blaze3d's GlStateManager: GL state calls (a mixin target here).
package com.mojang.blaze3d.opengl;

public class GlStateManager {
}
