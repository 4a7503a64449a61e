/*
 * Returns a new ORM-backed data access object for the named entity on each call; nothing is cached
 * or shared.
 */
package kd.fi.er.business.dao.factory;

import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.impl.ErDaoOrmImpl;

/**
 * 获取实体的数据访问对象
 */
public class ErDaoFactory {

	public static IErDao getInstance(String entityName) {
		return new ErDaoOrmImpl(entityName);
	}
}
