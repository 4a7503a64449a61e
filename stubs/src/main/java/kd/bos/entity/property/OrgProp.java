// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** A reference to an organisation, in an organisation view. */
public class OrgProp extends BasedataProp {
    public OrgProp(String name, Class<?> type) {
        super(name, type);
    }

    private OrgViewScheme orgViewScheme = new OrgViewScheme("01");

    /** The organisation view a reference is chosen in. */
    public static class OrgViewScheme implements java.io.Serializable {
        private final String id;

        public OrgViewScheme(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public OrgViewScheme getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(OrgViewScheme orgViewScheme) {
        this.orgViewScheme = orgViewScheme;
    }
}
