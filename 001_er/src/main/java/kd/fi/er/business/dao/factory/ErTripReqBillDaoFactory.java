/*
 * Supplies data access for trip request bills. The returned lambda implements queryOne by loading
 * one er_tripreqbill whose "id" equals pk, with the given fields, through
 * BusinessDataServiceHelper.loadSingle.
 */
package kd.fi.er.business.dao.factory;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.IErTripBaseDao;

/**
 * 出差申请单数据访问
 */
public class ErTripReqBillDaoFactory {

	private static final String ENTITY_TRIPREQBILL = "er_tripreqbill";

	public static IErTripBaseDao getInstance() {
		return (selectProperties, pk) -> BusinessDataServiceHelper.loadSingle(ENTITY_TRIPREQBILL, selectProperties,
				new QFilter[] { new QFilter("id", "=", pk) });
	}
}
