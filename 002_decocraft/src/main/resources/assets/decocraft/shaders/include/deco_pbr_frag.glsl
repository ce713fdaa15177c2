// Decocraft PBR, fragment stage: materials, normals, the lighting grid and the shading model. In this
// plainest form the traced reflections (our models and blocks in themselves) and the halo volumes add
// nothing; the screen-space reflection pass reflects what is on screen.

// the colour the vertex stage lit the face with (the entity program's vertexColor)
#define faceVertexColor vertexColor

struct DecoShade {
    vec3 color;   // the shaded colour (sRGB)
    vec2 px;      // the texel snap's offset, in pixels
    float skyVis; // how much sky reaches the texel
    float envFull; // how strongly it mirrors its surroundings
};

// A map page texel (DecoMaterialAtlas.MAP_SHEETS: materials on layers [0, pages), normals after them) of a
// sprite on the map pages; any other paged sprite has none (the fills: roughness 1, a flat normal).
vec4 deco_map_texel(vec2 uv, int kind) {
    int pages = int(PbrMaps.y + 0.5);
    int page = int(floor(uv.x)) - 1 - int(PbrMaps.x + 0.5);
    if (page < 0 || page >= pages) return kind == 0 ? vec4(1.0, 0.0, 0.0, 0.0) : vec4(0.5, 0.5, 0.0, 0.0);
    int layer = page + kind * pages;
    int tile = layer & 3;
    ivec2 at = ivec2(tile & 1, tile >> 1) * 2048 + ivec2(floor(vec2(fract(uv.x), uv.y) * 2048.0));
    return (layer >> 2) == 0 ? texelFetch(DecoMaterialPages0, at, 0) : texelFetch(DecoMaterialPages1, at, 0);
}

// roughness, metal, emission, flags of the texel at uv
vec4 deco_material_at(vec2 uv) {
    return deco_paged(uv) ? deco_map_texel(uv, 0) : textureLod(DecoMaterial, uv, 0.0);
}

// the same while the shading is on; a vanilla texel otherwise
vec4 deco_material(vec2 uv) {
    return deco_active() && PbrParams.x > 0.0 ? deco_material_at(uv) : vec4(1.0, 0.0, 0.0, 0.0);
}

float deco_luma(sampler2D atlas, vec2 uv) {
    vec4 c = deco_paged(uv) ? deco_page_sample(uv, vec2(0.0), vec2(0.0)) : textureLod(atlas, uv, 0.0);
    return dot(c.rgb, vec3(0.299, 0.587, 0.114));
}

// The tangent-space normal: the authored map's, else (flags 255) a relief from the texels' brightness,
// else flat (0, 0, 1).
vec3 deco_normal_ts(sampler2D atlas, vec2 uv, vec2 texel, float flags) {
    vec2 xy = (deco_paged(uv) ? deco_map_texel(uv, 1) : textureLod(DecoNormal, uv, 0.0)).xy * 2.0 - 1.0;
    if (dot(xy, xy) > 1e-4) return vec3(xy, sqrt(max(0.0, 1.0 - dot(xy, xy))));
    if (flags < 0.99 || PbrParams.w <= 0.0) return vec3(0.0, 0.0, 1.0);
    float h = deco_luma(atlas, uv);
    vec2 slope = vec2(h - deco_luma(atlas, uv + vec2(texel.x, 0.0)), h - deco_luma(atlas, uv + vec2(0.0, texel.y)));
    return normalize(vec3(slope * PbrParams.w, 1.0));
}

// a cell of the lighting grid, in uv: light texels (PbrGlow.w = light texels / 16) a texel of sixteen
vec2 deco_light_texel(vec2 uv, vec2 texel) {
    return texel / max(PbrGlow.w, 1.0);
}

// from this pixel to the centre of its lighting grid cell, in pixels
vec2 deco_light_offset(vec2 uv, vec2 texel) {
    vec2 cell = deco_light_texel(uv, texel);
    mat2 j = mat2(dFdx(uv), dFdy(uv));
    float det = determinant(j);
    return abs(det) < 1e-14 ? vec2(0.0) : inverse(j) * ((floor(uv / cell) + 0.5) * cell - uv);
}

// the snap fades out where a texel shrinks below two pixels
float deco_snap_fade(vec2 uv, vec2 texel) {
    vec2 perPixel = max(abs(dFdx(uv)), abs(dFdy(uv))) / texel;
    return 1.0 - smoothstep(0.25, 0.5, max(perPixel.x, perPixel.y));
}

