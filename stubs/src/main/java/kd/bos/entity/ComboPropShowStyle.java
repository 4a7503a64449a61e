// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** How a drop-down shows its item: by its name (title). */
public enum ComboPropShowStyle {
    Title(0);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
