// Stand-in for Minecraft's Component: chat text with a style and appended parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** No language file ships with the mod, so the fallback is rendered with its arguments. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(String.format(fallback, args));
    }
}
