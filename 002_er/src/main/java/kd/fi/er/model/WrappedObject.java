package kd.fi.er.model;

/**
 * A mutable holder, for values that a lambda updates.
 */
public class WrappedObject<T> {

    /**
     * A plain field with no synchronization; null is a valid value.
     */
    private T value;

    public WrappedObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
