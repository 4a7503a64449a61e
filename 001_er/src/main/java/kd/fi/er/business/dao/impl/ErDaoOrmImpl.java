/*
 * Implements IErDao by adapting its convenience overloads onto the array-based, full-argument
 * methods inherited from ErOrm. One filter becomes a one-element array, a primary key becomes an
 * "id" equality filter, a missing sort becomes null, and a missing limit becomes ALL_ROWS. update
 * is the only method here with its own logic.
 */
package kd.fi.er.business.dao.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;

/**
 * IErDao on the platform ORM, through ErOrm.
 */
public class ErDaoOrmImpl extends ErOrm implements IErDao {

	/**
	 * top of an ORM query: no limit
	 */
	private static final int ALL_ROWS = -1;

	public ErDaoOrmImpl(String entityName) {
		super(entityName);
	}

	@Override
	public DynamicObject getEmptyDynamicObject() {
		return generateEmptyDynamicObject();
	}

	@Override
	public DynamicObject[] query(QFilter filter) {
		// A single filter is wrapped in a one-element array, so a null filter becomes an array
		// that holds null instead of an empty array.
		return query(new QFilter[] { filter });
	}

	@Override
	public DynamicObject queryOne(QFilter filter) {
		return queryOne(new QFilter[] { filter });
	}

	@Override
	public DynamicObject queryOne(String selectProperties, Object pk) {
		// A primary key becomes the filter id = pk, so every lookup by key goes through the
		// filter-based query.
		return queryOne(selectProperties, new QFilter[] { new QFilter("id", "=", pk) });
	}

	@Override
	public DynamicObject queryOne(String selectProperties, QFilter filter) {
		return queryOne(selectProperties, new QFilter[] { filter });
	}

	@Override
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
		// A null orderBys asks for no sort order.
		return queryDataSet(algoKey, selectFields, filters, null);
	}

	@Override
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, selectFields, filters, orderBys, ALL_ROWS);
	}

	@Override
	public DynamicObject[] query(QFilter[] filters, String orderBys) {
		return query(filters, orderBys, ALL_ROWS);
	}

	@Override
	public DynamicObject[] query(String selectProperties, QFilter filter) {
		return query(selectProperties, new QFilter[] { filter });
	}

	@Override
	public boolean isExist(QFilter filter) {
		return isExist(new QFilter[] { filter });
	}

	/**
	 * Reads the matching full entities, sets the field on each in memory, then saves them all in
	 * one save call. For example, three matches give three set calls and one save of a
	 * three-element array. When nothing matches, the method returns without calling save.
	 */
	@Override
	public void update(String field, Object value, QFilter filter) {
		DynamicObject[] dataEntities = query(filter);
		if (dataEntities.length == 0) {
			return;
		}
		for (DynamicObject dataEntity : dataEntities) {
			dataEntity.set(field, value);
		}
		save(dataEntities);
	}
}
