// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (not the real class): only what ZalveNo calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
