/*
 * Carries one invoice detail response: an error code, a description, and lists of invoices,
 * attachments and cover files. No field is initialized, so all three lists are null until a setter
 * fills them, and readers must check for null. The getters return the stored list itself, so
 * changes made through it affect this object.
 */
package kd.fi.er.common.model.invoice;

import java.util.List;

import kd.fi.er.common.model.invoice.xh.AttachData;

public class InvoiceDetailRetrunVO {
    private String errcode;
    private String description;
    /**
     * Setting null explicitly gives the same result as the default for a reference field.
     */
    private List<InvoiceVO> data = null;
    private List<AttachData> attachment;
    private List<XHCoverData> coverData;

    public List<AttachData> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<AttachData> attachment) {
        this.attachment = attachment;
    }
    
    public List<XHCoverData> getCoverData() {
		return coverData;
	}

	public void setCoverData(List<XHCoverData> coverData) {
		this.coverData = coverData;
	}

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

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }

    /**
     * Each cover entry holds a number, a file type and a local URL. It is a static nested class,
     * so it can be created without a response object.
     */
    public static class XHCoverData {
		private  String coverNo;
		private  String fileType;
		private  String localUrl;
		
		public String getCoverNo() {
			return coverNo;
		}
		public void setCoverNo(String coverNo) {
			this.coverNo = coverNo;
		}
		public String getFileType() {
			return fileType;
		}
		public void setFileType(String fileType) {
			this.fileType = fileType;
		}
		public String getLocalUrl() {
			return localUrl;
		}
		public void setLocalUrl(String localUrl) {
			this.localUrl = localUrl;
		}
	}


}
