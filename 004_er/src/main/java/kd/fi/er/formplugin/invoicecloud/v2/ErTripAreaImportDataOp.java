/*
 * Checks trip-area rows from a batch import, removes the rows that fail, and passes the rest to
 * the base import save. Each accepted row's citystr field is filled with the names of its cities.
 * The import type picks the path. In create-only mode every row goes through the per-organization
 * name and city checks. In the override modes each row is first matched against stored er_triparea
 * records by the configured key fields, and rows matching several records are rejected. Rows
 * matching none are rejected too, except under overridenew, where they get the create checks.
 * Rejected rows are logged and removed from the list through one shared ListIterator.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差地域导入插件
 */
public class ErTripAreaImportDataOp extends BatchImportPlugin {

    /**
     * Values of the importtype option as save reads them: NEW takes the create-only path,
     * OVERRIDE_NEW lets unmatched rows be created after the create checks, and any other value
     * rejects unmatched rows.
     */
    public static final String NEW = "new";
    public static final String OVERRIDE = "override";
    public static final String OVERRIDE_NEW = "overridenew";

    /**
     * Organization number to the city numbers of its stored trip areas. Each save call rebuilds it
     * before any row check reads it, and an organization with no matching records has no entry.
     */
    private Map<String, Set<String>> orgExistCityMap;
    /**
     * Organization number to the cities of rows already checked in checkOneOrgSingleName,
     * including rows rejected afterwards. It is never cleared, so it keeps growing over later save
     * calls on the same instance.
     */
    private Map<String, Set<String>> excelOrgExistCityMap = new HashMap<>();

    /**
     * Keeps only the number, name and createorg choices of the base list, in their base order.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> overrideFieldsConfig = super.getOverrideFieldsConfig();
        List<ComboItem> tripAreaOverrideFieldsConfig = new ArrayList<>(3);
        for (ComboItem item : overrideFieldsConfig) {
            if ("number".equals(item.getValue()) ||
                    "name".equals(item.getValue()) ||
                    "createorg".equals(item.getValue())) {
                tripAreaOverrideFieldsConfig.add(item);
            }
        }
        return tripAreaOverrideFieldsConfig;
    }

    /**
     * Works on the row list itself: it must be an ArrayList, and rows removed through the iterator
     * are gone from it, so super.save only gets rows that passed.
     */
    @Override
    public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 导入的方式
        String importType = (String) this.ctx.getOption().get("importtype");
        // 同一组织中名称不可重复性检查
        Map<String, Set<String>> itemNameMap = new HashMap<>();
        // 城市编码和名称的map
        Map<String, String> numberToNameMap = initNumberToNameMap(rowdatas);
        // 城市重复性检查
        Set<String> checkCityRepeatSet = new HashSet<>();
        // 迭代器，支持remove、增、改、遍历
        ListIterator<ImportBillData> iterator = ((ArrayList) rowdatas).listIterator();
        // 仅创建，不覆盖
        if (StringUtils.equals(importType, ErTripAreaImportDataOp.NEW)) {
            // 找到需要的组织
            Set<String> createOrgSet = rowdatas.stream().map(importBillData -> importBillData.getData().getJSONObject("createorg").getString("number")).collect(Collectors.toSet());
            // The query gives one row per entry city, so a trip area with three cities yields
            // three rows; the grouping keeps only a set of city numbers per organization.
            DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea", "id,number, createorg.number,entryentity.city.number", new QFilter[]{new QFilter("createorg.number", "in", createOrgSet)});
            // 将同组织下的城市分组
            this.orgExistCityMap = tripAreas.stream().collect(Collectors.groupingBy(row -> {
                return row.getString("createorg.number");
            }, Collectors.mapping(row -> {
                return row.getString("entryentity.city.number");
            }, Collectors.toSet())));
            while (iterator.hasNext()) {
                checkOneOrgSingleName(iterator, itemNameMap, numberToNameMap, checkCityRepeatSet, logger);
            }
            return super.save(rowdatas, logger);

        }
        // 获取数据库中的对应关键字
        String keyFields = (String) this.ctx.getOption().get("KeyFields");
        // The option value loses its first character and is split on commas. Only key[0] narrows
        // the query, while every key field goes into the match string.
        String[] key = keyFields.substring(1).split(",");
        Set<String> keys;
        if ("createorg".equals(key[0])) {
            keys = rowdatas.stream().map(v -> v.getData().getJSONObject(key[0]).getString("number")).collect(Collectors.toSet());
        } else {
            keys = rowdatas.stream().map(v -> v.getData().getString(key[0])).collect(Collectors.toSet());
        }
        QFilter qFilter = new QFilter(key[0], "in", keys);
        // 查询已有的出差地域
        DynamicObjectCollection tripAreas = QueryServiceHelper.query("er_triparea", "id,number, createorg.number,entryentity.city.number", new QFilter[]{qFilter});
        // 将同组织下的城市分组
        this.orgExistCityMap = tripAreas.stream().collect(Collectors.groupingBy(row -> {
            return row.getString("createorg.number");
        }, Collectors.mapping(row -> {
            return row.getString("entryentity.city.number");
        }, Collectors.toSet())));

