#version 330

// Twice the size: the blurred level below, spread by a tent of linear taps, added to this level.
uniform sampler2D LowSampler;
uniform sampler2D HighSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 d = 1.0 / vec2(textureSize(LowSampler, 0));
    vec4 low = texture(LowSampler, texCoord + vec2(-d.x, -d.y)) + texture(LowSampler, texCoord + vec2(d.x, -d.y))
            + texture(LowSampler, texCoord + vec2(-d.x, d.y)) + texture(LowSampler, texCoord + vec2(d.x, d.y));
    fragColor = low * 0.25 + texture(HighSampler, texCoord);
}
