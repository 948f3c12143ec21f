package io.nekohasekai.libbox;

/** Stand-in for the libbox core: a sequence of strings. */
public interface StringIterator {
    boolean hasNext();

    String next();
}
