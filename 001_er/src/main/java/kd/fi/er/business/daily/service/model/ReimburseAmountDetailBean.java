/*
 * A serializable, mutable holder for one bill that uses up quota. It records where to open the
 * bill (entity key and mobile form key), how to show it (name and number), and its happen date and
 * amount. Every field starts null and is filled only through setters. Nothing here validates or
 * derives values.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * 额度使用明细：占用额度的一张单据
 */
public class ReimburseAmountDetailBean implements Serializable {

	/**
	 * Fixed so that instances serialized before a field change can still be read back. Change it
	 * only when the old serialized forms must be rejected.
	 */
	private static final long serialVersionUID = 4415227530147386411L;

	/**
	 * 单据实体标识
	 */
	private String metaKey;

	/**
	 * 移动端表单标识
	 */
	private String mobFormKey;

	/**
	 * 单据名称
	 */
	private String billName;

	/**
	 * The bill's primary key. It stays null until setBillId is called, because the bean has no
	 * constructor that fills fields.
	 */
	private Long billId;

	private String billno;

	/**
	 * 费用发生日期
	 */
	private LocalDate happenedDate;

	/**
	 * 报销金额
	 */
	private BigDecimal reimburseAmount;

	public String getMetaKey() {
		return metaKey;
	}

	public void setMetaKey(String metaKey) {
		this.metaKey = metaKey;
	}

	public String getMobFormKey() {
		return mobFormKey;
	}

	public void setMobFormKey(String mobFormKey) {
		this.mobFormKey = mobFormKey;
	}

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public LocalDate getHappenedDate() {
		return happenedDate;
	}

	public void setHappenedDate(LocalDate happenedDate) {
		this.happenedDate = happenedDate;
	}

	public BigDecimal getReimburseAmount() {
		return reimburseAmount;
	}

	public void setReimburseAmount(BigDecimal reimburseAmount) {
		this.reimburseAmount = reimburseAmount;
	}
}
