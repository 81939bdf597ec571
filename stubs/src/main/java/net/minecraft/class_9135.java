package net.minecraft;

/** Stand-in for Minecraft's basic stream codecs. */
public final class class_9135 {
    private class_9135() {}

    /** A string codec that refuses, when reading, a string longer than max characters. */
    public static class_9139<class_2540, String> method_56364(int max) {
        return new class_9139<>(class_2540::method_10814, buf -> buf.method_10800(max));
    }
}
