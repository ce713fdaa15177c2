/*
 * One catalogue file (assets/decocraft/<file>.json, decobenches.json) as Gson reads it: the field
 * names are the JSON keys, so none of them may be renamed. Every type is a plain class with a
 * public no-arg constructor and the default identity equality, since entries key caches; the
 * loader and the renderers assign fields after reading, so none is final. Fields a file leaves out
 * keep their initial value: null for objects and lists (callers read null as "absent", e.g. an
 * action without animations), 0/false for numbers and flags, and the few defaults written below.
 *
 * Tabs: an entry names its creative tabs (keys of groups.json) in "tab", one key or a comma list
 * such as "furniture,kitchen" (the same comma-list form as "loot"); tabList() gives them trimmed,
 * in that order, and is never null.
 * Tools: a tool's "modelswitch" names the script key it triggers (a key of script.modelswitches);
 * without it the tool triggers "tool_modelswitch".
 */
package com.lanvorio.decocraft.common;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonContainer {
    /** Pack of every entry, tool and material in this file; blank means none. */
    public String pack;
    public Entry[] models;
    /** Hitbox-only models, read from assets/decocraft/bounding_boxes/. */
    public Entry[] bounding_boxes;
    public Tool[] tools;
    public Material[] materials;

    /** One catalogue block or item. */
    public static class Entry {
        public String material;
        public String decoref;
        public String model;
        public String name;
        public String type;
        public String pack;
        /** Creative tab keys, one or a comma list. */
        public String tab;
        public boolean hidden;
        public float scale;
        public int lighting;
        public boolean transparency;
        public Script script;
        public String default_animation;
        public boolean rotatable;
        public boolean mirror;
        public boolean above_water;
        public boolean passable;
        public boolean bouncy;
        public boolean roof;
        public boolean glow;
        public boolean rest_on_below;
        public boolean displayable;
        public String connects;
        public String connects_sides;
        public boolean connects_solid;
        public String connect_switch;
        public String shape;
        /** Rule planner of a connecting block (read by ConnectRules). */
        public List<ConnectRule> connect_rules;
        /** Piece planner of a connecting block (read by ConnectShapes). */
        public ConnectShapeSet connect_shapes;
        public String loot;
        public String water_form;
        public String land_form;
        public String legacy_lit_of;
        public String blueprint;
        public List<String> replaces;
        public String[] structures;
        public boolean instant;
        public String vehicle;
        public Composite composite;
        public FlipBook flipbook;
        public Music music;
        public Dance dance;
        public Belt belt;
        public TablePlay table_play;
        public PlayerPoses player_poses;
        public List<String> seat_pose;
        public Map<String, String> state_sounds;
        public List<Overlay> overlays;
        public float blend;
        public Stack stack;
        public Damage damage;
        public Rack rack;
        public float rack_offset;
        public List<String> chain_models;
        public List<String> chain_materials;
        public String chain_pattern;
        public float[] crafting_color;
        public String raw_material;
        public String raw_material_name;
        public Map<String, Integer> fuel;
        public Map<String, Integer> ingredients;
        public Boolean decompose_deco;
        public String gui;
        public Boolean emissive;
        public Boolean pbr;
        public String light_color;
        /** Texture per texture slot of the model; null elements keep the model's own. */
        public List<String> materials;

        /** The tab keys of "tab", trimmed, blanks dropped; empty when there is none. */
        public List<String> tabList() {
            List<String> tabs = new ArrayList<>();
            if (tab != null) for (String t : tab.split(",")) if (!t.isBlank()) tabs.add(t.trim());
            return tabs;
        }

        public boolean hasTab(String key) {
            return tabList().contains(key);
        }
    }

    /** What an entry does when used, placed, sat on, timed or switched. */
    public static class Script {
        public Action on_use;
        public Action shift_on_use;
        public Action on_sit;
        public Action on_stand;
        public Action added;
        public Action trigger;
        /** Ticks between trigger runs; 0 never fires. */
        public int counter;
        public Action at_time;
        /** Day time at which at_time fires; negative (the default) never. */
        public long time = -1;
        public long time_every;
        public Action animation_end;
        public Action animation_start;
        public Action tool_modelswitch;
        public Map<String, Action> modelswitches;
        public int light;
        public float seat_reach;
        public String ambient_sound;
        /** Read by the particle code. */
        public JsonElement particles;

        /** The action for a tool's switch key, or null when the script has none. */
        public Action modelSwitch(String key) {
            if ("tool_modelswitch".equals(key)) return tool_modelswitch;
            return modelswitches == null ? null : modelswitches.get(key);
        }
    }

    public static class Action {
        /** Id of the block this one turns into. */
        public String link;
        public boolean toggle_light;
        public String sound;
        public List<Sound> sounds;
        public List<Animation> animations;
        /** [width, height] of a storage grid. */
        public int[] storage;
        public List<Give> give;
        /** Read by the music player. */
        public JsonElement song;
        public JsonElement note;
    }

    /** A transition between two animations of the model. */
    public static class Animation {
        public String from;
        public String to;
        public int[] repeat;
        public boolean wait;
        public String message;
    }

    public static class Sound {
        public String sound;
        public String from;
        public String to;
        public boolean loop;
    }

    /** An item prize. */
    public static class Give {
        public String item;
        public int[] count;
        public float chance = 1f;
        public String from;
        public int[] spots;
    }

    public static class Composite {
        public String model;
        public String texture;
        public String during;
        public boolean transparency;
    }

    /** An animated texture: a vertical strip of frames. */
    public static class FlipBook {
        public int frametime;
        public int images;
        public boolean blend;
    }

    public static class Music {
        public Held held;
        public float seat_reach;
        public Action seated_use;
        public float stand_back;
        public boolean stand_play;
        /** Played with drum sticks: the player holds a pair, each struck at the keys on its side. */
        public boolean drum_sticks;
    }

    /** The model a player carries while playing. */
    public static class Held {
        public String model;
    }

    public static class PlayerPoses {
        public Map<String, float[]> stands;
        /** Read by the player pose code. */
        public Map<String, JsonElement> poses;
        public String leave;
        public float lock;
        public Map<String, float[]> front_hand;
        public Map<String, float[]> back_hand;
    }

    /** One rule of a ruled connecting block; the sides are in the block's own frame. */
    public static class ConnectRule {
        public String model;
        /** Quarter turns clockwise on top of the block's facing; may be negative. */
        public int turn;
        /** Sides that must (or, after '!', must not) be joined, e.g. "ns!e". */
        public String joined;
        /** Sides that must (or must not) be solid. */
        public String solid;
    }

    public static class ConnectShapeSet {
        public ConnectPiece[] pieces;
        /** Groups that may join this block from above. */
        public String[] covered_by;
        public boolean corner_is_end;
    }

    /** A piece: its variant models and the joined sides it fits, in its own frame. */
    public static class ConnectPiece {
        public List<String> models;
        public String joined;
    }

    /** A parking rack for vehicles. */
    public static class Rack {
        public float[][] slots;
        public float heading;
        public String[] kinds;
        public float reach;
        public float pull;
    }

    public static class Overlay {
        public String animation;
        public String during;
    }

    public static class TablePlay {
        public float reach;
    }

    public static class Stack {
        /** Read by the stacking code. */
        public JsonElement with;
    }

    /** Keys are added by the dance code that reads them. */
    public static class Dance {
        /** The music track played while dancing (a sound file the client plays). */
        public String track;
        public float volume = 1f;
        /** Seconds a dance lasts; 0 lasts until stopped. */
        public float length;
        /** Beats per minute: the speakers pulse and send their particle on each beat. */
        public float bpm = 120f;
        /** Particle the speakers send on each beat; null sends none. */
        public String particle;
    }

    /** Keys are added by the belt code that reads them. */
    public static class Belt {
        /** Blocks per second the belt carries what stands on it. */
        public float speed = 1f;
        /** Animation during which the belt runs ("a|b" for several); null runs always. */
        public String during;
    }

    /** Keys are added by the damage code that reads them. */
    public static class Damage {
        /** Health taken per hit, in half hearts. */
        public float amount = 1f;
    }

    /** A raw material item. */
    public static class Material {
        public String id;
        public String name;
        public String model;
        public String texture;
        public String pack;
        /** Item art name under textures/item/, shown by the bench in place of the item model. */
        public String icon;
    }

    /** A tool item that switches block models. */
    public static class Tool {
        public String id;
        public String name;
        public String pack;
        public String modelswitch;
        public String particles;
        public String structure_particles;
        public List<String> structure_tabs;
        public String sound;
        public float[] crafting_color;
        public String material;

        /** The script key this tool triggers. */
        public String switchKey() {
            return modelswitch == null || modelswitch.isBlank() ? "tool_modelswitch" : modelswitch.trim();
        }
    }
}
