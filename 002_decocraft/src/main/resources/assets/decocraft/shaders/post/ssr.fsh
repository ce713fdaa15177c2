#version 330

// The reflections, three builds. DECO_SSR_TRACE: this frame's reflection, the hits the shading traced
// (ReflSampler) where the G buffer says the texel mirrors (GSpecSampler r); nothing over the sky. In this
// plainest form no ray is marched through the screen, so the G buffer's normals and the mask are not read.
// DECO_SSR_TEMPORAL: this frame's blended with the history. Neither: added onto the main colour.
uniform sampler2D MainSampler;

in vec2 texCoord;

out vec4 fragColor;

#if defined(DECO_SSR_TRACE)
uniform sampler2D MainDepthSampler;
uniform sampler2D GNormalSampler;
uniform sampler2D GSpecSampler;
uniform sampler2D MaskSampler;
uniform sampler2D ReflSampler;

void main() {
    vec4 hit = texture(ReflSampler, texCoord);
    vec4 spec = texture(GSpecSampler, texCoord);
    float ground = texture(MainDepthSampler, texCoord).r < 1.0 ? 1.0 : 0.0;
    // a glowing texel (spec g) shows its own glow, not a reflection
    fragColor = vec4(hit.rgb, hit.a * spec.r * (1.0 - spec.g) * ground);
}
#elif defined(DECO_SSR_TEMPORAL)
uniform sampler2D MainDepthSampler;
uniform sampler2D CurrentSampler;
uniform sampler2D HistorySampler;

void main() {
    float ground = texture(MainDepthSampler, texCoord).r < 1.0 ? 1.0 : 0.0;
    vec4 current = texture(CurrentSampler, texCoord);
    fragColor = mix(current, texture(HistorySampler, texCoord), 0.5) * ground;
}
#else
uniform sampler2D AccumSampler;

void main() {
    vec4 main = texture(MainSampler, texCoord);
    vec4 reflection = texture(AccumSampler, texCoord);
    fragColor = vec4(mix(main.rgb, reflection.rgb, clamp(reflection.a, 0.0, 1.0)), main.a);
}
#endif
