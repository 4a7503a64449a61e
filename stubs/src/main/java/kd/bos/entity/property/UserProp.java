// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A reference to a user. */
public class UserProp extends BasedataProp {
    public UserProp() {
    }

    private int f7Style;

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