        // Counts distinct stored trip areas per match string, built from each key value followed
        // by "@".
        Map<String, Integer> keyMap = new HashMap<>();
        Set<String> countedKeys = new HashSet<>();
        for (DynamicObject tripArea : tripAreas) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < key.length; i++) {
                if ("createorg".equals(key[i])) {
                    buffer.append(tripArea.getString("createorg.number"));
                    buffer.append("@");
                } else {
                    buffer.append(tripArea.getString(key[i]));
                    buffer.append("@");
                }
            }
            // Skips further query rows of an already counted trip area. For example, id 7 with
            // number T1 and cities X and Y gives two rows for key number, but keyMap ends with T1@
            // → 1.
            if (!countedKeys.add(buffer.toString() + tripArea.get("id"))) {
                continue;
            }
            if (keyMap.containsKey(buffer.toString())) {
                keyMap.put(buffer.toString(), keyMap.get(buffer.toString()) + 1);
            } else {
                keyMap.put(buffer.toString(), 1);
            }
        }
        while (iterator.hasNext()) {
            ImportBillData data = iterator.next();
            JSONObject jsonData = data.getData();
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < key.length; i++) {
                buffer.append(parseJson(jsonData, key[i]));
                buffer.append("@");
            }
            Integer count = keyMap.get(buffer.toString());
            if (count != null) {
                // An exactly matched row is updated. Its cities are checked only against earlier
                // rows of this import, not against stored trip areas.
                if (count == 1) {
                    boolean flag = checkCityRepeat(jsonData, checkCityRepeatSet);
                    if (flag) {
                        logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败, 城市重复!", "ErTripAreaImportDataOp_0", "fi-er-formplugin"));
                        logger.fail();
                        iterator.remove();
                    } else {
                        buildCityStr(jsonData, numberToNameMap);
                    }
                } else {
                    logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,匹配到多条数据!", "ErTripAreaImportDataOp_1", "fi-er-formplugin"));
                    logger.fail();
                    iterator.remove();
                }
            } else if (StringUtils.equals(importType, ErTripAreaImportDataOp.OVERRIDE_NEW)) {
                // 迭代器的特性,如果数据不存在,会被创建并且需要新增.需要将指针向前移动一个,再做处理.并且此次修改不可影响后续的遍历.
                iterator.previous();
                // previous() returns the same row, so the next() inside checkOneOrgSingleName
                // reads it again, and a remove there drops this row without skipping the following
                // one.
                checkOneOrgSingleName(iterator, itemNameMap, numberToNameMap, checkCityRepeatSet, logger);
            } else {
                logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败, 找不到匹配数据!", "ErTripAreaImportDataOp_2", "fi-er-formplugin"));
                logger.fail();
                iterator.remove();
            }
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Joins the names of the row's distinct cities, in hash-set order, into citystr, skipping
     * numbers with no loaded name. A name is added only while the buffer length plus the name
     * length stays under 255, so a long name can be dropped while a later shorter one still fits.
     */
    private void buildCityStr(JSONObject jsonData, Map<String, String> numberToNameMap) {
        JSONArray citys = jsonData.getJSONArray("entryentity");
        Set<String> citysNumber = citys.stream().map(city -> ((JSONObject) city).getJSONObject("city").getString("number")).collect(Collectors.toSet());
        StringBuilder buffer = new StringBuilder();
        for (String number : citysNumber) {
            if (numberToNameMap.containsKey(number)) {
                String cityName = numberToNameMap.get(number);
                if (buffer.length() + cityName.length() < 255) {
                    buffer.append(cityName).append("、 ");
                }
            }
        }
        if (buffer.length() > 0) {
            // Deletes the last separator mark, which sits second from the end: Wuhan、 plus a space
            // becomes Wuhan plus a space. A row with no known city gets an empty citystr.
            buffer.deleteCharAt(buffer.length() - 2);
        }
        jsonData.put("citystr", buffer.toString());
    }

    /**
     * Gathers city numbers from all rows and loads their admin-division records in one cached
     * lookup.
     */
    private Map<String, String> initNumberToNameMap(List<ImportBillData> rowdatas) {
        Set<String> cityNumbers = new HashSet<>();
        for (ImportBillData row : rowdatas) {
            JSONObject data = row.getData();
            JSONArray citys = data.getJSONArray("entryentity");
            Set<String> rowCityNumbers = citys.stream().map(city -> ((JSONObject) city).getJSONObject("city").getString("number")).collect(Collectors.toSet());
            cityNumbers.addAll(rowCityNumbers);
        }
        Map<Object, DynamicObject> cityMap = BusinessDataServiceHelper.loadFromCache("bd_admindivision", "number,name", new QFilter[]{new QFilter("number", "in", cityNumbers)});
        Map<String, String> numberToNameMap = new HashMap<>(cityMap.size());
        Iterator<Map.Entry<Object, DynamicObject>> cityMapIt = cityMap.entrySet().iterator();
        while (cityMapIt.hasNext()) {
            Map.Entry<Object, DynamicObject> cityMapEntry = cityMapIt.next();
            DynamicObject cityObject = cityMapEntry.getValue();
            String number = cityObject.getString("number");
            String name = cityObject.getString("name");
            numberToNameMap.put(number, name);
        }
        return numberToNameMap;
    }

    /**
     * Works on the row returned by iterator.next(). Its name must be new for its organization
     * within this import. Its cities must not appear in earlier rows of that organization or in
     * the organization's stored trip areas. A failing row is logged and removed, and a passing row
     * gets its citystr.
     */
    public void checkOneOrgSingleName(Iterator<ImportBillData> iterator, Map<String, Set<String>> itemNameMap, Map<String, String> numberToNameMap,
                                      Set<String> checkCityRepeatSet, ImportLogger logger) {
        ImportBillData data = iterator.next();
        JSONObject jsonData = data.getData();
        String name = jsonData.getString("name");
        String orgNumber = jsonData.getJSONObject("createorg").getString("number");
        // 数据库中该组织已存在的城市
        Set<String> citySet = this.orgExistCityMap.get(orgNumber);
        boolean contain = false;
        // The name is recorded before the city checks, so a row rejected for its cities still
        // blocks later rows of the same name.
        if (!itemNameMap.containsKey(orgNumber)) {
            Set<String> nameSet = new HashSet<>();
            contain = nameSet.add(name);
            itemNameMap.put(orgNumber, nameSet);
        } else {
            Set<String> nameSet = itemNameMap.get(orgNumber);
            contain = nameSet.add(name);
        }
        // 名称重复性检查
        if (!contain) {
            logger.log(data.getStartIndex(), ResManager.loadKDString("导入失败,同一组织不能创建相同名称的出差地域!", "ErTripAreaImportDataOp_3", "fi-er-formplugin"));
            logger.fail();
            iterator.remove();
            return;
        }

        Set<String> rowCity = jsonData.getJSONArray("entryentity").stream().map(city -> ((JSONObject) city).getJSONObject("city")
                .getString("number")).collect(Collectors.toSet());
        // excel中在创建同一个组织时,按创建时的行顺序,最先创建出的组织会不断的追加数据库中原有数据
        Set<String> excelCity = excelOrgExistCityMap.computeIfAbsent(orgNumber, k -> new HashSet<>());
        // The overlap must be taken before this row's cities are added, or every row would collide
        // with itself.
        Set<String> excelRepeatEle = getRepeatEle(excelCity, rowCity);
        // 此动作必须发生在获取rowCity后面
        excelCity.addAll(rowCity);
        if (!excelRepeatEle.isEmpty()) {
            logger.log(data.getStartIndex(), String.format(ResManager.loadKDString(
                    "编码为为%1$s创建组织, excel中已经存在多条编码为%2$s的城市，发生重复城市导入失败。",
                    "ErTripAreaImportDataOp_5",
                    "fi-er-formplugin"),
                    orgNumber,
                    excelRepeatEle.stream().collect(Collectors.joining("，"))));
            logger.fail();
            iterator.remove();
            return;
        }
        // 当前组织下的本行应有城市与数据库中的城市出现的重复,均不可导入
        Set<String> dBRepeatCity = getRepeatEle(rowCity, citySet);
        if (!dBRepeatCity.isEmpty()) {
            logger.log(data.getStartIndex(), String.format(ResManager.loadKDString(
                    "编码为为%1$s创建组织, 基础资料中已经存在编码为%2$s的城市，发生重复城市导入失败。",
                    "ErTripAreaImportDataOp_4",
                    "fi-er-formplugin"),
                    orgNumber,
                    dBRepeatCity.stream().collect(Collectors.joining("，"))));
            logger.fail();
            iterator.remove();
        } else {
            buildCityStr(jsonData, numberToNameMap);
        }
    }

    /**
     * Returns true when any city of the row is already in checkCityRepeatSet, which holds the
     * cities of earlier rows that passed this check.
     */
    private boolean checkCityRepeat(JSONObject jsonData, Set<String> checkCityRepeatSet) {
        // excel中城市检查
        JSONArray citys = jsonData.getJSONArray("entryentity");
        Set<String> rowCity = citys.stream().map(city -> ((JSONObject) city).getJSONObject("city").getString("number")).collect(Collectors.toSet());
        int oldSetSize = checkCityRepeatSet.size();
        Set<String> addedCity = rowCity.stream().filter(city -> !checkCityRepeatSet.contains(city)).collect(Collectors.toSet());
        checkCityRepeatSet.addAll(rowCity);
        int newSetSize = checkCityRepeatSet.size();
        // 本行城市与此前各行的城市有重复时为true
        boolean flag = oldSetSize + rowCity.size() != newSetSize;
        if (flag) {
            // A rejected row takes back out only the cities it added, so the cities of earlier rows
            // still count against later rows.
            checkCityRepeatSet.removeAll(addedCity);
        }
        return flag;
    }

    /**
     * The name key is read as its zh_CN text and createorg as its number; other keys are read as
     * plain values.
     */
    private String parseJson(JSONObject data, String key) {
        if ("name".equals(key)) {
            return data.getJSONObject(key).getString("zh_CN");
        }
        if ("createorg".equals(key)) {
            return data.getJSONObject(key).getString("number");
        }
        return data.getString(key);
    }

    /**
     * Returns the intersection as a new set and leaves both inputs unchanged. A null or empty
     * input gives an immutable empty set.
     */
    private <T> Set<T> getRepeatEle(Set<T> s1, Set<T> s2) {
        if (s1 != null && s2 != null && !s1.isEmpty() && !s2.isEmpty()) {
            Set<T> repeatElements = new HashSet<>(3);
            repeatElements.addAll(s1);
            repeatElements.retainAll(s2);
            return repeatElements;
        } else {
            return Collections.emptySet();
        }
    }

}
