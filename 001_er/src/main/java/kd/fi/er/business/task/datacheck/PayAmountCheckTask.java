/*
 * Runs amount checks over expense, loan and prepayment bills. It also covers trip requests marked
 * as loans and any extension entities listed in the entity type setting. Every source shares the
 * same date filter, status filter and prepared property set. For each source, checkData loads the
 * bills and applies every validator exposed by CommonAmountCheckCondition that ErDataCheckUtil
 * enables. It groups the non-blank messages by bill number into one ErDataCheckInfo. A failure in
 * one source is logged and saved as its own result, and the loop goes on to the next source.
 */
package kd.fi.er.business.task.datacheck;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.datacheck.validator.CommonAmountCheckCondition;
import kd.fi.er.business.task.datacheck.common.ErDataCheckInfo;
import kd.fi.er.business.task.datacheck.framework.CheckSourceInfo;
import kd.fi.er.business.task.datacheck.util.ErDataCheckUtil;
import kd.fi.er.common.EntityTypeEnum;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 报销单、借款单付款金额校验
 */
public class PayAmountCheckTask implements FIDataCheckTask {

	private static final Log logger = LogFactory.getLog(PayAmountCheckTask.class);
	/**
	 * These filters are static, so they are built once when the class loads and shared by every
	 * source.
	 */
	private static final QFilter dateFilter = ErDataCheckUtil.getDateFilter(1);
	/**
	 * Only bills in one of these six statuses are checked.
	 */
	private static final QFilter statusFilter = new QFilter("billstatus", QCP.in, new String[] {"B", "C", "E", "F", "G", "I"});

	private static final QFilter qFilter = new QFilter("number", QCP.equals, "setting");
	private static final String[] entityTypes = {EntityTypeEnum.DAILYLOANBILL.toString(), EntityTypeEnum.DAILYREIMBURSEBILL.toString(),
			EntityTypeEnum.PREPAYBILL.toString(), EntityTypeEnum.PUBLICREIMBURSEBILL.toString(), EntityTypeEnum.TRIPREIMBURSEBILL.toString()};
	/**
	 * The setting is loaded only if it has an entry whose entity type is one of these five bill
	 * types.
	 */
	private static final QFilter entityTypeQF = new QFilter("entryentity.entitytype", QCP.in, entityTypes);
	private final static String TASKNAME = "erPayAmountCheck";

	@Override
	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		// One set is filled once and passed to every CheckSourceInfo, so all sources load the same
		// properties.
		Set<String> preparePropertys = Sets.newHashSetWithExpectedSize(32);
		ErDataCheckUtil.addPreparePropertys(preparePropertys);

		List<CheckSourceInfo> checkSourceInfos = Lists.newArrayListWithExpectedSize(16);
		checkSourceInfos.add(new CheckSourceInfo("er_dailyreimbursebill", preparePropertys, new QFilter[] {dateFilter,statusFilter}));
		checkSourceInfos.add(new CheckSourceInfo("er_publicreimbursebill", preparePropertys, new QFilter[]{dateFilter,statusFilter}));
		checkSourceInfos.add(new CheckSourceInfo("er_tripreimbursebill", preparePropertys, new QFilter[]{dateFilter,statusFilter}));
		checkSourceInfos.add(new CheckSourceInfo("er_dailyloanbill", preparePropertys, new QFilter[]{dateFilter,statusFilter}));
		checkSourceInfos.add(new CheckSourceInfo("er_prepaybill", preparePropertys, new QFilter[]{dateFilter,statusFilter}));
		// Trip request bills are checked only when isloan is true.
		QFilter[] qfs = new QFilter[]{dateFilter,statusFilter,new QFilter("isloan",QCP.equals,true)};
		checkSourceInfos.add(new CheckSourceInfo("er_tripreqbill", preparePropertys, qfs));
		// 从单据类型设置中获取扩展单据
		addExtSourceInfo(checkSourceInfos, preparePropertys);

