/*
 * Shows a consent screen for a server's scan challenge and runs the PC scanner only after the
 * player clicks accept. The accept button starts ScannerRunner.run on a background thread, and its
 * status and phase callbacks write volatile fields that each frame reads to draw the status line.
 * A FAILED phase re-enables accept on the client thread so the player can retry. A SUBMITTED phase
 * closes the screen two seconds later and also lets Escape close it. The other button drops the
 * server connection instead.
 */
package dev.brabevia.trollacmod.screen;

import dev.brabevia.trollacmod.net.ChallengePayload;
import dev.brabevia.trollacmod.scan.ScannerRunner;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Forced consent before the PC scanner runs. */
@Environment(EnvType.CLIENT)
public final class GateScreen extends class_437 {

    /**
     * Checked by ScannerRunner.supported in init and passed unchanged to ScannerRunner.run.
     */
    private final ChallengePayload challenge;
    private final UUID player;
    /**
     * Volatile because the scanner callback writes it from the background thread while render
     * reads it each frame; while empty, no status line is drawn.
     */
    private volatile String status = "";
    /**
     * Null until the first phase callback; the accept button may be enabled only while this is
     * null or FAILED.
     */
    private volatile ScannerRunner.Phase phase;
    /**
     * Replaced each time init runs, so the lambdas in start and the FAILED callback always reach
     * the current button.
     */
    private class_4185 accept;

    public GateScreen(ChallengePayload challenge, UUID player) {
        super(class_2561.method_43470("Anti-cheat check required"));
        this.challenge = challenge;
        this.player = player;
    }

    @Override
    protected void method_25426() {
        // Both buttons are 150 wide, 40 below centre, with a 10 px gap; for width 400, cx is 200,
        // so accept spans 45–195 and disconnect spans 205–355.
        int cx = field_22789 / 2;
        int y = field_22790 / 2 + 40;
        boolean ok = ScannerRunner.supported(challenge);

        accept = method_37063(class_4185.method_46430(
                class_2561.method_43470(ok ? "I agree – run scanner" : "Not available on this OS"),
                b -> start()).method_46434(cx - 155, y, 150, 20).method_46431());
        // Stays disabled while a scan runs or after it was submitted, so re-running this init cannot
        // start a second scan; after FAILED it is on again, as in start(). It is also disabled when
        // the challenge is unsupported.
        accept.field_22763 = ok && (phase == null || phase == ScannerRunner.Phase.FAILED);

        method_37063(class_4185.method_46430(class_2561.method_43470("Disconnect"), b -> {
            // Drop the connection to the server
            if (field_22787 != null && field_22787.method_1562() != null) {
                // Skipped when there is no client or no network handler, so the click then does
                // nothing.
                field_22787.method_1562().method_48296().method_10747(class_2561.method_43470("Declined anti-cheat check"));
            }
        }).method_46434(cx + 5, y, 150, 20).method_46431());
    }

    private void start() {
        // Disabled at once on the click, before the async task starts, so a second click cannot
        // start a second scan.
        accept.field_22763 = false;
        // Runs on the common pool so the scan never blocks rendering; both callbacks are therefore
        // called off the client thread.
        CompletableFuture.runAsync(() ->
                ScannerRunner.run(challenge, player,
                        text -> status = text,
                        p -> {
                            phase = p;
                            if (p == ScannerRunner.Phase.FAILED && field_22787 != null) {
                                // The button flag is changed through the client's executor rather
                                // than directly from the scanner thread.
                                field_22787.execute(() -> accept.field_22763 = true);
                            }
                            if (p == ScannerRunner.Phase.SUBMITTED && field_22787 != null) {
                                // close this screen shortly after the result was submitted
                                CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS).execute(() ->
                                        field_22787.execute(() -> {
                                            // If the player has already left this screen within
                                            // the two seconds, nothing is closed.
                                            if (field_22787.field_1755 == this) {
                                                method_25419();
                                            }
                                        }));
                            }
                        }));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = field_22789 / 2;
        // Text starts 95 above centre and each of the seven lines moves down 12, so the last lands
        // at centre minus 11, above the status at plus 5 and the buttons at plus 40.
        int y = field_22790 / 2 - 95;
        ctx.method_27534(field_22793, field_22785, cx, y, 0xFFFFAA00);

        String[] lines = {
                "This server's anti-cheat flagged your account and requires a PC scan.",
                "1. The TrollAC scanner checks running programs and your Minecraft/Download folders",
                "   for known cheat software, and checks Minecraft itself for injected code.",
                "2. LIVE: while you stay on THIS server it keeps checking programs and Minecraft",
                "   every 10 s (no file scan). It stops when you disconnect or close the game.",
                "3. Your OS will ask for admin/root rights. This server requires them to play.",
                "Results go to the server's anti-cheat website only. It never runs on other servers."
        };
        for (String line : lines) {
            y += 12;
            ctx.method_27534(field_22793, class_2561.method_43470(line), cx, y, 0xFFCCCCCC);
        }

        if (!status.isEmpty()) {
            // Red on FAILED, green on SUBMITTED, yellow for any other phase, including null.
            int color = phase == ScannerRunner.Phase.FAILED ? 0xFFFF5555
                    : phase == ScannerRunner.Phase.SUBMITTED ? 0xFF55FF55 : 0xFFFFFF55;
            ctx.method_27534(field_22793, class_2561.method_43470(status),
                    cx, field_22790 / 2 + 5, color);
        }
    }

    @Override
    public boolean method_25422() {
        // Escape only closes the screen once the scan was submitted
        return phase == ScannerRunner.Phase.SUBMITTED;
    }
}
