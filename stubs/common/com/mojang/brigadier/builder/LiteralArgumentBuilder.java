/*
 * Brigadier's builders don't parse; the nodes they build do.
 */
package com.mojang.brigadier.builder;

import java.util.Map;

// Stand-in for Brigadier's literal node: matches its own word exactly.
public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    public boolean parse(String word, Map<String, Object> arguments) {
        return literal.equals(word);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
