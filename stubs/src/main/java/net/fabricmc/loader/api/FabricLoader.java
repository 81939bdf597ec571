package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;

/**
 * Stand-in for Fabric Loader: finds the mods of a game folder (each fabric.mod.json on the class path
 * and in {@code <game>/mods/*.jar}), loads the jars in one class loader and calls the client entrypoints.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final List<String> entrypoints = new ArrayList<>();
    private Path game;

    public static FabricLoader getInstance() { return INSTANCE; }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }

    /**
     * Only mods found by load, without the built-in java, minecraft and fabricloader entries that
     * Fabric Loader lists.
     */
    public Collection<ModContainer> getAllMods() { return mods.values(); }

    public Path getGameDir() { return game; }

    public Path getConfigDir() { return game.resolve("config"); }

    /** Finds the mods of a game folder and calls each client entrypoint. */
    public void load(Path gameDir) {
        try {
            game = gameDir.toAbsolutePath();
            for (URL u : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
                if (u.getProtocol().equals("file")) {
                    Path dir = Path.of(u.toURI()).getParent();
                    add(dir, dir);
                }
            }
            List<URL> jars = new ArrayList<>();
            Path modsDir = game.resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> files = Files.list(modsDir)) {
                    for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        Path root = FileSystems.newFileSystem(jar).getPath("/");
                        if (Files.exists(root.resolve("fabric.mod.json"))) {
                            add(root, jar);
                            jars.add(jar.toUri().toURL());
                        }
                    }
                }
            }
            ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), FabricLoader.class.getClassLoader());
            for (String entrypoint : entrypoints) {
                ((ClientModInitializer) Class.forName(entrypoint, true, loader).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not load the mods", e);
        }
    }

    private void add(Path root, Path origin) throws Exception {
        JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
        String id = json.get("id").getAsString();
        String name = json.has("name") ? json.get("name").getAsString() : id;
        // A repeated id replaces the earlier entry while both sets of entrypoints still run;
        // Fabric Loader stops on duplicate mods.
        mods.put(id, new ModContainer(new ModContainer.Metadata(id, name,
                new ModContainer.Version(json.get("version").getAsString())), root, origin));
        JsonObject points = json.getAsJsonObject("entrypoints");
        if (points != null && points.has("client")) {
            // Only plain string entrypoints are read; Fabric Loader also accepts objects with
            // value and adapter.
            for (JsonElement e : points.getAsJsonArray("client")) entrypoints.add(e.getAsString());
        }
    }
}
