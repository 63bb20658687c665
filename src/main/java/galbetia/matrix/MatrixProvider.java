package galbetia.matrix;

/**
 * Looks a value up by key each time it is asked, so it always answers with the current value.
 */
public interface MatrixProvider<K, V> {
    /**
     * Asked on every use, so a value changed since the last call is seen.
     */
    V get(K key);
}
