package dev.brabevia.trollacmod.scan;

import dev.brabevia.trollacmod.TrollACMod;
import dev.brabevia.trollacmod.net.ChallengePayload;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

/**
 * Downloads + runs the hosted TrollAC-Scanner for the strict gate.
 *
 * <p>The binary is only executed after its SHA-256 matches the hash sent with the challenge.
 */

@Environment(EnvType.CLIENT)
public final class ScannerRunner {

    @Environment(EnvType.CLIENT)
    public enum Phase { DOWNLOADING, VERIFYING, SCANNING, SUBMITTED, FAILED }

    private ScannerRunner() {}

    /**
     * The scanner child launched with {@code --live}. It is stopped on leaving the server or
     * exiting the game. Single slot – a new run replaces the previous child.
     */
    private static volatile Process live;

    public static void stopLive() {
        Process p = live;
        live = null;
        if (p == null) return;
        p.descendants().forEach(ProcessHandle::destroy);
        p.destroy();
    }

    /** True when the server offers a scanner download for this OS. */
    public static boolean supported(ChallengePayload c) {
        return switch (class_156.method_668()) {
            case field_1133 -> !c.winUrl().isEmpty();
            case field_1135 -> !c.linuxUrl().isEmpty();
            default -> false;
        };
    }

    /**
     * Blocking: downloads (if needed), verifies, runs the scanner live.
     * Calls status(text) / phase(phase) on the calling thread.
     */
    public static void run(ChallengePayload c, java.util.UUID player,
                    java.util.function.Consumer<String> status,
                    java.util.function.Consumer<Phase> phase) {
        try {
            boolean windows = class_156.method_668() == class_156.class_158.field_1133;
            String url = windows ? c.winUrl() : c.linuxUrl();
            String sha = windows ? c.winSha256() : c.linuxSha256();
            if (!url.startsWith("https://") && !url.startsWith("http://")) throw new IllegalStateException("bad scanner url");
            if (!sha.matches("[0-9a-f]{64}")) throw new IllegalStateException("no scanner hash from server");

            Path dir = FabricLoader.getInstance().getConfigDir().resolve("trollac");
            Files.createDirectories(dir);
            Path exe = dir.resolve(windows ? "TrollAC-Scanner.exe" : "trollac-scanner");

            // Cached binary is reused only after hash re-verification.
            if (!Files.exists(exe) || !sha.equals(sha256(exe))) {
                phase.accept(Phase.DOWNLOADING);
                status.accept("Downloading scanner …");
                HttpClient http = HttpClient.newBuilder()
                        .connectTimeout(java.time.Duration.ofSeconds(10))
                        .followRedirects(HttpClient.Redirect.NORMAL).build();
                HttpResponse<InputStream> r = http.send(
                        HttpRequest.newBuilder(URI.create(url))
                                .timeout(java.time.Duration.ofSeconds(120)).build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                if (r.statusCode() != 200) {
                    r.body().close();
                    throw new IllegalStateException("download HTTP " + r.statusCode());
                }
                Path tmp = Files.createTempFile(dir, "scanner", ".part");
                try (InputStream in = r.body()) {
                    Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                }
                phase.accept(Phase.VERIFYING);
                if (!sha.equals(sha256(tmp))) {
                    Files.deleteIfExists(tmp);
                    throw new SecurityException("scanner hash mismatch – refusing to run it");
                }
                Files.move(tmp, exe, StandardCopyOption.REPLACE_EXISTING);
                exe.toFile().setExecutable(true);
            }

            phase.accept(Phase.SCANNING);
            status.accept("Scanning your PC … (this can take a minute)");
            // Relaunching replaces any previous watchdog.
            stopLive();
            Process proc = new ProcessBuilder(List.of(
                    exe.toString(), "--accept-tos", "--quiet", "--no-report",
                    "--gate-url", c.submitUrl(), "--gate-ticket", c.gateTicket(),
                    // The player this gate ticket is bound to.
                    "--uuid", player.toString(),
                    // Pid of the game client this scanner was launched from.
                    "--mc-pid", Long.toString(ProcessHandle.current().pid()),
                    // Live-monitor mode.
                    "--live", "--live-interval", "10",
                    "--elevate"
            )).redirectErrorStream(true).start();

            // Wait up to ten minutes for the submission; afterwards the live child keeps running.
            live = proc;
            boolean submitted = false;
            long deadline = System.currentTimeMillis() + 600_000;
            // A scanner that stays silent (e.g. at the elevation prompt) is stopped at the deadline,
            // which ends the blocking read below.
            CompletableFuture<Void> timeout = CompletableFuture.runAsync(() -> {
                proc.descendants().forEach(ProcessHandle::destroy);
                proc.destroy();
            }, CompletableFuture.delayedExecutor(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
            java.io.BufferedReader out = new java.io.BufferedReader(
                    new java.io.InputStreamReader(proc.getInputStream()));
            try {
                String line;
                while (System.currentTimeMillis() < deadline && (line = out.readLine()) != null) {
                    if (line.contains("declined")) {
                        status.accept("Continuing without admin rights …");
                    }
                    // Flatpak launchers need an override that the player has to run themselves.
                    if (line.contains("flatpak override")) {
                        status.accept("Flatpak launcher: run in a terminal: flatpak override "
                                + "--user --talk-name=org.freedesktop.Flatpak org.prismlauncher.PrismLauncher");
                        TrollACMod.LOGGER.warn(line);
                    }
                    if (line.contains("Results submitted")) {
                        submitted = true;
                        break;
                    }
                }
                if (submitted) {
                    // Leave the child running: drain its output in a background thread so it never
                    // blocks on a full pipe buffer.
                    Thread drain = new Thread(() -> {
                        try { while (out.readLine() != null) { /* drain */ } }
                        catch (Exception ignored) { /* pipe closed */ }
                    }, "TrollAC-live");
                    drain.setDaemon(true);
                    drain.start();
                }
            } finally {
                timeout.cancel(false);
                // Once submitted the drain thread owns the reader: closing it here would wait on its read.
                if (!submitted) out.close();
            }
            if (!submitted) {
                // Exited (or timed out) before reporting – treat as failure, stop the child.
                // Its output can end just before its exit is seen: wait a moment for the exit code.
                int code = System.currentTimeMillis() < deadline && proc.waitFor(1, TimeUnit.SECONDS)
                        ? proc.exitValue() : -1;
                stopLive();
                if (code == 3) throw new IllegalStateException("could not reach the website");
                throw new IllegalStateException(code == -1 ? "scanner timed out"
                        : "scanner exited with code " + code);
            }
            phase.accept(Phase.SUBMITTED);
            status.accept("Scan submitted. Live anti-cheat runs until you leave this server.");
        } catch (Exception e) {
            phase.accept(Phase.FAILED);
            status.accept("Scan failed: " + e.getMessage());
        }
    }

    static String sha256(Path p) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(p)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
