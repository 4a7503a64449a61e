/*
 * Base conversion plugin for pushing trip application bills into reimbursement bills. It first
 * adds source fields to the push query. After field mapping, it assigns batch-generated ids to the
 * write-off rows and loads the istravelers and iscurrency flags of every source head in one query.
 * It then walks each target bill in a fixed order: header flags, relate counts for the write-off
 * rows, the subclass's default entry data, then order entries. Subclasses supply the entry data
 * through the abstract hook and may override genOrderEntrys.
 */
package kd.fi.er.formplugin.botp.tripbill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

public abstract class AbstractTripBillToReimburseBotpPlugin extends AbstractConvertPlugIn  {

	private static final Log logger = LogFactory.getLog(AbstractTripBillToReimburseBotpPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		// 获取源单字段,自定义传递字段
		e.addSrcField("applier");
		// The head id is read later through the field property for "id" to group source rows by
		// application and to query their flags.
		e.addSrcField("id");
		e.addSrcField("company");
		e.addSrcField("vehicles");// 交通方式
		e.addSrcField("tripcurrency");// 报销币别
		e.addSrcField("tripday");// 出差天数
		e.addSrcField("currency");// 企业币别
		e.addSrcField("mulwayto");// 多行程
		// Trip entry ids let subclasses match each converted row to the source trip entry it came
		// from.
		e.addSrcField("tripentry.id");
		e.addSrcField("tripquotetype");// 里程 报价
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		// Start time for the elapsed-milliseconds log line at the end of the method.
		Long time = System.currentTimeMillis();
		String targetEntityNumber = this.getTgtMainType().getName();
		ExtendedDataEntity[] writeOffEntry = e.getTargetExtDataEntitySet()
				.FindByEntityKey("writeoffapply");
		//批量生成核销分录id
		long[] PKs = DBServiceHelper.genLongIds("t_er_reimbclearapplyentry", writeOffEntry.length);
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet()
				.FindByEntityKey(targetEntityNumber);
		Map<String, DynamicProperty> srcfldPro = e.getFldProperties();
		//设置核销分录id
		for (int index = 0; index < PKs.length; index++) {
			writeOffEntry[index].setValue("id", PKs[index]);
		}
		// 源单的业务实体元数据
		String srcMainType = this.getSrcMainType().getName();
		DynamicProperty headIdProp = srcfldPro.get("id");
		//获取分录源头单据出差申请单头id数据
		Set<Object> allHeadIds = new HashSet<>(billDataEntitys.length);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) { 
			List<DynamicObject> convertSourceBillRows = ((List<DynamicObject>)billDataEntity.getValue("ConvertSource"));
			Set<Object> headIds = convertSourceBillRows.stream().map(v -> headIdProp.getValue(v)).collect(Collectors.toSet());
			allHeadIds.addAll(headIds);
		}
		//查询关联的出差申请单，用于获取出差申请单的一些字段值并设置到报销单表头中
		QFilter[] filters = {new QFilter("id","in",allHeadIds)};
		String selectFields = new StringBuilder("id").append(",").append("istravelers")
				.append(",").append("iscurrency").toString();
		// Only id, istravelers and iscurrency are selected, which is all that
		// initTargetHeaderFieldMappingInfo reads.
		DynamicObjectCollection srcBills = QueryServiceHelper.query(srcMainType, selectFields, filters);
		//转为map<id,head>
		Map<Object, List<DynamicObject>> srcBillMap = srcBills.stream()
				.collect(Collectors.groupingBy(v -> v.get("id")));
		// One map is reused for every bill. The same key is overwritten each pass with the same
		// PKs array, so the hook always sees the whole id batch, not a per-bill slice.
		Map<String, Object> targetBillIdMap = new HashMap<>(2);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) { 
			DynamicObject targetBill = billDataEntity.getDataEntity();
			targetBill.getDataEntityState().setPushChanged(true); 
			List<DynamicObject> convertSourceBillRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
			//初始化报销单表头需要从出差申请单获取的数据信息
			this.initTargetHeaderFieldMappingInfo(targetBill, convertSourceBillRows,srcBillMap,headIdProp);
			
			// The bill numbers of the write-off rows, in row order, are passed together with the
			// rows themselves to the relate-count update.
			DynamicObjectCollection writeOffApplyEntity = targetBill.getDynamicObjectCollection("writeoffapply");
			List<String> billNumbers = writeOffApplyEntity.stream().map(v -> v.getString("applybillno")).collect(Collectors.toList());
			CommonServiceHelper.updateRelateCount(billNumbers, writeOffApplyEntity);
			//将批量生成的分录id放入map中
			targetBillIdMap.put("writeOffEntryId", PKs);
			// Entry data is built before genOrderEntrys runs, which matches that hook's contract
			// of being called after the default expense details.
			this.initDefaultTargetEntryData(targetBill, srcfldPro, convertSourceBillRows,targetBillIdMap);
			this.genOrderEntrys(billDataEntity, srcfldPro, targetBill);
		}
		logger.info("AbstractTripBillToReimburseBotpPlugin.afterFieldMapping \u51fa\u5dee\u7533\u8bf7\u5355\u4e0b\u63a8\u8017\u8d39 {}",
				(System.currentTimeMillis() - time));
	}

	private void initTargetHeaderFieldMappingInfo(DynamicObject targetBill,List<DynamicObject> convertSourceBillRows,
			Map<Object, List<DynamicObject>> srcBillMap,DynamicProperty headIdProp) {
		// Multi-way and multi-traveler settings come from the parameters of each bill's own
		// company, so bills of different companies in one push can differ.
		Long compayId = ErCommonUtils.getPk(targetBill.getDynamicObject("company"));
		targetBill.set("ismulwayto", SystemParamterUtil.getTripEntryMulWayTo(compayId));
		targetBill.set("ismultravelers", SystemParamterUtil.getIsMulTravelers(compayId));
		// The flag is only ever raised to true, never cleared, so a bill built from several
		// applications shows travelers if any one of them does. A head missing from srcBillMap
		// would make headSrcBills null here.
		for (DynamicObject row : convertSourceBillRows) {
			Object headId = headIdProp.getValue(row);
			List<DynamicObject> headSrcBills = srcBillMap.get(headId);
			boolean isTravelers = headSrcBills.stream().anyMatch(v -> v.getBoolean("istravelers"));
			if (isTravelers) {
				targetBill.set("istravelers",true);
				break;
			}
		}
		// The same raise-only rule as above, applied to the currency flag.
		for (DynamicObject row : convertSourceBillRows) {
			Object headId = headIdProp.getValue(row);
			List<DynamicObject> headSrcBills = srcBillMap.get(headId);
			boolean isCurrency = headSrcBills.stream().anyMatch(v -> v.getBoolean("iscurrency"));
			if (isCurrency) {
				targetBill.set("iscurrency",true);
				break;
			}
		}
	}
	
	/**
	 * 设置默认的还款账户
	 */
	protected void initDefaultPayAccount(DynamicObject targetBill,ExtendedDataEntity billDataEntity){
		// 1.1查询报销员的默认打款方式
		Long userId = ErCommonUtils.getPk(targetBill.getDynamicObject("applier"));
		// The applier's primary key drives the default account lookup. The target bill and its
		// extended entity are handed on for that lookup to fill.
		BillRelateUtils.setDefaultAccount(userId, targetBill, billDataEntity);
	}
	
	/**
	 * 带出源单的未报销订单，子类实现；在默认费用明细之后调用
	 */
	protected void genOrderEntrys(ExtendedDataEntity billDataEntity, Map<String, DynamicProperty> srcfldPro, DynamicObject targetBill) {
	}

	/**
	 * Called once per target bill from afterFieldMapping, after the header flags and relate counts
	 * are set. targetBillIdMap carries the write-off id array under "writeOffEntryId".
	 */
	protected abstract void initDefaultTargetEntryData(DynamicObject targetBill,
			   Map<String, DynamicProperty> srcfldPro,
			   List<DynamicObject> convertSourceBillRows,
			   Map<String, Object> targetBillIdMap);

}
