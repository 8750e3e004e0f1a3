package xyz.belretra.collection;

/**
 * Function of two arguments.
 *
 * @param <R> result type
 * @param <A> first argument type
 * @param <B> second argument type
 */
public interface Func2<R, A, B> {
    /**
     * Applies the function.
     *
     * @param a first argument
     * @param b second argument
     * @return result
     */
    public R apply(A a, B b);
}
