/*
 * Runs the in-game ClientScanner once when built and lists its findings, or a clean message if
 * there are none. One button passes the configured scanner URL to the system opener. The other
 * button returns to the screen this one was opened from.
 */
package dev.brabevia.trollacmod.screen;

import dev.brabevia.trollacmod.scan.ClientScanner;

import java.net.URI;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Shows the results of the in-game client scan and links to the PC scanner. */
@Environment(EnvType.CLIENT)
public final class ScanScreen extends class_437 {

    private final class_437 parent;
    private final String scannerUrl;
    /**
     * Taken once in the constructor, so rebuilding buttons on resize does not rescan.
     */
    private final List<ClientScanner.Finding> findings;

    public ScanScreen(class_437 parent, String scannerUrl) {
        super(class_2561.method_43470("TrollAC – Anti-Cheat Check"));
        this.parent = parent;
        this.scannerUrl = scannerUrl;
        // The scan runs synchronously on whichever thread constructs the screen.
        this.findings = ClientScanner.scan();
    }

    @Override
    protected void method_25426() {
        int cx = field_22789 / 2;
        int y = field_22790 / 2 + 30;
        method_37063(class_4185.method_46430(class_2561.method_43470("Download PC Scanner"),
                b -> openScanner()).method_46434(cx - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Continue"),
                b -> method_25419()).method_46434(cx + 5, y, 150, 20).method_46431());
    }

    private void openScanner() {
        // Only open http(s) links.
        if (scannerUrl != null && (scannerUrl.startsWith("https://") || scannerUrl.startsWith("http://"))) {
            try {
                // URI.create throws IllegalArgumentException for a malformed string; it is
                // swallowed, so the click is ignored.
                class_156.method_668().method_673(URI.create(scannerUrl));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25394(ctx, mouseX, mouseY, delta);
        int cx = field_22789 / 2;
        int y = field_22790 / 2 - 70;
        ctx.method_27534(field_22793, field_22785, cx, y, 0xFFFFAA00);
        y += 18;
        if (findings.isEmpty()) {
            ctx.method_27534(field_22793,
                    class_2561.method_43470("No cheats found in this Minecraft instance."), cx, y, 0xFF55FF55);
        } else {
            // The count covers every finding even though at most four are listed; with 6 findings
            // the header says 6 and lines appear at centre minus 41, 30, 19 and 8, above the
            // footer at plus 10.
            ctx.method_27534(field_22793,
                    class_2561.method_43470(findings.size() + " issue(s) found:"), cx, y, 0xFFFF5555);
            for (int i = 0; i < Math.min(4, findings.size()); i++) {
                y += 11;
                ctx.method_27534(field_22793,
                        class_2561.method_43470(findings.get(i).text()), cx, y, 0xFFFFAAAA);
            }
        }
        ctx.method_27534(field_22793,
                class_2561.method_43470("This server may ask you to run the TrollAC PC scanner (Windows)."),
                cx, field_22790 / 2 + 10, 0xFFAAAAAA);
    }

    /**
     * Returns to the parent screen rather than leaving the screen stack empty; the Continue button
     * also goes through here.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }
}
