// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (not the real class): only what ZalveNo calls.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** The sender of a command; replies go to the given sink (the chat of the example host). */
public class CommandSourceStack {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) {
        this.output = output;
    }

    /**
     * allowLogging is ignored; Minecraft's also informs operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        output.accept(message.get());
    }
}
