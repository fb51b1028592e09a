// Stand-in for Minecraft's net.minecraft.resources.Identifier (plain; members the mod calls).
package net.minecraft.resources;

import java.util.Objects;

/** A namespaced id such as {@code minecraft:stone}; the namespace defaults to {@code minecraft}. */
public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        // A bad character throws IllegalArgumentException in this stub. Minecraft throws its own
        // id exception instead, which is a RuntimeException but not an IllegalArgumentException.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    /** "ns:path" or "path" (default namespace); throws on characters an id may not hold. */
    public static Identifier parse(String id) {
        int c = id.indexOf(':');
        return c < 0 ? new Identifier(DEFAULT_NAMESPACE, id)
                : new Identifier(c == 0 ? DEFAULT_NAMESPACE : id.substring(0, c), id.substring(c + 1));
    }

    /** As {@link #parse} but null for an invalid id. */
    public static Identifier tryParse(String id) {
        try { return id == null ? null : parse(id); } catch (IllegalArgumentException e) { return null; }
    }

    public static boolean validNamespace(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '_' || ch == '.' || ch == '-')) return false;
        }
        return true;
    }

    public static boolean validPath(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '_' || ch == '.' || ch == '-' || ch == '/')) return false;
        }
        return true;
    }

    public String getPath() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override public int hashCode() { return Objects.hash(namespace, path); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
