// Decocraft texture pages (DecoPages.SHEETS): twelve sheets of 2x2 pages of 2048 texels, with mips. A page
// sprite's u is 1 + its layer + its u on the page (DecoPages.PageSprite), so a texel with u >= 1 is paged.
uniform sampler2D DecoPages0;
uniform sampler2D DecoPages1;
uniform sampler2D DecoPages2;
uniform sampler2D DecoPages3;
uniform sampler2D DecoPages4;
uniform sampler2D DecoPages5;
uniform sampler2D DecoPages6;
uniform sampler2D DecoPages7;
uniform sampler2D DecoPages8;
uniform sampler2D DecoPages9;
uniform sampler2D DecoPages10;
uniform sampler2D DecoPages11;

bool deco_paged(vec2 uv) {
    return uv.x >= 1.0;
}

// a paged texel, at the level of detail its page-space gradients give
vec4 deco_page_sample(vec2 uv, vec2 dx, vec2 dy) {
    int layer = int(floor(uv.x)) - 1;
    int tile = layer & 3;
    vec2 st = (vec2(tile & 1, tile >> 1) + vec2(fract(uv.x), uv.y)) * 0.5;
    dx *= 0.5;
    dy *= 0.5;
    switch (layer >> 2) {
        case 0: return textureGrad(DecoPages0, st, dx, dy);
        case 1: return textureGrad(DecoPages1, st, dx, dy);
        case 2: return textureGrad(DecoPages2, st, dx, dy);
        case 3: return textureGrad(DecoPages3, st, dx, dy);
        case 4: return textureGrad(DecoPages4, st, dx, dy);
        case 5: return textureGrad(DecoPages5, st, dx, dy);
        case 6: return textureGrad(DecoPages6, st, dx, dy);
        case 7: return textureGrad(DecoPages7, st, dx, dy);
        case 8: return textureGrad(DecoPages8, st, dx, dy);
        case 9: return textureGrad(DecoPages9, st, dx, dy);
        case 10: return textureGrad(DecoPages10, st, dx, dy);
        default: return textureGrad(DecoPages11, st, dx, dy);
    }
}

// the page texel under uv as the atlas shows its pixel art: its centre, mipped by the unsnapped gradients
vec4 deco_page_nearest(vec2 uv) {
    vec2 dx = dFdx(uv);
    vec2 dy = dFdy(uv);
    vec2 snapped = vec2(floor(uv.x), 0.0) + (floor(vec2(fract(uv.x), uv.y) * 2048.0) + 0.5) / 2048.0;
    return deco_page_sample(snapped, dx, dy);
}

// the texture read of a program drawing the atlas: its page for a paged texel
vec4 deco_atlas(sampler2D atlas, vec2 uv) {
    vec2 dx = dFdx(uv);
    vec2 dy = dFdy(uv);
    return deco_paged(uv) ? deco_page_sample(uv, dx, dy) : textureGrad(atlas, uv, dx, dy);
}

// one texel in uv: a page's on a page, the atlas's elsewhere
vec2 deco_texel(vec2 uv, vec2 atlasTexel) {
    return deco_paged(uv) ? vec2(1.0 / 2048.0) : atlasTexel;
}
