package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Stand-in for Minecraft's styled text, under intermediary names: styling and appending change the text and return it.
public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_124> styles = new ArrayList<>();
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    /** Adds one format. */
    public class_5250 method_27692(class_124 format) {
        styles.add(format);
        return this;
    }

    /** Adds several formats. */
    public class_5250 method_27695(class_124... formats) {
        Collections.addAll(styles, formats);
        return this;
    }

    /** Appends a text. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder plain = new StringBuilder(text);
        for (class_2561 sibling : siblings) plain.append(sibling.getString());
        return plain.toString();
    }
}
