/*
 * Carries the parameters for opening the user-defined filter rule page: the bill whose fields are
 * filtered, the filter already set as JSON, and the field keys offered for choice. All are plain
 * properties with getters and setters and no checks.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.List;

/**
 * 打开自定义过滤规则页面(er_userdefinerule)时传入的参数
 */
public class ShowUserDefineFilterCustomParaBO {

    /**
     * 过滤字段所属的单据
     */
    private String entityName;

    /**
     * 已设置的过滤条件(FilterCondition的JSON)
     */
    private String filterValue;

    /**
     * 可选的过滤字段
     */
    private List<String> fields;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
