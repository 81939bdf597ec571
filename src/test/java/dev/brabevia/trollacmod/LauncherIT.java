/*
 * Runs the stub game host as a separate java process on a temporary game folder and checks the mod
 * end to end through its console. Tests write commands such as challenge, click, render and
 * /trollac to the process's stdin. A daemon thread copies every output line into a queue, and
 * expect consumes that queue up to the first match, so each check sees only output printed after
 * the previous one. Assertions cover the attest report, screen and colour lines, what the host's
 * website prints, and the scanner processes the game starts. tearDown kills the game and its
 * children.
 */
package dev.brabevia.trollacmod;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in launcher on a game folder holding the built mod jar in mods/, as a player does. */
class LauncherIT {
    /**
     * Relative paths, so the tests assume the project root as working directory and a built stubs
     * jar.
     */
    private static final String STUBS = "stubs/target/trollac-stubs.jar";
    /**
     * Strict tests pass this file's SHA-256 as the expected hash and expect downloads from website
     * + "trollac-scanner" to match it.
     */
    private static final Path SCANNER = Path.of("stubs/site/trollac-scanner");

    /**
     * A fresh game folder for each test; its home subfolder becomes user.home of the game process.
     */
    @TempDir Path dir;
    private Path mods;
    private Path jar;
    private String version;
    /**
     * Stays null when setup fails before launch, which tearDown checks.
     */
    private Process game;
    private PrintWriter input;
    /**
     * Base URL printed by the host at startup; scanner, submit and missing-file URLs are built by
     * appending a path to it.
     */
    private String website;
    /**
     * Filled by the reader thread and drained only by expect, so lines not yet matched wait for
     * the next expect.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    @BeforeEach
    void setUp() throws Exception {
        mods = Files.createDirectories(dir.resolve("mods"));
        // Created up front because the game's user.home points here, and the scan test adds .vape
        // inside it.
        Files.createDirectories(dir.resolve("home"));
        try (Stream<Path> built = Files.list(Path.of("target"))) {
            // Takes the first target/trollac-*.jar; orElseThrow fails setup when the mod has not
            // been built.
            jar = built.filter(p -> p.getFileName().toString().matches("trollac-.*\\.jar")).findFirst().orElseThrow();
        }
        // For example trollac-1.2.0.jar gives 1.2.0, the version the attest report must carry.
        version = jar.getFileName().toString().replaceAll("trollac-(.*)\\.jar", "$1");
    }

    @AfterEach
    void tearDown() {
        if (game == null) return;
        // Children are killed first and gathered while the parent still lives; killing only the
        // game would leave a started scanner running.
        game.descendants().forEach(ProcessHandle::destroyForcibly);
        game.destroyForcibly();
    }

    /** Copies the mod jar into mods/ and starts the game. */
    private void start(String... jvmOptions) throws Exception {
        Files.copy(jar, mods.resolve(jar.getFileName()));
        launch(STUBS, jvmOptions);
    }

