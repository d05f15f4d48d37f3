/*
 * Shows one timed, right-aligned text box over the HUD; show replaces the current message, and
 * render draws it each frame until it expires, fading out during its final second.
 */
package dev.zalveno.zalveno.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class ZalvenoNotification {
    private static String[] lines = new String[0];
    private static long endTime = 0;

    public static void show(String text, int durationSeconds) {
        // Each newline starts a new row; the first and last rows use the header colour.
        lines = text.split("\n");
        endTime = System.currentTimeMillis() + (durationSeconds * 1000L);
    }

    public static void render(GuiGraphics graphics) {
        if (System.currentTimeMillis() > endTime || lines.length == 0) return;
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null) return;
        
        // Remaining time drives the fade; e.g. 500 ms left gives alpha 0.5 * 255 = 127.
        long remaining = endTime - System.currentTimeMillis();
        int alpha = 255;
        // Fade out during the last second.
        if (remaining < 1000) alpha = (int)((remaining / 1000.0) * 255);
        // The font draws an alpha below 4 as opaque, so the last moments draw nothing.
        if (alpha < 4) return;
        
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, mc.font.width(line));
        }

        int x = mc.getWindow().getGuiScaledWidth() - maxWidth - 20;
        int y = 20;
        
        // Alpha goes into the top byte of each ARGB colour, so the box and the text fade together.
        int bgColor = (alpha << 24) | 0x151015;
        int headerColor = (alpha << 24) | 0xFF8DA1;
        int textColor = (alpha << 24) | 0xE0E0E0;
        
        // Twelve pixels per row plus eight of padding below.
        int boxHeight = lines.length * 12 + 8;
        graphics.fill(x - 10, y - 10, x + maxWidth + 10, y + boxHeight, bgColor);
        
        for (int i = 0; i < lines.length; i++) {
            int lineColor = (i == 0 || i == lines.length - 1) ? headerColor : textColor;
            graphics.drawString(mc.font, lines[i], x, y + (i * 12), lineColor, false);
        }
    }
}
