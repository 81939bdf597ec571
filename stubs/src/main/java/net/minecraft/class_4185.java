package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's button: a label, an action and whether it is active. */
public class class_4185 {
    final class_2561 label;
    final Consumer<class_4185> onPress;
    public boolean field_22763 = true;

    class_4185(class_2561 label, Consumer<class_4185> onPress) {
        this.label = label;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 label, Consumer<class_4185> onPress) { return new Builder(label, onPress); }

    /** Builds a button; its place on the screen is not kept. */
    public record Builder(class_2561 label, Consumer<class_4185> onPress) {
        public Builder method_46434(int x, int y, int width, int height) { return this; }

        public class_4185 method_46431() { return new class_4185(label, onPress); }
    }
}
