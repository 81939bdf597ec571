/*
 * Checks that ChallengePayload's codec carries all nine fields through a byte buffer unchanged,
 * and that a 65-character nonce makes the round trip throw IllegalArgumentException.
 */
package dev.brabevia.trollacmod.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;

class ChallengePayloadTest {

    /**
     * Decodes from a second buffer built from the written bytes, so decoding sees exactly what
     * encoding produced.
     */
    private static ChallengePayload roundTrip(ChallengePayload c) {
        class_9129 buf = new class_9129();
        ChallengePayload.CODEC.encode().accept(buf, c);
        return ChallengePayload.CODEC.decode().apply(new class_9129(buf.bytes()));
    }

    @Test
    void codecKeepsEveryFieldAndRefusesAnOverlongNonce() {
        ChallengePayload c = new ChallengePayload("nonce", "https://page", true, "ticket", "https://submit",
                "https://win", "a".repeat(64), "https://linux", "b".repeat(64));
        assertEquals(c, roundTrip(c));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(new ChallengePayload("n".repeat(65),
                "", false, "", "", "", "", "", "")));
    }
}
