// Stand-in for Minecraft's net.minecraft.network.chat.Component (not the real class): only what ZalveNo calls.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    // The plain text, for whatever prints it (chat replies, screen titles).
    String getString();
}
