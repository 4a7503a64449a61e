// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.image.pojo;

public class ImageInfo {
    public String getImageNo() {
        return null;
    }
    public void setImageScan(String text) {
    }
    public void setOrgId(String text) {
    }
    public void setBilltype(String entityName) {
    }
    public void setCreator(String text) {
    }
    public void setBillNo(String text) {
    }
    public void setBillId(String text) {
    }
}
