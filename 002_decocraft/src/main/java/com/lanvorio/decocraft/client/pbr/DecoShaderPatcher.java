/*
 * Rewrites the text of vanilla core shader programs as they are compiled, using string surgery
 * anchored on exact lines of the vanilla sources. patch picks a rewrite from the program path, the
 * stage and the two mod flags. Each rewrite splices GLSL include files in after the #version line
 * (withPrelude, which reads them through include and keeps them in INCLUDE_CACHE), then swaps
 * anchor strings for extended code through replaceOnce and replaceOptional. Every step passes an
 * empty string through unchanged, so one missing anchor anywhere in a chain empties the whole
 * result; patch then ships the unpatched source and warns once per program stage. patches answers
 * from the paths alone whether a program pair is touched at all.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.shaders.ShaderType;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Patches vanilla's core shader sources at compile time: Decocraft's PBR shading on
 * {@code core/terrain}, {@code core/entity} and {@code core/item}, the texture pages, and the
 * GPU skinning and particles in the entity vertex stage. A source the patch cannot match is
 * left as it is.
 */
@Environment(EnvType.CLIENT)
public final class DecoShaderPatcher {
    /**
     * Public names for a sampler and, below, the second sampler and two uniform blocks; none of
     * the GLSL this class splices in spells them, so they are kept here only as shared constants.
     */
    public static final String MATERIAL_SAMPLER = "DecoMaterial";
    public static final String NORMAL_SAMPLER = "DecoNormal";
    public static final String SETTINGS_BLOCK = "DecoPbrSettings";
    public static final String LIGHTS_BLOCK = "DecoPbrLights";

    /**
     * Inlined in this order, one after another, so under GLSL's declare-before-use rule a file can
     * only call what an earlier entry in the same list declares.
     */
    private static final String[] VERTEX_INCLUDES = {"deco_pbr_uniforms", "deco_brdf", "deco_sky", "deco_pbr"};
    /**
     * The fragment set adds deco_pages, deco_brdf_frag and deco_pbr_frag to the vertex set;
     * deco_pages comes right after the uniforms because the page rewrites in pageColour call into
     * it.
     */
    private static final String[] FRAGMENT_INCLUDES = {
            "deco_pbr_uniforms", "deco_pages", "deco_brdf", "deco_sky", "deco_brdf_frag", "deco_pbr", "deco_pbr_frag"
    };
    /**
     * The one include the pages-only path inlines (PBR off, PAGES on), ahead of pageColour's
     * rewrite of the texture read.
     */
    private static final String[] PAGES_INCLUDES = {"deco_pages"};

    /**
     * Include text keyed by bare include name (for example "deco_brdf"), with its #version lines
     * already stripped; filled lazily by include and emptied by invalidateIncludes. A concurrent
     * map lets reads and fills from different threads go without a lock.
     */
    private static final Map<String, String> INCLUDE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keys of the form id + "/" + stage whose mismatch warning has already been logged; nothing in
     * this class ever removes from it, so each stage is reported at most once per run.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Only static members: never instantiated.
     */
    private DecoShaderPatcher() {
    }

    /** Forgets the cached includes, so they are read again. */
    public static void invalidateIncludes() {
        // The next include call reads the resource manager again; sources that were already
        // patched keep the text they were built with.
        INCLUDE_CACHE.clear();
    }

    /**
     * Patches a {@code minecraft} shader source. Returns the source unchanged for a program this
     * class does not patch, for a source the patch cannot match, and when patching fails.
     */
    public static String patch(Identifier id, ShaderType type, String source) {
        // A null source is handed back as null, and any namespace other than "minecraft" (for
        // example a "decocraft" program) is returned untouched before any work is done.
        if (source == null || !"minecraft".equals(id.getNamespace())) return source;
        // The path is compared with SHADED and OCCLUDERS entries, which carry no file extension.
        String path = id.getPath();
        // Strips the four-character stage suffix, for example "core/entity.vsh" becomes
        // "core/entity"; a path without either suffix is used as it is.
        if (path.endsWith(".vsh") || path.endsWith(".fsh")) path = path.substring(0, path.length() - 4);
        // Every type other than VERTEX takes the fragment branch.
        boolean vertex = type == ShaderType.VERTEX;
        // Assigned exactly once on every branch: null means "not a program this class handles",
        // the empty string means "an anchor was missing", and anything else is the rewritten
        // source.
        final String patched;
        try {
            // With PBR on, the three shaded programs get full per-stage rewrites and the occluder
            // programs get empty extra outputs; the flag is read on every call, so sources
            // compiled after it changes follow the new value.
            if (DecocraftClientMixinPlugin.PBR) {
                // A path in SHADED never reaches the default arm, so core/item, although it is
                // also in OCCLUDERS, always takes itemVertex or itemFragment here.
                patched = switch (path) {
                    // Terrain gets its own vertex and fragment rewrites; both use the fragment
                    // include set or the vertex set with VERTEX_STAGE.
                    case "core/terrain" -> vertex ? terrainVertex(source) : terrainFragment(source);
                    // Entity vertex carries SKIN_VERTEX plus the lighting varyings; entity
                    // fragment carries the full material shading.
                    case "core/entity" -> vertex ? entityVertex(source) : entityFragment(source);
                    // itemFragment falls back to occluderFragment on its own, so only a source
                    // that matches neither reaches the warning below.
                    case "core/item" -> vertex ? itemVertex(source) : itemFragment(source);
                    // other programs drawing into the same targets: empty mask and G buffer outputs
                    default -> !vertex && OCCLUDERS.contains(path) ? occluderFragment(source) : null;
                };
            } else if (vertex) {
                // without PBR: the GPU skinning and particles, and the item light
                patched = "core/entity".equals(path)
                        ? replaceOnce(source, "void main() {", SKIN_VERTEX)
                        : "core/item".equals(path) ? itemVertex(source) : null;
            } else if (!DecocraftClientMixinPlugin.PAGES) {
                // Neither PBR nor pages: a fragment stage is never touched.
                patched = null;
            } else {
                // Pages only: the deco_pages include goes in with no extra defines, then the atlas
                // read is redirected; a source without a #version first line makes withPrelude
                // return "", which pageColour passes on and which ends in the mismatch warning.
                patched = SHADED.contains(path) ? pageColour(withPrelude(source, PAGES_INCLUDES, ""), path) : null;
            }
        } catch (RuntimeException e) {
            // a failed patch ships the vanilla source
            Decocraft.LOGGER.warn("Decocraft PBR: failed to patch shader {} ({}): {}", id, type, e.toString());
            // The RuntimeException catch also takes the IllegalStateException include throws for a
            // missing or unreadable include file; unlike the mismatch case, this warning is logged
            // on every failed compile, not once.
            return source;
        }
        // null: the program was never a candidate, so nothing is logged.
        if (patched == null) return source;
        // The empty string is the sentinel replaceOnce and withPrelude produce, and it survives
        // every later step because each of them returns an empty input unchanged.
        if (patched.isEmpty()) {
            // an empty result means an anchor was not found: leave the source as it is, warning once
            if (WARNED.add(id + "/" + type)) {
                // The program id and the stage type are both logged, since either stage can fail
                // on its own.
                Decocraft.LOGGER.warn("Decocraft PBR: shader {} ({}) does not match the vanilla source (replaced by a resource pack or another mod?); leaving it unpatched", id, type);
            }
            // The whole stage stays vanilla; no partial patch is ever returned.
            return source;
        }
        // A non-empty result means every required anchor matched.
        return patched;
    }

