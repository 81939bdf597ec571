package net.minecraft;

import java.net.URI;
import java.util.Locale;

/** Stand-in for Minecraft's utilities: the operating system, picked from os.name. */
public final class class_156 {
    private class_156() {}

    public static class_158 method_668() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.startsWith("windows") ? class_158.field_1133 : os.contains("linux") ? class_158.field_1135 : class_158.field_1137;
    }

    /** Windows, Linux, and any other system. */
    public enum class_158 {
        field_1133, field_1135, field_1137;

        /** Prints the link the player's browser would open. */
        public void method_673(URI uri) { System.out.println("browser: " + uri); }
    }
}
