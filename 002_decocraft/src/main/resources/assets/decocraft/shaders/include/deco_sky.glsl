// Decocraft PBR: the sky seen toward a direction, from DecoPbrSettings' zenith and horizon colours.
vec3 deco_sky(vec3 dir) {
    return mix(PbrHorizon.rgb, PbrZenith.rgb, clamp(dir.y, 0.0, 1.0));
}
