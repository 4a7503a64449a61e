// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private String fieldKey;
    private String entityNumber;

    public BasedataItem() {
    }

    public BasedataItem(String fieldKey, String entityNumber) {
        this.fieldKey = fieldKey;
        this.entityNumber = entityNumber;
    }
    public String getFieldKey() {
        return fieldKey;
    }
    public String getEntityNumber() {
        return entityNumber;
    }
}
