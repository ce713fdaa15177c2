#version 330

// Pixel bloom: half the size, each texel the brightest of the four it covers, so the glow keeps its pixels.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    ivec2 at = ivec2(gl_FragCoord.xy) * 2;
    fragColor = max(max(texelFetch(InSampler, at, 0), texelFetch(InSampler, at + ivec2(1, 0), 0)),
            max(texelFetch(InSampler, at + ivec2(0, 1), 0), texelFetch(InSampler, at + ivec2(1, 1), 0)));
}
