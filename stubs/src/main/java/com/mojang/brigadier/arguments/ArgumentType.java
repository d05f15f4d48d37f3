// Stand-in for brigadier's com.mojang.brigadier.arguments.ArgumentType (not the real class): only what ZalveNo calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one word of the typed line. */
    T parse(String word) throws CommandSyntaxException;
}
