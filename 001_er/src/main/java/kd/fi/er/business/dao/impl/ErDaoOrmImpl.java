package kd.fi.er.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.IErDao;

/**
 * IErDao on the platform ORM, through ErOrm.
 */
public class ErDaoOrmImpl extends ErOrm implements IErDao {

	public ErDaoOrmImpl(String entityName) {
		super(entityName);
	}

	@Override
	public DynamicObject getEmptyDynamicObject() {
		return generateEmptyDynamicObject();
	}

	@Override
	public DynamicObject[] query(QFilter filter) {
		return query(new QFilter[] { filter });
	}

	@Override
	public DynamicObject queryOne(String selectProperties, Object pk) {
		return queryOne(selectProperties, new QFilter[] { new QFilter("id", "=", pk) });
	}

	@Override
	public DynamicObject[] query(String selectProperties, QFilter filter) {
		return query(selectProperties, new QFilter[] { filter });
	}

	@Override
	public boolean isExist(QFilter filter) {
		return isExist(new QFilter[] { filter });
	}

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