    /** Whether a program of these two stages is patched at all. */
    public static boolean patches(String vertexPath, String fragmentPath) {
        // A program counts as shaded if either of its stages is one of the three shaded paths.
        boolean shaded = SHADED.contains(fragmentPath) || SHADED.contains(vertexPath);
        // With PBR on, only the fragment path is compared with OCCLUDERS, matching patch, where
        // only fragment stages take the occluder rewrite; for example ("core/rendertype_text",
        // "core/rendertype_text") gives true.
        if (DecocraftClientMixinPlugin.PBR) return shaded || OCCLUDERS.contains(fragmentPath);
        // Without PBR, only a shaded fragment under PAGES counts: ("core/terrain", "core/terrain")
        // is true with PAGES on, false with it off, and ("core/block", "core/block") is always
        // false.
        return DecocraftClientMixinPlugin.PAGES && SHADED.contains(fragmentPath);
    }

    /**
     * The three programs that get full shading; also the set the pages-only path redirects.
     */
    private static final Set<String> SHADED = Set.of("core/terrain", "core/entity", "core/item");
    /** Fragment programs that get the extra outputs, written empty. */
    private static final Set<String> OCCLUDERS =
            Set.of("core/item", "core/block", "core/rendertype_end_portal", "core/rendertype_text", "core/rendertype_leash");
    /** Tells the includes they are compiled into a vertex stage. */
    private static final String VERTEX_STAGE = "#define DECO_VERTEX_STAGE\n";
    /**
     * {@code DECO_DISCARD}: {@code demote} where the driver has the extension (the quad's
     * derivatives stay defined), a plain {@code discard} otherwise.
     */
    private static final String DEMOTE = """
            #ifdef GL_EXT_demote_to_helper_invocation
            #extension GL_EXT_demote_to_helper_invocation : enable
            #define DECO_DISCARD demote
            #else
            #define DECO_DISCARD discard
            #endif
            """;
    /** The GPU skinning and GPU particles, put in before the entity vertex stage's main(). */
    private static final String SKIN_VERTEX = """
            #ifdef DECO_SKINNED
            // Decocraft's moving parts posed on the GPU (AnimatedGpuRenderer, skinning): every part's rest
            // vertices sit in one buffer, DecoBoneIds says which part a vertex is of (by gl_VertexID), and
            // DecoBones holds each part's matrix this frame (texel 2 + 4 * part on: its columns), its block
            // moved to the camera; texels 0 and 1 the level's face shade by direction (CardinalLighting:
            // up, down, north, south; east, west). The rest of the program reads the posed position, normal
            // and colour through the names it always has (the defines at the start of main).
            uniform sampler2D DecoBones;
            uniform isampler2D DecoBoneIds;
            vec3 decoSkinPosition;
            vec3 decoSkinNormal;
            vec4 decoSkinColor;

            vec4 deco_skin_texel(int t) {
                return texelFetch(DecoBones, ivec2(t & 1023, t >> 10), 0);
            }

            // AnimatedModelRenderer.cardinalShade: the six faces' shade, weighted by the squared normal
            float deco_skin_shade(vec4 l0, vec4 l1, vec3 n) {
                vec3 w = n * n;
                return w.y * (n.y >= 0.0 ? l0.x : l0.y) + w.x * (n.x >= 0.0 ? l1.x : l1.y) + w.z * (n.z >= 0.0 ? l0.w : l0.z);
            }

            void deco_skin(vec3 position, vec3 normal, vec4 color) {
                int bone = texelFetch(DecoBoneIds, ivec2(gl_VertexID & 1023, gl_VertexID >> 10), 0).r;
                int t = 2 + bone * 4;
                mat4 m = mat4(deco_skin_texel(t), deco_skin_texel(t + 1), deco_skin_texel(t + 2), deco_skin_texel(t + 3));
                decoSkinPosition = (m * vec4(position, 1.0)).xyz;
                vec3 turned = mat3(m) * normal;
                decoSkinNormal = dot(turned, turned) > 1e-10 ? normalize(turned) : normal;
                decoSkinColor = color;
                // the face's shade by direction was put in its colour at rest: worked out again for the way
                // it faces now (only a colour that is that rest shade: an untinted face with shading on)
                vec4 l0 = deco_skin_texel(0);
                vec4 l1 = deco_skin_texel(1);
                float rest = deco_skin_shade(l0, l1, normalize(normal));
                if (all(lessThan(abs(color.rgb - vec3(rest)), vec3(3.0 / 255.0)))) {
                    decoSkinColor.rgb = vec3(deco_skin_shade(l0, l1, decoSkinNormal));
                }
            }
            #endif
            #ifdef DECO_GPU_PARTICLE
            // Decocraft's particles worked out on the GPU (DecoGpuParticles): one quad drawn once per particle,
            // its record eight texels of DecoParticles from texel 8 * (DECO_GPU_PARTICLE + gl_InstanceID): start
            // (offset from its emitter, time), velocity and lifetime, acceleration and drag, atlas UVs, half
            // size, emitter and table, colour, spin and lighting. DecoParticleEmitters holds the clock (texel 0)
            // and per emitter its place relative to the camera and 1 + its light when it is shown this frame (0
            // hides its particles). DecoParticleCurves holds the looks that change with age, a row a tick (or a
            // share of the lifetime): half size, UVs, colour.
            uniform sampler2D DecoParticles;
            uniform sampler2D DecoParticleEmitters;
            uniform sampler2D DecoParticleCurves;
            vec3 decoPartPosition;
            vec4 decoPartColor;
            vec2 decoPartUv;
            ivec2 decoPartLight;
            vec3 decoPartNormal;

            vec4 deco_part_record(int t) {
                return texelFetch(DecoParticles, ivec2(t & 1023, t >> 10), 0);
            }

            vec4 deco_part_emitter(int t) {
                return texelFetch(DecoParticleEmitters, ivec2(t & 1023, t >> 10), 0);
            }

            vec4 deco_part_curve(int t) {
                return texelFetch(DecoParticleCurves, ivec2(t & 1023, t >> 10), 0);
            }

            void deco_particle() {
                int b = (DECO_GPU_PARTICLE + gl_InstanceID) * 8;
                vec4 start = deco_part_record(b);
                vec4 vel = deco_part_record(b + 1);
                vec4 shape = deco_part_record(b + 4);
                vec4 emitter = deco_part_emitter(int(shape.z + 0.5));
                float age = deco_part_emitter(0).x - start.w;
                decoPartNormal = vec3(0.0, 1.0, 0.0);
                decoPartPosition = vec3(0.0);
                decoPartUv = vec2(0.0);
                decoPartLight = ivec2(0);
                decoPartColor = vec4(0.0);
                if (emitter.w < 0.5 || age < 0.0 || age >= vel.w) {
                    return; // hidden or run out: every corner on one point, nothing drawn
                }
                vec4 acc = deco_part_record(b + 2);
                vec4 uv = deco_part_record(b + 3);
                vec4 colour = deco_part_record(b + 5);
                vec4 spin = deco_part_record(b + 6);
                vec2 halfSize = shape.xy;
                // a look that changes with age: the row of the tick it is on, as the CPU shows its last tick's
                int curve = int(shape.w + 0.5);
                if (curve > 0) {
                    vec4 head = deco_part_curve(curve);
                    int rows = int(head.x + 0.5);
                    int flags = int(head.z + 0.5);
                    float tick = floor(age * 20.0);
                    int row = head.y > 0.5 ? int(floor(tick * 0.05 / vel.w * float(rows - 1) + 0.5)) : int(tick);
                    row = clamp(row, 0, rows - 1);
                    int at = curve + 1 + row * 3;
                    if ((flags & 1) != 0) halfSize = deco_part_curve(at).xy;
                    if ((flags & 2) != 0) uv = deco_part_curve(at + 1);
                    if ((flags & 4) != 0) colour = deco_part_curve(at + 2);
                }
                int light = int(emitter.w + 0.5) - 1;
                decoPartLight = ivec2(light & 255, light >> 8);
                if (spin.z > 0.5) {
                    // the lighting component: darker by the brighter of block and sky light (SnowstormParticleRenderer)
                    colour.rgb *= max(0.2, float(max(decoPartLight.x, decoPartLight.y) >> 4) / 15.0);
                }
                decoPartColor = colour;
                // ParticleInstance.tick's steps, twenty a second (v += a dt; v *= f; p += v dt), summed in
                // closed form at a fractional step: the same path, without the steps
                float n = age * 20.0;
                float dt = 0.05;
                float f = clamp(1.0 - acc.w * dt, 1e-4, 1.0);
                vec3 moved;
                if (f > 0.99999) {
                    moved = dt * (n * vel.xyz + acc.xyz * (dt * n * (n + 1.0) * 0.5));
                } else {
                    float s = f * (1.0 - pow(f, n)) / (1.0 - f);
                    moved = dt * (vel.xyz * s + acc.xyz * (dt * f / (1.0 - f) * (n - s)));
                }
                // the quad faces the camera as SnowstormParticleRenderer turns it (rotate_xyz, lookat_xyz): its
                // x along the view's right, its y along the view's up, turned in its plane by its spin
                int corner = gl_VertexID & 3;
                vec2 c = vec2(corner == 1 || corner == 2 ? 1.0 : -1.0, corner >= 2 ? 1.0 : -1.0);
                vec2 o = c * halfSize;
                float turn = spin.x + spin.y * age;
                if (turn != 0.0) {
                    float cs = cos(turn);
                    float sn = sin(turn);
                    o = vec2(o.x * cs - o.y * sn, o.x * sn + o.y * cs);
                }
                vec3 right = vec3(ModelViewMat[0][0], ModelViewMat[1][0], ModelViewMat[2][0]);
                vec3 up = vec3(ModelViewMat[0][1], ModelViewMat[1][1], ModelViewMat[2][1]);
                decoPartPosition = emitter.xyz + start.xyz + moved + right * o.x + up * o.y;
                decoPartUv = vec2(c.x < 0.0 ? uv.x : uv.z, c.y < 0.0 ? uv.w : uv.y);
            }
            #endif
            void main() {
            #ifdef DECO_SKINNED
                deco_skin(Position, Normal, Color);
            #define Position decoSkinPosition
            #define Normal decoSkinNormal
            #define Color decoSkinColor
            #endif
            #ifdef DECO_GPU_PARTICLE
                deco_particle();
            #define Position decoPartPosition
            #define Normal decoPartNormal
            #define Color decoPartColor
            #define UV0 decoPartUv
            #define UV2 decoPartLight
            #endif
            """;

