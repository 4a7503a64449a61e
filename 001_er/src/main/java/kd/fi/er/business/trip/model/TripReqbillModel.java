/*
 * Carries a business trip application bill as a plain mutable holder: header data, people,
 * organisations and a list of journeys. There is no constructor, so every field starts null until
 * its setter runs. Each organisation (applying company, applying department, cost-bearing company,
 * cost-bearing department) is held three ways, as name, number and id, in separate fields that
 * nothing here keeps in step. The journeys are held as a List of JourneyModel whose reference is
 * stored directly.
 */
package kd.fi.er.business.trip.model;

import java.util.Date;
import java.util.List;

/**
 * 出差申请单(推送商旅服务商)
 */
public class TripReqbillModel {

    /**
     * 单据主键
     */
    private Long pk;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 事由
     */
    private String desc;

    /**
     * 申请人工号
     */
    private String applyEmpNum;

    /**
     * 申请人姓名
     */
    private String applyEmpName;

    /**
     * 申请人手机号
     */
    private String applyEmpPhone;

    /**
     * 审批人工号
     */
    private String aduitEmpNum;

    /**
     * 审批人姓名
     */
    private String aduitEmpName;

    /**
     * 创建人工号
     */
    private String creatEmpNum;

    /**
     * 创建人姓名
     */
    private String creatEmpName;

    /**
     * 创建时间
     */
    private Date createtime;

    /**
     * 币别编码
     */
    private String currency;

    /**
     * 申请公司名称
     */
    private String company;

    /**
     * 申请公司编码
     */
    private String companyNum;

    /**
     * 申请公司
     */
    private Long companyId;

    /**
     * 申请部门名称
     */
    private String dept;

    /**
     * 申请部门编码
     */
    private String deptNum;

    /**
     * 申请部门
     */
    private Long deptId;

    /**
     * 费用承担公司名称
     */
    private String costCompany;

    /**
     * 费用承担公司编码
     */
    private String costCompanyNum;

    /**
     * 费用承担公司
     */
    private Long costCompanyId;

    /**
     * 费用承担部门名称
     */
    private String costdept;

    /**
     * 费用承担部门编码
     */
    private String costdeptNum;

    /**
     * 费用承担部门
     */
    private Long costdeptId;

    /**
     * 差旅线路
     */
    private String routetype;

    /**
     * 行程
     */
    private List<JourneyModel> journeyModelList;

    public Long getPk() {
        return pk;
    }

    /**
     * The key is a boxed Long; an unset bill reads as null, not 0.
     */
    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getApplyEmpNum() {
        return applyEmpNum;
    }

    public void setApplyEmpNum(String applyEmpNum) {
        this.applyEmpNum = applyEmpNum;
    }

    public String getApplyEmpName() {
        return applyEmpName;
    }

    public void setApplyEmpName(String applyEmpName) {
        this.applyEmpName = applyEmpName;
    }

    public String getApplyEmpPhone() {
        return applyEmpPhone;
    }

    /**
     * The phone number is stored as given, with no format check.
     */
    public void setApplyEmpPhone(String applyEmpPhone) {
        this.applyEmpPhone = applyEmpPhone;
    }

    public String getAduitEmpNum() {
        return aduitEmpNum;
    }

    /**
     * The field name is spelled aduit, and the getter and setter follow that spelling, so code
     * that finds properties by name must use it as written.
     */
    public void setAduitEmpNum(String aduitEmpNum) {
        this.aduitEmpNum = aduitEmpNum;
    }

    public String getAduitEmpName() {
        return aduitEmpName;
    }

    public void setAduitEmpName(String aduitEmpName) {
        this.aduitEmpName = aduitEmpName;
    }

    public String getCreatEmpNum() {
        return creatEmpNum;
    }

    public void setCreatEmpNum(String creatEmpNum) {
        this.creatEmpNum = creatEmpNum;
    }

    public String getCreatEmpName() {
        return creatEmpName;
    }

    public void setCreatEmpName(String creatEmpName) {
        this.creatEmpName = creatEmpName;
    }

    public Date getCreatetime() {
        return createtime;
    }

    /**
     * The Date reference is stored, not copied; if the caller later changes the same Date object,
     * the change shows here.
     */
    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * A currency code string taken as given; nothing here checks it against a currency list.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public Long getCompanyId() {
        return companyId;
    }

    /**
     * Setting companyId leaves company and companyNum unchanged. All three must be set by the
     * caller so that they describe the same company.
     */
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDeptNum() {
        return deptNum;
    }

    public void setDeptNum(String deptNum) {
        this.deptNum = deptNum;
    }

    public Long getDeptId() {
        return deptId;
    }

    /**
     * The department id, name and number are likewise set one by one, with no cross-check.
     */
    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public String getCostCompany() {
        return costCompany;
    }

    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    public String getCostCompanyNum() {
        return costCompanyNum;
    }

    public void setCostCompanyNum(String costCompanyNum) {
        this.costCompanyNum = costCompanyNum;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    /**
     * The cost-bearing company may differ from the applying company; the two groups of fields are
     * fully independent.
     */
    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    public String getCostdept() {
        return costdept;
    }

    public void setCostdept(String costdept) {
        this.costdept = costdept;
    }

    public String getCostdeptNum() {
        return costdeptNum;
    }

    public void setCostdeptNum(String costdeptNum) {
        this.costdeptNum = costdeptNum;
    }

    public Long getCostdeptId() {
        return costdeptId;
    }

    /**
     * The cost-bearing department id is a Long, like the other organisation ids, while the names
     * and numbers are strings.
     */
    public void setCostdeptId(Long costdeptId) {
        this.costdeptId = costdeptId;
    }

    public String getRoutetype() {
        return routetype;
    }

    /**
     * Any string is accepted for the travel route type; no allowed values are checked here.
     */
    public void setRoutetype(String routetype) {
        this.routetype = routetype;
    }

    public List<JourneyModel> getJourneyModelList() {
        return journeyModelList;
    }

    /**
     * The list is stored, not copied, so a caller that adds journeys to it after this call changes
     * this bill's journeys too. Null is kept as null.
     */
    public void setJourneyModelList(List<JourneyModel> journeyModelList) {
        this.journeyModelList = journeyModelList;
    }

}
