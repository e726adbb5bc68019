package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

// Stand-in for Brigadier's string argument: word() takes one word of the typed line.
public final class StringArgumentType {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** The value read from one word, or null when the word is empty. */
    public String parse(String word) {
        return word.isEmpty() ? null : word;
    }
}
