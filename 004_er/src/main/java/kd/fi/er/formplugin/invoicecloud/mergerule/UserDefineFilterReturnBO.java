/*
 * Holds what the user-defined filter rule page returns on close: a readable description of the
 * filter and the filter itself as JSON, both as plain properties.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

/**
 * 自定义过滤规则页面(er_userdefinerule)关闭时返回的数据
 */
public class UserDefineFilterReturnBO {

    /**
     * 过滤条件的描述
     */
    private String desc;

    /**
     * 过滤条件(FilterCondition的JSON)
     */
    private String filterConJson;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilterConJson() {
        return filterConJson;
    }

    public void setFilterConJson(String filterConJson) {
        this.filterConJson = filterConJson;
    }
}