    /** The texture read of a paged texel goes to its page; other texels read the atlas as before. */
    private static String pageColour(String s, String path) {
        // An empty input is the failure sentinel and passes through untouched.
        if (s.isEmpty()) return s;
        // Terrain splices a new first arm into vanilla's ternary: "(UseRgss == 1 ?
        // sampleRGSS(Sampler0..." becomes "(deco_paged(texCoord0) ? deco_page_nearest(texCoord0) :
        // UseRgss == 1 ? sampleRGSS(Sampler0...", and since ?: groups to the right, vanilla's
        // whole expression is the else arm. The other programs swap their single texture call for
        // deco_atlas.
        return path.equals("core/terrain")
                // a paged texel takes its page's nearest sample ahead of the RGSS filter
                ? replaceOnce(s, "(UseRgss == 1 ? sampleRGSS(Sampler0",
                "(deco_paged(texCoord0) ? deco_page_nearest(texCoord0) : UseRgss == 1 ? sampleRGSS(Sampler0")
                : replaceOnce(s, "vec4 color = texture(Sampler0, texCoord0);",
                "vec4 color = deco_atlas(Sampler0, texCoord0);");
    }

    /** core/item: vanilla's item lighting, softened toward the flat colour on camera-facing quads. */
    private static String itemVertex(String src) {
        // The call vanilla uses to light an item vertex; the rewrite only swaps the call, so its
        // result still flows into whatever vanilla assigns it to.
        String anchor = "minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, Color)";
        // an anchor found more than once: left unpatched
        if (src.indexOf(anchor) != src.lastIndexOf(anchor)) return "";
        // A missing anchor also passes the check above (indexOf and lastIndexOf are both -1) and
        // is caught here instead, where replaceOnce returns "".
        String s = replaceOnce(src, anchor, "deco_item_light(Color)");
        // The helper goes in front of main so it is declared before its one call site; it reads
        // the Normal input and the ModelViewMat uniform vanilla declares earlier. With
        // DECO_SOFT_ITEM set to 0.5, a quad facing the camera (view-space normal z of ±1) gets
        // mix(lit, color, 0.5), halfway to the unlit colour, and an edge-on quad (z 0) keeps the
        // lit colour.
        return replaceOnce(s, "void main() {",
                """
                vec4 deco_item_light(vec4 color) {
                    vec4 lit = minecraft_mix_light(Light0_Direction, Light1_Direction, Normal, color);
                #ifdef DECO_SOFT_ITEM
                    float facing = abs(normalize(mat3(ModelViewMat) * Normal).z);
                    return mix(lit, color, clamp(facing * DECO_SOFT_ITEM, 0.0, 1.0));
                #else
                    return lit;
                #endif
                }

                void main() {""");
    }

    /** core/item: fragment, with the glow of emissive texels; falls back to the empty outputs. */
    private static String itemFragment(String src) {
        // The fragment include set with no defines: unlike terrain and entity, no DEMOTE or
        // DECO_FULL.
        String s = withPrelude(src, FRAGMENT_INCLUDES, "");
        // Redirects the atlas read before maskOutputs adds the outputs; an empty result from
        // either step carries through to the fallback below.
        s = pageColour(s, "core/item");
        // Declares decoMaskOut and the other output globals that the emissive block inserted next
        // assigns to.
        s = maskOutputs(s);
        // emissive texels keep their painted colour and are written to the bloom mask
        s = replaceOnce(s, "color *= vertexColor * ColorModulator;", """
                #ifdef DECO_OPAQUE_CUTOUT
                    if (deco_paged(texCoord0)) color.a = 1.0;
                #endif
                vec3 decoPainted = color.rgb * ColorModulator.rgb;
                    color *= vertexColor * ColorModulator;
                    if (deco_active() && PbrParams.x > 0.0) {
                        vec4 decoMat = deco_material_at(texCoord0);
                        float decoGlowing = decoMat.a >= 0.25 ? deco_emissive_weight(decoMat.b) : 0.0;
                        if (decoGlowing > 0.0) {
                            color.rgb = mix(color.rgb, max(color.rgb, decoPainted), decoGlowing);
                            decoMaskOut = deco_emissive_mask(decoPainted, decoMat.b);
                        }
                    }""");
        // Starts again from the unmodified source, so an item program that cannot take the full
        // patch still declares and zeroes the five outputs the occluder programs write; if even
        // that fails, "" goes back to patch.
        return s.isEmpty() ? occluderFragment(src) : s;
    }

    /** The extra outputs, written empty: the mask opaque and black, the G buffer and reflection zero. */
    private static String occluderFragment(String src) {
        // Gives fragColor an explicit location 0 beside four extra outputs at 1 to 4, the same
        // layout maskOutputs declares.
        String s = replaceOnce(src, "out vec4 fragColor;", """
                layout(location = 0) out vec4 fragColor;
                layout(location = 1) out vec4 decoMask;
                layout(location = 2) out vec4 decoGNormal;
                layout(location = 3) out vec4 decoGSpec;
                layout(location = 4) out vec4 decoRefl;""");
        // The empty values are written at the very start of main, before vanilla's body, so they
        // hold even if vanilla's code discards or returns early; only the colour output is left to
        // vanilla.
        return replaceOnce(s, "void main() {", """
                void main() {
                    decoMask = vec4(0.0, 0.0, 0.0, 1.0);
                    decoGNormal = vec4(0.0);
                    decoGSpec = vec4(0.0);
                    decoRefl = vec4(0.0);""");
    }

