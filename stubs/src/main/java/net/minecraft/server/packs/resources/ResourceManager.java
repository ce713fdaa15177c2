// Stand-in for Minecraft's ResourceManager: the client resources, read from assets/<namespace>/ on the class path, then (for getResource) from the client's packs below them.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ResourceManager {
    private final ClassLoader loader = ResourceManager.class.getClassLoader();
    /** The client's packs of the last reload, below the mods' own resources. */
    private List<PackResources> packs = List.of();

    private static String location(Identifier id) {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = loader.getResource(location(id));
        if (url != null) return Optional.of(new Resource(id.getNamespace(), url::openStream));
        for (PackResources pack : packs) {
            IoSupplier<InputStream> in = pack.getResource(PackType.CLIENT_RESOURCES, id);
            if (in != null) return Optional.of(new Resource(pack.location().id(), in));
        }
        return Optional.empty();
    }

    public void setPacks(List<PackResources> packs) { this.packs = packs; }

    /**
     * This stub reads only the class path and ignores the client packs, unlike Minecraft, whose
     * open finds the file in any loaded pack and throws FileNotFoundException only when none has
     * it.
     */
    public InputStream open(Identifier id) throws IOException {
        InputStream in = loader.getResourceAsStream(location(id));
        if (in == null) throw new FileNotFoundException(id.toString());
        return in;
    }

    /** Every file under assets/<namespace>/<path>/ whose identifier passes the filter, sorted by identifier. */
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        // This stub lists only class-path roots, not the client packs, unlike Minecraft, which
        // lists every loaded pack; where two roots hold one identifier, putIfAbsent keeps the
        // first root found.
        Map<Identifier, Resource> out = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            for (URL root : Collections.list(loader.getResources("assets"))) {
                Path assets = toPath(root.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(path);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(f -> {
                                String rel = ns.relativize(f).toString().replace('\\', '/');
                                Identifier id = Identifier.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), rel);
                                if (filter.test(id)) out.putIfAbsent(id, new Resource(id.getNamespace(), () -> Files.newInputStream(f)));
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static Path toPath(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) return Path.of(uri);
        try {
            return FileSystems.getFileSystem(uri).provider().getPath(uri);
        } catch (FileSystemNotFoundException e) {
            return FileSystems.newFileSystem(uri, Map.of()).provider().getPath(uri);
        }
    }
}
