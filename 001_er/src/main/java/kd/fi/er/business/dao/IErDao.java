/*
 * Data access for a single entity, named by getEntityName. The read overloads accept a primary
 * key, one filter or an array of filters. They optionally add a field list, a sort string and a
 * row limit, and return DynamicObjects or a DataSet. saveOne, save and update write entities back.
 * In the ORM implementation the shorter overloads funnel into the array-based, full-argument
 * forms.
 */
package kd.fi.er.business.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * 单据数据访问：对一个实体的查询与保存
 */
public interface IErDao {

	String getEntityName();

	/**
	 * In ErDaoOrmImpl, getEmptyDynamicObject simply returns this method's result, so the two calls
	 * produce the same kind of object.
	 */
	DynamicObject generateEmptyDynamicObject();

	/**
	 * 新建一个本实体的空动态对象
	 */
	DynamicObject getEmptyDynamicObject();

	/**
	 * The ORM implementation treats a primary key as an equality filter on the "id" property.
	 */
	DynamicObject queryOne(Object pk);

	DynamicObject queryOne(Object pk, String selectProperties);

	DynamicObject queryOne(QFilter[] filters);

	DynamicObject queryOne(QFilter filter);

	DynamicObject queryOne(String selectProperties, QFilter[] filters);

	/**
	 * 按主键读取给定字段，数据不存在时返回null
	 */
	DynamicObject queryOne(String selectProperties, Object pk);

	/**
	 * 按条件读取一条数据的给定字段，数据不存在时返回null
	 */
	DynamicObject queryOne(String selectProperties, QFilter filter);

	DynamicObject[] query(QFilter[] filters);

	DynamicObject[] query(QFilter filter);

	DynamicObject[] query(String selectProperties, QFilter[] filters);

	DynamicObject[] query(String selectProperties, QFilter filter);

	/**
	 * 按条件查询并排序，不限条数
	 */
	DynamicObject[] query(QFilter[] filters, String orderBys);

	/**
	 * In the ORM implementation, a top of -1 means no row limit.
	 */
	DynamicObject[] query(QFilter[] filters, String orderBys, int top);

	DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys, int top);

	/**
	 * algoKey labels the DataSet query. orderBys may be null, which the shorter overloads pass
	 * when they need no sort.
	 */
	DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top);

	/**
	 * 按条件查询本实体的给定字段，不限条数
	 */
	DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters);

	DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys);

	/**
	 * Runs a query-language string with positional params, instead of composing the query from
	 * filters.
	 */
	DataSet queryDataSet(String algoKey, String oql, Object[] params);

	/**
	 * Runs raw SQL against the given database route, with positional params.
	 */
	DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params);

	boolean isExist(QFilter filter);

	Object saveOne(DynamicObject obj);

	Object[] save(DynamicObject[] obj);

	/**
	 * 把符合条件的数据的一个字段改为给定值并保存
	 */
	void update(String field, Object value, QFilter filter);
}
