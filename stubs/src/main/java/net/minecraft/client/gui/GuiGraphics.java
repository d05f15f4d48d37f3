// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (not the real class): only what ZalveNo calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Vector3f;

/** Prints drawn text to System.out with its on-screen position; fills are counted and summarised by flush(). */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private int[] scissor;
    private int fills;

    public GuiGraphics() {}

    public PoseStack pose() { return pose; }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector3f at = pose.last().pose().transformPosition(new Vector3f(x, y, 0.0F));
        int sx = Math.round(at.x);
        int sy = Math.round(at.y);
        if (scissor != null && (sx < scissor[0] || sx >= scissor[2] || sy < scissor[1] || sy >= scissor[3])) {
            return x;
        }
        System.out.printf("[gui] text \"%s\" at %d,%d color #%08X%n", text, sx, sy, color);
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        // One level only; the game stacks scissors, so disabling restores the outer one.
        scissor = new int[] {minX, minY, maxX, maxY};
    }

    public void disableScissor() {
        scissor = null;
    }

    /** Prints how many fills were drawn since the last flush. */
    public void flush() {
        if (fills > 0) System.out.printf("[gui] %d fills%n", fills);
        fills = 0;
    }
}
