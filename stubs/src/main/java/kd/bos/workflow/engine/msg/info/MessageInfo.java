// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.workflow.engine.msg.info;

import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {
    public void setContent(String text) {
    }
    public void setTag(Object value) {
    }
    public Object getBizDataId() {
        return null;
    }
    public void setOperation(String text) {
    }
    public void setMobContentUrl(String url) {
    }
    public void setContentUrl(String url) {
    }
    public void setSendTime(Date date) {
    }
    public void setMessageTag(ILocaleString tag) {
    }
    public void setMessageContent(ILocaleString content) {
    }
    public void setMessageTitle(ILocaleString title) {
    }
    public void setNotifyType(String channelNo) {
    }
    public void setSource(Object value) {
    }
    public void setPubaccNumber(String text) {
    }
    public void setType(String text) {
    }
    public void setUserIds(List<Long> userIds) {
    }
    public void setTitle(Object value) {
    }
    public void setTplScene(String scene) {
    }
    public void setEntityNumber(String entityNumber) {
    }
    public void setBizDataId(Long billId) {
    }
}
