/*
 * Works out which travel standards apply to a user in a company: the user's reimbursement level,
 * the vehicle standard and its allowed cabins for a vehicle type, and the accommodation or
 * allowance standards with their entry rows. Each lookup first resolves the organization whose
 * standards apply, using getUserTripStdMainOrgByCompany or getTripStdOrg4ReimburseLevel, both
 * driven by the company's "tripstdorgtype" parameter. It then tries include-employee records,
 * which point a user at specific standards, and otherwise falls back to standards filtered by the
 * user's reimbursement level. Many results are memoized for the current action in ActionLocalCache
 * under the string region constants. Overloads that take a StdPreCalContext read preloaded maps
 * from it when it is non-null and query directly when it is null. The amount helpers then match
 * flattened TripStandardDetail lists by type, currency and city or trip area.
 */
package kd.fi.er.business.tripstd.service.imp;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.model.TripStandardModel;
import kd.fi.er.business.tripstd.context.StdPreCalContext;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ErTripStdServiceImp implements IErTripStdService {
	private static final Log log = LogFactory.getLog(ErTripStdServiceImp.class);
    /**
     * Cache region keyed by user id. It holds the set of company ids reached from the departments
     * on the user record, and both takeOfficeImCompany overloads fill and read it.
     */
    public static final String USER_COMPANYS="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_COMPANYS";
    /**
     * Cache region keyed by department id, holding the company id resolved for that department by
     * getTripStdOrg4ReimburseLevel.
     */
    public static final String ORG_COMPANY="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.ORG_COMPANY";
    /**
     * Cache region keyed by "cityId,companyId", holding the trip area found by
     * _getTripAreaByCityIdAndCompanyId.
     */
    public static final String CITY_TRIP_AREA="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.CITY_TRIP_AREA";

	/**
	 * Vehicle-standard cache region. It holds two kinds of key: per-user include lookups, and
	 * "reimLevel:"-prefixed lookups keyed by reimbursement level.
	 */
	private static final String USER_TRIP_STANDARD_VEHICLE="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_TRIP_STANDARD_VEHICLE";
	/**
	 * Region keyed by "userId,sourceBillType" for the include-employee record list.
	 */
	private static final String USER_TRIP_INCLUDE_EMPLOYEE="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_TRIP_INCLUDE_EMPLOYEE";
    /**
     * Region keyed by "userId,orgId" for the resolved reimbursement level object.
     */
    private static final String USER_REIM_LEVEL="kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp.USER_REIM_LEVEL";
	/**
	 * Ignores the company. It reads the er_reimbursesetting row whose id equals the user id and
	 * that is audited ('C'), enabled ('1') and has a non-zero level. When no such row exists, it
	 * loads the er_reimburselevel record with the fixed id below, holding only masterid, name and
	 * number.
	 */
	@Override
	@Deprecated
	public DynamicObject getReimburseLevelByUserId(Long userId) {
		if (userId == null) {
			return null;
		}
		IErDao reimburseLevelSettingDao = ErDaoFactory.getInstance("er_reimbursesetting");
		DynamicObject reimburselevelSetting = reimburseLevelSettingDao.queryOne(QFilter.of("id=? and auditstatus='C' and reimburselevel is not null and reimburselevel != 0 and enable ='1'", new Object[]{userId}));
		//返回默认报销级别
		if (reimburselevelSetting == null){
			QFilter[] qFilters = {new QFilter("id", "=", 587648782179519488L)};
			return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", qFilters);
		}
		return reimburselevelSetting.getDynamicObject("reimburselevel");
	}

	/**
	 * The cache key uses the orgId as passed, before it is resolved. For example, user 10 with org
	 * 20 gives key "10,20", so two orgIds that resolve to the same company are still looked up and
	 * cached separately. A null user or org returns null without touching the cache.
	 */
	@Override
	public DynamicObject getReimburseLevelByUserId(Long userId,Long orgId) {
		if (userId == null || orgId==null) { return null; }
		String key=String.format("%s,%s",userId,orgId);
		DynamicObject reimburseLevel= ActionLocalCache.get().get(USER_REIM_LEVEL, key, () -> {
				Long company=getTripStdOrg4ReimburseLevel(userId,orgId);
				return queryReimburseLevel(userId,company);
		});
		return reimburseLevel;
	}
	/**
	 * Same caching as the two-argument overload, sharing the same region and key format. Whichever
	 * overload runs first in an action fills the entry the other one reads. The org resolution and
	 * level lookup use the context when it is non-null.
	 */
	@Override
	public DynamicObject getReimburseLevelByUserId(Long userId,Long orgId,StdPreCalContext stdPreCalContext) {
		if (userId == null || orgId==null) { return null; }
		String key=String.format("%s,%s",userId,orgId);
		DynamicObject reimburseLevel= ActionLocalCache.get().get(USER_REIM_LEVEL, key, () -> {
			Long company=getTripStdOrg4ReimburseLevel(userId,orgId,stdPreCalContext);
			return queryReimburseLevel(userId,company,stdPreCalContext);
		});
		return reimburseLevel;
	}

	/**
	 * Finds the level assigned to the user for one company. It requires an audited, enabled
	 * setting header whose id is the user id, plus a relation row for that user and company. When
	 * no such pair exists, or the level on it is null, it falls back to the fixed-id level record.
	 */
	public DynamicObject queryReimburseLevel(Long userId,Long orgId) {
		QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'", userId);
		QFilter q2 = QFilter.of("user=? and company =?", userId, orgId);
		DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting", "id", new QFilter[]{q1}, "id");
		DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2", "er_reimbursesetting_rel", "user,reimburselevel", new QFilter[]{q2}, "user");
		// Inner join on header id = relation user. A relation row for a user whose header is
		// unaudited or disabled therefore yields no row and goes to the fallback.
		DataSet finish = userDs.join(relDs).on("id", "user").select(new String[]{"reimburselevel"}).finish();
		// Only the first joined row is read, so any further relation rows for the same user and
		// company are ignored.
		if (finish.hasNext()) {
			Row next = finish.next();
			Object entrylevel = next.get("reimburselevel");
			if (entrylevel != null) {
				return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
			}
		}
		//返回默认报销级别
		QFilter[] qFilters = {new QFilter("id", "=", 587648782179519488L)};
		return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", qFilters);
	}

	/**
	 * With a null context this runs the same two-query join as the overload above. Otherwise it
	 * reads the preloaded map of user id to (company id to level id).
	 */
	public DynamicObject queryReimburseLevel(Long userId,Long orgId,StdPreCalContext stdPreCalContext) {
		if(stdPreCalContext==null){
			QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'", userId);
			QFilter q2 = QFilter.of("user=? and company =?", userId, orgId);
			DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting", "id", new QFilter[]{q1}, "id");
			DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2", "er_reimbursesetting_rel", "user,reimburselevel", new QFilter[]{q2}, "user");
			DataSet finish = userDs.join(relDs).on("id", "user").select(new String[]{"reimburselevel"}).finish();
			if (finish.hasNext()) {
				Row next = finish.next();
				Object entrylevel = next.get("reimburselevel");
				if (entrylevel != null) {
					return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
				}
			}
		}else{
			// A user missing from the map gets an empty map, so the lookup yields null and control
			// reaches the fixed-id fallback rather than throwing.
			Object entrylevel = stdPreCalContext.getUserComReimLevelObj().getUserComReimLevelMap().getOrDefault(userId, new HashMap<>(0)).get(orgId);
			if (entrylevel != null) {
				return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
			}
		}
		//返回默认报销级别
		QFilter[] qFilters = {new QFilter("id", "=", 587648782179519488L)};
		return BusinessDataServiceHelper.loadSingle("er_reimburselevel", "masterid,name,number", qFilters);
	}

	/**
	 * Returns one vehicle standard for the user and vehicle type. Include-employee standards are
	 * checked first, then the standards tied to the user's reimbursement level. It returns null
	 * when no level is found or no standard matches.
	 */
	@Override
	public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType,Long companyId) {
		IErDao vehicleStdDao = ErDaoFactory.getInstance("er_tripstandard_vehicle");
		// The passed company is replaced by the organization whose standards apply. companyId2 is
		// a final copy because the cache lambdas below cannot capture the reassigned parameter.
		companyId=getUserTripStdMainOrgByCompany(userId, companyId);
		final Long companyId2=companyId;
		List<DynamicObject> includeEmployees=getIncludeEmployeeByUserIdAndSourceBillType(userId, "er_tripstandard_vehicle");
        if(includeEmployees != null && !includeEmployees.isEmpty()) {
            // This key carries the user id because include records are per user, unlike the
            // level-based key further down.
            String key= String.format("%s,%s,%s,%s",userId,"er_tripstandard_vehicle",vehicleType,companyId);
            DynamicObject vehicleStd=ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, key, () -> {
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
                // Restricts to the standards that the user's include records reference, then to
                // this vehicle type, to standards visible to the resolved org, and to enabled
                // ones. queryOne returns a single match.
                QFilter q1 = new QFilter("id", QCP.in, includeEmployees.stream().map(includeEmployee->includeEmployee.get("tripstandard")).collect(Collectors.toList()));
                return vehicleStdDao.queryOne(q1.and(new QFilter("standardtype", QCP.equals, vehicleType).and(baseDataFilter).and(new QFilter("enable",QCP.equals,Boolean.TRUE))));
            });
            if (vehicleStd != null) {
                log.info("此用户" + userId + "处在机票报销标准的例外中(机票标准id="+vehicleStd.getPkValue()+")");
                return vehicleStd;
            }
        }
        // Fallback path: the level is resolved with the already-resolved org as its company
        // argument.
        DynamicObject reimburseLevel = getReimburseLevelByUserId(userId,companyId);
        if (reimburseLevel == null) {
            log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
            return null;
        }
        DynamicObject[] vehicleStds = new DynamicObject[0];
		Object reimLevelId = reimburseLevel.getPkValue();
        // Keyed by level rather than by user, so every user with the same level, vehicle type and
        // org shares one query. Example: level 5, type "air", org 100 gives
        // "reimLevel:5,er_tripstandard_vehicle,air,100".
        String cacheKey = String.format("reimLevel:%s,%s,%s,%s", reimLevelId, "er_tripstandard_vehicle", vehicleType,companyId);
        DynamicObject[] cachedVehicleStds = ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {
            DynamicObject[] loadedVehicleStds = null;
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
            // When base-data sharing gives no filter for this form and org, the query falls back
            // to a direct useorg equality with the same level, enable and type conditions.
            if (baseDataFilter != null) {
                baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id","=",reimburseLevel.getPkValue()));
                baseDataFilter.and("enable", QCP.equals, "1");
                baseDataFilter.and("standardtype", QCP.equals, vehicleType);
                log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
                loadedVehicleStds = vehicleStdDao.query(baseDataFilter);
            } else {
                loadedVehicleStds = vehicleStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =? and standardtype =?",
                            reimburseLevel.getPkValue(), companyId2, "1", vehicleType));
            }
            return loadedVehicleStds;
        });
        // Starting from an empty array means a null cached result is handled the same as "no
        // standard set".
        if (cachedVehicleStds != null) {
            vehicleStds = cachedVehicleStds;
        }
        if (vehicleStds.length == 0) {
            log.info("该报销级别（id="+ reimburseLevel.getPkValue() +"）未设置差旅标准_交通工具(" + vehicleType + ")");
            return null;
        }
		// When several standards match, only the first returned by the query is used.
		return vehicleStds[0];
	}

	@Override
	public DynamicObject getVehicleStdByUserIdAndVehicleType(Long userId, String vehicleType,Long companyId,StdPreCalContext stdPreCalContext) {
		IErDao vehicleStdDao = ErDaoFactory.getInstance("er_tripstandard_vehicle");
		companyId=getUserTripStdMainOrgByCompany(userId, companyId,stdPreCalContext);
		final Long companyId2=companyId;
		List<DynamicObject> includeEmployees=new ArrayList<>(0);
		if(stdPreCalContext!=null){
			// The context map is per standard form and keyed by user. A user with no entry gets an
			// empty list, so the include step is skipped.
			includeEmployees=stdPreCalContext.getIncludeEmployeeObj().getInCludeEmployeesByStand("er_tripstandard_vehicle").getOrDefault(userId, new ArrayList<>(0));
		}else{
			includeEmployees=getIncludeEmployeeByUserIdAndSourceBillType(userId, "er_tripstandard_vehicle");
		}
		if(includeEmployees != null && !includeEmployees.isEmpty()) {
			String key= String.format("%s,%s,%s,%s",userId,"er_tripstandard_vehicle",vehicleType,companyId);
			// Effectively-final copy for the lambda, needed because includeEmployees is reassigned
			// above.
			List<DynamicObject> finalIncludeEmployees = includeEmployees;
			DynamicObject vehicleStd=ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, key, () -> {
				QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
				QFilter q1 = new QFilter("id", QCP.in, finalIncludeEmployees.stream().map(includeEmployee->includeEmployee.get("tripstandard")).collect(Collectors.toList()));
				return vehicleStdDao.queryOne(q1.and(new QFilter("standardtype", QCP.equals, vehicleType).and(baseDataFilter).and(new QFilter("enable",QCP.equals,Boolean.TRUE))));
			});
			if (vehicleStd != null) {
				log.info("此用户" + userId + "处在机票报销标准的例外中(机票标准id="+vehicleStd.getPkValue()+")");
				return vehicleStd;
			}
		}
		DynamicObject reimburseLevel = getReimburseLevelByUserId(userId,companyId,stdPreCalContext);
		if (reimburseLevel == null) {
			log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
			return null;
		}
		DynamicObject[] vehicleStds = new DynamicObject[0];
		Object reimLevelId = reimburseLevel.getPkValue();
		String cacheKey = String.format("reimLevel:%s,%s,%s,%s", reimLevelId, "er_tripstandard_vehicle", vehicleType,companyId);
		DynamicObject[] cachedVehicleStds = ActionLocalCache.get().get(USER_TRIP_STANDARD_VEHICLE, cacheKey, () -> {
			DynamicObject[] loadedVehicleStds = null;
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", companyId2);
			if (baseDataFilter != null) {
				baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id","=",reimburseLevel.getPkValue()));
				baseDataFilter.and("enable", QCP.equals, "1");
				baseDataFilter.and("standardtype", QCP.equals, vehicleType);
				log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
				loadedVehicleStds = vehicleStdDao.query(baseDataFilter);
			} else {
				loadedVehicleStds = vehicleStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =? and standardtype =?",
						reimburseLevel.getPkValue(), companyId2, "1", vehicleType));
			}
			return loadedVehicleStds;
		});
		if (cachedVehicleStds != null) {
			vehicleStds = cachedVehicleStds;
		}
		if (vehicleStds.length == 0) {
			log.info("该报销级别（id="+ reimburseLevel.getPkValue() +"）未设置差旅标准_交通工具(" + vehicleType + ")");
			return null;
		}
		return vehicleStds[0];
	}

	@Override
	public DynamicObject[] getAccmodationStdByUserId(Long userId,Long companyId) {
		IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");
		// The resolved org drives the base-data filter. The reimbursement level below is looked up
		// with the original companyId instead.
		Long mainOrg = getUserTripStdMainOrgByCompany(userId, companyId);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
		List<DynamicObject> includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userId,"er_tripstand_accmodation");

		DynamicObject[] includeAccmodationStds = null;
		// The include list comes from a loader that returns an empty list rather than null, so
		// isEmpty is safe here.
		if (!includeEmployees.isEmpty()) {
			QFilter q1 = new QFilter("id", QCP.in, includeEmployees.stream().map(includeEmployee->includeEmployee.get("tripstandard")).collect(Collectors.toList()));
			q1 = q1.and(baseDataFilter).and(new QFilter("enable",QCP.equals,Boolean.TRUE));
			includeAccmodationStds = tripStdDao.query(q1);
		}

		DynamicObject[] normalAccmodationStds = null;
		DynamicObject reimburseLevel = getReimburseLevelByUserId(userId,companyId);
		// With no level, only include standards can be returned; union then gets an empty normal
		// array.
		if (reimburseLevel == null) {
			log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
			normalAccmodationStds = new DynamicObject[0];
		} else {
			DynamicObject[] tripstdAccmods;
			// When no base-data filter exists for the org, the level query uses a direct useorg
			// equality instead.
			if (baseDataFilter != null) {
				baseDataFilter.and(new QFilter("reimburselevel.fbasedataid_id","=",reimburseLevel.getPkValue()));
				baseDataFilter.and("enable", QCP.equals, "1");
				log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
				tripstdAccmods = tripStdDao.query(baseDataFilter);
			} else {
				tripstdAccmods = tripStdDao.query(QFilter.of("reimburselevel.fbasedataid_id=? and useorg =? and enable =?",
						reimburseLevel.getPkValue(), mainOrg, "1"));
			}
			normalAccmodationStds = tripstdAccmods;
		}
		// Include standards take precedence over level standards for the same currency, area and
		// type; see union.
		return union(includeAccmodationStds,normalAccmodationStds);
	}

	/**
	 * With no include standards, the level standards are returned as they are. Otherwise the
	 * surviving level entry rows are appended to the first include standard's entry collection,
	 * and only the include array is returned. Level headers are dropped, and just their
	 * non-duplicate entries are carried over.
	 */
	private DynamicObject[] union(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
		if (includeAccmodationStds == null || includeAccmodationStds.length == 0) {
			return normalAccmodationStds;
		} else {
			// Example: include entries (CNY, area A, hotel) and level entries (CNY, A, hotel),
			// (CNY, B, hotel). Only the area B entry is kept and appended.
			List<DynamicObject> normal = duplicateRemove(includeAccmodationStds, normalAccmodationStds);

			includeAccmodationStds[0].getDynamicObjectCollection("entryentity").addAll(normal);
			return includeAccmodationStds;
		}
	}

	/**
	 * Flattens entry rows from both arrays, seeds a set with the include keys, then removes each
	 * level entry whose key is already in the set. A repeated key among level entries also drops
	 * its later occurrences.
	 */
	private List<DynamicObject> duplicateRemove(DynamicObject[] includeAccmodationStds, DynamicObject[] normalAccmodationStds) {
		List<DynamicObject> include = Stream.of(includeAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
		List<DynamicObject> normal = Stream.of(normalAccmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());

		Set<String> set = new HashSet<>(include.size());
		for (DynamicObject tripStdEntry : include) {
			set.add(getHash(tripStdEntry));
		}

		Iterator<DynamicObject> iterator = normal.iterator();
		while (iterator.hasNext()) {
			DynamicObject tripStdEntry = iterator.next();
			// set.add returns false when the key was already present, and that is what marks the
			// entry as a duplicate.
			if (!set.add(getHash(tripStdEntry))){
				iterator.remove();
			}
		}
		return normal;
	}

	/**
	 * The key is currency id, trip area id and standard type id joined by commas. A missing id
	 * formats as "null", so entries lacking the same field still collide.
	 */
	private String getHash(DynamicObject tripStdEntry) {
		return String.format("%s,%s,%s", tripStdEntry.get("currency_id"), tripStdEntry.get("triparea_id"), tripStdEntry.get("tripstandardtype_id"));
	}

	@Override
	public List<DynamicObject> getIncludeEmployeeByUserIdAndSourceBillType(Long userId,String sourceBillType) {
		String key=String.format("%s,%s",userId,sourceBillType);
        List<DynamicObject> includeEmployeeLst=ActionLocalCache.get().get(USER_TRIP_INCLUDE_EMPLOYEE, key, () -> {
			IErDao includeEmployeeDao = ErDaoFactory.getInstance("er_include_employee");
			DynamicObject[] includeEmployees = includeEmployeeDao.query(QFilter.of("entryentity.user=? and sourcebilltype=?", userId, sourceBillType));
			if (includeEmployees == null || includeEmployees.length < 1) {
				return new ArrayList<>();
			}
			return Arrays.stream(includeEmployees).collect(Collectors.toList());
		});
		return includeEmployeeLst;
	}

	@Override
	public DynamicObject getExpenseItemByName(String name) {
		return ErDaoFactory.getInstance("er_expenseitemedit").queryOne(QFilter.of("name=?", name));
	}

	@Override
	public BigDecimal getTripStandardAmount(Long userId, String cityId, String expenseItemId, String currencyId, Long companyId) {
		List<TripStandardDetail> tripStandardDetailList = getTripStandardDetailList(userId,companyId);
		return getTripStandardAmountByStandardDetail(cityId, expenseItemId, currencyId, tripStandardDetailList);
	}

	@Override
	public List<TripStandardDetail> getTripStandardDetailList(Long userId, Long companyId) {
		log.info("报销人id为："+userId+",公司为："+companyId);
		List<TripStandardDetail> tripStandardDetails = Lists.newArrayList();
		DynamicObject[] accmodations = getAccmodationStdByUserId(userId,companyId);
		if (accmodations != null && accmodations.length > 0) {
			log.info("报销人id："+userId+",查询到补助标准："+ SerializationUtils.toJsonString(accmodations));
			List<DynamicObject> coll = Stream.of(accmodations).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
			
			if (coll != null && !coll.isEmpty()) {
				coll.forEach(v->{
					TripStandardDetail detail = new TripStandardDetail();
					// Each entry row must have a currency and a standard type; getPkValue is
					// called on them directly.
					detail.setCurrency(v.getDynamicObject("currency").getPkValue().toString());
					detail.setTripstandardtype(v.getDynamicObject("tripstandardtype").getPkValue().toString());
					detail.setStandardamount(v.getBigDecimal("standardamount"));
					detail.setUserId(userId);
					DynamicObject tripareaObj = v.getDynamicObject("triparea");

					// Collects the ids of users picked in the entry's out-of-control user list,
					// skipping rows with no selected user. The detail is then flagged when the
					// current user is among them.
					Set<Long> userSet = v.getDynamicObjectCollection("outtripstdctrluser").stream().filter(traveler->traveler.get("fbasedataid")!=null).map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toSet());
						if (userSet.contains(userId)) {
							detail.setUserOutStdCtrl(Boolean.TRUE);
						} else {
							detail.setUserOutStdCtrl(Boolean.FALSE);
					}
					
					// Entries without a trip area leave cityIds unset.
					// getTripStandardAmountByStandardDetail skips empty city lists, so such
					// entries never match by city, though they can still match by area.
					if (tripareaObj != null) {
						Object tripAreaPk = tripareaObj.getPkValue();
						detail.setTripArea(String.valueOf(tripAreaPk));
						// City ids are taken from the cached trip area's entry rows as strings,
						// skipping rows with no city.
						DynamicObject tripArea = BusinessDataServiceHelper.loadSingleFromCache(tripAreaPk, "er_triparea");
						DynamicObjectCollection citys = tripArea.getDynamicObjectCollection("entryentity");
						List<String> cityIds = Lists.newArrayList();
						if (citys != null && !citys.isEmpty()) {
							citys.forEach(city->{
								Long citypkId = city.getLong("city_id");
								if (citypkId!=null) {
									cityIds.add(String.valueOf(citypkId));
								}
							});
						}
						detail.setCityIds(cityIds);
					}
					tripStandardDetails.add(detail);
				});
			}
			
		} else {
			log.info("报销人id："+userId+"未查询到补助标准");
		}
		return tripStandardDetails;
	}

	@Override
	public DynamicObject getAccmodationStd(Long userId, Long companyId, Object currencyId, Object tripAreaId, Object tripExpenseItemId) {
		IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");
		Long mainOrg = getUserTripStdMainOrgByCompany(userId, companyId);
        if (mainOrg == null) {
            return null;
        }
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
		// With no base-data sharing filter, visibility is narrowed to standards whose use org is
		// the resolved org.
		if (baseDataFilter == null) {
			baseDataFilter = new QFilter("useorg", QCP.equals, mainOrg);
		}
		List<DynamicObject> includeEmployees = getIncludeEmployeeByUserIdAndSourceBillType(userId,"er_tripstand_accmodation");

		DynamicObject[] includeAccmodationStds = null;
		// The type, area, currency and enable conditions are added to baseDataFilter itself. From
		// here on, stdFilter and baseDataFilter are the same object, so the log line below prints
		// the filter with every condition attached. A null baseDataFilter has already been
		// replaced by a useorg filter above.
		QFilter stdFilter = baseDataFilter.and(new QFilter("entryentity.tripstandardtype", QCP.equals, tripExpenseItemId))
				.and(new QFilter("entryentity.triparea", QCP.equals, tripAreaId))
				.and(new QFilter("entryentity.currency", QCP.equals, currencyId))
				.and(new QFilter("enable",QCP.equals,Boolean.TRUE));
		if (!includeEmployees.isEmpty()) {
			// The include lookup adds the referenced standard ids to all the conditions already on
			// stdFilter.
			QFilter includeFilter = new QFilter("id", QCP.in, includeEmployees.stream().map(includeEmployee->includeEmployee.get("tripstandard")).collect(Collectors.toList()));
			includeFilter = includeFilter.and(stdFilter);
            includeAccmodationStds = tripStdDao.query(includeFilter);
		}

        // The first include match is returned at once, so the reimbursement level is never looked
        // up for this user.
        if (includeAccmodationStds != null && includeAccmodationStds.length > 0) {
            return includeAccmodationStds[0];
        }
		DynamicObject[] normalAccmodationStds;
		// The level is resolved with the original companyId, not mainOrg.
		DynamicObject reimburseLevel = getReimburseLevelByUserId(userId,companyId);
		if (reimburseLevel == null) {
            log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
			normalAccmodationStds = new DynamicObject[0];
		} else {
			// Level condition added on top of the type, area, currency and enable conditions.
			stdFilter = stdFilter.and(new QFilter("reimburselevel.fbasedataid_id","=",reimburseLevel.getPkValue()));
			log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
			normalAccmodationStds = tripStdDao.query(stdFilter);
		}

		// Only the first of several matching level standards is returned.
		if (normalAccmodationStds != null && normalAccmodationStds.length > 0) {
			return normalAccmodationStds[0];
		} else {
			return null;
		}
	}

	@Override
	public DynamicObject getAccmodationStd(Long userId, Long companyId, Object currencyId, Object tripAreaId, Object tripExpenseItemId,StdPreCalContext stdPreCalContext) {
		IErDao tripStdDao = ErDaoFactory.getInstance("er_tripstand_accmodation");
		Long mainOrg = getUserTripStdMainOrgByCompany(userId, companyId,stdPreCalContext);
		if (mainOrg == null) {
			return null;
		}
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", mainOrg);
		if (baseDataFilter == null) {
			baseDataFilter = new QFilter("useorg", QCP.equals, mainOrg);
		}
		List<DynamicObject> includeEmployees=new ArrayList<>(0);
		if(stdPreCalContext!=null){
			// A user missing from the context map gets an empty list, so only the level path is
			// tried.
			includeEmployees=stdPreCalContext.getIncludeEmployeeObj().getInCludeEmployeesByStand("er_tripstand_accmodation").getOrDefault(userId, new ArrayList<>(0));
		}else{
			includeEmployees=getIncludeEmployeeByUserIdAndSourceBillType(userId,"er_tripstand_accmodation");
		}

		DynamicObject[] includeAccmodationStds = null;
		QFilter stdFilter = baseDataFilter.and(new QFilter("entryentity.tripstandardtype", QCP.equals, tripExpenseItemId))
				.and(new QFilter("entryentity.triparea", QCP.equals, tripAreaId))
				.and(new QFilter("entryentity.currency", QCP.equals, currencyId))
				.and(new QFilter("enable",QCP.equals,Boolean.TRUE));
		if (!includeEmployees.isEmpty()) {
			QFilter includeFilter = new QFilter("id", QCP.in, includeEmployees.stream().map(includeEmployee->includeEmployee.get("tripstandard")).collect(Collectors.toList()));
			includeFilter = includeFilter.and(stdFilter);
			includeAccmodationStds = tripStdDao.query(includeFilter);
		}

		if (includeAccmodationStds != null && includeAccmodationStds.length > 0) {
			return includeAccmodationStds[0];
		}
		DynamicObject[] normalAccmodationStds;
		DynamicObject reimburseLevel = getReimburseLevelByUserId(userId,companyId,stdPreCalContext);
		if (reimburseLevel == null) {
			log.info("当前用户(id=" + userId + ")在报销级别设置表(t_sec_user_e)中未查询到已审核的报销级别，请联系管理员设置");
			normalAccmodationStds = new DynamicObject[0];
		} else {
			stdFilter = stdFilter.and(new QFilter("reimburselevel.fbasedataid_id","=",reimburseLevel.getPkValue()));
			log.info(String.format("accmod查询条件：%s", baseDataFilter.toString()));
			normalAccmodationStds = tripStdDao.query(stdFilter);
		}

		if (normalAccmodationStds != null && normalAccmodationStds.length > 0) {
			return normalAccmodationStds[0];
		} else {
			return null;
		}
	}

	@Override
	public BigDecimal getTripStandardAmountByStandardDetail(String cityId, String expenseItemId, String currencyId, List<TripStandardDetail> details) {
		BigDecimal tripSTDAmount = BigDecimal.ZERO;
		for (TripStandardDetail detail : details) {
			if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(),expenseItemId) && StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId) && !CollectionUtils.isEmpty(detail.getCityIds()) && detail.getCityIds().contains(cityId)) {
				tripSTDAmount = detail.getStandardamount();
				break;
			}
		}
		return tripSTDAmount;
	}

	@Override
	public DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
		String cacheKey=String.format("%s,%s",cityId,companyId);
		return ActionLocalCache.get().get(CITY_TRIP_AREA, cacheKey, () -> {
			return _getTripAreaByCityIdAndCompanyId(cityId,companyId);
		});
	}

	/**
	 * Finds an enabled trip area that lists the city in its entries. When a base-data filter
	 * exists for the company, the search is limited to areas visible to it. queryOne returns a
	 * single match.
	 */
	private DynamicObject _getTripAreaByCityIdAndCompanyId(Long cityId, Long companyId) {
		// 查找城市所属的地区
		QFilter filter = new QFilter("entryentity.city.id", QCP.equals,cityId );
		filter.and(new QFilter("enable", QCP.equals, true));
			QFilter baseFilter=BaseDataServiceHelper.getBaseDataFilter("er_triparea",companyId);
			if( null != baseFilter ) {
				filter.and(baseFilter);
			}
		IErDao erDao = ErDaoFactory.getInstance("er_triparea");
		return erDao.queryOne(filter);
	}

	@Override
	public List<String> getAllowedCabinsByVehicleType(Long userId, Long companyId, String vehicleType) {
		DynamicObject vehicleStd = getVehicleStdByUserIdAndVehicleType(userId, vehicleType, companyId);
		if (vehicleStd == null) {
			return new ArrayList<>();
		}
		List<String> cabins = Arrays.asList(vehicleStd.getString("cabinstr").split(","));
		if (cabins != null && !cabins.isEmpty()) {
			return cabins;
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	public String getHighestLevelCabinByVehicleType(Long userId, Long companyId, String vehicleType) {
		List<String> allowedCabins = getAllowedCabinsByVehicleType(userId, companyId, vehicleType);
		if (allowedCabins.isEmpty()) {
			return "";
		}
		// 设置的时候就是从高到低排的，所以这里可以直接获取首位即可
		return allowedCabins.get(0);
	}

	@Override
	public List<DynamicObject> getTripStdEntryByUserIdAndCompanyId(Long userId, Long companyId) {
		List<DynamicObject> entrys = new ArrayList<>();
		DynamicObject[] accmodationStds = getAccmodationStdByUserId(userId,companyId);
		if (accmodationStds != null && accmodationStds.length >0) {
			return Arrays.stream(accmodationStds).flatMap(acc -> acc.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.toList());
		}
		return entrys;
	}

	@Override
	public TripStandardModel getUserTripStandard(Long userId, Long companyId, List<String> cityIds, String currencyId) {
		TripStandardModel model = new TripStandardModel();
		IErDao erDao = ErDaoFactory.getInstance("er_expenseitemedit");
		DynamicObject obj = erDao.queryOne("id", new QFilter("number", "=", "002"));
		List<TripStandardDetail> tripStandardDetailList = getTripStandardDetailList(userId, companyId);
		BigDecimal tripStandardAmount = BigDecimal.ZERO;
		for (String cityId : cityIds) {
			BigDecimal tempAmount = getTripStandardAmountByStandardDetail(cityId, obj.getPkValue().toString(), currencyId, tripStandardDetailList);
			int compareResult = tripStandardAmount.compareTo(tempAmount);
			if (compareResult < 0) {
                tripStandardAmount = tempAmount;
            }
        }
		List<String> allowedCabinsByVehicleType = getAllowedCabinsByVehicleType(userId, companyId, "air");
		model.setAmount(tripStandardAmount);
		// The air cabins are stored in list-string form; for example, cabins C and Y become "[C,
		// Y]".
		model.setPlaneType(Arrays.toString(allowedCabinsByVehicleType.toArray()));
		return model;
	}

	@Override
	public BigDecimal getTripStandardAmountByTripArea(String tripAreaId, String expenseitemId, String currencyId,
			List<TripStandardDetail> tripStandardDetails) {
		TripStandardDetail tripStdDetail = getTripStandardByTripArea(tripAreaId, expenseitemId, currencyId, tripStandardDetails);
		return tripStdDetail == null ? BigDecimal.ZERO : tripStdDetail.getStandardamount();
	}

	@Override
	public TripStandardDetail getTripStandardByTripArea(String tripAreaId, String expenseitemId, String currencyId, List<TripStandardDetail> tripStandardDetails) {
		for (TripStandardDetail detail : tripStandardDetails) {
			if (StringUtils.equalsIgnoreCase(detail.getTripstandardtype(),expenseitemId) && StringUtils.equalsIgnoreCase(detail.getCurrency(), currencyId) && StringUtils.equalsIgnoreCase(detail.getTripArea(), tripAreaId)) {
				return detail;
			}
		}
		return null;
	}

	/**
	 * Chooses the org whose standards apply from the company's "tripstdorgtype" parameter. For
	 * null or "0" it uses the company of the user's org. For "1" it uses the user's org itself.
	 * For "2" it keeps companyId when one of the user's departments belongs to it, and otherwise
	 * uses the user's company. Any other value keeps companyId.
	 */
	public static Long getUserTripStdMainOrgByCompany(Long userId, Long companyId) {
		Object tripStdOrgType=ErCommonUtils.getEMParameter(companyId,"tripstdorgtype");
		if(tripStdOrgType!=null&&!"0".equals(tripStdOrgType)){
			if("1".equals(tripStdOrgType)){
				DynamicObject org = (DynamicObject) CommonServiceHelper.getUserMap(userId, null,true).get("org");
				return ErCommonUtils.getPk(org);
			} else if ("2".equals(tripStdOrgType)) {
                // Example for "2": user departments map to companies {100, 200}. With companyId
                // 200 it returns 200; with 300 it returns the user's own company.
                boolean takeOff = takeOfficeImCompany(userId, companyId);
                if (!takeOff) {
                    return CommonServiceHelper.getCompanyIdByUserId(userId);
                }
			}
			return companyId;
          //集团
		} else {
			Object dept = CommonServiceHelper.getUserMap(userId, null, true).get("org");
			return (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
		}
	}

	/**
	 * Same branches as the overload above. With a non-null context, the user map, company
	 * membership and department-to-company lookups use its preloaded data.
	 */
	public static Long getUserTripStdMainOrgByCompany(Long userId, final Long companyId,StdPreCalContext stdPreCalContext) {
		Object tripStdOrgType=ErCommonUtils.getEMParameter(companyId,"tripstdorgtype");
		if(tripStdOrgType!=null&&!"0".equals(tripStdOrgType)){
			if("1".equals(tripStdOrgType)){
				DynamicObject org = (DynamicObject) CommonServiceHelper.getUserMap(userId, null,true,stdPreCalContext).get("org");
				return ErCommonUtils.getPk(org);
			} else if ("2".equals(tripStdOrgType)) {
				boolean takeOff = takeOfficeImCompany(userId, companyId,stdPreCalContext);
				if (!takeOff) {
					if(stdPreCalContext!=null){
						return  CommonServiceHelper.getCompanyIdByUserId(userId,stdPreCalContext);
					}else{
						return  CommonServiceHelper.getCompanyIdByUserId(userId);
					}
				}
			}
			return companyId;
			//集团
		} else {
			Object dept = CommonServiceHelper.getUserMap(userId, null, true,stdPreCalContext).get("org");
			if(stdPreCalContext!=null){
				// The context's department-to-company map replaces the org service call.
				return (Long) stdPreCalContext.getDepCompanyObj().getComByOrgs(ErCommonUtils.getPk(dept)).get("id");
			}else{
				return (Long) OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept)).get("id");
			}
		}
	}

	/**
	 * Keeps companyId only when the parameter is set to something other than "0" or "1" and the
	 * user has a department in that company. Otherwise it returns the company of the user's org,
	 * cached per department in the ORG_COMPANY region.
	 */
	public static Long getTripStdOrg4ReimburseLevel(Long userId, Long companyId) {
		Object tripStdOrgType=ErCommonUtils.getEMParameter(companyId,"tripstdorgtype");
		if(tripStdOrgType!=null&&!"1".equals(tripStdOrgType)&&!"0".equals(tripStdOrgType)){
			if (takeOfficeImCompany(userId, companyId)) {
				return companyId;
			}
		}
		Object dept = CommonServiceHelper.getUserMap(userId, null, true).get("org");
		Long deptId=ErCommonUtils.getPk(dept);
		companyId = ActionLocalCache.get().get(ORG_COMPANY, deptId, () -> (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id"));
		return companyId;
	}

	/**
	 * Same decision as the public overload, with the condition written as a negation. With a
	 * context, the department's company comes from the preloaded map and is not cached here.
	 */
	private static Long getTripStdOrg4ReimburseLevel(Long userId,Long companyId,StdPreCalContext stdPreCalContext){
		Object tripStdOrgType=ErCommonUtils.getEMParameter(companyId,"tripstdorgtype");
		if(!(tripStdOrgType==null||"1".equals(tripStdOrgType)||"0".equals(tripStdOrgType))){
			if (takeOfficeImCompany(userId, companyId,stdPreCalContext)) {
				return companyId;
			}
		}
		Object dept = CommonServiceHelper.getUserMap(userId, null, true,stdPreCalContext).get("org");
		Long deptId=ErCommonUtils.getPk(dept);
		if(stdPreCalContext!=null){
			companyId=ErCommonUtils.getPk(stdPreCalContext.getDepCompanyObj().getComByOrgs(deptId).get("id"));
		}else{
			companyId = ActionLocalCache.get().get(ORG_COMPANY, deptId, () -> (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id"));
		}
		// An unresolved company becomes 0. queryReimburseLevel then finds no relation row for it
		// and returns the fixed-id level.
		companyId=companyId==null?0:companyId;
		return companyId;
	}

    /**
     * Collects the companies of every department on the user record, caches the set per user, and
     * tests whether companyId is among them.
     */
    private static boolean takeOfficeImCompany(Long userId, Long companyId) {
        Set<Long> companyIds =ActionLocalCache.get().get(USER_COMPANYS, userId, () -> {
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{QFilter.of("id=?", userId)});
            List<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getLong("dpt.id")).collect(Collectors.toList());
            return getCompanys(orgs);
        });
        return companyIds.contains(companyId);
    }

	/**
	 * Shares the USER_COMPANYS region with the overload above, so whichever runs first in an
	 * action decides the cached set. A user that cannot be loaded yields an empty set, so the
	 * result is false.
	 */
	private static boolean takeOfficeImCompany(Long userId, Long companyId,StdPreCalContext stdPreCalContext) {
		Set<Long> companyIds = ActionLocalCache.get().get(USER_COMPANYS, userId, () -> {
			DynamicObject user=null;
			if(stdPreCalContext!=null){
				user=stdPreCalContext.getUserDynamicObj().getUserObjByUserId(userId);
			}else{
				user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "entryentity.dpt", new QFilter[]{QFilter.of("id=?", userId)});
			}
			if(user==null){
				return new HashSet<>();
			}
            List<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().map(v -> v.getLong("dpt.id")).collect(Collectors.toList());
            return getCompanys(orgs,stdPreCalContext);
        });
		companyIds=companyIds==null?new HashSet<>():companyIds;
		return companyIds.contains(companyId);
	}

	/**
	 * Each department maps to its company id, or 0 when the lookup map has no "id", so 0 can
	 * appear in the set.
	 */
	private static Set<Long> getCompanys(List<Long> orgs){
        Set<Long> companys = new HashSet<>(orgs.size());
        orgs.forEach(org -> {
            Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org);
            Long companyId = (Long) companyByOrg.getOrDefault("id", 0L);
            companys.add(companyId);
        });
        return companys;
    }

	/**
	 * Like the overload above, but with a context the department-to-company map comes from it. A
	 * department whose lookup map is null is skipped instead of adding an entry.
	 */
	private static Set<Long> getCompanys(List<Long> orgs,StdPreCalContext stdPreCalContext){
		Set<Long> companys = new HashSet<>(orgs.size());
		orgs.forEach(org -> {
			Long companyId=null;
			Map<String, Object> companyByOrg=null;
			if(stdPreCalContext!=null){
				companyByOrg = stdPreCalContext.getDepCompanyObj().getComByOrgs(org);
			}else {
				companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(org);
			}
			if (companyByOrg!=null) {
				companyId = (Long) companyByOrg.getOrDefault("id", 0L);
				companys.add(companyId);
			}
		});
		return companys;
	}
}
