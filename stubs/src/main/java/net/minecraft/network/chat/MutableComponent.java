// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (not the real class): only what ZalveNo calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private ChatFormatting formatting;

    public MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        // Replaces the stored format; the game merges each format into the existing style.
        this.formatting = formatting;
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return formatting == null ? text : text + " [" + formatting + "]";
    }
}
