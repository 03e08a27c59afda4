/*
 * Holds three values of independent types in final fields, set once by the constructor or by of;
 * since equals is not overridden, two triples compare by identity.
 */
package com.eltatec.utils;

import java.io.Serializable;

public class Triple<X, Y, Z> implements Serializable {
    private final X element0;
    private final Y element1;
    private final Z element2;

    public Triple(X element0, Y element1, Z element2) {
        this.element0 = element0;
        this.element1 = element1;
        this.element2 = element2;
    }

    public static <X, Y, Z> Triple<X, Y, Z> of(X element0, Y element1, Z element2) {
        return new Triple(element0, element1, element2);
    }

    public X getFirst() {
        return this.element0;
    }

    public Y getSecond() {
        return this.element1;
    }

    public Z getThird() {
        return this.element2;
    }
}
