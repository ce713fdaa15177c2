#version 330

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform vec4 FogColor;
uniform float FogEnvironmentalStart;
uniform float FogEnvironmentalEnd;
uniform float FogRenderDistanceStart;
uniform float FogRenderDistanceEnd;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in vec4 lightMapColor;
in vec2 texCoord0;

out vec4 fragColor;

float total_fog_value(float spherical, float cylindrical, float envStart, float envEnd, float renderStart, float renderEnd) {
    return max(smoothstep(envStart, envEnd, spherical), smoothstep(renderStart, renderEnd, cylindrical));
}

vec4 apply_fog(vec4 color, float spherical, float cylindrical, float envStart, float envEnd, float renderStart, float renderEnd, vec4 fogColor) {
    float fog = total_fog_value(spherical, cylindrical, envStart, envEnd, renderStart, renderEnd) * fogColor.a;
    return vec4(mix(color.rgb, fogColor.rgb, fog), color.a);
}

void main() {
    vec4 color = texture(Sampler0, texCoord0);
#ifdef ALPHA_CUTOUT
    if (color.a < ALPHA_CUTOUT) {
        discard;
    }
#endif
    color *= vertexColor * ColorModulator;
    color *= lightMapColor;
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
}
