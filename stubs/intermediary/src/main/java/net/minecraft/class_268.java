package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;

// Stand-in for a scoreboard team, under intermediary names: its players and what it shows on their nametags.
public final class class_268 {
    private final String name;
    private final Collection<String> players = new LinkedHashSet<>();
    private class_2561 prefix = class_2561.method_43470("");
    private class_124 color;
    private class_270.class_272 nameTagVisibility = class_270.class_272.field_1442;

    class_268(String name) {
        this.name = name;
    }

    /** The team's name. */
    public String method_1197() {
        return name;
    }

    /** The names of its players. */
    public Collection<String> method_1204() {
        return players;
    }

    public class_2561 getPlayerPrefix() {
        return prefix;
    }

    /** Sets the prefix shown before its players' names. */
    public void method_1138(class_2561 prefix) {
        this.prefix = prefix;
    }

    /** Sets its colour. */
    public void method_1141(class_124 color) {
        this.color = color;
    }

    /** Sets who sees its players' nametags. */
    public void method_1149(class_270.class_272 nameTagVisibility) {
        this.nameTagVisibility = nameTagVisibility;
    }
}
