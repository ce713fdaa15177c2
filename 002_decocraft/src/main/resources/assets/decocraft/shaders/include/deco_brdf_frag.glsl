// Decocraft PBR, fragment stage only (screen derivatives).

// a value carried px pixels across the screen along its derivatives (the texel snap)
vec3 pbr_snap3(vec3 v, vec2 px) {
    return v + dFdx(v) * px.x + dFdy(v) * px.y;
}

// the tangent frame of the texture's u and v on the surface, the normal from the position's derivatives
mat3 pbr_tbn(vec3 pos, vec2 uv) {
    vec3 dpx = dFdx(pos);
    vec3 dpy = dFdy(pos);
    vec2 duvx = dFdx(uv);
    vec2 duvy = dFdy(uv);
    vec3 t = dpx * duvy.y - dpy * duvx.y;
    vec3 b = dpy * duvx.x - dpx * duvy.x;
    vec3 n = cross(dpx, dpy);
    return mat3(t * inversesqrt(max(dot(t, t), 1e-20)), b * inversesqrt(max(dot(b, b), 1e-20)),
            n * inversesqrt(max(dot(n, n), 1e-20)));
}
