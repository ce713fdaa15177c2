// Stand-in for Blaze3d's ShaderType.
package com.mojang.blaze3d.shaders;

public enum ShaderType {
    VERTEX, FRAGMENT
}
