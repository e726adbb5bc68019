package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Brigadier's dispatcher: holds the registered command trees and runs a typed line through them.
public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Runs a line (without its slash), split on spaces, word by word down the tree; the last node matched runs. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.split(" ", -1)) {
            node = match(candidates, word, arguments);
            if (node == null) throw new CommandSyntaxException("Unknown command: /" + input);
            candidates = node.getChildren();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command: /" + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static <S> ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> candidates, String word,
                                                    Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> candidate : candidates) {
            if (candidate.parse(word, arguments)) return candidate;
        }
        return null;
    }
}
