/*
 * Result holder with what a page needs to open: its address, a socket address and a content map
 * passed to it.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.Map;

/**
 * 打开发票云页面所需的参数：页面地址、socket 地址和传给页面的内容。
 */
public class IframeParam {

    private String url;//页面地址
    private String socketUrl;//socket地址
    /**
     * Map values are Object, so readers cast per key; the map is stored without copying.
     */
    private Map<String, Object> content;//传给页面的参数

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }}
