package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * One one-click reimbursement setting: the bill group and business item it opens, how its tile
 * shows, and the invoice plug-in (operation) bound to it. The page cache keeps a list of these as
 * JSON, so what is read back after the cache has a getter and a setter.
 */
public class QuickConfigBo {

    private Long id;
    private String name;
    private String number;
    /**
     * 单据分组编码，打开的单据标识
     */
    private String srcFormId;
    private Long createOrgId;
    private Long createOrg;
    private Date createTime;
    private String reimburseType;
    private boolean fastReimburse;
    private String menuImg;
    private Long group;
    private Long bizItem;
    /**
     * Set apart from operation; nothing here keeps this value and the operation record in step.
     */
    private Long invoicePlugin;
    /**
     * Starts as an empty OperationConfigBo, so a fresh object never returns null from
     * getOperation; setOperation(null) replaces it.
     */
    private OperationConfigBo operation = new OperationConfigBo();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSrcFormId() {
        return srcFormId;
    }

    public void setSrcFormId(String srcFormId) {
        this.srcFormId = srcFormId;
    }

    /**
     * createOrgId through fastReimburse have setters only; by the rule in the class comment they
     * are not read back after the page cache, so do not rely on them there.
     */
    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public void setCreateOrg(Long createOrg) {
        this.createOrg = createOrg;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    public void setFastReimburse(boolean fastReimburse) {
        this.fastReimburse = fastReimburse;
    }

    public String getMenuImg() {
        return menuImg;
    }

    public void setMenuImg(String menuImg) {
        this.menuImg = menuImg;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
    }

    public Long getBizItem() {
        return bizItem;
    }

    public void setBizItem(Long bizItem) {
        this.bizItem = bizItem;
    }

    public Long getInvoicePlugin() {
        return invoicePlugin;
    }

    public void setInvoicePlugin(Long invoicePlugin) {
        this.invoicePlugin = invoicePlugin;
    }

    public OperationConfigBo getOperation() {
        return operation;
    }

    public void setOperation(OperationConfigBo operation) {
        this.operation = operation;
    }
}
