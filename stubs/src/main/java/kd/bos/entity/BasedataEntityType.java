// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

/** The type of a base data entity (numbered and named). */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
