/*
 * Removes from the context's invoice list those whose serial number is already among the page's
 * serial numbers, after first dropping invoices with an empty serial. Removed duplicates are
 * logged into an InvoiceProcessResult registered under this class name. For duplicates whose type
 * is one of the electronic invoice types, their validate messages are written back to the matching
 * invoiceentry rows of the bill model and, when given, the parent model.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 从发票数据包中排除单据上已经存在的发票（根据发票序列号）
 *
 */
public class RemoveDuplicateInvoiceServiceImpl extends RemoveInvoiceService {

	private static final Log logger = LogFactory.getLog(RemoveDuplicateInvoiceServiceImpl.class);
	private static final String INVOICE_ENTRY = "invoiceentry";

	/** 单据模型 ，用于回写发票校验信息 */
	private IDataModel dataModel;
	/** 父单据模型 ，用于回写发票校验信息 */
	private IDataModel pDataModel;

	/**
	 * This constructor leaves pDataModel null, so write-back only reaches dataModel.
	 */
	public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
		super(invoiceContext);
		this.dataModel = dataModel;
	}
	@Deprecated
	public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, Set<String> serialNos,
											 IDataModel dataModel) {
		this(invoiceContext, serialNos, dataModel, null);
	}
	@Deprecated
	public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, Set<String> serialNos,
											 IDataModel dataModel, IDataModel pDataModel) {
		super(invoiceContext);

		this.dataModel = dataModel;
		this.pDataModel = pDataModel;
	}

	@Override
	public void process() {
		InvoiceProcessResult ipr = new InvoiceProcessResult();
		invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
		ipr.setServiceName(this.getClass().getName());
		// 先把发票序列号为空的数据移除
		removeEmptySerialNosVo();
		List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
		// 去除单据中已存在的发票
		Set<InvoiceVO> duplicates = new HashSet<>(1);
		// The iterator's remove deletes items from the shared list while looping without a
		// ConcurrentModificationException.
		for (Iterator<InvoiceVO> iterator = invoiceVOs.iterator(); iterator.hasNext();) {
			InvoiceVO vo = iterator.next();
			if (this.serialNos.contains(vo.getSerialNo())) {
				duplicates.add(vo);
				iterator.remove();
			}
		}
		if (duplicates.size() > 0) {
			// 记日志
			String dupSerialInfo = String.format("单据上已有发票序列号：%1$s , 重复的发票：%2$s", serialNos,
					duplicates.stream().map(invoice -> invoice.getInvoiceNo()).collect(Collectors.toList()));
			logger.info(dupSerialInfo);
			ipr.getProcessResult().add(new InvoiceProcessMessage(dupSerialInfo, "info"));

			// 用于回写发票校验信息
			Set<String> eTypes = InvoiceTypeComboBoxUtil.loadEInvoiceTypes();
			// Only duplicates whose type is in the electronic type set get their message written
			// back. The others are merely removed and logged.
			Set<InvoiceVO> eInvoiceVos = duplicates.stream().filter(e -> eTypes.contains(e.getInvoiceType()))
					.collect(Collectors.toSet());
			// 记日志
			String dupInvoiceInfo = String.format("电子发票类型：%1$s, 重复的电子发票：%2$s", eTypes,
					eInvoiceVos.stream().map(invoice -> invoice.getInvoiceNo()).collect(Collectors.toList()));
			logger.info(dupInvoiceInfo);
			ipr.getProcessResult().add(new InvoiceProcessMessage(dupInvoiceInfo, "info"));

			// 回写发票校验信息
			if (eInvoiceVos.size() > 0) {
				// Keyed by serial number, with a null message stored as "". When two duplicates
				// share a serial, the later one's message wins.
				Map<String, String> validateMap = eInvoiceVos.stream()
						.collect(Collectors.toMap(InvoiceVO::getSerialNo,
								i -> i.getValidateMessage() == null ? "" : i.getValidateMessage(), (a1, a2) -> a2));
				updateValidateMessage(validateMap, dataModel);
				// Called for both models; a null model returns at once.
				updateValidateMessage(validateMap, pDataModel);
			}
		}
	}

	/**
	 * 回写发票校验信息
	 *
	 * @param validateMap
	 *            发票序列号&发票校验信息
	 * @param dataModel
	 *            单据模型
	 */
	@SuppressWarnings("unchecked")
	private void updateValidateMessage(Map<String, String> validateMap, IDataModel dataModel) {
		if (dataModel == null) {
			return; // 无单据模型时
		}
		DynamicObject dataEntity = dataModel.getDataEntity(true);
		// Bills whose type has no invoiceentry property are skipped, since there are no rows to
		// update.
		if (dataEntity.getDynamicObjectType().getProperty(INVOICE_ENTRY) == null) {
			return; // 单据无发票信息分录时
		}
		DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY);
		Set<String> eInvoiceSerialNos = validateMap.keySet();
		int size = collection.size();
		// Rows are walked by index because setValue addresses an entry row by its index. Every row
		// whose serialno matches gets the message after it passes through
		// getLimitedValidateMessage.
		for (int i = 0; i < size; i++) {
			DynamicObject entry = collection.get(i);
			String serialNo = entry.getString("serialno");
			if (eInvoiceSerialNos.contains(serialNo)) {
				dataModel.setValue("validatemessage",
						InvoiceUtils.getLimitedValidateMessage(validateMap.get(serialNo)), i);
			}
		}
	}
}
