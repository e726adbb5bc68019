package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

// Stand-in for Brigadier's command: what runs when a typed line ends on its node.
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's run also declares CommandSyntaxException; this one declares none.
     */
    int run(CommandContext<S> context);
}
