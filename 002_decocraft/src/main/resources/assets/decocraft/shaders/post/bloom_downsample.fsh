#version 330

// Half the size: four linear taps between the source texels. The first step takes the bloom mask, whose
// colour is the glow and whose alpha is coverage, and keeps the glow.
uniform sampler2D InSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 d = 0.5 / vec2(textureSize(InSampler, 0));
    vec4 sum = texture(InSampler, texCoord + vec2(-d.x, -d.y)) + texture(InSampler, texCoord + vec2(d.x, -d.y))
            + texture(InSampler, texCoord + vec2(-d.x, d.y)) + texture(InSampler, texCoord + vec2(d.x, d.y));
#ifdef DECO_BLOOM_FIRST
    fragColor = vec4(sum.rgb * 0.25, 1.0);
#else
    fragColor = sum * 0.25;
#endif
}
