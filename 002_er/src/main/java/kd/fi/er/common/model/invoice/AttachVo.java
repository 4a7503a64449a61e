package kd.fi.er.common.model.invoice;

import java.util.Date;

/**
 * Holds one attachment for the invoice model; every field may be null, and no setter validates or
 * converts its input.
 */
public class AttachVo {

	private String serialNo;
	private String attachNo;
	private String attachUrl;
	private String attachType;
	private String attachName;
	private String remark;
	/**
	 * A real Date; InvoiceAttachmentVo.toAttachVO fills it from a "yyyy-MM-dd" string, so the time
	 * of day is midnight.
	 */
	private Date gatherTime;
	/**
	 * Kept apart from attachName so the name the file came in with survives renaming.
	 */
	private String originalName;

	/**
	 * 导入的文件的旋转角度
	 */
	private String rotationAngle;

	/**
	 * @return the serialNo
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * @param serialNo
	 *            the serialNo to set
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	/**
	 * @return the attachNo
	 */
	public String getAttachNo() {
		return attachNo;
	}

	/**
	 * @param attachNo
	 *            the attachNo to set
	 */
	public void setAttachNo(String attachNo) {
		this.attachNo = attachNo;
	}

	/**
	 * @return the attachUrl
	 */
	public String getAttachUrl() {
		return attachUrl;
	}

	/**
	 * @param attachUrl
	 *            the attachUrl to set
	 */
	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
	}

	/**
	 * @return the attachType
	 */
	public String getAttachType() {
		return attachType;
	}

	/**
	 * @param attachType
	 *            the attachType to set
	 */
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	/**
	 * @return the attachName
	 */
	public String getAttachName() {
		return attachName;
	}

	/**
	 * @param attachName
	 *            the attachName to set
	 */
	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the gatherTime
	 */
	public Date getGatherTime() {
		return gatherTime;
	}

	/**
	 * @param gatherTime
	 *            the gatherTime to set
	 */
	public void setGatherTime(Date gatherTime) {
		this.gatherTime = gatherTime;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public String getRotationAngle() {
		return rotationAngle;
	}

	public void setRotationAngle(String rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

}
