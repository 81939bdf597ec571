package net.minecraft;

/** Stand-in for Minecraft's draw context: prints each centred text with its position and colour. */
public class class_332 {
    public void method_27534(class_437.TextRenderer font, class_2561 text, int centreX, int y, int argb) {
        System.out.printf("text \"%s\" at %d,%d color %08X%n", text.text(), centreX, y, argb);
    }
}