    /** core/terrain: vertex. */
    private static String terrainVertex(String src) {
        // VERTEX_STAGE goes first in the prelude, so every include can test DECO_VERTEX_STAGE.
        String s = withPrelude(src, VERTEX_INCLUDES, VERTEX_STAGE);
        // invariant, so every pass drawing the terrain computes the same depth
        s = replaceOnce(s, "void main() {", "invariant gl_Position;\nvoid main() {");
        // The new varyings go right after texCoord0, and their names and types must match the
        // inputs terrainFragment declares after "in vec2 texCoord0;", or the program fails to
        // link.
        s = replaceOnce(s, "out vec2 texCoord0;", """
                out vec2 texCoord0;
                out vec3 decoSkyLight;
                out vec3 decoBlockLight;
                out vec3 decoBlockOnly;
                out vec3 decoWorldPos;
                out float decoSkyLevel;
                out float decoBlockLevel;
                out vec4 decoTintAll;
                out vec4 decoTintOurs;""");
        // the lightmap is applied in the fragment stage, split into sky and block light
        s = replaceOnce(s, "vertexColor = Color * sample_lightmap(Sampler2, UV2);", """
                vertexColor = Color;
                    vec3 decoFullLight = sample_lightmap(Sampler2, UV2).rgb;
                    decoSkyLight = sample_lightmap(Sampler2, ivec2(0, UV2.y)).rgb;
                    decoBlockLight = max(decoFullLight - decoSkyLight, vec3(0.0));
                    // the block light on its own axis of the lightmap: in daylight the full sample
                    // is saturated by the sky and the difference above collapses to nothing
                    decoBlockOnly = sample_lightmap(Sampler2, ivec2(UV2.x, 0)).rgb;
                    // raw sky light level for Bedrock's probe gate (deco_sky_level)
                    decoSkyLevel = float(UV2.y) / 16.0;
                    // raw block light level, for the static light colour's test against the flood fill
                    decoBlockLevel = float(UV2.x) / 16.0;
                    // camera relative, so screen space derivatives stay precise; the eye is the origin
                    decoWorldPos = pos;
                    // The colour of the block light (deco_static_light), worked out here, a vertex,
                    // and interpolated: it walks all sixteen lights and changes slowly across a face,
                    // and done a pixel it was a sixth of the frame among lit trees at 4K. Both
                    // answers go down: every emitter's colour for our texels, ours alone for vanilla's.
                    decoTintAll = vec4(0.0);
                    decoTintOurs = vec4(0.0);
                    if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {
                        deco_static_light(pos, decoBlockLevel, false);
                        decoTintAll = deco_glow_tint;
                        deco_static_light(pos, decoBlockLevel, true);
                        decoTintOurs = deco_glow_tint;
                    }""");
        // Each replaceOnce above is required; one missing anchor returns "".
        return s;
    }