    private void launch(String classPath, String... jvmOptions) throws Exception {
        // Pointing user.home into the temp folder keeps the home-folder scan on files the test
        // controls.
        List<String> command = new ArrayList<>(List.of("java", "-Duser.home=" + dir.resolve("home")));
        command.addAll(List.of(jvmOptions));
        // The game folder goes to the launcher as its first argument.
        command.addAll(List.of("-cp", classPath, "stubhost.Launcher", dir.toString(), "0"));
        // stderr is merged so stack traces also reach the queue and show up in expect's failure
        // message.
        game = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush, so each send reaches the game at once instead of sitting in the writer's
        // buffer.
        input = new PrintWriter(game.getOutputStream(), true);
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(game.getInputStream()))
                .lines().forEach(lines::add));
        // Daemon, so a reader blocked on the game's output never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // expect returns every line so far, so the (?s) pattern keeps the text after the last
        // "website: " up to the next whitespace.
        website = expect("website: ").replaceAll("(?s).*website: (\\S+).*", "$1");
        // No command is sent before this line appears.
        expect("TrollAC client ready.");
    }

    private void send(String line) { input.println(line); }

    /** What the game printed up to and including the first line holding text. */
    private String expect(String text) throws InterruptedException {
        StringBuilder seen = new StringBuilder();
        // The 30 seconds apply to each line, not in total; a silent gap that long ends the loop.
        for (String line; (line = lines.poll(30, TimeUnit.SECONDS)) != null; ) {
            seen.append(line).append('\n');
            if (line.contains(text)) return seen.toString();
        }
        // fail is generic in its return type, so the call can stand as this method's String
        // result.
        return fail("no \"" + text + "\" in:\n" + seen);
    }

    private String render() throws InterruptedException {
        send("render");
        return expect("end of screen");
    }

    private String renderUntil(String text) throws InterruptedException {
        // Up to 100 renders 100 ms apart, for text that appears only after background work such as
        // a download or submit.
        for (int i = 0; i < 100; i++) {
            String screen = render();
            if (screen.contains(text)) return screen;
            Thread.sleep(100);
        }
        return fail("never shown: " + text);
    }

    /** A strict-mode challenge for this (Linux) machine. */
    private void gate(String linuxUrl, String sha, String submitUrl) throws InterruptedException {
        // Fields follow ChallengePayload's order: nonce, page, flag, ticket, submit URL, Windows
        // URL and hash, Linux URL and hash; page and the Windows pair are given as "-".
        send("challenge n - false T " + submitUrl + " - - " + linuxUrl + " " + sha);
        expect("screen: GateScreen");
    }

    private static String sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The parts are hashed as one concatenated stream and printed as lowercase hex.
        for (byte[] p : parts) md.update(p);
        return HexFormat.of().formatHex(md.digest());
    }

    private static String scannerSha() throws Exception { return sha256(Files.readAllBytes(SCANNER)); }

    /** A jar of name and content pairs. */
    private static void jar(Path file, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // ISO-8859-1 maps each char to exactly one byte, so the string from emptyClass
                // lands in the jar byte for byte; an odd entry count throws on the last name.
                zip.write(entries[i + 1].getBytes(ISO_8859_1));
            }
        }
    }

    private static String mod(String id, String name) {
        // No entrypoints, so the stub loader lists the mod but runs none of its code.
        return "{\"schemaVersion\":1,\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"version\":\"2.0\"}";
    }

    /** The bytes of an empty public class, as a string of ISO-8859-1 characters. */
    private static String emptyClass(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xCAFEBABE);
        // One int writes minor version 0 followed by major version 52.
        out.writeInt(52);
        // The constant pool count is one more than its four entries: class #1 names Utf8 #2, class
        // #3 names Utf8 #4.
        out.writeShort(5);
        out.writeByte(7);
        out.writeShort(2);
        out.writeByte(1);
        // writeUTF emits a two-byte length followed by modified UTF-8, which is the class file's
        // Utf8 entry layout.
        out.writeUTF(name);
        out.writeByte(7);
        out.writeShort(4);
        out.writeByte(1);
        out.writeUTF("java/lang/Object");
        // Access public and super, this class #1, superclass #3, then zero interfaces, fields,
        // methods and attributes; with no constructor the class can be loaded but not
        // instantiated.
        for (int u2 : new int[] {0x21, 1, 3, 0, 0, 0, 0}) out.writeShort(u2);
        return bytes.toString(ISO_8859_1);
    }

    @Test
    void startsFromModsJarAndAnswersTheChallenge() throws Exception {
        jar(mods.resolve("api.jar"), "fabric.mod.json", mod("fabric-api", "Fabric API"));
        // Both helper mods are installed, yet only fabric-api is expected in the report.
        jar(mods.resolve("net.jar"), "fabric.mod.json", mod("fabric-networking-api-v1", "Networking"));
        start();
        // A challenge with only a nonce and the flag false gives an attest and no screen.
        send("challenge n1 - false - - - - - -");
        String attest = expect("server: end of attest");
        // The expected proof is SHA-256 over the nonce bytes followed by the whole mod jar, so it
        // differs for each nonce.
        String proof = sha256("n1".getBytes(UTF_8), Files.readAllBytes(jar));
        assertTrue(attest.contains("attest nonce=n1 modVersion=" + version + " jarProof=" + proof), attest);
        assertTrue(attest.contains("mod trollac@" + version) && attest.contains("mod fabric-api@2.0"), attest);
        assertFalse(attest.contains("fabric-networking") || attest.contains("finding"), attest);
    }

    @Test
    void jarProofIsDevWhenTheModRunsFromItsClassesFolder() throws Exception {
        // Without a jar in mods/, the mod is found through fabric.mod.json in target/classes on
        // the class path, and jarProof must read dev.
        launch(STUBS + File.pathSeparator + "target/classes");
        send("challenge n2 - false - - - - - -");
        assertTrue(expect("server: end of attest").contains("nonce=n2 modVersion=" + version + " jarProof=dev"));
    }

    @Test
    void scanFindsCheatModsAssetsClassesAgentsAndFolders() throws Exception {
        jar(mods.resolve("w.jar"), "fabric.mod.json", mod("wurst", "W"),
                "net/wurstclient/WurstClient.class", emptyClass("net/wurstclient/WurstClient"));
        jar(mods.resolve("h.jar"), "fabric.mod.json", mod("helper", "Meteor Client Fork"), "assets/thunderhack/a.png", "");
        Files.createDirectories(dir.resolve("meteor-client"));
        Files.createDirectories(dir.resolve("home/.vape"));
        // A debugger agent on a free port, expected as the agent finding below.
        start("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0");
        // The flag true makes the game run the scan and open ScanScreen.
        send("challenge n3 - true - - - - - -");
        String attest = expect("server: end of attest");
        for (String f : List.of("3:cheat mod: wurst", "3:cheat mod (renamed id): helper / Meteor Client Fork",
                "3:cheat assets assets/thunderhack inside mod helper", "3:cheat class loaded: net.wurstclient.WurstClient",
                "2:native agent / debugger: -agentlib:jdwp", "2:cheat folder in .minecraft: meteor-client",
                "1:cheat folder in home: .vape")) {
            assertTrue(attest.contains("server: finding " + f), f + " in:\n" + attest);
        }
        expect("screen: ScanScreen");
        String screen = render();
        assertTrue(screen.contains("\"7 issue(s) found:\""), screen);
        // Splitting with limit -1 counts each occurrence, even one at the very end; four lines in
        // that colour are expected, as many as the findings prefixed 3.
        assertEquals(4, screen.split("color FFFFAAAA", -1).length - 1, screen);
    }

    @Test
    void scanScreenOpensOverTheCurrentOneAndOpensOnlyHttpPages() throws Exception {
        start();
        send("challenge n4 http://page/first true - - - - - -");
        expect("screen: ScanScreen");
        // The second challenge's page has a file: scheme, and its screen opens over the first.
        send("challenge n5 file:///etc/passwd true - - - - - -");
        expect("screen: ScanScreen");
        assertTrue(render().contains("No cheats found"));
        send("click Download");
        send("click Continue");
        // Download on the file: page must print no browser line before Continue brings back the
        // first ScanScreen.
        assertFalse(expect("screen: ScanScreen").contains("browser:"));
        send("click Download");
        // The first screen kept its own http page.
        expect("browser: http://page/first");
        send("click Continue");
        expect("screen: none");
    }

    @Test
    void trollacCommandReopensScanOrGateScreenAndForwardsArguments() throws Exception {
        start();
        // With the flag false the page is stored without a screen; /trollac then opens the scan
        // screen for it.
        send("challenge n6 http://page/x false - - - - - -");
        expect("server: end of attest");
        send("/trollac");
        expect("screen: ScanScreen");
        send("click Download");
        expect("browser: http://page/x");
        // Text after the command name goes to the server unchanged.
        send("/trollac kick me");
        expect("server: command trollac kick me");
        // After a gate challenge, /trollac reopens the gate instead of the scan screen.
        gate("-", "-", "-");
        send("/trollac");
        expect("screen: GateScreen");
    }

    @Test
    void acceptedScanIsSubmittedClosesAndItsLiveScannerEndsWithTheGame() throws Exception {
        start();
        gate(website + "trollac-scanner", scannerSha(), website + "submit");
        send("click I agree");
        send("esc");
        // The gate refuses escape.
        expect("escape refused");
        // The submit request carries ticket T and the player's uuid.
        expect("website: ticket=T&uuid=");
        // Success is shown in green.
        assertTrue(renderUntil("Scan submitted").contains("color FF55FF55"));
        expect("screen: none");
        // Gathered right away, while the scanner is still a child of the game.
        List<ProcessHandle> scanner = game.descendants().toList();
        assertFalse(scanner.isEmpty());
        Thread.sleep(11_000);
        // After 11 seconds the first child must still be running.
        assertTrue(scanner.get(0).isAlive(), "the live scanner outlasts its next check");
        send("quit");
        expect("stopped");
        // Quitting must end each scanner within 5 seconds; get throws TimeoutException otherwise.
        for (ProcessHandle p : scanner) p.onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    void disconnectDropsTheConnectionAndEndsTheLiveScanner() throws Exception {
        start();
        gate(website + "trollac-scanner", scannerSha(), website + "submit");
        send("click I agree");
        expect("screen: none");
        List<ProcessHandle> scanner = game.descendants().toList();
        send("/trollac");
        expect("screen: GateScreen");
        send("click Disconnect");
        expect("disconnected: Declined anti-cheat check");
        // Declining from the reopened gate must end the scanner while the game itself stays up.
        for (ProcessHandle p : scanner) p.onExit().get(5, TimeUnit.SECONDS);
        assertTrue(game.isAlive());
    }

    @Test
    void keptScannerRunsWithoutDownloadWhileItsHashMatches() throws Exception {
        Path kept = Files.createDirectories(dir.resolve("config/trollac")).resolve("trollac-scanner");
        // COPY_ATTRIBUTES keeps the file's permissions, such as its executable bit, on the kept
        // copy.
        Files.copy(SCANNER, kept, StandardCopyOption.COPY_ATTRIBUTES);
        start();
        // The download URL is missing, so this scan can only succeed by running the kept copy
        // whose hash matches.
        gate(website + "missing", scannerSha(), website + "submit");
        send("click I agree");
        renderUntil("Scan submitted");
        Files.writeString(kept, "changed");
        // The kept copy no longer matches, so the scanner is downloaded again and replaces it, as
        // the final hash check shows.
        gate(website + "trollac-scanner", scannerSha(), website + "submit");
        send("click I agree");
        renderUntil("Scan submitted");
        assertEquals(scannerSha(), sha256(Files.readAllBytes(kept)));
    }

    @Test
    void refusedScansShowTheReasonInRedAndEnableAcceptAgain() throws Exception {
        start();
        String scanner = website + "trollac-scanner";
        String submit = website + "submit";
        // Each row holds Linux URL, hash, submit URL and the expected failure reason; port 1 on
        // the local machine is expected to refuse connections.
        String[][] cases = {
                {"ftp://host/scanner", scannerSha(), submit, "bad scanner url"},
                {scanner, "F00", submit, "no scanner hash from server"},
                {scanner, "0".repeat(64), submit, "scanner hash mismatch"},
                {website + "missing", scannerSha(), submit, "download HTTP 404"},
                {scanner, scannerSha(), "http://127.0.0.1:1/", "could not reach the website"}};
        for (String[] c : cases) {
            gate(c[0], c[1], c[2]);
            send("click I agree");
            renderUntil("Scan failed: " + c[3]);
            String screen = render();
            // After a failure the reason is red and the scanner button is active again.
            assertTrue(screen.contains("color FFFF5555") && screen.contains("run scanner] active"), screen);
            if (c[3].equals("scanner hash mismatch")) {
                try (Stream<Path> keptFiles = Files.list(dir.resolve("config/trollac"))) {
                    // A download that fails its hash check must leave nothing in config/trollac.
                    assertEquals(0, keptFiles.count());
                }
            }
        }
        // A "-" Linux URL makes the gate's button read "Not available".
        gate("-", scannerSha(), submit);
        send("click Not available");
        assertTrue(expect("inactive: ").contains("inactive: Not available on this OS"));
    }
}
