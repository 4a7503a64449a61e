/*
 * Holds one attachment's type, URL, name, number, an alternate number and a remark, filled through
 * setters, and copies them into an AttachVo. toAttachVo_1 builds on toAttachVO and then swaps in
 * the alternate number when it is set.
 */
package kd.fi.er.common.model.invoice.xh;

import kd.fi.er.common.model.invoice.AttachVo;

/**
 * @ClassName : AttachData
 */
public class AttachData {

	private String attachType;
	private String attachUrl;
	private String attachName;
	private String attachNo;
	/**
	 * Alternate attachment number that only toAttachVo_1 uses.
	 */
	private String attachNo_1;
	private String remark;

	public String getAttachNo_1() {
		return attachNo_1;
	}

	public void setAttachNo_1(String attachNo_1) {
		this.attachNo_1 = attachNo_1;
	}
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public String getAttachType() { 
		return attachType;
	}

	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
	}

	public String getAttachUrl() { 
		return attachUrl;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getAttachName() { 
		return attachName;
	}

	public void setAttachNo(String attachNo) {
		this.attachNo = attachNo;
	}

	public String getAttachNo() { 
		return attachNo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	/**
	 * Copies every field except attachNo_1, so the result's number here is always attachNo.
	 */
	public AttachVo toAttachVO() {
		AttachVo vo = new AttachVo();
		vo.setAttachNo(this.getAttachNo());
		vo.setAttachName(this.getAttachName());
		vo.setAttachType(this.getAttachType());
		vo.setAttachUrl(this.getAttachUrl());
		vo.setRemark(this.getRemark());
		return vo;
	}

	public AttachVo toAttachVo_1() {
		AttachVo vo = toAttachVO();
		// Only null falls back to attachNo; an empty string still replaces it.
		if (this.getAttachNo_1() != null) {
			vo.setAttachNo(this.getAttachNo_1());
		}
		return vo;
	}

}
