package net.minecraft;

// Stand-in for a player that the client sees, under intermediary names.
public final class class_742 {
    private final class_2561 name;

    public class_742(String name) {
        this.name = class_2561.method_43470(name);
    }

    /** Its name. */
    public class_2561 method_5477() {
        return name;
    }
}
