/*
 * Wraps ORM, DB, BusinessDataServiceHelper and SaveServiceHelper calls around one entity name held
 * by the instance. It offers loading by primary key, by filters, sorted with a row limit, or by
 * page, along with DataSet queries, an existence check and saving. Several filter-based loads work
 * in two steps: first query only the ids through a DataSet, then load full objects for those ids.
 * Where order matters, the loaded objects are put back into the id order. The static paged load
 * does its paging in Java over distinct ids, with IDSet removing repeats. entityName can be
 * changed through its setter, which redirects every later instance call.
 */
package kd.fi.er.business.dao.impl;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ErOrm {
	
	private String entityName;
	
	/**
	 * Shared zero-length result returned for invalid paging arguments and for pages past the end;
	 * a zero-length array cannot be altered.
	 */
	private static final DynamicObject[] emptyObjects = new DynamicObject[0];

	public ErOrm(String entityName) {
		this.entityName = entityName;
	}
	
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public DynamicObject generateEmptyDynamicObject() {
		return generateEmptyDynamicObject(this.getEntityName());
	}

	/**
	 * Only builds a blank instance from the entity's metadata type; nothing is read from or
	 * written to the database.
	 */
	public DynamicObject generateEmptyDynamicObject(String entityName) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		return type.createInstance();
	}
	
	/**
	 * generateDynamicObject利用主键构造本实体动态对象
	 * @param pk 动态对象的主键
	 * @param selectProperties 属性列表，格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @return 构造后的动态对象
	 */
	public DynamicObject generateDynamicObject(Object pk, String selectProperties) {		
		return generateDynamicObject(this.getEntityName(), pk, selectProperties);
	}
	
	/**
	 * generateDynamicObject根据指定动态对象，利用主键构造本实体动态对象
	 * @param dobj 传入的动态对象，用于构造的基础
	 * @param selectProperties 属性列表，格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @return 构造后的动态对象
	 */
	public DynamicObject generateDynamicObject(DynamicObject dobj, String selectProperties) {		
		return generateDynamicObject(this.getEntityName(), dobj, selectProperties);
	}
	
	/**
	 * generateDynamicObject根据指定动态对象，利用主键构造指定实体动态对象
	 * @param entityName 动态构造的实体名称，不要使用as
	 * @param dobj 传入的动态对象，用于构造构造的基础
	 * @param selectProperties 属性列表，格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @return 构造后的动态对象
	 */
	public DynamicObject generateDynamicObject(String entityName, DynamicObject dobj, String selectProperties) {
		// Only the primary key of dobj is used; its current field values are ignored, and the
		// record is reloaded with the chosen properties.
		return generateDynamicObject(entityName, dobj.getPkValue(), selectProperties);
	}
	
	private DynamicObject generateDynamicObject(String entityName, Object pk, String selectProperties) {
		return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
	}
	
	/**
	 * queryOne根据实体主键，从实体中获取数据
	 * @param pk 动态对象的主键
	 * @return 返回一个动态对象
	 */	
	public DynamicObject queryOne(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, this.getEntityName());
	}
	
	/**
	 * queryOne根据实体主键，从实体中获取数据
	 * @param pk 动态对象的主键
	 * @param selectProperties 查询的属性列表 格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @return 返回一个动态对象
	 */	
	public DynamicObject queryOne(Object pk, String selectProperties) {
		return BusinessDataServiceHelper.loadSingle(pk, this.getEntityName(), selectProperties);
	}
	
	/**
	 * queryOne从实体中按照过滤条件，获取一个数据
	 * @param filters 过滤条件
	 * @return 返回一个动态对象
	 */	
	public DynamicObject queryOne(QFilter[] filters) {
		// Loads every matching record and then keeps the first, returning null when nothing
		// matches.
		DynamicObject[] dobjs = load(this.getEntityName(), filters);
		if (dobjs.length > 0) {
			return dobjs[0];
		}
		return null;
	}
	
	/**
	 * queryOne从实体中按照过滤条件，获取一个数据
	 * @param selectProperties 查询的属性列表 格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @param filters 过滤条件
	 * @return 返回一个动态对象
	 */	
	public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.loadSingle(this.getEntityName(), selectProperties, filters);
	}

	/**
	 * query从实体中按照过滤条件，获取多行数据
	 * @param filters 过滤条件
	 * @return 返回多个动态对象
	 */
	public DynamicObject[] query(QFilter[] filters) {
		return load(this.getEntityName(), filters);
	}
	
	/**
	 * query从实体中按照过滤条件，获取多行数据
	 * @param selectProperties 查询的属性列表 格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @param filters 过滤条件
	 * @return 返回多个动态对象
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters) {
		return BusinessDataServiceHelper.load(this.getEntityName(), selectProperties, filters);
	}
	
	/**
	 * query从实体中按照过滤条件获取多行数据并排序
	 * @param filters 过滤条件
	 * @param orderBys 排序字段列表
	 * @param top 排序取几行
	 * @return 返回多个动态对象
	 */
	public DynamicObject[] query(QFilter[] filters, String orderBys, int top) {
		return load(this.getEntityName(), filters, orderBys, top);
	}
	
	/**
	 * query从实体中按照过滤条件获取多行数据并排序
	 * @param selectProperties 查询的属性列表 格式如：id,salary,name ，该列表中只能有属性的简单名字，不能有别名
	 * @param filters 过滤条件
	 * @param orderBys 排序字段列表
	 * @param top 排序取几行
	 * @return 返回多个动态对象
	 */
	public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys, int top) {
		return load(this.getEntityName(), selectProperties, filters, orderBys, top);
	}

	/**
	 * queryDataSet进行一般性查询
	 * @return 返回DataSet
	 */
	public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBys, int top) {
		// Runs through a fresh ORM instance; top caps the number of rows in the returned DataSet.
		return ORM.create().queryDataSet(algoKey, this.getEntityName(), selectFields, filters,
				orderBys, top);
	}
	
	/**
	 * queryDataSet进行自定义OQL的查询
	 * @return 返回DataSet
	 */
	public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
		return ORM.create().queryDataSet(algoKey, oql, params);
	}
	
	/**
	 * queryDataSet进行自定义sql查询
	 * @return 返回DataSet
	 */
	public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
		return DB.queryDataSet(algoKey, dbRoute, sql, params);
	}
	
	/**
	 * Selects just the ids matching the filters, then loads full objects for them with the entity
	 * type. The DataSet is closed in the finally block even if iteration throws.
	 */
	public static DynamicObject[] load(String entityName, QFilter[] filters) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);

        DataSet ds = null;
		List<Object> listIds = new ArrayList();
		try {
		ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters);
		// Column 0 is the id because "id" is the only field selected.
		ds.forEach(row -> listIds.add(row.get(0)));
		}
		finally {
			if (ds != null)
				ds.close();
		}
		return BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
	}

	public static DynamicObject[] load(String algo, String entityName, QFilter[] filters, String orderBy, int pageIndex, int pagesize) {
		// A negative page index or a page size of zero or less returns the shared empty array
		// without querying.
		if (pageIndex < 0 || pagesize <= 0) {
			return emptyObjects;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		if (StringUtils.isBlank(orderBy)) {
			List<Object> idList = new ArrayList();
			// 如果没有排序
			DataSet ds = ORM.create().queryDataSet(algo, entityName, "id", filters, (String)null, pageIndex * pagesize, pagesize, WithEntityEntryDistinctable.get());
			try {
				ds.forEach(row -> idList.add(row.get(0)));
			}
			finally {
				if (ds != null)
					ds.close();
			}
			return BusinessDataServiceHelper.load(idList.toArray(), type);
			
		} else {
			IDSet idSet = new IDSet();
			String selectFields = "id";
			// Checks whether id already appears as a standalone column of orderBy. For example,
			// "name, id desc" selects "name, id", while "createtime desc" selects "id,createtime".
			// Both branches lowercase the text and strip " asc" and " desc".
			if (Pattern.compile("(^id$)|(^id[ ,]+)|([ ,]+id[ ,]+)|([ ,]+id$)").matcher(orderBy).find()) {
				selectFields = orderBy.toLowerCase().replaceAll(" asc", "").replaceAll(" desc", "");
			} else {
				selectFields = selectFields + "," + orderBy.toLowerCase().replaceAll(" asc", "").replaceAll(" desc", "");
			}
			// Queries every sorted row (top -1) and pages in Java. Counting through IDSet means
			// repeated ids are counted once, so pages hold distinct ids.
			try (DataSet ds = ORM.create().queryDataSet(algo, entityName, selectFields, filters, orderBy, -1)) {
				int skipN = pageIndex * pagesize;
				if (skipN <= 0) { // pageIndex = 0， 从第一页取值
					int i = 0;
					// 取pagesize行数据
					while (ds.hasNext()) {
						idSet.add(ds.next().get("id"));
						i++;
						// i counts rows and the set never holds more ids than rows, so this stops
						// once pagesize distinct ids are collected. For example, with pagesize 3,
						// rows with ids 5, 5, 7, 9 give [5, 7, 9].
						if (i >= pagesize && idSet.idList.size() == pagesize) {
							break;
						}
					}
				} else {
					// 取skipN行数据
					IDSet skipSet = new IDSet();
					int i = 0;
					while (ds.hasNext()) {
						skipSet.add(ds.next().get("id"));
						i++;
						// Collects the first skipN distinct ids, which belong to earlier pages.
						if (i >= skipN && skipSet.idList.size() == skipN) {
							break;
						}
					}
					// 跳过的行数不足，直接返回空数组
					if (skipSet.idList.size() < skipN) {
						return emptyObjects;
					}
					//继续取pagesize行数据
					while (ds.hasNext()) {
						Object id = ds.next().get("id");
						// An id that was on an earlier page and shows up again later in the sort
						// order is not repeated on this page.
						if (skipSet.has(id)) {
							continue;
						}
						idSet.add(id);
						if (idSet.idList.size() == pagesize) {
							break;
						}
					}
				}
			}
			DynamicObject[] objs = BusinessDataServiceHelper.load(idSet.idList.toArray(), type);
			// Puts the loaded objects back into the sorted order recorded in idSet.idList.
			return orderBy(objs, idSet.idList, orderBy);
		}
	}
	
	/**
	 * Maps each loaded object by primary key and walks idList in order. Ids with no loaded object
	 * are dropped, so the result can be shorter than idList. A blank orderBy or at most one id
	 * returns objs unchanged.
	 */
	private static DynamicObject[] orderBy(DynamicObject[] objs, List<Object> idList, String orderBy) {
		if (StringUtils.isBlank(orderBy) || idList.size() <= 1) {
			return objs;
		}
		Map<Object, DynamicObject> maps = new HashMap<Object, DynamicObject>(objs.length);
		for (DynamicObject o : objs) {
			maps.put(o.getPkValue(), o);
		}
		List<DynamicObject> listDyn = new ArrayList<DynamicObject>(objs.length);
		for (Object id : idList) {
			DynamicObject o = maps.get(id);
			if (o != null) {
				listDyn.add(o);
			}
		}
		return listDyn.toArray(new DynamicObject[listDyn.size()]);
	}
	
	/**
	 * Keeps ids distinct in first-seen order: the HashSet answers membership and the list
	 * preserves order, and add ignores repeats.
	 */
	private static class IDSet {
		
		private final Set<Object> sameSet = new HashSet<>();
		
		private final List<Object> idList = new ArrayList<>();
		
		void add(Object obj) {
			if (sameSet.add(obj)) {
				idList.add(obj);
			}
		}
		
		boolean has(Object obj) {
			return this.sameSet.contains(obj);
		}
	}

	/**
	 * 先按排序查询id，加载后再按id顺序重排结果
	 */
	private DynamicObject[] load(String entityName, QFilter[] filters, String orderBys, int top) {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);

        DataSet ds = null;
		List<Object> listIds = new ArrayList();
		try {
		// Sorting and the top limit are applied to the id query; the loaded objects are then
		// reordered to match the id order.
		ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", entityName, "id", filters, orderBys, top);
		ds.forEach(row -> listIds.add(row.get(0)));
		}
		finally {
			if (ds != null)
				ds.close();
		}
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(listIds.toArray(new Object[listIds.size()]), type);
		return resortByIds(dobjs, listIds);
	}
	
	private DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBys, int top) {
		return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBys, top);
	}
	
	/**
	 * Rebuilds the array in listIds order by primary key cast to Long, so keys must be Long. An id
	 * with no loaded object leaves a null slot, unlike the static orderBy, which drops it. The
	 * result length always equals listIds.size().
	 */
	private DynamicObject[] resortByIds(DynamicObject[] dobjs, List<Object> listIds) {
		Map<Long, DynamicObject> dobjMap = Maps.newHashMapWithExpectedSize(dobjs.length);
		for (DynamicObject dobj : dobjs) {
			dobjMap.put((Long)dobj.getPkValue(), dobj);
		}
		DynamicObject[] newDobjs = new DynamicObject[listIds.size()];
		int idx = 0;
		for (Object obj : listIds) {
			newDobjs[idx++] = dobjMap.get((Long)obj);
		}
		return newDobjs;
	}

	private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<String>(properties.length);
		for (String prop : properties) {
			select.add(prop);
		}
		
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	/**
	 * Answers existence through ORM without loading any objects; uses the field directly, so it
	 * follows setEntityName like the other instance calls.
	 */
	public boolean isExist(QFilter[] filters) {
		return ORM.create().exists(this.entityName, filters);
	}
	
	/**
	 * saveOne保存一个动态对象
	 * @param obj 动态对象
	 * @return 返回已保存的动态对象ID
	 */
	public Object saveOne(DynamicObject obj) {
		// Wraps the single object in a one-element array and returns element 0 of the save result.
		return SaveServiceHelper.save(new DynamicObject[] { obj })[0];
	}
	
	/**
	 * save以批量的方式保存传入的动态对象数组
	 * @param obj 动态对象
	 * @return 保存动态对象后返回对象ID的数组
	 */
	public Object[] save(DynamicObject[] obj) {
		return SaveServiceHelper.save(obj);
	}
}
