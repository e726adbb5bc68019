package com.mojang.brigadier.exceptions;

// Stand-in for Brigadier's syntax error: a typed line that is unknown or incomplete.
public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
