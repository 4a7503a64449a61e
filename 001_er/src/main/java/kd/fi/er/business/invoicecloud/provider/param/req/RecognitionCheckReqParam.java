/*
 * Request holder for recognizing and verifying one image. The image is identified by a download
 * address and a file type, both plain Strings with no format check, and the request also carries a
 * boxed organization ID that is null until set.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 单张影像识别验真的请求。
 */
public class RecognitionCheckReqParam {

    private String fileDownUrl;//影像下载地址
    private String fileType;//文件类型
    private Long orgId;//发票云组织

    public String getFileDownUrl() {
        return fileDownUrl;
    }

    public void setFileDownUrl(String fileDownUrl) {
        this.fileDownUrl = fileDownUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }}
