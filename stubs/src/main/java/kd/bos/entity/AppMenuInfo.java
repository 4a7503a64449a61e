// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

public class AppMenuInfo {
    private Object permission;
    private Object openType;
    private Object name;
    private String params;
    private String id;
    private Object paramType;
    private Object formId;

    public AppMenuInfo() {
    }

    public AppMenuInfo(Object permission, Object openType, Object name, String params, String id, Object paramType, Object formId) {
        this.permission = permission;
        this.openType = openType;
        this.name = name;
        this.params = params;
        this.id = id;
        this.paramType = paramType;
        this.formId = formId;
    }
    public Object getPermission() {
        return permission;
    }
    public Object getOpenType() {
        return openType;
    }
    public Object getName() {
        return name;
    }
    public String getParams() {
        return params;
    }
    public String getId() {
        return id;
    }
    public Object getParamType() {
        return paramType;
    }
    public Object getFormId() {
        return formId;
    }
}
