package net.minecraft;

/** Stand-in for Minecraft's registry-aware packet buffer, the buffer play payloads are coded on. */
public class class_9129 extends class_2540 {
    public class_9129() {}

    public class_9129(byte[] bytes) { super(bytes); }
}
