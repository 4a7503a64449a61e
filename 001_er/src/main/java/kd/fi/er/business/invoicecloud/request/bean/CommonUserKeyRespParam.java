/*
 * Reply holder for fetching a userKey, with the key nested one level down in Data.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 获取 userKey 的回复：errcode 为 "0000" 时 data 带 userKey。
 */
public class CommonUserKeyRespParam {

    private String errcode;//错误码
    private String description;//说明
    /**
     * Null until set, so readers must check it before calling getData().getUserKey().
     */
    private Data data;//数据

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 回复数据
     */
    public static class Data {
        private String userKey;//userKey

        public String getUserKey() {
            return userKey;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }
    }
}
