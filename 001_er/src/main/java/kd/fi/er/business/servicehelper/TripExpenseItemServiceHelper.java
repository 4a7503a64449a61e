/*
 * Looks up enabled trip expense items of the er_tripexpenseitem entity and returns their ids: all
 * of them, those usable by an org, those of given business categories, or one best item per
 * vehicle type. Each org-scoped method starts from an enable filter and adds the platform's
 * base-data filter for the org when one is returned. Vehicle types are turned into the entity's
 * attribute codes through VEHICLE2ATTRIBUTE before querying, and per-category results are turned
 * back through ATTRIBUTE2VEHICLE. Both maps are built once in the static block and are read-only
 * afterwards.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 差旅费用项目，各业务场景中对应的费用项目不同，统一由此提供
 */
public class TripExpenseItemServiceHelper {
	
	public static final Log logger = LogFactory.getLog(TripExpenseItemServiceHelper.class);

	/**
	 * Translates a vehicle type code into the attribute code stored on trip expense items.
	 * ATTRIBUTE2VEHICLE holds the exact reverse, so the two maps must be edited together to stay
	 * inverse.
	 */
	public static final Map<String, String> VEHICLE2ATTRIBUTE;
	public static final Map<String, String> ATTRIBUTE2VEHICLE;
	
	/**
	 * 差旅费用项目实体编码
	 */
	private static final String FORMID = "er_tripexpenseitem";
	
	static {
		
	    // Each map is filled as a plain HashMap and then wrapped unmodifiable, so a later put
	    // throws UnsupportedOperationException. A key with no entry looks up as null.
	    Map<String, String> temp = new HashMap<>();
		temp.put("1", "2");
		temp.put("2", "4");
		temp.put("3", "3");
		temp.put("4", "7");
		VEHICLE2ATTRIBUTE = Collections.unmodifiableMap(temp);
		
        // Each pair is a pair from the map above with key and value swapped. For example, vehicle
        // "1" -> attribute "2" above becomes attribute "2" -> vehicle "1" here.
        Map<String, String> temp1 = new HashMap<>();
        temp1.put("2", "1");
        temp1.put("4", "2");
        temp1.put("3", "3");
        temp1.put("7", "4");
        ATTRIBUTE2VEHICLE = Collections.unmodifiableMap(temp1);
	}
	
	private TripExpenseItemServiceHelper() {
		
		// 工具类禁止实例化
	}
	
	/**
	 * 费用类型及费用项目联动时，最终提供差旅费用类型的基础资料ids
	 * @return List<Long>
	 */
	public static List<Long> getAllTripExpenseiItemIds() {
		
		// Passes a null filter, so the query array holds a single null entry and this code adds no
		// enable or org condition.
		return getTripExpenseItemIdsByFilter(null);
	}
	
    /**
     * 按照运营组织查询可用的差旅费用
     * @param companyId 运营组织Id
     * @return List<Long>
     */
    public static List<Long> getTripExpenseItemIdsByCompanyId(final Long companyId) {

        // 过滤未被禁用的费用项目
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

        // 过滤出可用组织存在当前成本组织的费用项目
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
        // The org condition is added only when the platform returns one; otherwise only enabled
        // items are matched.
        if (baseDataFilter != null) {
            enableFilter.and(baseDataFilter);
        }
        return getTripExpenseItemIdsByFilter(enableFilter);
    }
	
	/**
	 * 按照给定的过滤条件，查询差旅费用项目
	 * @param filter QFilter
	 * @return List<Long>
	 */
    public static List<Long> getTripExpenseItemIdsByFilter(QFilter filter) {
        // When the query finds nothing this list is returned as is, so callers get an empty list
        // rather than null.
        List<Long> tripExpItemIds = new ArrayList<>(2);
        DynamicObject[] tripExpenseItems =
                QueryServiceHelper.query(FORMID, "id, name, number", new QFilter[] {filter})
                        .toArray(new DynamicObject[0]);
        if (tripExpenseItems.length == 0) {
            return tripExpItemIds;
        }
        // Null rows are dropped before the id is read. Name and number are queried, but only id
        // ends up in the result.
        tripExpItemIds = Arrays.stream(tripExpenseItems).filter(Objects::nonNull).map(e -> e.getLong("id"))
            .collect(Collectors.toList());
        return tripExpItemIds;
    }
	
