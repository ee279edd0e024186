package function;

/**
 * A one-argument function.
 *
 * @param <P> argument type
 * @param <R> result type
 */
public interface Func<P, R> {
    R apply(P p);
}
