#version 330

// Weighted blended transparency: the accumulated premultiplied colour over its weight, covering as much
// as the revealage (cleared to 1, multiplied by 1 - alpha per fragment) lets through.
uniform sampler2D AccumSampler;
uniform sampler2D RevealSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 accum = texture(AccumSampler, texCoord);
    float reveal = texture(RevealSampler, texCoord).r;
    fragColor = vec4(accum.rgb / max(accum.a, 1e-5), 1.0 - reveal);
}
