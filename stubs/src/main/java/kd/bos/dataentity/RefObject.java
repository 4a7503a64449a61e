// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

/** A value passed by reference. */
public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
