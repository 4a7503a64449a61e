/*
 * Plain data holder for an invoice image tied to one order: server and order number identify the
 * order, alongside image suffixes and an internal download URL. It has no logic; each string field
 * is null until its setter is called.
 */
package kd.fi.er.business.trip.model;

public class AbstractCheckingBillInvoiceModel {
  private String  imageSuffixes;
  private String server;
  private String orderNum;
  private String innerDownLoadUrl;


  public String getImageSuffixes() {
    return imageSuffixes;
  }

  public void setImageSuffixes(String imageSuffixes) {
    this.imageSuffixes = imageSuffixes;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getOrderNum() {
    return orderNum;
  }

  public void setOrderNum(String orderNum) {
    this.orderNum = orderNum;
  }

  public String getInnerDownLoadUrl() {
    return innerDownLoadUrl;
  }

  public void setInnerDownLoadUrl(String innerDownLoadUrl) {
    this.innerDownLoadUrl = innerDownLoadUrl;
  }
}