vec3 deco_halo_light(vec3 normal, vec3 pos, sampler2D atlas) {
    return vec3(0.0);
}

vec4 deco_block_reflection(vec3 pos, vec3 normal, vec3 geometric, float rough, vec2 cell, sampler2D atlas, vec3 light) {
    return vec4(0.0);
}

vec4 deco_model_reflection(int model, vec3 pos, vec3 normal, vec3 geometric, float rough, vec2 cell, sampler2D atlas, vec3 light) {
    return vec4(0.0);
}

// the roughness shaded with: no sharper than the normal's change across the pixel allows
float deco_shading_roughness(float rough, vec3 normal) {
    vec3 dn = fwidth(normal);
    return clamp(max(rough, sqrt(dot(dn, dn))), 0.045, 1.0);
}

// The shading: sky light leaning toward the sun by the directionality, the block light in our lamps'
// colour, the sun's highlight and the sky mirrored by Fresnel; tone mapped at the exposure and blended
// over vanilla's plain multiply by the strength.
DecoShade deco_shade(vec3 albedo, vec3 sky, vec3 block, vec3 n, float rough, float metal, vec3 pos, vec3 emission, vec2 px) {
    vec3 v = normalize(-pos + vec3(0.0, 0.0, 1e-5));
    vec3 l = normalize(PbrSun.xyz + vec3(0.0, 1e-5, 0.0));
    vec3 h = normalize(v + l);
    vec3 base = pbr_to_linear(albedo);
    vec3 skyLight = pbr_to_linear(sky);
    float skyVis = clamp(max(sky.r, max(sky.g, sky.b)), 0.0, 1.0);
    float nl = max(dot(n, l), 0.0);
    vec3 light = skyLight * mix(1.0, 0.25 + 1.5 * nl, PbrParams2.z * PbrSun.w)
            + pbr_to_linear(block) * deco_block_tint() + deco_halo;
    vec3 f0 = mix(vec3(0.04), base, metal);
    vec3 fresnel = pbr_fresnel(max(dot(v, h), 0.0), f0);
    vec3 lit = base * (1.0 - metal) * light
            + fresnel * pbr_ggx(max(dot(n, h), 0.0), rough) * nl * PbrParams.z * PbrSkyColor.w * skyVis * PbrSun.w;
    float envFull = (1.0 - rough) * pbr_fresnel(max(dot(n, v), 0.0), f0).g;
    lit += deco_sky(reflect(-v, n)) * envFull * skyVis * PbrHorizon.w + emission;
    vec3 shaded = pbr_to_srgb(pbr_tonemap(lit * PbrParams2.w));
    return DecoShade(mix(albedo * (sky + block), shaded, clamp(PbrParams.x, 0.0, 1.0)), px, skyVis, envFull);
}

DecoShade deco_shade_terrain(vec3 albedo, vec3 tint, vec3 sky, vec3 block, vec3 blockOnly, vec3 normalTs, float rough,
        float metal, vec2 px, vec3 lightPos, vec3 snapTint, vec3 snapSky, vec3 snapBlock, vec3 snapOnly, mat3 tbn,
        vec3 emission, float on, out vec3 normal) {
    normal = normalize(tbn * normalize(mix(vec3(0.0, 0.0, 1.0), normalTs, PbrParams.y)));
    return deco_shade(albedo * snapTint, snapSky, snapBlock, normal, rough, metal, lightPos, emission, px);
}

DecoShade deco_shade_full(vec3 color, vec3 sky, vec3 block, vec3 blockOnly, vec3 normal, vec3 geometric, float rough,
        float metal, vec3 pos, vec3 emission, float on) {
    return deco_shade(color, sky, block, normal, rough, metal, pos, emission, vec2(0.0));
}

// highlights are not put in the bloom mask in this form
vec3 deco_specular_mask(DecoShade shade) {
    return vec3(0.0);
}

// the G buffer of the reflection pass: the normal and roughness; how strongly the texel mirrors, its glow
vec4 deco_gbuffer_normal(vec3 normal, float rough, vec2 px, float skyVis) {
    return vec4(normal * 0.5 + 0.5, rough);
}

vec4 deco_gbuffer_spec(float envFull, float glow, vec2 px) {
    return vec4(envFull, glow, 0.0, 1.0);
}

// a vanilla texel beside our bulbs takes their halo
vec3 deco_vanilla_halo(vec3 color, vec3 albedo) {
    return color + albedo * deco_halo;
}
