/*
 * Carries one server challenge: the nonce, the scanner page, a showScreen flag, a gate ticket, a
 * submit URL and per-OS download URLs with SHA-256 hashes. The codec writes through write and
 * reads through the constructor lambda. Both must list the nine fields in the same order, because
 * a mismatch would shift every later field. gate() is true only when the ticket string is
 * non-empty.
 */
package dev.brabevia.trollacmod.net;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Server -> client (play): scan challenge.
 *
 * <p>A non-empty {@code gateTicket} opens the blocking GateScreen (strict mode); otherwise only
 * {@code showScreen} controls whether the ScanScreen pops up.
 */
@Environment(EnvType.CLIENT)
public record ChallengePayload(String nonce, String scannerPage, boolean showScreen,
                               String gateTicket, String submitUrl,
                               String winUrl, String winSha256,
                               String linuxUrl, String linuxSha256) implements class_8710 {

    public static final class_8710.class_9154<ChallengePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("trollac", "challenge"));

    /**
     * The read limits are 64 for the nonce, ticket and hashes and 256 for the page and URLs; a
     * field's position decides both its value and its limit.
     */
    public static final class_9139<class_9129, ChallengePayload> CODEC = class_9139.method_56438(
            ChallengePayload::write,
            buf -> new ChallengePayload(buf.method_10800(64), buf.method_10800(256), buf.readBoolean(),
                    buf.method_10800(64), buf.method_10800(256),
                    buf.method_10800(256), buf.method_10800(64),
                    buf.method_10800(256), buf.method_10800(64)));

    private void write(class_2540 buf) {
        buf.method_10814(nonce);
        buf.method_10814(scannerPage);
        // The only non-string field sits third, between scannerPage and gateTicket, matching
        // readBoolean on the read side.
        buf.method_52964(showScreen);
        buf.method_10814(gateTicket);
        buf.method_10814(submitUrl);
        buf.method_10814(winUrl);
        buf.method_10814(winSha256);
        buf.method_10814(linuxUrl);
        buf.method_10814(linuxSha256);
    }

    /** True when a player-bound gate ticket is present -> blocking scan. */
    public boolean gate() { return !gateTicket.isEmpty(); }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