    /** core/terrain: fragment. */
    private static String terrainFragment(String src) {
        // DEMOTE and DECO_FULL go into the prelude ahead of the includes, so the includes' code
        // can already use DECO_DISCARD and test DECO_FULL.
        String s = pageColour(withPrelude(src, FRAGMENT_INCLUDES, DEMOTE + "#define DECO_FULL\n"), "core/terrain");
        // the extension goes on the line after #version
        int firstLine = s.indexOf('\n');
        // withPrelude put the prelude after the first line, so the first line here is still
        // #version; an empty s has no newline and skips this.
        if (firstLine > 0) {
            // The extension line lands between #version and the prelude, ahead of every
            // declaration, where #extension directives must go; the early_fragment_tests layout
            // inserted next depends on it being enabled.
            s = s.substring(0, firstLine + 1) + "#extension GL_ARB_shader_image_load_store : enable\n"
                    + s.substring(firstLine + 1);
        }
        // early fragment tests where the depth is tested for equality with the pre-pass
        s = replaceOnce(s, "void main() {", """
                #if defined(DECO_DEPTH_EQUAL) && defined(GL_ARB_shader_image_load_store)
                layout(early_fragment_tests) in;
                #endif
                void main() {""");
        // Mirrors the outputs terrainVertex adds, name for name and type for type.
        s = replaceOnce(s, "in vec2 texCoord0;", """
                in vec2 texCoord0;
                in vec3 decoSkyLight;
                in vec3 decoBlockLight;
                in vec3 decoBlockOnly;
                in vec3 decoWorldPos;
                in float decoSkyLevel;
                in float decoBlockLevel;
                in vec4 decoTintAll;
                in vec4 decoTintOurs;""");
        // Must run before the "* vertexColor;" rewrite below so decoMaskOut, decoMaskWeight and
        // the G buffer globals exist; both sit before main, so their textual order within main
        // does not matter.
        s = maskOutputs(s);
        // Anchors on the first "* vertexColor;" in the source, the end of vanilla's colour read.
        // Vanilla face shade, worked: a face pointing straight down has decoNGeo (0, -1, 0), so
        // decoShadeV is 1 * 0.5 = 0.5 and the texel is divided by 0.5 before the halo; a face at
        // 45 degrees between up and east gives 0.5 * 1 + 0.5 * 0.6 = 0.8. The 0.25 floor caps that
        // division at four times. decoOn, declared here, is also read by the two optional rewrites
        // below.
        s = replaceOnce(s, "* vertexColor;", """
                * vertexColor;
                #ifdef DECO_DEPTH_ONLY
                    // the pre-pass: vanilla's cut out test on the alpha it tests (after the section's
                    // fade in), then nothing; the shading pass draws only where this left its depth
                #ifdef ALPHA_CUTOUT
                    if (mix(FogColor.a * color.a, color.a, ChunkVisibility) < ALPHA_CUTOUT) {
                        discard;
                    }
                #endif
                    // nothing is written (the pipeline's colour mask is empty), but the output reads the
                    // texture and the lightmap (through the vertex stage's sky light) so neither sampler
                    // is optimised away: vanilla warns of a pipeline sampler the program does not use
                    fragColor = vec4(decoSkyLight, color.a);
                    return;
                #endif
                    vec4 decoMat = deco_material(texCoord0);
                    float decoOn = deco_material_on(decoMat);
                    // A texel the cut out test at the end throws away pays for nothing of ours: this
                    // all runs before that test, and foliage (a Christmas tree is hundreds of mostly
                    // clear planes, many deep) spent the bulbs' halos, the shadow map and the whole
                    // shading model on pixels nobody sees. Vanilla's test is on the alpha after the
                    // section fade, never above this one, so whatever is skipped here is discarded.
                    bool decoKept = true;
                #ifdef ALPHA_CUTOUT
                    decoKept = color.a >= ALPHA_CUTOUT;
                    if (!decoKept) {
                        decoOn = 0.0;
                    }
                #endif
                    // The colour of the block light here (Bedrock's static lights, deco_static_light),
                    // once for every texel, ours or vanilla's: vanilla texels take the colour of our
                    // emitters only (decoOn < 0.5). Emissive texels cast no light; the bloom is their glow.
                    deco_sky_level = decoSkyLevel;
                    deco_glow_tint = vec4(0.0);
                    deco_halo = vec3(0.0);
                    vec3 decoNGeo = normalize(cross(dFdx(decoWorldPos), dFdy(decoWorldPos)));
                #ifdef ALPHA_CUTOUT
                    // A cut out texel stops here, not at vanilla's test at the end: the snapping,
                    // the lighting below, the fog and the dither were all run for it and thrown away
                    // (over and over in foliage drawn in nested layers, a Christmas tree's cone). The
                    // derivatives above and the material read are taken first, while the whole quad
                    // of pixels still runs.
                    if (!decoKept) {
                        DECO_DISCARD; // (DEMOTE: the quad's derivatives below stay defined)
                    }
                #endif
                    // the centre of the lighting grid cell this fragment is in: the halos are taken
                    // there, so they step with the pixel art
                    vec2 decoHaloPx = deco_light_offset(texCoord0, deco_texel(texCoord0, 1.0f / TextureSize)) * (clamp(PbrReserved1.z, 0.0, 1.0) * deco_snap_fade(texCoord0, deco_texel(texCoord0, 1.0f / TextureSize)));
                    vec3 decoLightPos = pbr_snap3(decoWorldPos, decoHaloPx);
                    if (decoKept && PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {
                        deco_glow_tint = decoOn < 0.5 ? decoTintOurs : decoTintAll; // from the vertex stage
                        // the bulbs' halos, on the lighting grid like every other light, once for
                        // every texel: GLSL inlines the call, and one copy keeps the programs small
                        deco_halo = deco_halo_light(decoNGeo, decoLightPos, Sampler0);
                    }
                    // The derivatives the shading below needs, taken here, where every pixel of the
                    // 2x2 quad still runs: the tangent frame, and the texel snap's light and tint at
                    // the texel's centre (decoHaloPx, decoLightPos above). Taken inside the branch
                    // below, they were taken under each pixel's own flag, and at a face's edge the
                    // flag is not the same across the quad: its pixels outside the face carry the uv
                    // on past the texture's rectangle, into whatever texture is next on the page or the
                    // atlas, whose flag may be 0. A derivative across a pixel that went the other way is
                    // undefined (GLSL): NVIDIA's compiler takes it outside the branch and it came out
                    // right; AMD's (Mesa radeonsi) read what the idle pixel last held, and the snap
                    // carried that into the light: single bright green pixels along the edges of our
                    // models, with texel snap on. Only the derivatives must be here; the compiler moves
                    // the arithmetic on them into the branch.
                    vec2 decoTexel = deco_texel(texCoord0, 1.0f / TextureSize); // a page's texel on a page
                    mat3 decoTbn = pbr_tbn(decoWorldPos, texCoord0);
                    vec3 decoSnapTint = pbr_snap3(vertexColor.rgb, decoHaloPx);
                    vec3 decoSnapSky = pbr_snap3(decoSkyLight, decoHaloPx);
                    vec3 decoSnapBlock = pbr_snap3(decoBlockLight, decoHaloPx);
                    vec3 decoSnapOnly = pbr_snap3(decoBlockOnly, decoHaloPx);
                    vec2 decoTraceTexel = deco_light_texel(texCoord0, decoTexel);
                    // Vanilla texels leave here with vanilla's lightmap multiply and zero mask and
                    // G buffer outputs: none of the PBR work below runs for the rest of the world.
                    if (decoOn > 0.5) {
                    vec3 decoNormalTS = deco_normal_ts(Sampler0, texCoord0, decoTexel, decoMat.a);
                    // the texel itself, without the lightmap and smooth lighting in vertexColor
                    vec3 decoAlbedo = color.rgb / max(vertexColor.rgb, vec3(0.001));
                    // the block mirrored in itself (ray traced against its own quads)
                    deco_refl_hit = vec4(0.0);
                    if (decoOn > 0.5 && decoMat.r < 0.4 && PbrReserved1.w > 0.5) {
                        vec3 decoNTrace = normalize(decoTbn * normalize(mix(vec3(0.0, 0.0, 1.0), decoNormalTS, PbrParams.y)));
                        // one reflection per texel: the ray leaves the centre of the texel being drawn
                        // (as the entity path and the screen space pass do), so the grate mirrored in
                        // the lid is blocks on the lid's own texel grid, not a smooth decal
                        // on the lighting grid (pbr_light_texels), like the light: the mirrored glow steps 32 a block
                        // (the trace texel and the snapped origin from before the branch: the same
                        // snap as the light's, decoHaloPx)
                        deco_refl_hit = deco_block_reflection(decoLightPos, decoNTrace, decoTbn[2],
                                decoMat.r, floor(texCoord0 / decoTraceTexel), Sampler0, pbr_to_linear(decoSkyLight + decoBlockLight));
                    }
                    decoReflOut = deco_refl_output(deco_refl_hit); // gathered by the reflection pass
                    vec3 decoN;
                    DecoShade decoShade = deco_shade_terrain(decoAlbedo, vertexColor.rgb, decoSkyLight, decoBlockLight, decoBlockOnly,
                            decoNormalTS, decoMat.r, decoMat.g, decoHaloPx, decoLightPos,
                            decoSnapTint, decoSnapSky, decoSnapBlock, decoSnapOnly, decoTbn,
                            deco_emission(decoAlbedo, decoMat.b), decoOn, decoN);
                    decoMaskOut = max(max(deco_emissive_mask(decoAlbedo, decoMat.b), deco_mirrored_mask()), deco_specular_mask(decoShade)) * decoOn;
                    decoMaskWeight = deco_emissive_weight(decoMat.b) * decoOn; // emitter coverage for the bloom composite
                    decoGNormalOut = deco_gbuffer_normal(decoN, decoMat.r, decoShade.px, decoShade.skyVis) * decoOn;
                    decoGSpecOut = deco_gbuffer_spec(decoShade.envFull, deco_emissive_weight(decoMat.b), decoShade.px) * decoOn;
                    color.rgb = deco_apply_emissive(decoShade.color, decoAlbedo, decoMat.b);
                    } else {
                        // vanilla's lightmap (sky + block = the full sample), with our lamps' colour
                        // on the block light; 1 when off, and the result is then vanilla's exactly
                        vec3 decoTexV = color.rgb;
                        color.rgb *= max(decoSkyLight + decoBlockLight * deco_block_tint(), deco_block_floor(decoBlockOnly));
                        // a halo lands on the vanilla block beside the bulb too, on the albedo without
                        // vanilla's face shade, as our blocks take it
                        float decoShadeV = decoNGeo.y * decoNGeo.y * (decoNGeo.y >= 0.0 ? 1.0 : 0.5) + decoNGeo.x * decoNGeo.x * 0.6 + decoNGeo.z * decoNGeo.z * 0.8;
                        color.rgb = deco_vanilla_halo(color.rgb, min(decoTexV / max(decoShadeV, 0.25), vec3(1.0)));
                    }""");
        // optional: a source without this line keeps vanilla's section fade
        s = replaceOptional(s, "color = mix(FogColor * vec4(1, 1, 1, color.a), color, ChunkVisibility);", """
                vec3 decoFogFade = FogColor.rgb;
                    if (PbrParams.x > 0.0 && deco_active() && decoOn > 0.5) {
                        decoFogFade = mix(decoFogFade, pbr_to_srgb(pbr_tonemap(pbr_to_linear(FogColor.rgb) * PbrParams2.w)), PbrParams.x);
                    }
                    color = mix(vec4(decoFogFade, FogColor.a * color.a), color, ChunkVisibility);
                    // a fresh section's lamps fade in with it rather than blooming at full strength
                    decoMaskOut *= ChunkVisibility;
                    decoMaskWeight *= ChunkVisibility;""");
        // an ordered dither of 1.5/255 on our texels
        s = replaceOptional(s, "fragColor = apply_fog(color,", """
                color.rgb += (pbr_bayer4(gl_FragCoord.xy) - 0.5) * (1.5 / 255.0) * decoOn;
                    fragColor = apply_fog(color,""");
        // A result that reached here matched every required anchor; the two optional rewrites may
        // or may not have applied.
        return s;
    }

