package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's screen: a title and buttons, shown on the client. */
public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected int field_22789;
    protected int field_22790;
    protected final TextRenderer field_22793 = new TextRenderer();
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) { field_22785 = title; }

    /** Shown on a client at the given size: builds the widgets anew. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        buttons.clear();
        method_25426();
    }

    protected void method_25426() {}

    protected <T extends class_4185> T method_37063(T button) {
        buttons.add(button);
        return button;
    }

    /** Draws the buttons. */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        for (class_4185 b : buttons) {
            System.out.println("button [" + b.label.text() + "] " + (b.field_22763 ? "active" : "inactive"));
        }
    }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25422() { return true; }

    /** Clicks the first button whose label starts with the given text; only an active one acts. */
    public void click(String label) {
        for (class_4185 b : buttons) {
            if (b.label.text().startsWith(label)) {
                if (b.field_22763) b.onPress.accept(b);
                else System.out.println("inactive: " + b.label.text());
                return;
            }
        }
        System.out.println("no button: " + label);
    }

    /** The text renderer. */
    public static final class TextRenderer {}
}
