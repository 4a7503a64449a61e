/*
 * Mutable holder filled through setters and read through the reply model; each field keeps the
 * reference it was given, so later changes to a passed list or map show through the getters.
 */
package kd.fi.er.business.ai.response.model;

import java.util.List;
import java.util.Map;

/**
 * 智能助手卡片的数据：标题、明细行（每行一个字段映射）和卡片上操作要带回的参数。
 */
public class NumCardModel {

    private String title;
    private List<Map<String, Object>> cardBody;
    private Map<String, Object> dataParam;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Map<String, Object>> getCardBody() {
        return cardBody;
    }

    public void setCardBody(List<Map<String, Object>> cardBody) {
        this.cardBody = cardBody;
    }

    public Map<String, Object> getDataParam() {
        return dataParam;
    }

    public void setDataParam(Map<String, Object> dataParam) {
        this.dataParam = dataParam;
    }
}
