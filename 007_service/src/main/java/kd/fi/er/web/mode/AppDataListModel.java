/*
 * Holds one read-only row of a home page card. Its values are set once through the constructor and
 * read through getters, and AppPageModel collects these rows under a card title.
 */
package kd.fi.er.web.mode;

/**
 * 单据应用主页卡片的一行数据：名称、数值及点击后打开的链接
 */
public class AppDataListModel {

    /**
     * 名称
     */
    private String title;

    /**
     * 数值（笔数或金额）
     */
    private String value;

    /**
     * 数值单位
     */
    private String unit;

    /**
     * 图标
     */
    private String icon;

    /**
     * 链接类型
     */
    private String linkType;

    /**
     * 链接地址
     */
    private String linkUrl;

    /**
     * 链接参数
     */
    private String linkParam;

    /**
     * 备注
     */
    private String remark;

    /**
     * Takes all eight values in field order and checks none of them, so any may be null, and there
     * are no setters to change them later. The value is already a display string, so number
     * formatting is left to the caller.
     */
    public AppDataListModel(String title, String value, String unit, String icon, String linkType, String linkUrl,
            String linkParam, String remark) {
        this.title = title;
        this.value = value;
        this.unit = unit;
        this.icon = icon;
        this.linkType = linkType;
        this.linkUrl = linkUrl;
        this.linkParam = linkParam;
        this.remark = remark;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getIcon() {
        return icon;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkParam() {
        return linkParam;
    }

    public String getRemark() {
        return remark;
    }
}
