// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A reference to an organisation. */
public class OrgProp extends BasedataProp {
    public OrgProp() {
    }

    public OrgProp(String name, Class<?> type) {
        super(name, type);
    }
    public Object getOrgViewScheme() {
        return null;
    }
}