    /** core/entity: vertex, with the GPU skinning and particles. */
    private static String entityVertex(String src) {
        // The same vertex prelude as terrain, with DECO_VERTEX_STAGE defined for the includes.
        String s = withPrelude(src, VERTEX_INCLUDES, VERTEX_STAGE);
        // Puts the skinning and particle code right before main and re-opens main with defines
        // that rename Position, Normal, Color (and, for particles, UV0 and UV2), so vanilla's body
        // and the lines added below read the posed values. A texel index t is read at (t & 1023, t
        // >> 10) in a 1024-wide texture; for bone 3 the matrix columns are texels 14 to 17, all on
        // row 0, while t = 1030 is (6, 1). For a rest normal (0, 1, 0), deco_skin_shade returns
        // l0.x, the up shade, and a colour within 3/255 of that rest shade is re-shaded for the
        // posed normal.
        s = replaceOnce(s, "void main() {", SKIN_VERTEX);
        // invariant, so every pass drawing the same model computes the same depth
        s = replaceOnce(s, "void main() {", "invariant gl_Position;\nvoid main() {");
        // decoModel is a flat int because integer varyings cannot be interpolated; the fragment
        // inputs declared after "in vec4 lightMapColor;" must match this list. A particle, worked:
        // with drag 0 (f = 1), start velocity 0 and acceleration (0, -10, 0), at n = 2 steps the
        // closed form gives 0.05 * (-10 * 0.05 * 3) = -0.075, matching two stepped ticks (v = -0.5
        // then -1.0, p = -0.025 then -0.075).
        s = replaceOnce(s, "out vec4 lightMapColor;", """
                out vec4 lightMapColor;
                out vec3 decoSkyLight;
                out vec3 decoBlockOnly;
                out vec3 decoNormal;
                out vec3 decoViewPos;
                flat out int decoModel;
                out float decoSkyLevel;
                out float decoBlockLevel;
                out vec4 decoTintAll;
                out vec4 decoTintOurs;""");
        // Because of the defines at the start of main, Position and Normal here are the posed ones
        // when DECO_SKINNED is set. decoModel, worked: UV1 = (0x4005, 2) gives (5 | 2 << 14) =
        // 32773; a u without bit 14, such as vanilla's 0 to 15, gives 0, which the fragment stage
        // reads as no model.
        s = replaceOnce(s, "lightMapColor = sample_lightmap(Sampler2, UV2);", """
                lightMapColor = sample_lightmap(Sampler2, UV2);
                    decoSkyLight = sample_lightmap(Sampler2, ivec2(0, UV2.y)).rgb;
                    decoBlockOnly = sample_lightmap(Sampler2, ivec2(UV2.x, 0)).rgb;
                    // raw sky light level for Bedrock's probe gate (deco_sky_level)
                    decoSkyLevel = float(UV2.y) / 16.0;
                    decoBlockLevel = float(UV2.x) / 16.0;
                    decoViewPos = (ModelViewMat * vec4(Position, 1.0)).xyz;
                    decoNormal = deco_view_to_world_dir(mat3(ModelViewMat) * Normal);
                    // Decocraft models carry their frame id in the overlay coordinate (bit 14 of u
                    // marks it; vanilla overlay u never exceeds 15): DecoModelBoxes
                    decoModel = (UV1.x & 0x4000) != 0 ? ((UV1.x & 0x3FFF) | (UV1.y << 14)) : 0;
                    // The colour of the block light (deco_static_light), worked out here, a vertex,
                    // and interpolated: it walks all sixteen lights and changes slowly across a face,
                    // and done a pixel it was a sixth of the frame among lit trees at 4K. Both
                    // answers go down: every emitter's colour for our texels, ours alone for vanilla's.
                    decoTintAll = vec4(0.0);
                    decoTintOurs = vec4(0.0);
                    if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {
                        deco_static_light(deco_view_to_world(decoViewPos), decoBlockLevel, false);
                        decoTintAll = deco_glow_tint;
                        deco_static_light(deco_view_to_world(decoViewPos), decoBlockLevel, true);
                        decoTintOurs = deco_glow_tint;
                    }""");
        // Every replaceOnce above is required, so the result is either fully patched or "".
        return s;
    }

