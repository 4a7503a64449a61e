/*
 * A serializable bean for one attachment row. It holds the bill the row belongs to (primary key
 * and entity), the file's id, name, type, address and size, and its upload client, status and
 * times.
 */
package kd.fi.er.common.model.attachment;

import java.io.Serializable;

/**
 * 单据附件面板的一行附件：与附件面板数据相同的字段，按JSON与面板数据互转
 */
public class AttachmentData implements Serializable {

    /**
     * Fixed so that serialized rows stay readable after the class changes; a new value makes
     * earlier copies fail to deserialize.
     */
    private static final long serialVersionUID = 7388914906402718823L;

    /** 单据主键 */
    private String billPkId;

    /** 单据实体 */
    private String entityNum;

    /** 附件标识 */
    private String uid;

    /** 文件名 */
    private String name;

    /** 文件类型 */
    private String type;

    /** 文件地址 */
    private String url;

    /** 字节数 */
    private long size;

    /** 上传端 */
    private String client;

    /** 上传状态 */
    private String status;

    /** 修改时间(毫秒) */
    private long lastModified;

    /** 创建时间(毫秒) */
    private long createdate;

    /**
     * The bill key is kept as text, whatever type the bill's own primary key has.
     */
    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * size, lastModified and createdate are primitive longs, so an unset value reads as 0 rather
     * than null.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Milliseconds; a 0 here is the same whether the value was never set or was set to 0.
     */
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Like lastModified, a count of milliseconds that starts at 0.
     */
    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }
}
