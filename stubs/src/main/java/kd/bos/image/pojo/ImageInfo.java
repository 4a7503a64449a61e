// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.image.pojo;

public class ImageInfo {
    private String imageNo;
    private String imageScan;
    private String orgId;
    private String billtype;
    private String creator;
    private String billNo;
    private String billId;

    public ImageInfo() {
    }

    public String getImageNo() {
        return imageNo;
    }
    public void setImageScan(String text) {
        this.imageScan = text;
    }
    public void setOrgId(String text) {
        this.orgId = text;
    }
    public void setBilltype(String entityName) {
        this.billtype = entityName;
    }
    public void setCreator(String text) {
        this.creator = text;
    }
    public void setBillNo(String text) {
        this.billNo = text;
    }
    public void setBillId(String text) {
        this.billId = text;
    }
}
