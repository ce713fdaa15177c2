// Stand-in for Minecraft's Component: only the members this project calls.
package net.minecraft.network.chat;

public interface Component {

    ComponentContents getContents();

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return new MutableComponent(new TranslatableContents(key, fallback));
    }

    /** With arguments, the fallback is kept already filled in (no language is loaded here); a component argument gives its text. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return translatableWithFallback(key, String.format(fallback, java.util.Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray()));
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    /** The plain text: literal text as is, a translation as its fallback or key (no language is loaded). */
    default String getString() {
        return switch (getContents()) {
            case PlainTextContents p -> p.text();
            case TranslatableContents t -> t.fallback() != null ? t.fallback() : t.key();
            default -> "";
        };
    }
}