    /** core/entity: fragment. */
    private static String entityFragment(String src) {
        // The cutout rewrite that follows matches vanilla's exact layout, a newline and eight
        // spaces before "discard;"; a source formatted any other way empties the result.
        String s = pageColour(withPrelude(src, FRAGMENT_INCLUDES, DEMOTE), "core/entity");
        // the cut out discard becomes DECO_DISCARD (demote where the driver has it)
        s = replaceOnce(s, "if (color.a < ALPHA_CUTOUT) {\n        discard;", "if (color.a < ALPHA_CUTOUT) {\n        DECO_DISCARD;");
        // the extension goes on the line after #version
        int firstLine = s.indexOf('\n');
        // The first line is the #version line withPrelude kept in front; an empty s skips this.
        if (firstLine > 0) {
            // Same placement as the terrain fragment: ahead of the prelude and every declaration.
            s = s.substring(0, firstLine + 1) + "#extension GL_ARB_shader_image_load_store : enable\n"
                    + s.substring(firstLine + 1);
        }
        // early fragment tests where the depth is tested for equality with the pre-pass
        s = replaceOnce(s, "void main() {", """
                #if defined(DECO_DEPTH_EQUAL) && defined(GL_ARB_shader_image_load_store)
                layout(early_fragment_tests) in;
                #endif
                void main() {""");
        // Mirrors the outputs entityVertex adds after "out vec4 lightMapColor;", including the
        // flat int.
        s = replaceOnce(s, "in vec4 lightMapColor;", """
                in vec4 lightMapColor;
                in vec3 decoSkyLight;
                in vec3 decoBlockOnly;
                in vec3 decoNormal;
                in vec3 decoViewPos;
                flat in int decoModel;
                in float decoSkyLevel;
                in float decoBlockLevel;
                in vec4 decoTintAll;
                in vec4 decoTintOurs;""");
        // Declares the output globals the material block below assigns to.
        s = maskOutputs(s);
        // The braces give the inserted locals their own scope inside main. In the dither fade, a
        // vertex alpha of 0.3 keeps the pixels whose pbr_bayer4 threshold is below 0.3 while
        // decoDist is under 0.6 of the radius, and everything past the full radius. The eye sits
        // at the origin of decoPosRelRaw, so a normal with a positive dot against it points away
        // from the viewer and is flipped. The tangent is made orthogonal to decoNGeo before the
        // bitangent is built, and the bitangent is flipped to match the screen-derived one.
        s = replaceOnce(s, "color *= lightMapColor;", """
                {
                    #ifdef DECO_DEPTH_ONLY
                        // the pre-pass: the cut out test above, then nothing (the colour mask is empty);
                        // the output reads the lightmap so its sampler is not optimised away
                        fragColor = vec4(lightMapColor.rgb, color.a);
                        return;
                    #endif
                    #ifdef DECO_GLOW
                        // a glowing particle of ours (DecoBlockRenderTypes.glow): shown as it is painted,
                        // whatever the light, and written to the bloom mask as an emitter of the strength
                        // the define gives, so it has the halo a lamp's texels have. Soft at its edges: the
                        // mask takes the fragment's alpha as every see through fragment's is taken
                        // by its alpha: a particle fading out glows less as it goes. Written whole, its
                        // halo stayed at full strength round a particle that was nearly gone, and since
                        // the composite holds the halo off an emitter's own texels the particle showed
                        // as a dark square in the middle of its own glow
                        // (the lightmap's alpha, always 1, keeps the pipeline's light sampler in use: left
                        // unread, the game warned that the program does not use it)
                        color.a *= lightMapColor.a;
                        decoMaskOut = deco_emissive_mask(color.rgb, DECO_GLOW) * color.a;
                        decoMaskWeight = deco_emissive_weight(DECO_GLOW) * color.a;
                    #else
                    #ifdef DECO_PBR
                    #ifdef DECO_GHOST
                        // the placement preview's ghost (DecoBlockRenderTypes.CUTOUT_SHADE_PIPELINE): the
                        // share of its pixels kept is the draw's colour modulator alpha, against an
                        // ordered dither, so what is behind shows through with no blending or sorting
                        if (pbr_bayer4(gl_FragCoord.xy) >= ColorModulator.a) DECO_DISCARD;
                        color.a /= max(ColorModulator.a, 0.001);
                    #endif
                    #ifdef DECO_DITHER_FADE
                        // screen door fade in a circle around the centre of the view: inside it the
                        // vertex alpha is the share of pixels kept, past its edge everything is kept,
                        // tested against an ordered dither so the fade needs no blending or sorting
                        {
                            vec2 decoScreen = max(PbrBlockColor.yz, vec2(1.0));
                            float decoDist = length((gl_FragCoord.xy - 0.5 * decoScreen) / decoScreen.y);
                            float decoRadius = max(PbrBlockColor.w, 0.05);
                            float decoKeep = mix(vertexColor.a, 1.0, smoothstep(decoRadius * 0.6, decoRadius, decoDist));
                            if (pbr_bayer4(gl_FragCoord.xy) >= decoKeep) DECO_DISCARD;
                        }
                    #endif
                        vec4 decoMat = deco_material(texCoord0);
                        float decoOn = deco_material_on(decoMat);
                        vec2 decoTexel = deco_texel(texCoord0, 1.0 / vec2(textureSize(Sampler0, 0)));
                        vec3 decoPosRelRaw = deco_view_to_world(decoViewPos);
                        // the face is lit as the surface the viewer sees (the inside of the lid, the
                        // underside of the shelf through its gaps): the normal is turned toward the eye
                        // by geometry, not by gl_FrontFacing, because these cubes are drawn without
                        // culling and their winding is not consistent. A normal facing away reads as
                        // grazing incidence, and Fresnel then paints the sky white over the face.
                        vec3 decoNGeo = normalize(decoNormal);
                        if (dot(decoNGeo, decoPosRelRaw) > 0.0) {
                            decoNGeo = -decoNGeo;
                        }
                        // pixel grid: the view vector is taken at the centre of the texel being drawn;
                        // the light and the reflections step on the lighting grid (pbr_light_texels)
                        vec2 decoLightTexel = deco_light_texel(texCoord0, decoTexel);
                        vec2 decoLightPx = deco_light_offset(texCoord0, decoTexel) * (clamp(PbrReserved1.z, 0.0, 1.0) * deco_snap_fade(texCoord0, decoTexel));
                        vec3 decoPosRel = deco_view_to_world(pbr_snap3(decoViewPos, decoLightPx));
                        // The colour of the block light here (Bedrock's static lights), once for every
                        // texel, ours or vanilla's (vanilla's takes our emitters' only)
                        deco_sky_level = decoSkyLevel;
                        deco_glow_tint = vec4(0.0);
                        deco_halo = vec3(0.0);
                        if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {
                            deco_glow_tint = decoOn < 0.5 ? decoTintOurs : decoTintAll; // from the vertex stage
                            deco_halo = deco_halo_light(decoNGeo, decoPosRel, Sampler0);
                        }
                        // vanilla texels: vanilla's lightmap multiply, zero outputs, nothing else runs
                        if (decoOn > 0.5) {
                        // tangent frame from the texture's own u/v directions on screen, so a height
                        // map lights the same way on every face of a model; the vertex normal keeps
                        // the frame's sign
                        mat3 decoTbnRaw = pbr_tbn(decoPosRelRaw, texCoord0);
                        vec3 decoT = normalize(decoTbnRaw[0] - decoNGeo * dot(decoNGeo, decoTbnRaw[0]));
                        vec3 decoB = cross(decoNGeo, decoT);
                        if (dot(decoB, decoTbnRaw[1]) < 0.0) {
                            decoB = -decoB;
                        }
                        mat3 decoTbn = mat3(decoT, decoB, decoNGeo);
                        vec3 decoN = decoNGeo;
                        // authored normal or height map, or derived relief where the material allows it
                        vec3 decoNormalTS = deco_normal_ts(Sampler0, texCoord0, decoTexel, decoMat.a);
                        if (dot(decoNormalTS.xy, decoNormalTS.xy) > 1e-6) {
                            decoN = normalize(decoTbn * normalize(mix(vec3(0.0, 0.0, 1.0), decoNormalTS, PbrParams.y)));
                        }
                        vec3 decoBlock = max(lightMapColor.rgb - decoSkyLight, vec3(0.0));
                        vec3 decoAlbedo = color.rgb / max(faceVertexColor.rgb, vec3(0.001));
                        // the model mirrored in itself (ray traced against its own cubes)
                        deco_refl_hit = vec4(0.0);
                        if (decoOn > 0.5 && decoModel > 0 && decoMat.r < 0.4 && PbrReserved1.w > 0.5) {
                            deco_refl_hit = deco_model_reflection(decoModel, decoPosRel, decoN, decoNGeo, decoMat.r, floor(texCoord0 / decoLightTexel),
                                    Sampler0, pbr_to_linear(lightMapColor.rgb));
                        }
                        decoReflOut = deco_refl_output(deco_refl_hit);
                        DecoShade decoShade = deco_shade_full(color.rgb, decoSkyLight, decoBlock, decoBlockOnly, decoN, decoNGeo,
                                deco_shading_roughness(decoMat.r, decoN), decoMat.g, decoPosRel,
                                deco_emission(decoAlbedo, decoMat.b), decoOn);
                        decoMaskOut = max(max(deco_emissive_mask(decoAlbedo, decoMat.b), deco_mirrored_mask()), deco_specular_mask(decoShade)) * decoOn;
                        decoMaskWeight = deco_emissive_weight(decoMat.b) * decoOn;
                        decoGNormalOut = deco_gbuffer_normal(decoN, decoMat.r, decoLightPx, decoShade.skyVis) * decoOn;
                        decoGSpecOut = deco_gbuffer_spec(decoShade.envFull, deco_emissive_weight(decoMat.b), decoLightPx) * decoOn;
                        color.rgb = deco_apply_emissive(decoShade.color, decoAlbedo, decoMat.b);
                        } else {
                            vec3 decoAlbedoV = color.rgb;
                            color.rgb *= lightMapColor.rgb; // vanilla, exactly
                            // texels without a material drawn through our pipelines (most of our models'
                            // sprites have none): their block light in our lamps' colour, as the
                            // terrain's plain texels take it
                            bool decoLampsV = PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active();
                            if (decoLampsV) {
                                color.rgb = decoAlbedoV * max(decoSkyLight + max(lightMapColor.rgb - decoSkyLight, vec3(0.0)) * deco_block_tint(),
                                        deco_block_floor(decoBlockOnly));
                                color.rgb = deco_vanilla_halo(color.rgb, decoAlbedoV);
                            }
                        }
                        color.a *= lightMapColor.a;
                    #else
                        // a vanilla entity pipeline (mobs, the player, other mods' entities): vanilla's
                        // light, its block share in our lamps' static colour, so whatever stands by a
                        // coloured lamp is lit in its colour. Its empty mask and G buffer outputs still
                        // cover what is behind it.
                        vec3 decoAlbedoV = color.rgb;
                        color *= lightMapColor;
                        if (PbrGlow.x > 0.0 && PbrReserved2.y > 0.5 && PbrParams.x > 0.0 && deco_active()) {
                            deco_sky_level = decoSkyLevel;
                            deco_glow_tint = decoTintOurs; // from the vertex stage
                            color.rgb = decoAlbedoV * (decoSkyLight + max(lightMapColor.rgb - decoSkyLight, vec3(0.0)) * deco_block_tint());
                        }
                    #endif
                    #endif
                    }""");
        // Required anchors only; a miss anywhere yields "".
        return s;
    }

