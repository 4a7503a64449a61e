package kd.fi.er.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅单据数据访问
 */
public interface IErTripBaseDao {

	/**
	 * 按主键读取单据的给定字段，单据不存在时返回null
	 */
	DynamicObject queryOne(String selectProperties, Object pk);
}
