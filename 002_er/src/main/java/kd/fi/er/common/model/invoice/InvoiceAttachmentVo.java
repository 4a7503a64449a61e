/*
 * Holds one invoice attachment's details as plain strings and turns them into an AttachVo through
 * toAttachVO. That method copies serialNo into attachNo, localUrl into attachUrl, and the name,
 * original name, type and rotation angle into their matching fields. It parses gatherTime from
 * text into a Date. It does not carry over remark or snapshotUrl, so those two values exist only
 * on this object.
 */
package kd.fi.er.common.model.invoice;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.builder.ToStringBuilder;

public class InvoiceAttachmentVo {
    /**
     * Used only to record a gatherTime that fails to parse in toAttachVO.
     */
    private static final Log log = LogFactory.getLog(InvoiceAttachmentVo.class);

    private String serialNo;
    
    private String attachmentName;
    
    private String originalFileName;
    
    private String attachmentType;
       
    /**
     * Kept as text here. toAttachVO reads it with the pattern yyyy-MM-dd.
     */
    private String gatherTime;
        
    private String localUrl;
    
    private String remark;
    
    private String rotationAngle;
    
    private String snapshotUrl;

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getAttachmentName() {
		return attachmentName;
	}

	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	public String getGatherTime() {
		return gatherTime;
	}

	public void setGatherTime(String gatherTime) {
		this.gatherTime = gatherTime;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(String rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	public String getSnapshotUrl() {
		return snapshotUrl;
	}

	public void setSnapshotUrl(String snapshotUrl) {
		this.snapshotUrl = snapshotUrl;
	}
	
	public void setOriginalFileName(String originalFileName){
		this.originalFileName = originalFileName;
	}
	
	public String getOriginalFileName(){
   	    return this.originalFileName;
	}
    
	/**
	 * The new AttachVo's serialNo and remark are never set, so they stay null. The serial number
	 * goes into attachNo instead.
	 */
	public AttachVo toAttachVO(){
		AttachVo attachVo = new AttachVo();
		attachVo.setAttachNo(this.getSerialNo());
		attachVo.setAttachName(this.getAttachmentName());
		attachVo.setOriginalName(this.getOriginalFileName());
		attachVo.setAttachType(this.getAttachmentType());
		attachVo.setAttachUrl(this.getLocalUrl());
		String pattern ="yyyy-MM-dd";
		// A new formatter is built on each call rather than shared. parse reads only the leading
		// text, so anything after the day, such as a time part, is ignored. The result is midnight
		// of that day in the default time zone.
		SimpleDateFormat dateFormater = new SimpleDateFormat(pattern);
		try {
			// If gatherTime is null, the AttachVo's gatherTime stays null. Unparseable text is
			// logged and also leaves it null. The rotation angle is still copied and the object is
			// still returned in both cases.
			if(this.getGatherTime()!=null){
				attachVo.setGatherTime(dateFormater.parse(this.getGatherTime()));
			}
		} catch (ParseException e) {
			log.error(e);
		}
		attachVo.setRotationAngle(this.getRotationAngle());
		return attachVo;
	}
    
    @Override
    public String toString(){
    	// Lists all nine fields, including remark and snapshotUrl, which toAttachVO drops.
    	return new ToStringBuilder(this).append("serialNo",serialNo).append("attachmentName", attachmentName).append("originalFileName", originalFileName)
    			.append("attachmentType", attachmentType).append("gatherTime",gatherTime).append("localUrl", localUrl)
    			.append("remark", remark).append("rotationAngle", rotationAngle).append("snapshotUrl", snapshotUrl).toString();
    }
}