    // ---- shared: mask output plumbing ----

    /** The bloom mask, G buffer and reflection outputs beside the colour, written after the fog. */
    private static String maskOutputs(String src) {
        // The five outputs and their zero-initialised globals replace vanilla's single colour
        // output, so shading code anywhere in main can set them and they are written once, after
        // the fog. The fog line must match vanilla's full eight-argument call character for
        // character.
        String s = replaceOnce(src, "out vec4 fragColor;", """
                layout(location = 0) out vec4 fragColor;
                layout(location = 1) out vec4 decoMask;
                layout(location = 2) out vec4 decoGNormal;
                layout(location = 3) out vec4 decoGSpec;
                layout(location = 4) out vec4 decoRefl;
                vec3 decoMaskOut = vec3(0.0);
                float decoMaskWeight = 0.0;
                vec4 decoGNormalOut = vec4(0.0);
                vec4 decoGSpecOut = vec4(0.0);
                vec4 decoReflOut = vec4(0.0);""");
        // the mask fades with the fog; its alpha is the coverage, squared, and the optional
        // order independent transparency passes split opaque from see through fragments
        return replaceOnce(s, "fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);", """
                fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
                    float decoFogKeep = 1.0 - total_fog_value(sphericalVertexDistance, cylindricalVertexDistance, FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd) * FogColor.a;
                    float decoCover = clamp(fragColor.a, 0.0, 1.0);
                    float decoMaskAlpha = decoCover * decoCover;
                    if (decoCover > 0.999) decoMaskAlpha = 1.0 - 0.02 * clamp(deco_emitter_weight, 0.0, 1.0);
                #ifdef DECO_OIT_SOLID
                    if (fragColor.a < 0.99) discard;
                #endif
                #ifdef DECO_OIT_REVEAL
                    if (fragColor.a >= 0.99) discard;
                #endif
                #ifdef DECO_OIT
                    if (fragColor.a >= 0.99) discard;
                    float decoOitZ = 1.0 / gl_FragCoord.w;
                    float decoOitW = fragColor.a * clamp(10.0 / (1e-5 + pow(decoOitZ / 5.0, 2.0) + pow(decoOitZ / 200.0, 6.0)), 1e-2, 3e3);
                    fragColor = vec4(fragColor.rgb * fragColor.a, fragColor.a) * decoOitW;
                #endif
                #ifdef DECO_MASK_OVER_ALPHA
                    decoMask = vec4(decoMaskOut * decoFogKeep / max(decoMaskAlpha, 1.0 / 255.0), decoMaskAlpha);
                #else
                    decoMask = vec4(decoMaskOut * decoFogKeep, decoMaskAlpha);
                #endif
                    decoGNormal = decoGNormalOut;
                    decoGSpec = decoGSpecOut;
                    decoRefl = decoReflOut;""");
    }

    // ---- source surgery ----

    /** The includes and defines put in after the #version line; empty when there is none. */
    private static String withPrelude(String src, String[] includes, String defines) {
        // The first newline marks the end of the #version line; the prelude goes right after it.
        int nl = src.indexOf('\n');
        // No newline, or a first line that is not #version, gives the failure sentinel "" rather
        // than a source with misplaced includes.
        if (nl < 0 || !src.startsWith("#version")) return "";
        StringBuilder prelude = new StringBuilder()
                .append("// ---- Decocraft PBR (inlined at compile time) ----\n")
                .append("#pragma optionNV(unroll none)\n")
                .append(defines);
        // Each include is preceded by a marker comment naming its file, so compiler errors can be
        // traced back to the include they come from.
        for (String include : includes) {
            // The marker only labels the text; the file name itself is built in include.
            prelude.append("// ---- ").append(include).append(".glsl ----\n");
            // include throws IllegalStateException on a missing or unreadable file; patch catches
            // it and ships vanilla.
            prelude.append(include(include)).append('\n');
        }
        // The closing marker separates the inlined text from vanilla's own declarations.
        prelude.append("// ---- end Decocraft PBR ----\n");
        // For "#version 150\nin vec3 Position;..." the result is "#version 150\n", then the
        // prelude, then "in vec3 Position;..." unchanged; defines must end in a newline, as
        // VERTEX_STAGE and DEMOTE do.
        return src.substring(0, nl + 1) + prelude + src.substring(nl + 1);
    }

    /**
     * Returns the text of one include file under decocraft:shaders/include/, reading it at most
     * once until invalidateIncludes clears the cache.
     */
    private static String include(String name) {
        // A cache hit skips the resource manager entirely.
        String cached = INCLUDE_CACHE.get(name);
        // Only successfully read text is ever stored, so a failed read is retried on the next
        // call.
        if (cached != null) return cached;
        // Built from the bare name, for example "deco_pbr" gives
        // decocraft:shaders/include/deco_pbr.glsl.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", "shaders/include/" + name + ".glsl");
        // Looked up through the client's current resource manager, so a resource pack can supply
        // the include.
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        // Thrown outside the try block, so it propagates with this message rather than being
        // wrapped.
        if (resource.isEmpty()) throw new IllegalStateException("missing shader include " + id);
        // try-with-resources closes the stream whether the read succeeds or fails.
        try (InputStream in = resource.get().open()) {
            // Decoded as UTF-8 in one go.
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // an include's own #version line is dropped: the host's one stays
            StringBuilder out = new StringBuilder(text.length());
            // The -1 limit keeps trailing empty pieces: "#version 150\nfoo\n" splits into
            // "#version 150", "foo" and "", giving "foo\n\n".
            for (String line : text.split("\n", -1)) {
                // A line counts as a version line only when it starts with "#version" at column 0;
                // an indented one is kept.
                if (!line.startsWith("#version")) out.append(line).append('\n');
            }
            // Every kept line ends in a newline, including the last.
            String result = out.toString();
            // Two threads missing the cache together both read the file and both store the same
            // text.
            INCLUDE_CACHE.put(name, result);
            // The same string is returned on later hits.
            return result;
        } catch (Exception e) {
            // Wraps any read or decode failure as an unchecked exception, which patch's
            // RuntimeException catch handles.
            throw new IllegalStateException("could not read shader include " + id, e);
        }
    }

    /** @return the rewritten source, empty when the anchor is missing or the source is already empty. */
    private static String replaceOnce(String src, String anchor, String replacement) {
        // The failure sentinel passes straight through, which is what lets a chain of rewrites
        // stop at the first miss.
        if (src.isEmpty()) return src;
        // Only the first occurrence is matched; a later identical line is left as it was.
        int at = src.indexOf(anchor);
        // A missing anchor turns the whole source into "", which patch reads as "leave unpatched".
        if (at < 0) return "";
        // For src "a X b", anchor "X" and replacement "Y", this gives "a Y b"; the anchor itself
        // is dropped, so a replacement that wants to keep the line must repeat it.
        return src.substring(0, at) + replacement + src.substring(at + anchor.length());
    }

    /** Like replaceOnce, but a missing anchor leaves the source as it is. */
    private static String replaceOptional(String src, String anchor, String replacement) {
        // Empty stays empty, so an earlier failed step is not hidden.
        if (src.isEmpty()) return src;
        // Like replaceOnce, only the first occurrence is used.
        int at = src.indexOf(anchor);
        // Unlike replaceOnce, a miss returns the source unchanged, so this rewrite can be skipped
        // without the stage falling back to vanilla.
        if (at < 0) return src;
        // Same splice as replaceOnce.
        return src.substring(0, at) + replacement + src.substring(at + anchor.length());
    }
}
