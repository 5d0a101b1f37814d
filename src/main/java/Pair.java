/**
 * Holds an int key together with an object value.
 */
final class Pair {
    int key;
    Object value;

    /**
     * Creates a new pair with the given key and data
     * @param key   The key.
     * @param value The data.
     */
    Pair(int key, Object value)
    {
        this.key = key;
        this.value = value;
    }
}
