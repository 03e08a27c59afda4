/*
 * The constructor and the of factory fix both elements once, getFirst and getSecond hand them back
 * as given, and either element may be null.
 */
package com.eltatec.utils;

import java.io.Serializable;

/**
 * Immutable holder of two values, like Triple.
 */
public class Pair<X, Y> implements Serializable {
    private final X element0;
    private final Y element1;

    public Pair(X element0, Y element1) {
        this.element0 = element0;
        this.element1 = element1;
    }

    public static <X, Y> Pair<X, Y> of(X element0, Y element1) {
        return new Pair<>(element0, element1);
    }

    public X getFirst() {
        return this.element0;
    }

    public Y getSecond() {
        return this.element1;
    }
}