	/**
	 * 按照给定的组织和差旅业务类别，查询对应的费用项目
     * @param companyId Long
	 * @param attributes String
	 * @return List<Long>
	 */
    public static List<Long> getTripExpenseItemByCompanyAndAttribute(final Long companyId,
            final String... attributes) {

		// 过滤未被禁用的费用项目
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

		// 过滤出可用组织存在当前成本组织的费用项目
		QFilter baseDataFilter =
				BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
		// Same org handling as getTripExpenseItemIdsByCompanyId.
		if (baseDataFilter != null) {
			enableFilter.and(baseDataFilter);
		}

		// 根据attribute过滤项目
        enableFilter.and(new QFilter("attribute", "in", attributes));

		// The attributes are raw attribute codes, not vehicle types. Called with no varargs, the
		// in-condition receives an empty array.
		return getTripExpenseItemIdsByFilter(enableFilter);
	}

    /**
     * 根据运营组织 查询差旅费用项目，单个<br>
     * 按条件，先查找满足条件的数据（启用、业务类别、组织内、默认）；如无，则按条件查找（启用、业务类别、默认）；如无，则按条件查找（启用、业务类别、组织内）；如无，则按条件查找（启用、业务类别）；如无，则返回null
     * @param companyId Long<br>
     * @param vehicleType String<br>
     * @return {@link Long}
     */
    public static Long getSingleTripExpItemByCompanyAndVehicle(final Long companyId, final String vehicleType) {
        final String selectProps = "id";
        Long tripExpenseItemId = null;
        // 过滤未被禁用的费用项目
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 业务类别 attribute
        QFilter attributeFilter = new QFilter("attribute", "=", VEHICLE2ATTRIBUTE.get(vehicleType));
        // 组织过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
        // 默认项
        QFilter isdefaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        // 当前归属组织
        QFilter createOrgFilter = new QFilter("createorg", "=", companyId);

        // Up to four loads follow, each run only if the previous one found nothing, dropping
        // conditions step by step: default plus createorg, then default only, then createorg only,
        // then neither. Enable, attribute and the org filter stay in all four. For example, if the
        // company owns no default item of that category but another org's default item is usable,
        // the second load returns it.
        DynamicObject tripExpenseItem = null;

        /* 先查找满足条件的数据（启用、业务类别、组织内、默认） */
        tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps, new QFilter[] {enableFilter, attributeFilter, baseDataFilter == null ? null : baseDataFilter.copy(), isdefaultFilter, createOrgFilter});

