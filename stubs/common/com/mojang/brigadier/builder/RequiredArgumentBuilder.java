package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;

// Stand-in for Brigadier's argument node: reads one word of the line as the value of its named argument.
public final class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final StringArgumentType type;

    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean parse(String word, Map<String, Object> arguments) {
        String value = type.parse(word);
        if (value == null) return false;
        arguments.put(name, value);
        return true;
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }
}
