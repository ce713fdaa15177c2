// Decocraft PBR, either stage: view to world, our lamps' colour, and the emission and mask terms.

vec3 deco_view_to_world_dir(vec3 d) {
    return mat3(PbrInvView[0].xyz, PbrInvView[1].xyz, PbrInvView[2].xyz) * d;
}

vec3 deco_view_to_world(vec3 p) {
    return deco_view_to_world_dir(p) + vec3(PbrInvView[0].w, PbrInvView[1].w, PbrInvView[2].w);
}

// The colour of the block light at pos (camera relative): the lights that reach it, weighted by how far
// they reach past it (a level a block); oursOnly keeps our emitters. Into deco_glow_tint: rgb, weight.
void deco_static_light(vec3 pos, float blockLevel, bool oursOnly) {
    vec3 sum = vec3(0.0);
    float total = 0.0;
    int count = int(PbrReserved2.y + 0.5);
    for (int i = 0; i < 16 && i < count; i++) {
        if (oursOnly && DecoLightBlock[i].w < 0.5) continue;
        float reach = DecoLightPos[i].w - 1.0 - length(pos - DecoLightPos[i].xyz);
        if (reach <= 0.0) continue;
        sum += DecoLightColor[i].rgb * reach;
        total += reach;
    }
    deco_glow_tint = total > 0.0 ? vec4(sum / total, clamp(total / 15.0, 0.0, 1.0) * step(0.5, blockLevel * 16.0)) : vec4(0.0);
}

// the block light's colour factor: 1 without our lamps, their colour (brightest channel 1) as they weigh
vec3 deco_block_tint() {
    vec3 c = deco_glow_tint.rgb / max(max(deco_glow_tint.r, deco_glow_tint.g), max(deco_glow_tint.b, 1e-4));
    return mix(vec3(1.0), c, deco_glow_tint.a);
}

// the block light alone in our lamps' colour, so daylight does not wash it out
vec3 deco_block_floor(vec3 blockOnly) {
    return blockOnly * deco_block_tint();
}

// a texel of ours: its material carries a flag (128 shaded, 255 relief derived too)
float deco_material_on(vec4 material) {
    return material.a > 0.25 ? 1.0 : 0.0;
}

float deco_emissive_weight(float emission) {
    return clamp(emission, 0.0, 1.0);
}

// the light a texel gives off (linear)
vec3 deco_emission(vec3 albedo, float emission) {
    return pbr_to_linear(albedo) * deco_emissive_weight(emission) * PbrEmissive.x;
}

// the bloom mask of a glowing texel: its painted colour by its weight
vec3 deco_emissive_mask(vec3 albedo, float emission) {
    return albedo * deco_emissive_weight(emission);
}

// a glowing texel keeps its painted colour, however dark it is lit
vec3 deco_apply_emissive(vec3 shaded, vec3 albedo, float emission) {
    float w = deco_emissive_weight(emission);
    deco_emitter_weight = max(deco_emitter_weight, w);
    return mix(shaded, max(shaded, albedo), w);
}

// the glow seen in a traced reflection, into the bloom mask
vec3 deco_mirrored_mask() {
    return deco_refl_hit.rgb * deco_refl_hit.a * PbrEmissive.y;
}

vec4 deco_refl_output(vec4 hit) {
    return clamp(hit, 0.0, 1.0);
}
