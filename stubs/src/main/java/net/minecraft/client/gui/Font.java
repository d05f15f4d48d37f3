// Stand-in for Minecraft's net.minecraft.client.gui.Font (not the real class): only what ZalveNo calls.
package net.minecraft.client.gui;

public class Font {
    /** Pixels per character in this plain estimate. */
    private static final int CHAR_WIDTH = 6;

    public Font() {}

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }
}