        /* 如无，则按条件查找（启用、业务类别、默认） 满足则替代*/
        if (null == tripExpenseItem) {
        	// Each load gets its own copy of the org filter instead of the shared instance; when
        	// there is no org filter, a null entry goes into the array.
        	tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps, new QFilter[] {enableFilter, attributeFilter, baseDataFilter == null ? null : baseDataFilter.copy(), isdefaultFilter});
        }

        /* 如无，则按条件查找（启用、业务类别、组织内） 满足则替代*/
        if (null == tripExpenseItem) {
        	tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps, new QFilter[] {enableFilter, attributeFilter, baseDataFilter == null ? null : baseDataFilter.copy(), createOrgFilter});
        }

        /* 如无，则按条件查找（启用、业务类别） 满足则替代*/
        if (null == tripExpenseItem) {
        	tripExpenseItem = BusinessDataServiceHelper.loadSingle(FORMID, selectProps, new QFilter[] {enableFilter, attributeFilter, baseDataFilter == null ? null : baseDataFilter.copy()});
        }

        /* 如无，则返回null， 有则返回tripExpenseItemId */
        if (null != tripExpenseItem) {
            // Only the primary key is read, since id is the only field selected.
            tripExpenseItemId = ErCommonUtils.getPk(tripExpenseItem);
        }

        return tripExpenseItemId;
    }

    /**
     * 根据运营组织 查询差旅费用项目<br>
     * 按业务类别分组，依次优先取（默认、归属组织）、（默认）、（归属组织）的数据，都没有则取第一条<br>
     *
     * @param companyId Long
     * @param vehicleSet Set<String>
     * @return Map<String,Long>
     */
    public static Map<String, Long> getSingleTripExpItemByCompanyAndVehicle(final Long companyId,
            Set<String> vehicleSet) {
        // 过滤未被禁用的费用项目
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 业务类别 attribute
        Set<String> attributes =
                vehicleSet.stream().map(v -> VEHICLE2ATTRIBUTE.get(v)).collect(Collectors.toSet());
        // Vehicle types are mapped to attribute codes first. Duplicate codes collapse in the Set,
        // and a vehicle type with no mapping contributes null.
        QFilter attributeFilter = new QFilter("attribute", "in", attributes);
        // 组织过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(FORMID, companyId);
        // createorg and isdefault are fetched so the priority choice below can run in memory over
        // one query, instead of issuing a load per priority level.
        final String selectFields = "id,attribute,createorg,isdefault";
        // 查询
        DynamicObjectCollection tripItems = QueryServiceHelper.query(FORMID, selectFields,
                new QFilter[] {enableFilter, attributeFilter, baseDataFilter.copy()});

        // 根据业务类别归类费用项目
        Map<Object, List<DynamicObject>> tripItemsMap = tripItems.stream().collect(Collectors.groupingBy(v -> v.get("attribute")));
        // Map<vehicleType, tripExpenseItemId>
        Map<String, Long> tripItemMap = new HashMap(tripItemsMap.size());
        // groupingBy only creates groups that have at least one row. A requested vehicle type with
        // no matching item is therefore absent from the returned map rather than mapped to null.
        for (Map.Entry<Object, List<DynamicObject>> mapEntry : tripItemsMap.entrySet()) {
            List<DynamicObject> tripItemLst = mapEntry.getValue();
            DynamicObject tripExpenseItem = null;
            if (!tripItemLst.isEmpty()) {
                // 默认+归属组织
                for (DynamicObject tripItem : tripItemLst) {
                    // Same priority as the single-vehicle method: default and created by companyId
                    // first, then any default, then created by companyId, then the group's first
                    // row in query order. For example, a group [A: non-default, own org; B:
                    // default, other org] picks B in the second pass.
                    if (tripItem.getBoolean("isdefault")
                            && companyId.compareTo(tripItem.getLong("createorg")) == 0) {
                        tripExpenseItem = tripItem;
                        break;
                    }
                }
                // 默认
                if (tripExpenseItem == null) {
                    for (DynamicObject tripItem : tripItemLst) {
                        if (tripItem.getBoolean("isdefault")) {
                            tripExpenseItem = tripItem;
                            break;
                        }
                    }
                }
                // 归属组织
                if (tripExpenseItem == null) {
                    for (DynamicObject tripItem : tripItemLst) {
                        if (companyId.compareTo(tripItem.getLong("createorg")) == 0) {
                            tripExpenseItem = tripItem;
                            break;
                        }
                    }
                }
                // 取第一条
                if (tripExpenseItem == null) {
                    tripExpenseItem = tripItemLst.get(0);
                }
            }
            Long tripExpenseItemId = null;
            if (tripExpenseItem != null) {
                tripExpenseItemId = tripExpenseItem.getLong("id");
            }
            // The group key is the attribute value as read from the row. Mapping it back makes the
            // result keyed by vehicle type.
            tripItemMap.put(ATTRIBUTE2VEHICLE.get(mapEntry.getKey()), tripExpenseItemId);
        }

        return tripItemMap;
    }

}
