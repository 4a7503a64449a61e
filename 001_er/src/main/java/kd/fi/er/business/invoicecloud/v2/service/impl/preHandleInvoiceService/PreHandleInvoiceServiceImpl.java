/*
 * Prepares each invoice in the context in place before later processing. It fills a missing issue
 * date and adds the insurance premium to the total of key_10 invoices that are in the tax-rate
 * pool. It then makes sure there is at least one detail line and reconciles the detail amounts
 * with the header total. Finally it resolves the invoice type against enabled er_invoicetype
 * records, falling back to key_11. All messages for the batch go into one InvoiceProcessResult,
 * stored in the context's result map under this class name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.TaxRatePool;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票处理前预处理
 *
 */
public class PreHandleInvoiceServiceImpl extends PreHandleInvoiceService {

	private static final Log log = LogFactory.getLog(PreHandleInvoiceServiceImpl.class);

	public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}

	@Override
	public void process() {
		List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
		// One result object is created and registered before the loop, so messages from every
		// invoice in the batch land in the same list.
		InvoiceProcessResult ipr = new InvoiceProcessResult();
		ipr.setServiceName(this.getClass().getName());
		invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);

		for (InvoiceVO invoiceVO : invoiceVOs) {
			List<InvoiceItemVO> invoiceItemVOs = invoiceVO.getItems();
			// The header is handled first because the total it may raise, by adding the insurance
			// premium, is the figure the detail lines are reconciled against below.
			processInvoiceHead(invoiceVO, ipr);
			// 处理明细
			if (invoiceItemVOs == null || invoiceItemVOs.size() < 1) {
				// 如果原明细为空，则新建一条，含税金额，税额
				createInvoiceItem(invoiceVO);
				// Re-read because createInvoiceItem replaced the invoice's item list with a new
				// one-element list.
				invoiceItemVOs = invoiceVO.getItems();
			}
			// 明细合计金额与发票合计金额不一致时：只有一条明细金额为0则校正该行，多条明细金额为0则重新建立一条明细行
			processWhenDetailAmountIsZero(invoiceVO, invoiceItemVOs, ipr);

			// 处理发票类型
			String rawInvoiceType = StringUtils.defaultIfBlank(invoiceVO.getInvoiceType(),
					InvoiceTypeEnum.key_11.getValue());
			// Only the ids are queried; the code checks just whether any enabled type with this
			// number exists.
			QFilter numberQf = new QFilter("number", "=", rawInvoiceType);
			QFilter enableQf = new QFilter("enable", "=", '1');
			DynamicObjectCollection typeArr = QueryServiceHelper.query("er_invoicetype", "id",
					new QFilter[] { numberQf, enableQf });
			if (typeArr == null || typeArr.size() == 0) {
				String notExistInfo = rawInvoiceType + ",这种发票类型不存在或未启用，请及时联系发票云更新发票枚举类型、或在苍穹发票类型(发票云)基础资料中增加。";
				log.info(notExistInfo);
				ipr.getProcessResult().add(new InvoiceProcessMessage(notExistInfo, "info"));
				// An unknown or disabled type is logged and replaced with key_11, the same default
				// used when the type is blank.
				rawInvoiceType = InvoiceTypeEnum.key_11.getValue();
			}
			invoiceVO.setInvoiceType(rawInvoiceType);

			// 发票类型为key_19时，设置invoiceno为taxpaidproofno
			if (StringUtils.equals(rawInvoiceType, InvoiceTypeEnum.key_19.getValue())) {
				// For key_19 the tax-paid-proof number becomes the invoice number, overwriting any
				// value already there.
				invoiceVO.setInvoiceNo(invoiceVO.getTaxPaidProofNo());
			}
		}
	}

	/**
	 * 处理发票头：开票日期为空时取当前日期；税率池包含的key_10类型发票，总金额需要加上保险费
	 *
	 * @param invoiceVO
	 *            发票
	 * @param ipr
	 *            当前发票处理的结果集
	 */
	private void processInvoiceHead(InvoiceVO invoiceVO, InvoiceProcessResult ipr) {
		Date invoiceDate = invoiceVO.getInvoiceDate();
		if (invoiceDate == null) {
			String nullDateInfo = "这张发票的开票日期为空：" + invoiceVO.getSerialNo() + "，取当前日期。";
			log.info(nullDateInfo);
			ipr.getProcessResult().add(new InvoiceProcessMessage(nullDateInfo, "info"));
			invoiceVO.setInvoiceDate(new Date());
			// Returning here means a key_10 invoice with no issue date does not get its insurance
			// premium added to the total.
			return;
		}
		// 发票对象总额加上保险费用
		InvoiceTypeEnum invoiceType = InvoiceTypeEnum.getByValue(invoiceVO.getInvoiceType());
		// The premium is added only when the type is both in the tax-rate pool and equal to
		// key_10. A null total or premium counts as zero, so a total of 100 with a premium of 5
		// becomes 105.
		if (TaxRatePool.containInvoiceType(invoiceType)) {
			if (invoiceType == InvoiceTypeEnum.key_10) {
				BigDecimal oldTotalAmount = ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(),
						BigDecimal.ZERO);
				BigDecimal insuranceAmount = ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(),
						BigDecimal.ZERO);
				invoiceVO.setTotalAmount(oldTotalAmount.add(insuranceAmount));
			}
		}
	}

	/**
	 * 处理明细行金额为0的情况：明细行的合计金额与发票合计金额不一致时，只有一条明细金额为0则校正该行，多条明细金额为0则新建一条发票明细来表示
	 *
	 * @param invoiceVO
	 *            需要校验的发票
	 * @param invoiceItemVOs
	 *            需要校验的明细
	 * @param ipr
	 *            当前发票处理的日志
	 */
	private void processWhenDetailAmountIsZero(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs,
											   InvoiceProcessResult ipr) {
		// 金额为0的明细行
		List<InvoiceItemVO> invoiceItemVOsIsZero = invoiceItemVOs.stream()
				.filter(invoiceItemVO -> ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(),
						BigDecimal.ZERO).abs().compareTo(BigDecimal.valueOf(0.000001)) < 0)
				.collect(Collectors.toList());
		// Each line contributes its detail amount plus its tax amount, with nulls as zero. The sum
		// is compared to the header total with a tolerance of 0.000001, so tiny scale differences
		// are not treated as a mismatch.
		BigDecimal invoiceItemTotalAmount = invoiceItemVOs.stream()
				.map(invoiceItemVO -> ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(),
						BigDecimal.ZERO)
						.add(ObjectUtils.defaultIfNull(invoiceItemVO.getTaxAmount(), BigDecimal.ZERO)))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		if (invoiceItemTotalAmount.subtract(invoiceVO.getTotalAmount()).abs()
				.compareTo(BigDecimal.valueOf(0.000001)) > 0) {
			// Exactly one zero-amount line absorbs the whole difference. When no line is zero, a
			// mismatch is left unchanged.
			if (invoiceItemVOsIsZero.size() == 1) { // 需要计算重置的明细行只有一条
				InvoiceItemVO invoiceItemVONeedCalc = invoiceItemVOsIsZero.get(0);
				List<InvoiceItemVO> correctInvoiceItems = invoiceItemVOs.stream()
						.filter(invoiceItemVO -> (!invoiceItemVO.equals(invoiceItemVONeedCalc)))
						.collect(Collectors.toList()); // 获取正确的明细行
				BigDecimal correctTaxAmount = correctInvoiceItems.stream()
						.map(invoiceItem -> ObjectUtils.defaultIfNull(invoiceItem.getTaxAmount(),
								BigDecimal.ZERO))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO); // 计算正确的明细行的税额和
				BigDecimal correctTotalAmount = correctInvoiceItems.stream()
						.map(invoiceItem -> ObjectUtils.defaultIfNull(invoiceItem.getTaxAmount(),
								BigDecimal.ZERO)
								.add(ObjectUtils.defaultIfNull(invoiceItem.getDetailAmount(),
										BigDecimal.ZERO)))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO); // 计算正确的明细行的含税总金额
				// The zero line takes what the other lines leave over. Example: header total 113
				// and tax 13, with one other line of detail 50 and tax 6.5. The zero line gets tax
				// 13 − 6.5 = 6.5 and detail 113 − 56.5 − 6.5 = 50.
				BigDecimal taxAmount = ObjectUtils.defaultIfNull(invoiceVO.getTaxAmount(),
						BigDecimal.ZERO).subtract(correctTaxAmount);
				BigDecimal excludedTaxAmount = invoiceVO.getTotalAmount().subtract(correctTotalAmount)
						.subtract(taxAmount);
				invoiceItemVONeedCalc.setTaxAmount(taxAmount);
				invoiceItemVONeedCalc.setDetailAmount(excludedTaxAmount);
				BigDecimal taxRate = BigDecimal.ZERO;
				// This guard avoids dividing by zero and keeps the rate at 0. Otherwise tax over
				// detail is rounded to 2 places half-even, so 6.5 / 50 gives 0.13.
				if (excludedTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
					taxRate = taxAmount.divide(excludedTaxAmount, 2, RoundingMode.HALF_EVEN);
				}
				invoiceItemVONeedCalc.setTaxRate(taxRate);
			} else if (invoiceItemVOsIsZero.size() > 1) { // 需要计算重置的明细行有多条
				// With two or more zero lines, all detail lines are dropped and replaced by one
				// line built from the header totals.
				invoiceVO.setItems(null); // 清空原本的明细行额
				createInvoiceItem(invoiceVO); // 创建新的明细行
				String oldValidateMessage = invoiceVO.getValidateMessage(); // 将创建新明细行原因放入校验信息中，保存到发票行表体上去显示给用户
				String msg = ResManager.loadKDString("发票明细已被合并成一条", "PreHandleInvoiceServiceImpl_0",
						"fi-er-business");
				ipr.getProcessResult().add(new InvoiceProcessMessage(msg, "info"));
				// The merge notice is appended to any existing validate message with a ';'
				// separator, or used alone when there is none.
				msg = StringUtils.isBlank(oldValidateMessage) ? msg : oldValidateMessage + ";" + msg;
				invoiceVO.setValidateMessage(msg);
			}
		}
	}

	/**
	 * 创建一条新明细放入到发票对象
	 *
	 * @param invoiceVO 发票
	 */
	private void createInvoiceItem(InvoiceVO invoiceVO) {
		// Builds a single line of quantity 1 whose unit price and detail amount both equal total
		// minus tax. For example, a total of 113 with tax 13 gives 100, and a null header tax
		// counts as zero.
		List<InvoiceItemVO> invoiceItemVOs = new ArrayList<>(1);
		InvoiceItemVO invoiceItemVO = new InvoiceItemVO();
		invoiceItemVOs.add(invoiceItemVO);
		invoiceVO.setItems(invoiceItemVOs);
		// 给该行进行初始化赋值
		invoiceItemVO.setGoodsCode(invoiceVO.getInvoiceType());
		invoiceItemVO.setGoodsName("");
		invoiceItemVO.setNum(BigDecimal.ONE);
		BigDecimal taxAmount = invoiceVO.getTaxAmount();
		if (taxAmount == null) {
			taxAmount = BigDecimal.ZERO;
		}
		BigDecimal excludedTaxAmount = invoiceVO.getTotalAmount().subtract(taxAmount);
		invoiceItemVO.setUnitPrice(excludedTaxAmount);
		invoiceItemVO.setDetailAmount(excludedTaxAmount);
		invoiceItemVO.setTaxAmount(taxAmount);
		invoiceItemVO.setUnit("");
		invoiceItemVO.setSpecModel("");
		invoiceItemVO.setTaxRate(invoiceVO.getTaxRate() == null ? BigDecimal.ZERO : invoiceVO.getTaxRate());
		log.info("【发票云】PreHandleInvoiceServiceImpl createInvoiceItem:" + JSON.toJSONString(invoiceItemVO));
	}
}
