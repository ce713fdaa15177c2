/*
 * Checks the generated decocraft pack that the running host server exposes in its pack repository.
 * Each test finds the pack by scanning the available packs for one whose open() yields a
 * DynamicDecocraftPack, then reads files as JSON through the shared json helper. The first test
 * lists six folders under every pack type and checks each listing against a direct lookup, then
 * checks a chair's block state, name and loot table, and that every model a block state names is
 * listed. The other tests check that some names have no item files, that item textures are shipped
 * and that item keys are named; the last two read through the client's resource manager.
 */
package com.lanvorio.decocraft.resources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.HostStart;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import org.junit.jupiter.api.Test;

class DynamicDecocraftPackTest {

    @Test
    void theServersPackRepositoryHasTheGeneratedPackAndEveryListedPathAnswersWithTheSameFile() throws IOException {
        // The filter opens each pack only to test its type, and the chosen pack is opened again
        // below; orElseThrow fails the test when no such pack is registered.
        Pack pack = HostStart.HOST.server.getPackRepository().getAvailablePacks().values().stream()
                .filter(p -> p.open() instanceof DynamicDecocraftPack).findFirst().orElseThrow();
        PackResources resources = pack.open();
        // Keyed by identifier alone, so a path listed under more than one pack type keeps the
        // bytes read last.
        Map<Identifier, byte[]> listed = new LinkedHashMap<>();
        for (PackType type : PackType.values())
            for (String folder : List.of("lang", "blockstates", "models", "items", "tags", "loot_table"))
                resources.listResources(type, "decocraft", folder, (id, supplier) -> {
                    try (InputStream in = supplier.get()) {
                        byte[] bytes = in.readAllBytes();
                        listed.put(id, bytes);
                        try (InputStream again = resources.getResource(type, id).get()) {
                            assertArrayEquals(bytes, again.readAllBytes(), id.toString());
                        }
                    } catch (IOException e) {
                        // The lambda given to listResources cannot throw a checked IOException, so
                        // it is wrapped with the id as the message.
                        throw new AssertionError(id.toString(), e);
                    }
                });

        // These lookups assume the file was listed; a missing entry gives json null bytes, and the
        // String constructor then throws instead of asserting.
        JsonObject chairStates = json(listed.get(Identifier.fromNamespaceAndPath("decocraft", "blockstates/chair.json")));
        // Only some variant key has to mention facing=east, so other properties in the same key
        // still pass.
        assertTrue(chairStates.getAsJsonObject("variants").keySet().stream().anyMatch(k -> k.contains("facing=east")));
        assertEquals("Chair", json(listed.get(Identifier.fromNamespaceAndPath("decocraft", "lang/en_us.json"))).get("block.decocraft.chair").getAsString());
        // The whole loot table is compared as text, so the block id may sit anywhere in it.
        String loot = json(listed.get(Identifier.fromNamespaceAndPath("decocraft", "loot_table/blocks/chair.json"))).toString();
        assertTrue(loot.contains("\"decocraft:chair\""), loot);
        assertNotNull(resources.getRootResource("pack.mcmeta"));
        // Every model a listed block state draws is listed too, a door's mirrored twins included.
        for (var states : listed.entrySet())
            if (states.getKey().getPath().startsWith("blockstates/"))
                for (var variant : json(states.getValue()).getAsJsonObject("variants").entrySet()) {
                    // Each variant must be an object with a model string; a model of
                    // decocraft:block/chair must be listed as decocraft:models/block/chair.json.
                    Identifier model = Identifier.parse(variant.getValue().getAsJsonObject().get("model").getAsString());
                    assertTrue(listed.containsKey(model.withPath("models/" + model.getPath() + ".json")), model + " of " + states.getKey());
                }
    }

    @Test
    void namesWithNoItemHaveNoItemDefinition() {
        // Opening happens once in map, so the object that passed the filter is the one queried.
        PackResources resources = HostStart.HOST.server.getPackRepository().getAvailablePacks().values().stream()
                .map(Pack::open).filter(p -> p instanceof DynamicDecocraftPack).findFirst().orElseThrow();
        // A null from getResource, rather than a supplier, is how an absent file shows.
        for (String path : List.of("items/ghost_sofa.json", "models/item/ghost_sofa.json", "items/kinds_door_open.json"))
            assertNull(resources.getResource(PackType.CLIENT_RESOURCES, Identifier.fromNamespaceAndPath("decocraft", path)), path);
    }

    @Test
    void everyItemDrawnFromAnItemModelHasItsTextureShipped() throws IOException {
        // The client's resource manager merges all loaded packs, so models and textures here may
        // come from shipped files as well as the generated pack.
        var resources = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        for (Identifier id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()) {
            if (!"decocraft".equals(id.getNamespace())) continue;
            String model = json(resources.getResource(id.withPath("items/" + id.getPath() + ".json")).orElseThrow().open().readAllBytes())
                    .getAsJsonObject("model").get("model").getAsString();
            // Items drawn from any model outside decocraft:item/, such as a block model, are
            // skipped, since only these are checked for a layer0 texture.
            if (!model.startsWith("decocraft:item/")) continue;
            // For example, model decocraft:item/lamp is read from decocraft:models/item/lamp.json,
            // and a layer0 of decocraft:item/lamp must exist as decocraft:textures/item/lamp.png.
            String layer = json(resources.getResource(file(model, "models/", ".json")).orElseThrow().open().readAllBytes())
                    .getAsJsonObject("textures").get("layer0").getAsString();
            assertTrue(resources.getResource(file(layer, "textures/", ".png")).isPresent(), id + " draws " + layer);
        }
    }

    @Test
    void everyItemIsNamedInTheGeneratedOrTheShippedLanguageFile() throws IOException {
        PackResources pack = HostStart.HOST.server.getPackRepository().getAvailablePacks().values().stream()
                .map(Pack::open).filter(p -> p instanceof DynamicDecocraftPack).findFirst().orElseThrow();
        Identifier lang = Identifier.fromNamespaceAndPath("decocraft", "lang/en_us.json");
        JsonObject names = json(pack.getResource(PackType.CLIENT_RESOURCES, lang).get().readAllBytes());
        // The resource manager's en_us.json entries are added over the generated names, replacing
        // any key both define.
        json(net.minecraft.client.Minecraft.getInstance().getResourceManager().open(lang).readAllBytes()).entrySet().forEach(e -> names.add(e.getKey(), e.getValue()));
        for (var item : net.minecraft.core.registries.BuiltInRegistries.ITEM)
            if (item.getName(new net.minecraft.world.item.ItemStack(item)).getContents() instanceof net.minecraft.network.chat.TranslatableContents t && t.key().startsWith("item.decocraft."))
                assertTrue(names.has(t.key()), t.key());
        assertTrue(names.has("container.decobench"));
    }

    /**
     * Example: file("decocraft:item/lamp", "textures/", ".png") gives
     * decocraft:textures/item/lamp.png; an id without a namespace parses as minecraft.
     */
    private static Identifier file(String id, String folder, String suffix) {
        Identifier parsed = Identifier.parse(id);
        return Identifier.fromNamespaceAndPath(parsed.getNamespace(), folder + parsed.getPath() + suffix);
    }

    private static JsonObject json(byte[] bytes) {
        // Bytes are decoded as UTF-8, and getAsJsonObject throws when the top level is not an
        // object.
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
