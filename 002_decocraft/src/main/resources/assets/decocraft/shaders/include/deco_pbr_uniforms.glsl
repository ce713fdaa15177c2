// Decocraft PBR: the blocks and data textures of DecoBindings.LAYOUT, and the state the shading shares.
// DecoPbrSettings is DecoPbrSettings.upload's 32 rows of four floats (512 bytes) and DecoPbrLights is
// DecoPbrLights.uploadFrame's six arrays of 16 vec4 (1536 bytes); std140 keeps each row one vec4.
layout(std140) uniform DecoPbrSettings {
    vec4 PbrParams;        // strength, normal scale, specular scale, derive strength
    vec4 PbrParams2;       // 1, 0, directionality, exposure
    vec4 PbrSun;           // sun direction, daylight
    vec4 PbrSkyColor;      // sky colour, sun intensity
    vec4 PbrSkyAmbient;    // sky ambient, first person
    vec4 PbrInvView[3];    // inverse view: its rotation's columns, the translation in w
    vec4 PbrEmissive;      // emissive boost, glow reflect, reflect spread, emissive light desaturation
    vec4 PbrZenith;        // zenith colour, day fraction
    vec4 PbrHorizon;       // horizon colour, reflections
    vec4 PbrAmbient;       // 1, 1, 1, ambient
    vec4 PbrBlockColor;    // reflect elements, window width, window height, vehicle fade radius
    vec4 PbrBloom;         // bloom strength, bloom radius, emissive cap, bloom on emitter
    vec4 PbrReserved1;     // sky ambient, level active, texel snap, self reflection
    vec4 PbrReserved2;     // lamp specular, light count, relief, bedrock lighting
    mat4 PbrProj;
    mat4 PbrInvProj;
    mat4 PbrPrevViewProj;
    vec4 PbrCamDelta;      // camera moved since the last frame, history valid
    vec4 PbrGlow;          // glow bounce, bloom scatter, bloom hdr, light texels / 16
    vec4 PbrBoxFrame;      // model boxes texel 0: static count, grid origin - camera
    vec4 PbrMaps;          // first map page, map pages, z zero to one, 0
};

layout(std140) uniform DecoPbrLights {
    vec4 DecoLightPos[16];   // position - camera, level + 1 (0: an empty slot)
    vec4 DecoLightColor[16]; // linear colour, (level / 15)^2
    vec4 DecoLightBlock[16]; // block centre - camera, kind (0 plain, 1 ours, 2 + static index)
    vec4 DecoLightTint[16];  // linear tint, flag word
    vec4 DecoHaloOrigin[16]; // halo volume origin - camera, cell size
    vec4 DecoHaloDims[16];   // halo volume dims, first cell + 1
};

uniform sampler2D DecoMaterial;       // the block atlas's materials: roughness, metal, emission, flags
uniform sampler2D DecoNormal;         // its normals: x, y, 0, z or 0
uniform sampler2D DecoBoxes;
uniform sampler2D DecoHalo;
uniform sampler2D DecoMaterialPages0; // the map pages: materials, then normals, 2x2 pages a sheet
uniform sampler2D DecoMaterialPages1;

vec4 deco_glow_tint = vec4(0.0);   // our lamps' colour here (rgb) and its weight (a)
float deco_sky_level = 0.0;
vec3 deco_halo = vec3(0.0);
vec4 deco_refl_hit = vec4(0.0);
float deco_emitter_weight = 0.0;

// a level is being drawn (DecoPbrSettings.beginLevelFrame)
bool deco_active() {
    return PbrReserved1.y > 0.5;
}
