#version 330

// The glow added onto the main colour, off the emitters' own texels (the mask's colour), which keep theirs.
uniform sampler2D MainSampler;
uniform sampler2D BloomSampler;
uniform sampler2D MaskSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 main = texture(MainSampler, texCoord);
    vec3 glow = max(texture(BloomSampler, texCoord).rgb - texture(MaskSampler, texCoord).rgb, vec3(0.0));
    fragColor = vec4(main.rgb + glow, main.a);
}
