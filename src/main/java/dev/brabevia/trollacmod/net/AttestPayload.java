package dev.brabevia.trollacmod.net;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Client -> server (play): answer to a challenge.
 *
 * <p>Carries a mod-list snapshot, the in-process scan findings and {@code jarProof} - a SHA-256
 * of this mod's own jar, salted with the server's nonce, computed inside the client JVM.
 */
@Environment(EnvType.CLIENT)
public record AttestPayload(String nonce, String modVersion,
                            String mods, String findings, String jarProof) implements class_8710 {

    public static final class_8710.class_9154<AttestPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("trollac", "attest"));

    public static final class_9139<class_9129, AttestPayload> CODEC = class_9139.method_56906(
            class_9135.method_56364(64), AttestPayload::nonce,
            class_9135.method_56364(32), AttestPayload::modVersion,
            class_9135.method_56364(16_000), AttestPayload::mods,
            class_9135.method_56364(8_000), AttestPayload::findings,
            class_9135.method_56364(64), AttestPayload::jarProof,
            AttestPayload::new);

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
