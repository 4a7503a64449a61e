/*
 * Picks the department an expense belongs to. It reads the user's department entries from
 * bos_user, splits them into regular and part-time posts, and returns the first one inside the
 * company's organization set (the company included), trying regular posts before part-time ones.
 * If none match, it falls back to the company. The second overload takes employee and company from
 * a document.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 说明：用于获取报销归属部门的工具方法<br>
 */
public class ReimburseAmountServiceHelper {

	private static final Log log = LogFactory.getLog(ReimburseAmountServiceHelper.class);

	/**
	 * 	用于获取归属部门
	 * @param userPk 报销人
	 * @param companyPk 报销公司
	 * @return
	 */
	public static Long getDept(Long userPk, Long companyPk) {
		DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userPk, "bos_user");
		// key: true为兼职部门, false为非兼职部门
		Map<Boolean, List<DynamicObject>> groupByIsPartJob = new HashMap<>(2);
		// Both keys are added first, so the lookups below never get null.
		groupByIsPartJob.put(true, new ArrayList<>());
		groupByIsPartJob.put(false, new ArrayList<>());
		userDO.getDynamicObjectCollection("entryentity").forEach(entry -> {
			boolean isPartJob = entry.getBoolean("ispartjob");
			groupByIsPartJob.get(isPartJob).add(entry.getDynamicObject("dpt"));
		});
		//TODO: 用户部门信息为空时如何处理
		log.info("非兼职部门是:" + SerializationUtils.toJsonString(groupByIsPartJob.get(false)));
		log.info("兼职部门是:" + SerializationUtils.toJsonString(groupByIsPartJob.get(true)));
		// 报销公司下的组织(含公司)
		List<Long> allSubOrgWithoutCompany = OrgServiceHelper.getAllSubOrgWithoutCompany(companyPk);
		// Adding the company lets a department equal to the company match. Example: company 100
		// with sub-organizations 101 and 102, regular department 200 and part-time 102 gives 102;
		// with no match, 100 is returned.
		allSubOrgWithoutCompany.add(companyPk);
		HashSet<Long> deptIds = Sets.newHashSet(allSubOrgWithoutCompany);
		for (DynamicObject org : groupByIsPartJob.get(false)) {
			if (deptIds.contains(org.getPkValue())) {
				return (Long)org.getPkValue();
			}
		}
		for (DynamicObject org : groupByIsPartJob.get(true)) {
			if (deptIds.contains(org.getPkValue())) {
				return (Long)org.getPkValue();
			}
		}
		// 两种情况都遍历完成, 部门都不在公司下, 这时使用公司作为部门
		return companyPk;
	}

	/**
	 * 获取部门
	 * @param dataEntity
	 * @return
	 */
	public static Long getDept(DynamicObject dataEntity) {
		// The document must have both employee and company set.
		return getDept((Long)dataEntity.getDynamicObject("employee").getPkValue(), (Long)dataEntity.getDynamicObject("company").getPkValue());
	}
}
