/*
 * Holds one invoice plug-in setting as a mutable bean. Every setter stores its argument as given,
 * with no checks, and only clientType, clickSign and pluginPath can be read back through getters.
 */
package kd.fi.er.common.model.invoice;

/**
 * An invoice plug-in record of er_invoicepginfo: which plug-in class a bill loads for an invoice
 * operation, on which client and for which click.
 */
public class OperationConfigBo {

    private Long id;
    private String number;
    private String name;
    private String billType;
    private Long billGroup;
    private Long bizItem;
    /**
     * Primitive, so a record whose default flag was never set reads as false.
     */
    private boolean isDefault;
    /**
     * "1" for PC, "0" for mobile.
     */
    private String clientType;
    private String clickSign;
    /**
     * Kept as text; nothing here checks that it names a class that can be loaded.
     */
    private String pluginPath;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public void setBillGroup(Long billGroup) {
        this.billGroup = billGroup;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClickSign() {
        return clickSign;
    }

    public void setClickSign(String clickSign) {
        this.clickSign = clickSign;
    }

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    @Override
    public String toString() {
        // Prints all ten fields in declaration order, with null object fields shown as "null", so
        // the whole record can be seen in one string.
        return "OperationConfigBo{id=" + id + ", number=" + number + ", name=" + name + ", billType=" + billType
                + ", billGroup=" + billGroup + ", bizItem=" + bizItem + ", isDefault=" + isDefault
                + ", clientType=" + clientType + ", clickSign=" + clickSign + ", pluginPath=" + pluginPath + "}";
    }
}
