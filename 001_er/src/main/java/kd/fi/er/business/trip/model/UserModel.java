/*
 * Describes one person being sent to a travel service provider, as a plain mutable holder. The
 * only constructor takes the person's id, so every instance starts with an id and every other
 * field is null. The remaining members are getters and setters with no checks, and the department
 * is kept as both a name (dept1) and a string id (deptId).
 */
package kd.fi.er.business.trip.model;

/**
 * 同步到商旅服务商的人员
 */
public class UserModel {

    /**
     * 人员主键
     */
    private Long id;

    /**
     * 工号
     */
    private String employeeID;

    /**
     * 姓名
     */
    private String name;

    /**
     * 手机号
     */
    private String mobilePhone;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 部门
     */
    private String dept1;

    /**
     * 部门主键
     */
    private String deptId;

    /**
     * 人员类型
     */
    private String type;

    /**
     * 是否启用 Y/N
     */
    private String enableFlag;

    /**
     * 报销标准名称
     */
    private String reimburseleveName;

    /**
     * 小号名称
     */
    private String subaccountName;

    /**
     * This is the only constructor, so an instance cannot be built without passing an id; a null
     * Long is still accepted.
     */
    public UserModel(Long id) {
        this.id = id;
    }


    public Long getId() {
        return id;
    }

    /**
     * Even though the constructor sets the id, it can be changed or set to null afterwards.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDept1() {
        return dept1;
    }

    public void setDept1(String dept1) {
        this.dept1 = dept1;
    }

    public String getDeptId() {
        return deptId;
    }

    /**
     * Unlike id, the department id is a String, so a numeric key has to be converted by the
     * caller.
     */
    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnableFlag() {
        return enableFlag;
    }

    /**
     * The field's comment describes Y/N values, but the setter accepts any string, null included.
     */
    public void setEnableFlag(String enableFlag) {
        this.enableFlag = enableFlag;
    }

    public String getReimburseleveName() {
        return reimburseleveName;
    }

    public void setReimburseleveName(String reimburseleveName) {
        this.reimburseleveName = reimburseleveName;
    }

    public String getSubaccountName() {
        return subaccountName;
    }

    /**
     * Stored as given; nothing here relates this name to employeeID or name.
     */
    public void setSubaccountName(String subaccountName) {
        this.subaccountName = subaccountName;
    }

}
