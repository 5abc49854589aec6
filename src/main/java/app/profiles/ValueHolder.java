package app.profiles;

/**
 * Read and write access to a single value of type T.
 */
public interface ValueHolder<T> {
    T getValue();

    void setValue(T value);

    boolean hasValue();
}
