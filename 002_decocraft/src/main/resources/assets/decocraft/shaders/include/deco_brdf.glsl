// Decocraft PBR: colour space, tone map, dither and the microfacet terms.
vec3 pbr_to_linear(vec3 c) {
    return pow(max(c, vec3(0.0)), vec3(2.2));
}

vec3 pbr_to_srgb(vec3 c) {
    return pow(max(c, vec3(0.0)), vec3(1.0 / 2.2));
}

vec3 pbr_tonemap(vec3 c) {
    return c / (1.0 + c);
}

// an ordered 4x4 threshold in (0, 1) for a pixel
float pbr_bayer4(vec2 pixel) {
    const float BAYER[16] = float[16](0.0, 8.0, 2.0, 10.0, 12.0, 4.0, 14.0, 6.0, 3.0, 11.0, 1.0, 9.0, 15.0, 7.0, 13.0, 5.0);
    ivec2 p = ivec2(pixel) & 3;
    return (BAYER[p.y * 4 + p.x] + 0.5) / 16.0;
}

// GGX distribution
float pbr_ggx(float nh, float rough) {
    float a2 = rough * rough * rough * rough;
    float d = nh * nh * (a2 - 1.0) + 1.0;
    return a2 / (3.14159265 * d * d);
}

vec3 pbr_fresnel(float vh, vec3 f0) {
    return f0 + (1.0 - f0) * pow(1.0 - vh, 5.0);
}
