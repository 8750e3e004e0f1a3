package xyz.belretra.collection;

/**
 * Function of one argument.
 *
 * @param <R> result type
 * @param <A> argument type
 */
public interface Func1<R, A> {
    /**
     * Applies the function.
     *
     * @param a argument
     * @return result
     */
    public R apply(A a);
}
