#version 330

// Pixel bloom: each texel the brightest of its 3x3 neighbours, a step of the glow's spread.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    ivec2 at = ivec2(gl_FragCoord.xy);
    ivec2 last = textureSize(InSampler, 0) - 1;
    vec4 brightest = vec4(0.0);
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            brightest = max(brightest, texelFetch(InSampler, clamp(at + ivec2(x, y), ivec2(0), last), 0));
        }
    }
    fragColor = brightest;
}
