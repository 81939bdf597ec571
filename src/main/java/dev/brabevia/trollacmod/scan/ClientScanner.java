/*
 * Stateless helpers run from the challenge receiver off the client thread. scan walks the loaded
 * mods, known class names, the JVM input arguments and folder names in the game and home
 * directories, and collects Findings. Severity 3 marks mod, asset and class hits; 2 marks agents
 * and game-dir folders; 1 marks home-dir folders. modList builds the separate id@version list that
 * is sent with the findings.
 */
package dev.brabevia.trollacmod.scan;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/**
 * In-process scan of the running Minecraft client.
 *
 * <p>Checks loaded mods, known cheat classes/assets, java and native agents in the JVM arguments
 * and cheat folders in {@code .minecraft} and the home directory.
 */
@Environment(EnvType.CLIENT)
public final class ClientScanner {

    @Environment(EnvType.CLIENT)
    public record Finding(int severity, String text) {
        /**
         * Serialized as "severity:text", e.g. "3:cheat mod: wurst"; the receiver joins these with
         * newlines.
         */
        @Override public String toString() { return severity + ":" + text; }
    }

    /**
     * Compared against the lowercased mod id, so entries must stay lowercase.
     */
    private static final Set<String> CHEAT_MOD_IDS = Set.of(
            "meteor-client", "wurst", "liquidbounce", "aristois", "impact", "bleachhack",
            "future", "rusherhack", "thunderhack", "boze", "inertia", "prestige", "lambda",
            "kami", "kamiblue", "salhack", "konas", "phobos", "3arthh4ck", "coffee",
            "atomic", "nhack", "freecam-cheat", "xaeroplus-cheat");

    /**
     * Each path is looked up inside every loaded mod's own files via findPath.
     */
    private static final Set<String> CHEAT_ASSET_DIRS = Set.of(
            "assets/meteor-client", "assets/wurst", "assets/liquidbounce",
            "assets/aristois", "assets/thunderhack");

    private static final Set<String> CHEAT_CLASSES = Set.of(
            "meteordevelopment.meteorclient.MeteorClient",
            "net.wurstclient.WurstClient",
            "net.ccbluex.liquidbounce.LiquidBounce",
            "me.zeroeightsix.kami.KamiMod",
            "org.rusherhack.client.RusherHack",
            "thunder.hack.ThunderHack",
            "dev.boze.client.Boze");

    /**
     * Each name is resolved under both the game directory and the home directory; the match is as
     * case-sensitive as the file system.
     */
    private static final String[] CHEAT_FOLDERS = {
            "meteor-client", "wurst", "LiquidBounce", "aristois",
            "rusherhack", "thunderhack", "boze", "future", ".vape"
    };

    private ClientScanner() {}

    /**
     * Snapshot of the player's mod list ({@code id@version}).
     */
    public static List<String> modList() {
        List<String> out = new ArrayList<>();
        for (ModContainer m : FabricLoader.getInstance().getAllMods()) {
            String id = m.getMetadata().getId();
            // skip Fabric's own modules; fabric-api itself stays listed.
            if (id.startsWith("fabric-") && !id.equals("fabric-api")) continue;
            out.add(id + "@" + m.getMetadata().getVersion().getFriendlyString());
        }
        return out;
    }

    public static List<Finding> scan() {
        List<Finding> f = new ArrayList<>();

        FabricLoader loader = FabricLoader.getInstance();
        for (ModContainer m : loader.getAllMods()) {
            String id = m.getMetadata().getId().toLowerCase(Locale.ROOT);
            String name = m.getMetadata().getName().toLowerCase(Locale.ROOT);
            // An id hit skips the name check, so a mod is not reported twice for the same cause.
            // The asset loop below still runs for every mod, so one mod can add several findings.
            if (CHEAT_MOD_IDS.contains(id)) {
                f.add(new Finding(3, "cheat mod: " + id));
            } else if (name.contains("meteor client") || name.contains("wurst") || name.contains("liquidbounce")) {
                // id renamed but display name unchanged
                f.add(new Finding(3, "cheat mod (renamed id): " + id + " / "
                        + m.getMetadata().getName()));
            }
            for (String dir : CHEAT_ASSET_DIRS) {
                if (m.findPath(dir).isPresent()) {
                    f.add(new Finding(3, "cheat assets " + dir + " inside mod " + id));
                }
            }
        }

        ClassLoader cl = ClientScanner.class.getClassLoader();
        for (String c : CHEAT_CLASSES) {
            try {
                // initialize=false finds the class without running its static initializer. Any
                // Throwable, including ClassNotFoundException, counts as absent.
                Class.forName(c, false, cl);
                f.add(new Finding(3, "cheat class loaded: " + c));
            } catch (Throwable ignored) {
                // absent
            }
        }

        // Java agents and native agents/debuggers on the JVM command line.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // A -javaagent is skipped when its text contains idea_rt, jetbrains or lwjgl; only
            // jdwp is flagged among -agentlib options.
            String lower = arg.toLowerCase(Locale.ROOT);
            if (lower.startsWith("-javaagent:")
                    && !lower.contains("idea_rt") && !lower.contains("jetbrains")
                    && !lower.contains("lwjgl")) {
                f.add(new Finding(2, "java agent: " + truncate(arg)));
            }
            if (lower.startsWith("-agentpath:") || lower.startsWith("-agentlib:jdwp")) {
                f.add(new Finding(2, "native agent / debugger: " + truncate(arg)));
            }
        }

        Path game = loader.getGameDir();
        // Falls back to "." when user.home is unset.
        Path home = Path.of(System.getProperty("user.home", "."));
        for (String folder : CHEAT_FOLDERS) {
            if (Files.isDirectory(game.resolve(folder))) {
                f.add(new Finding(2, "cheat folder in .minecraft: " + folder));
            }
            if (Files.isDirectory(home.resolve(folder))) {
                f.add(new Finding(1, "cheat folder in home: " + folder));
            }
        }

        // Empty when nothing matched; order follows the checks above.
        return f;
    }

    /** Input args are unbounded; keep individual findings short. */
    private static String truncate(String s) {
        // "-javaagent:" plus a 200-char path keeps only the first 120 chars.
        return s.length() <= 120 ? s : s.substring(0, 120);
    }
}
