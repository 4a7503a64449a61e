// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    private Object bizDataId;
    private String content;
    private Object tag;
    private String operation;
    private String mobContentUrl;
    private String contentUrl;
    private Date sendTime;
    private ILocaleString messageTag;
    private ILocaleString messageContent;
    private ILocaleString messageTitle;
    private String notifyType;
    private Object source;
    private String pubaccNumber;
    private String type;
    private List<Long> userIds;
    private Object title;
    private String tplScene;
    private String entityNumber;
    public void setContent(String text) {
        this.content = text;
    }
    public void setTag(Object value) {
        this.tag = value;
    }
    public Object getBizDataId() {
        return bizDataId;
    }
    public void setOperation(String text) {
        this.operation = text;
    }
    public void setMobContentUrl(String url) {
        this.mobContentUrl = url;
    }
    public void setContentUrl(String url) {
        this.contentUrl = url;
    }
    public void setSendTime(Date date) {
        this.sendTime = date;
    }
    public void setMessageTag(ILocaleString tag) {
        this.messageTag = tag;
    }
    public void setMessageContent(ILocaleString content) {
        this.messageContent = content;
    }
    public void setMessageTitle(ILocaleString title) {
        this.messageTitle = title;
    }
    public void setNotifyType(String channelNo) {
        this.notifyType = channelNo;
    }
    public void setSource(Object value) {
        this.source = value;
    }
    public void setPubaccNumber(String text) {
        this.pubaccNumber = text;
    }
    public void setType(String text) {
        this.type = text;
    }
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
    public void setTitle(Object value) {
        this.title = value;
    }
    public void setTplScene(String scene) {
        this.tplScene = scene;
    }
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
    public void setBizDataId(Long billId) {
        this.bizDataId = billId;
    }

    /** To whom, the title and the content (with the channel and the bill). */
    @Override
    public String toString() {
        return "to " + userIds + " [" + notifyType + "] " + (title != null ? title : messageTitle) + " / "
            + (content != null ? content : messageContent) + (entityNumber == null ? "" : " (" + entityNumber + " " + bizDataId + ")");
    }
}
