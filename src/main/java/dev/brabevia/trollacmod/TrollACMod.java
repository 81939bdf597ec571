/*
 * Registers the challenge and attest payload types and answers each server challenge. The reply
 * holds the scan findings, the mod list and a jar hash salted with the nonce. It is built off the
 * client thread, sent on the client thread, and then a GateScreen or ScanScreen is shown. The
 * challenge receiver writes lastScannerUrl and lastGate, the /trollac command reads them, and a
 * disconnect clears the gate. Both payload types are registered before the receiver and the send
 * that use them.
 */
package dev.brabevia.trollacmod;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.brabevia.trollacmod.net.AttestPayload;
import dev.brabevia.trollacmod.net.ChallengePayload;
import dev.brabevia.trollacmod.scan.ClientScanner;
import dev.brabevia.trollacmod.scan.ScannerRunner;
import dev.brabevia.trollacmod.screen.GateScreen;
import dev.brabevia.trollacmod.screen.ScanScreen;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_7472;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TrollAC client side: answers server challenges, opens the scan screens and forwards
 * {@code /trollac} commands.
 */

@Environment(EnvType.CLIENT)
public final class TrollACMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("TrollAC");

    /**
     * Page shown by a bare /trollac before any challenge has arrived; each challenge overwrites
     * it.
     */
    public static final String DEFAULT_SCANNER_URL = "https://trollac.example/downloads.php";

    /**
     * Written by the challenge receiver and read by the command handler; volatile lets the command
     * see the latest value from another thread.
     */
    private static volatile String lastScannerUrl = DEFAULT_SCANNER_URL;

    /** Latest strict-mode gate, reopened by /trollac. */
    private static volatile ChallengePayload lastGate;

    @Override
    public void onInitializeClient() {
        PayloadTypeRegistry.playS2C().register(ChallengePayload.ID, ChallengePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AttestPayload.ID, AttestPayload.CODEC);

        // The whole reply (incl. the jar self-hash) is prepared off the client thread and sent
        // from the client thread once ready.
        ClientPlayNetworking.registerGlobalReceiver(ChallengePayload.ID, (payload, ctx) -> {
            // Stored before the async work starts, so a /trollac typed while the scan runs already
            // uses the new page.
            lastScannerUrl = payload.scannerPage();
            // Falls back to "?" when no "trollac" container is found.
            String version = FabricLoader.getInstance().getModContainer("trollac")
                    .map(m -> m.getMetadata().getVersion().getFriendlyString())
                    .orElse("?");
            // If the scan or hashing throws inside supplyAsync, the thenAccept stage is skipped:
            // nothing is sent and no screen opens.
            CompletableFuture
                    .supplyAsync(() -> {
                        List<ClientScanner.Finding> findings = ClientScanner.scan();
                        String mods = String.join("\n", ClientScanner.modList());
                        String found = findings.stream()
                                .map(ClientScanner.Finding::toString)
                                .collect(java.util.stream.Collectors.joining("\n"));
                        // The caps match the 16000 and 8000 limits in the AttestPayload codec; a
                        // 20000-char mod list is cut to its first 16000 chars.
                        return new AttestPayload(payload.nonce(), version,
                                cap(mods, 16000), cap(found, 8_000), jarProof(payload.nonce()));
                    })
                    .thenAccept(answer -> ctx.client().execute(() -> {
                        // Checked again when sending, because the reply is ready only later; if
                        // the check fails the reply is dropped but the screen logic still runs.
                        if (ClientPlayNetworking.canSend(AttestPayload.ID)) {
                            ClientPlayNetworking.send(answer);
                        }
                        // The gate takes priority over showScreen. It also needs field_1724 to be
                        // non-null, because its method_5667 result is passed to GateScreen.
                        // lastGate is only stored in this branch.
                        if (payload.gate() && ctx.client().field_1724 != null) {
                            lastGate = payload;
                            ctx.client().method_1507(new GateScreen(payload,
                                    ctx.client().field_1724.method_5667()));
                        } else if (payload.showScreen()) {
                            ctx.client().method_1507(new ScanScreen(ctx.client().field_1755,
                                    payload.scannerPage()));
                        }
                    }));
        });

        // Do not let the live watchdog outlive the play session.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // After this, a bare /trollac falls back to the ScanScreen; lastScannerUrl is kept.
            lastGate = null;
            ScannerRunner.stopLive();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> ScannerRunner.stopLive());

        // Bare "/trollac" reopens the gate or scan screen; "/trollac <args>" is forwarded to the server.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) -> dispatcher.register(
                ClientCommandManager.literal("trollac")
                        .executes(c -> {
                            class_310 mc = class_310.method_1551();
                            // Uses the same choice as the receiver: GateScreen when a gate is
                            // stored and field_1724 exists, otherwise a ScanScreen with a null
                            // first argument and the last page.
                            mc.method_63588(() -> mc.method_1507(lastGate != null && mc.field_1724 != null
                                    ? new GateScreen(lastGate, mc.field_1724.method_5667())
                                    : new ScanScreen(null, lastScannerUrl)));
                            // Brigadier success count; returned even when nothing could be shown.
                            return 1;
                        })
                        .then(ClientCommandManager.argument("args", StringArgumentType.greedyString())
                                .executes(c -> {
                                    class_310 mc = class_310.method_1551();
                                    // With no connection the arguments are silently dropped;
                                    // "/trollac a b" is sent as "trollac a b".
                                    if (mc.method_1562() != null) {
                                        mc.method_1562().method_52787(new class_7472(
                                                "trollac " + StringArgumentType.getString(c, "args")));
                                    }
                                    return 1;
                                }))));

        LOGGER.info("TrollAC client ready.");
    }

    /**
     * SHA-256 over the challenge nonce followed by this mod's jar. Returns "dev" when the mod
     * is not loaded from a jar file and "error" when hashing fails.
     */
    static String jarProof(String nonce) {
        try {
            // orElseThrow and any other failure land in the catch and give "error".
            ModContainer mod = FabricLoader.getInstance().getModContainer("trollac").orElseThrow();
            // Only the first origin path is hashed.
            Path jar = mod.getOrigin().getPaths().get(0);
            // Returns "dev" when the origin is not a regular file, for example a directory of
            // classes.
            if (!Files.isRegularFile(jar)) {
                return "dev";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The nonce comes first, so the same jar gives a different 64-hex-char digest for
            // every nonce; that length fits the codec's 64-char jarProof limit.
            md.update(nonce.getBytes(StandardCharsets.UTF_8));
            // Reads the whole jar into memory at once.
            md.update(Files.readAllBytes(jar));
            return HexFormat.of().formatHex(md.digest());
        } catch (Exception e) {
            return "error";
        }
    }

    private static String cap(String s, int max) {
        // Cuts by char count; cap("abcdef", 4) gives "abcd".
        return s.length() <= max ? s : s.substring(0, max);
    }
}
