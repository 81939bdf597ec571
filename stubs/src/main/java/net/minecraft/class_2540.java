package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Stand-in for Minecraft's packet buffer: length-prefixed UTF-8 strings and booleans. */
public class class_2540 {
    private final ByteBuffer buf;

    /** An empty buffer to write to. */
    public class_2540() { buf = ByteBuffer.allocate(1 << 18); }

    /** A buffer that reads the given bytes. */
    public class_2540(byte[] bytes) { buf = ByteBuffer.wrap(bytes); }

    /** What was written so far. */
    public byte[] bytes() { return Arrays.copyOf(buf.array(), buf.position()); }

    public void method_10814(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.putInt(b.length).put(b);
    }

    /** Reads a string, refusing one longer than max characters. */
    public String method_10800(int max) {
        byte[] b = new byte[buf.getInt()];
        buf.get(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("string longer than " + max + ": " + s.length());
        return s;
    }

    public void method_52964(boolean b) { buf.put((byte) (b ? 1 : 0)); }

    public boolean readBoolean() { return buf.get() != 0; }
}
