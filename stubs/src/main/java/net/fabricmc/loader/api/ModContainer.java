package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/** Stand-in for Fabric Loader's mod container: metadata, where it came from and its files. */
public record ModContainer(Metadata getMetadata, Path root, Path origin) {

    public Origin getOrigin() { return () -> List.of(origin); }

    /** A file or folder inside the mod. */
    public Optional<Path> findPath(String path) { return Optional.of(root.resolve(path)).filter(Files::exists); }

    /** Where the mod was loaded from: its jar or classes folder. */
    public interface Origin { List<Path> getPaths(); }

    public record Metadata(String getId, String getName, Version getVersion) {}

    public record Version(String getFriendlyString) {}
}
