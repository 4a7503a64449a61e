/*
 * Turns a JSON-serialized FilterCondition into a FilterBuilder bound to the given entity's
 * metadata, returning null for a null or empty string.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于处理过滤条件
 */
public class FilterConditionUtil {
	/**
	 * 格式化为Json的过滤条件转换为过滤构建器
	 * 
	 * @param runcondition
	 *            格式化为Json的过滤条件
	 * @param entityId
	 *            单据标识
	 * @return FilterBuilder，条件为空时返回null
	 */
	public static FilterBuilder convertStringToQFilter(String runcondition, String entityId) {
		if (StringUtils.isNotEmpty(runcondition)) {
			FilterCondition condition = SerializationUtils.fromJsonString(runcondition,
					FilterCondition.class);
			// Metadata is created on the condition before the builder uses it, and buildFilter
			// runs before return, so callers receive an already built filter.
			condition.createMetaData();
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), condition);
			fb.buildFilter();
			return fb;
		}
		return null;
	}
}
