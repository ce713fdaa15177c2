// Stand-in for Blaze3d's GlProgram: a linked shader program (a mixin target here).
package com.mojang.blaze3d.opengl;

public class GlProgram {
}
