// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

/** State flags of a data entity: loaded from the store, created by a push, changed by business code. */
public class DataEntityState implements java.io.Serializable {
    private boolean fromDatabase;
    private boolean pushChanged;
    private boolean bizChanged;
    private java.util.Set<String> loadedFields;

    /** The fields a partial load read (null: all) and those set since; saving writes only these. */
    public java.util.Set<String> getLoadedFields() {
        return loadedFields;
    }

    public void setLoadedFields(java.util.Set<String> loadedFields) {
        this.loadedFields = loadedFields;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
    public void setBizChanged(int value, boolean value2) {
    }
}
