// Stand-in for DataFixerUpper (not served here): only the members this mod and the other stand-ins call.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;

/** Exactly one of a left or a right value. */
public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(left);
    }

    public Optional<R> right() {
        return Optional.ofNullable(right);
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        if (left != null) consumer.accept(left);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        if (right != null) consumer.accept(right);
        return this;
    }
}
