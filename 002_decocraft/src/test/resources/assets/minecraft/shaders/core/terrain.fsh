#version 330

uniform sampler2D Sampler0;
uniform vec4 FogColor;
uniform float FogEnvironmentalStart;
uniform float FogEnvironmentalEnd;
uniform float FogRenderDistanceStart;
uniform float FogRenderDistanceEnd;
uniform float ChunkVisibility;
uniform vec2 TextureSize;
uniform int UseRgss;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

float total_fog_value(float spherical, float cylindrical, float envStart, float envEnd, float renderStart, float renderEnd) {
    return max(smoothstep(envStart, envEnd, spherical), smoothstep(renderStart, renderEnd, cylindrical));
}

vec4 apply_fog(vec4 color, float spherical, float cylindrical, float envStart, float envEnd, float renderStart, float renderEnd, vec4 fogColor) {
    float fog = total_fog_value(spherical, cylindrical, envStart, envEnd, renderStart, renderEnd) * fogColor.a;
    return vec4(mix(color.rgb, fogColor.rgb, fog), color.a);
}

vec4 sampleRGSS(sampler2D source, vec2 uv, vec2 texel) {
    vec2 d = fwidth(uv) * 0.25;
    return 0.25 * (texture(source, uv + vec2(d.x, -d.y)) + texture(source, uv - vec2(d.x, -d.y)) + texture(source, uv + d) + texture(source, uv - d));
}

void main() {
    vec4 color = (UseRgss == 1 ? sampleRGSS(Sampler0, texCoord0, 1.0f / TextureSize) : texture(Sampler0, texCoord0)) * vertexColor;
    color = mix(FogColor * vec4(1, 1, 1, color.a), color, ChunkVisibility);
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
}