		for (CheckSourceInfo checkSourceInfo : checkSourceInfos) {
			ErDataCheckInfo checkInfo = null;
			// Each source is checked on its own, so an exception in one entity does not stop the
			// others.
			try {
				checkInfo = checkData(checkSourceInfo);
			} catch (Exception e) {
				logger.error(String.format("【%1s】 数据检查出现异常", checkSourceInfo.getEntityName()), e);
				// After a failure checkInfo stays null, so only this error result is saved for
				// that source.
				FIDataCheckUtil.saveResult(TASKNAME, "er", true, String.format("【%1s】throw exception:【%2s】", checkSourceInfo.getEntityName(), e.getMessage()), this.getClass().getSimpleName());
			}
			if (checkInfo != null) {
				ErDataCheckUtil.saveResult(TASKNAME, false, checkInfo, this);
			}
		}

		// Unlike the loan status check, this returns true even when amount errors were found.
		return true;
	}

	private void addExtSourceInfo(List<CheckSourceInfo> checkSourceInfos, Set<String> preparePropertys) {
		DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_entitytype_setting", "id,entryentity.entitytype,entryentity.entityid", new QFilter[] {qFilter, entityTypeQF});
		if (setting != null) {
			DynamicObjectCollection collection = setting.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < collection.size(); i++) {
				DynamicObject entry = collection.get(i);
				// Spaces are removed from entityid before it is used as an entity name.
				String entityName = entry.getString("entityid").replaceAll(" ", "");
				checkSourceInfos.add(new CheckSourceInfo(entityName, preparePropertys, new QFilter[]{dateFilter, statusFilter}));
			}
		}
	}

	private ErDataCheckInfo checkData(CheckSourceInfo checkSourceInfo) throws IllegalAccessException, InstantiationException {
		// 查询单据数据
		DynamicObject[] bills = ErDataCheckUtil.getBillData(checkSourceInfo);

		ErDataCheckInfo dataCheckInfo = null;
		ArrayListMultimap<String, String> map = ArrayListMultimap.create();

		for (DynamicObject bill : bills) {
			// 金额校验条件
			Class<CommonAmountCheckCondition> commonAmountCheckConditionClass = CommonAmountCheckCondition.class;
			// A fresh condition object is made for each bill by reflection. Its instantiation
			// errors reach execute's catch.
			CommonAmountCheckCondition commonAmountCheckCondition = commonAmountCheckConditionClass.newInstance();

			// 获取对应的字段校验
			Field[] fields = commonAmountCheckCondition.getClass().getFields();
			for (Field field : fields) {
				// 是否需要校验
				if (ErDataCheckUtil.whetherExecuteValidator(field.getName())) {
					Object validator = field.get(commonAmountCheckCondition);
					if (validator != null) {
						// The field value is cast to a Function; a value of another type would
						// throw and be caught per source in execute.
						String msg = ErDataCheckUtil.assertCondition(bill, (Function<DynamicObject, String>) validator);
						if (StringUtils.isNotBlank(msg)) {
							addResult(map, bill, msg);
						}
					}
				}
			}
		}

		// 校验结果输出
		if (!map.isEmpty()) {
			// map.size() counts messages, not bills. One bill with two failed rules gives a count
			// of 2 but only one result row.
			dataCheckInfo = new ErDataCheckInfo(checkSourceInfo.getEntityName(), "amounterror", map.size());

			for (Map.Entry<String, Collection<String>> entry : map.asMap().entrySet()) {
				// All messages for one bill number are joined with semicolons into a single
				// result.
				dataCheckInfo.addCheckResult(entry.getKey(), StringUtils.join(entry.getValue().toArray(), ";"));
			}
		}

		return dataCheckInfo;
	}

	private void addResult(ArrayListMultimap<String, String> map, DynamicObject bill, String validatorStr) {
		if (StringUtils.isNotBlank(validatorStr)) {
			// Results are keyed by bill number, so bills sharing a number are merged into one
			// entry.
			map.put(bill.getString("billno"), validatorStr);
		}
	}
}
