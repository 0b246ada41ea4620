/*
 * Holds two values in public fields. create is a shorthand for the constructor that lets the type
 * arguments be inferred.
 */
package com.alsaren.util;

/**
 * A pair whose members may change.
 */
public class PairUtil<F, S> {
    public F first;
    public S second;

    public PairUtil(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> PairUtil<F, S> create(F first, S second) {
        return new PairUtil<>(first, second);
    }
}
