/*
 * A serializable holder of four ids: user, department, company and the earlier company. It is
 * filled either through the four-argument constructor or through the setters.
 */
package kd.fi.er.common.model;

import java.io.Serializable;

/**
 * 切换后的申请人、部门和公司，及切换前的公司
 */
public class UserCurrentDeptInfo implements Serializable {

    /**
     * Keeping this number fixed lets serialized copies be read back after the class changes;
     * altering it makes earlier copies fail to deserialize.
     */
    private static final long serialVersionUID = 2957712532046722117L;

    private Long userId;

    private Long deptId;

    private Long companyId;

    private Long oldCompanyId;

    public UserCurrentDeptInfo() {
    }

    /**
     * All four parameters are Long, so passing them out of order still compiles; keep the order
     * user, department, company, old company.
     */
    public UserCurrentDeptInfo(Long userId, Long deptId, Long companyId, Long oldCompanyId) {
        this.userId = userId;
        this.deptId = deptId;
        this.companyId = companyId;
        this.oldCompanyId = oldCompanyId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getOldCompanyId() {
        return oldCompanyId;
    }

    public void setOldCompanyId(Long oldCompanyId) {
        this.oldCompanyId = oldCompanyId;
    }
}
