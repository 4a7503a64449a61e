/*
 * Static JSON helpers built on fastjson and the platform's TreeNode, DynamicObject and Row types,
 * grouped around three flows. initJSON turns a sample JSON object into a serialized tree of field
 * descriptors, with innerSetNodeData, jsonMapToApiTreeNode, setDataFromList and setDefaultType
 * recursing through nested objects and the first element of each array. parseParam regroups flat
 * field/value records by dotted path into nested maps, and dealList fills each leaf, resolving
 * DynamicObject mapping settings against a Row when one is given. compareTwoJson flattens two JSON
 * texts into dotted keys with "[n]" array segments, removes old array elements that pass filters
 * built from the new values, and rebuilds JSON with convertMapToJson; getZeroKey, getJkey,
 * getAddKey and getPatch rewrite such indexed keys. No static state is kept; the only mutation is
 * of maps, arrays and nodes passed in.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;

/**
 * json 帮助类
 */
public class JsonHelper {

    /**
     * Normalises a value to text: null stays null, a BigDecimal is written with toPlainString so
     * 1E+3 gives "1000" instead of scientific notation, and anything else is trimmed with a blank
     * result turned into null, so "  abc " gives "abc" and "   " gives null.
     */
    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        String str = value.toString();
        if (str == null) {
            return null;
        }
        str =  str.trim();
        return str.length() == 0 ? null : str;
    }

    /**
     * Parses twice: the first parse only checks that the text reads as a JSON object and turns any
     * parse error into a KDBizException with a localized message, and the second yields the Map
     * walked below. Each top-level key becomes a child of a synthetic root named JSON, and the
     * tree is returned as serialized JSON text.
     */
    public static String initJSON(String json){
        try{
            JSON.parseObject(s(json));
        }catch(Exception e){
            throw new KDBizException(ResManager.loadKDString("报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_08", "fi-er-opplugin", new Object[0]));
        }
        Map<String, Object> jsonDataMap = JSON.parseObject(s(json), Map.class);
        TreeNode root = new TreeNode("", "", "JSON");
        // 将节点转为json格式填充到报文模型中
        Map<String, Object> rootData = new HashMap<>();
        // The root carries the same data keys as child nodes (name, type, required, description,
        // default_value) plus isArray false; children get isArray only when they hold a list.
        rootData.put("name", "JSON");
        rootData.put("type", "STRUCT");
        rootData.put("isArray", false);
        rootData.put("required", false);
        rootData.put("description", "jsonp");
        rootData.put("default_value", "");
        root.setData(rootData);
        Iterator<String> keyIterator = jsonDataMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String jsonKey = keyIterator.next();
            // A child's id is its bare key while the root id is empty, otherwise rootId.key, so
            // ids spell the dotted path; setDataFromList relies on the id ending with the key.
            TreeNode node = new TreeNode(root.getId(), root.getId().isEmpty() ? jsonKey : root.getId() + "." + jsonKey, jsonKey);
            Map<String, Object> nodeData = new HashMap<>();
            nodeData.put("name", jsonKey);
            nodeData.put("description", jsonKey);
            nodeData.put("required", false);
            nodeData.put("default_value", null);
            // The type is decided and nested content added before the node is attached; nodeData
            // is filled by reference, so calling setData afterwards still carries the type.
            innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");
            root.addChild(node);
            node.setData(nodeData);
        }
        // 返回的是 tree 的json 结构体
        return SerializationUtils.toJsonString(root);
    }

    /**
     * Adds one child per map key under rootNode, recursing through innerSetNodeData. Unlike
     * initJSON the id is always parentId + "." + key, so under parent "order" the key "amount"
     * gets id "order.amount". A null map adds nothing.
     */
    public static void jsonMapToApiTreeNode(Map<String,Object> jsonDataMap, TreeNode rootNode) {
        if (jsonDataMap == null) {
            return;
        }
        Iterator<String> keyIterator = jsonDataMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String jsonKey = keyIterator.next();
            TreeNode node = new TreeNode(rootNode.getId(),rootNode.getId() + "." + jsonKey, jsonKey);
            Map<String, Object> nodeData = new HashMap<>();
            nodeData.put("name",jsonKey);
            nodeData.put("description",jsonKey);
            nodeData.put("required",false);
            nodeData.put("default_value",null);
            innerSetNodeData(jsonDataMap, jsonKey, node,nodeData, "type");
            rootNode.addChild(node);
            node.setData(nodeData);
        }
    }

    /**
     * Dispatches on the runtime type of the parsed value: a Map becomes a STRUCT whose keys become
     * child nodes, a List becomes a STRUCT array handled by setDataFromList, and anything else
     * gets a scalar type name from setDefaultType. typeField names the nodeData key that receives
     * the type.
     */
    public static void innerSetNodeData(Map<String, Object> jsonDataMap, String jsonKey, TreeNode node, Map<String, Object> nodeData, String typeField) {
        Object value = jsonDataMap.get(jsonKey);
        if (value instanceof Map) {
            // 说明这是结构体
            nodeData.put(typeField, "STRUCT");
            Map childMap = (Map) jsonDataMap.get(jsonKey);
            jsonMapToApiTreeNode(childMap, node);
        } else if (value instanceof List) {
            List entrylists = ((List) value);
            // STRUCT is written first so an empty list keeps it; for a list of scalars
            // setDataFromList overwrites it with the element's scalar type.
            nodeData.put(typeField, "STRUCT");
            setDataFromList(node, nodeData, entrylists, typeField,jsonKey);
        } else {
            setDefaultType(jsonKey, nodeData, typeField, value);
        }
    }

    /**
     * Maps a scalar from the parsed JSON to a type name: Integer to int, Boolean to boolean, null
     * or String to string, Long to long, Double to double, BigDecimal to decimal. Any other type,
     * such as a List met as an array's first element, raises IllegalArgumentException whose
     * message is the localized text followed by the key.
     */
    public static void setDefaultType(String jsonKey, Map<String, Object> nodeData, String typeField, Object value) {
        if (value instanceof Integer) {
            nodeData.put(typeField, "int");
        } else if (value instanceof Boolean) {
            nodeData.put(typeField, "boolean");
        } else if (value == null || value instanceof String) {
            nodeData.put(typeField, "string");
        } else if (value instanceof Long) {
            nodeData.put(typeField, "long");
        } else if (value instanceof Double) {
            nodeData.put(typeField, "double");
        } else if (value instanceof BigDecimal) {
            nodeData.put(typeField, "decimal");
        } else {
            throw new IllegalArgumentException(String.format("%1$s%2$s", ResManager.loadKDString("该json数据解析后无法进行匹配，字段内容有误，请修改！", "TripSyncPullSelPlugin_0", "fi-er-business", new Object[0]), jsonKey, value));
        }
    }

    /**
     * Turns a list-valued node into an array node. The key is cut from the end of the current id
     * to recover the parent prefix and ".[0]" is appended, so id "order.items" with key "items"
     * becomes "order.items.[0]" with parent id "order." and text and name "items.[0]"; at top
     * level "items" becomes "items.[0]" with an empty parent id.
     */
    public static void setDataFromList(TreeNode node, Map<String, Object> nodeData, List entrylists, String typeField,String jsonKey) {
        nodeData.put("isArray", true);
        String id = node.getId().substring(0, node.getId().length() - jsonKey.length());
        jsonKey = jsonKey + ".[0]";
        node.setParentid(id);
        node.setId(id.isEmpty() ? jsonKey : id + jsonKey);
        node.setText(jsonKey);
        nodeData.put("name", jsonKey);
        nodeData.put("description", jsonKey);
        // 有值，取第一个值作为模板来进行解析
        if (!entrylists.isEmpty()) {
            Object list = entrylists.get(0);
            if (list instanceof Map) {
                // A map element's keys become children of the renamed array node, so their ids
                // start with the ".[0]" path.
                jsonMapToApiTreeNode((Map<String, Object>) list, node);
            } else {
                // A scalar element replaces the STRUCT type with its own, e.g. [1,2] yields type
                // int with isArray true.
                setDefaultType(jsonKey, nodeData, typeField, list);
            }
        }
    }

    /**
     * Regroups flat records, each a map holding a dotted "field" path and a "value", into nested
     * maps keyed by path segment for the first segments listed in stringSet. With a null row,
     * stringSet {"a"} and records a.b=1, a.c=2 give {"a":{"b":1,"c":2}}. Top-level order follows
     * stringSet, while nested key order comes from a HashSet and is unspecified.
     */
    public static Map<String, Object> parseParam(Set<String> stringSet,List<Map<String, Object>> list,Object row){
        Map<String, Object> ret = new LinkedHashMap<>();
        // 防报错
        if (stringSet.isEmpty()) {
            return ret;
        }
        for (String fields:stringSet) {
            // Empty entries are skipped; they arise from records whose field equals the current
            // prefix exactly, which add an empty segment to subSet in the parent call.
            if(fields.isEmpty()){
                continue;
            }
            // First pass: records equal to the prefix or under "prefix." are kept with the prefix
            // stripped, and their next segments are gathered in subSet for the recursive call.
            // Requiring the dot stops prefix "a" from picking up "ab.c".
            List<Map<String, Object>> subList = new ArrayList<>(list.size());
            Set<String> subSet = Sets.newHashSetWithExpectedSize(list.size());
            for (Map<String, Object> map:list) {
                Map<String,Object> m = new HashMap<>(2);
                String field = map.getOrDefault("field","").toString();
                if(!field.equals(fields) && !field.startsWith(fields + ".")){
                    continue;
                }
                Object value = map.get("value");
                // Removes only the leading prefix. For prefix
                // "a", the field "a.b" gives ".b", and the check below then strips the dot.
                String subfield = field.substring(fields.length());

                if(subfield.startsWith(".")){
                    subfield = subfield.replaceFirst("\\.","");
                }
                // split drops trailing empty strings, so a remainder of dots only, such as "."
                // from field "a..", gives a zero-length array and the record is skipped.
                String [] fieldarr = subfield.split("\\.");
                if (fieldarr.length == 0 ){
                    continue;
                }
                subSet.add(fieldarr[0]);
                m.put("field",subfield);
                m.put("value",value);
                subList.add(m);
            }
            // Second pass over the same matching records: a record with a deeper path rebuilds the
            // whole sub-map from subSet and subList, and a record equal to the prefix stores its
            // own value. Both write ret under the same key, so when a prefix has both kinds the
            // record later in the list wins, and several deeper records rebuild the same sub-map
            // repeatedly.
            for (Map<String, Object> map:list) {
                String field = map.getOrDefault("field","").toString();
                if(!field.equals(fields) && !field.startsWith(fields + ".")){
                    continue;
                }
                Object value = map.get("value");
                String subfield = field.substring(fields.length());
                if(subfield.startsWith(".")){
                    subfield = subfield.replaceFirst("\\.","");
                }
                if(!subfield.isEmpty()) {
                    Map<String, Object> innerMap = parseParam(subSet, subList,row);
                    dealList(fields, ret, innerMap,row);
                }else{
                    dealList(fields,ret,value,row);
                }
            }
        }
        return ret;
    }

    /**
     * Writes one resolved value into ret under field. A field starting with "[" is stored under
     * its text with brackets removed and wrapped in a one-element list, so "[0]" with v gives
     * "0":[v]. Without a row the value is stored as is; with a row a DynamicObject is read as a
     * mapping setting and resolved against the Row, while other values, such as nested maps from
     * parseParam, are stored as is.
     */
    public static void dealList(String field,Map<String, Object> ret,Object obj,Object row){
        if(field.startsWith("[")){
            List<Object> list = new ArrayList<>(1);
            list.add(obj);
            String head = field.replaceAll("\\[","").replaceAll("]","");
            ret.put(head,list);
            return;
        }
        if(null == row){
            ret.put(field,obj);
            return;
        }
        if(obj instanceof DynamicObject){
            DynamicObject dynamicObject = (DynamicObject)obj;
            // The row is cast to Row only when a DynamicObject setting is met, so any non-null row
            // reaching this point must be a Row.
            Row data = (Row) row;
            String mapstatus = dynamicObject.getString("mapstatus");
            // A setting whose mapstatus is not "1" writes nothing, so the field is absent from
            // ret.
            if(!mapstatus.equals("1")){
                return ;
            }
            String maptype = dynamicObject.getString("maptype");
            String mapdesign = dynamicObject.getString("mapdesign");
            String mapsourcefield = dynamicObject.getString("mapsourcefield");
            Boolean mapprimarykey = dynamicObject.getBoolean("mapprimarykey");
            // 子分录判断是否为平铺，如果为平铺启用另取其他字段的配置
            if (( null !=dynamicObject.getString("maptypeext") && !dynamicObject.getString("maptypeext").isEmpty())
                    || ( null !=dynamicObject.getString("mapdesignext") && !dynamicObject.getString("mapdesignext").isEmpty())
                    || ( null !=dynamicObject.getString("mapsourcefieldext") && !dynamicObject.getString("mapsourcefieldext").isEmpty())) {
                maptype = dynamicObject.getString("maptypeext");
                mapdesign = dynamicObject.getString("mapdesignext");
                mapsourcefield = dynamicObject.getString("mapsourcefieldext");
            }
            // maptype picks the source: "1" reads the Row column named by mapsourcefield, "2"
            // stores mapsourcefield itself as a constant, "3" stores mapdesign as a constant, "4"
            // calls a handler, and any other value writes nothing.
            switch (maptype) {
                case "1":
                    ret.put(field, data.getString(mapsourcefield));
                    break;
                case "2":
                    ret.put(field,mapsourcefield);
                    break;
                case "3":
                    ret.put(field,mapdesign);
                    break;
                case "4":
                    Object object = null;
                    try {
                        // mapdesign holds a class name and a method name joined at the last dot:
                        // "pkg.Handler.convert" loads pkg.Handler, creates it with its no-argument
                        // constructor and calls convert(Row, String) with the row and
                        // mapsourcefield. A failure in loading, creating, looking up or running
                        // the handler ends in the KDBizException.
                        Class<?> clazz = Class.forName(mapdesign.substring(0, mapdesign.lastIndexOf(".")));
                        Object instance = clazz.newInstance();
                        Method plugin = clazz.getMethod(mapdesign.substring(mapdesign.lastIndexOf(".") + 1), Row.class, String.class);
                        object = plugin.invoke(instance, data, mapsourcefield);
                    } catch (Exception e) {
                        throw new KDBizException(ResManager.loadKDString("字段映射，处理类不存在或处理类没有无参构造器,请联系管理员检查并重新部署处理类。", "TripServiceFactory_1", "fi-er-business", new Object[0]));
                    }
                    ret.put(field, object);
                // Case "4" runs on into this empty default after storing its result, which adds
                // nothing.
                default:
                    //mapprimarykey 是否为唯一主键这种情况先不处理
            }
        }else{
            ret.put(field, obj);
        }
    }


    /**
     * 对比两个json
     */
    public static JSONObject compareTwoJson(String oldJsonStr, String newJsonStr,String filtercondition) {
        // LinkedHashMap keeps flattened keys in document order, the order in which compareTwoMaps
        // scans them and convertMapToJson rebuilds them.
        Map<String, Object> oldJsonToMap = new LinkedHashMap<>();
        Map<String, Object> newJsonToMap = new LinkedHashMap<>();
        // Flattening example: {"items":[{"amt":5}],"no":"X"} gives items.[0].amt=5 and no=X.
        convertJsonToMap(JSON.parseObject(oldJsonStr), "", oldJsonToMap);
        convertJsonToMap(JSON.parseObject(newJsonStr), "", newJsonToMap);
        Map<String, Object> differenceMap = compareTwoMaps(oldJsonToMap, newJsonToMap,filtercondition);
        return convertMapToJson(differenceMap);
    }


    /**
     * Flattens JSON into jsonToMap: object members add ".key", array elements add ".[i]", a
     * top-level array uses "[i]" and a top-level object bare keys. Only leaves are stored, so an
     * empty object or array under a key leaves no entry for that key, while a JSON null member is
     * stored with a null value.
     */
    public static void convertJsonToMap(Object json, String root, Map<String, Object> jsonToMap) {
        if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            Iterator<String> iterator = jsonObject.keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = jsonObject.get(key);
                // Member names are joined with "." as they are, so a name containing a dot reads
                // as two levels when convertMapToJson rebuilds it.
                String newRoot = "".equals(root) ? key + "" : root + "." + key;
                fillInResultMap(value, newRoot, jsonToMap);
            }
        } else if (json instanceof JSONArray) {
            // Null, empty-object and empty-array elements are removed from the parsed array itself
            // before numbering, which closes the gaps: [null,{"a":1}] under root x flattens to
            // x.[0].a, not x.[1].a.
            JSONArray jsonArray = (JSONArray) json;
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (null == next) {
                    iterator.remove();
                    continue;
                }
                if (next instanceof JSONObject && ((JSONObject) next).entrySet().isEmpty()) {
                    iterator.remove();
                    continue;
                }
                if (next instanceof JSONArray && ((JSONArray) next).isEmpty()) {
                    iterator.remove();
                }
            }
            // The Stream is a counting loop over indexes 0 to size-1 of the compacted array.
            Stream.iterate(0, integer -> integer + 1).limit(jsonArray.size()).forEach(index -> {
                Object value = jsonArray.get(index);
                String newRoot = "".equals(root) ? "[" + index + "]" : root + ".[" + index + "]";
                fillInResultMap(value, newRoot, jsonToMap);
            });
        }
    }

    /**
     * 填充结果jsonToMap
     */
    public static void fillInResultMap(Object value, String newRoot, Map<String, Object> jsonToMap) {
        // Anything that is not a JSONObject or JSONArray, null included, is a leaf stored under
        // its full path; containers recurse with that path as their root.
        if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            jsonToMap.put(newRoot, value);
        } else {
            convertJsonToMap(value, newRoot, jsonToMap);
        }
    }

    /**
     * Appends oldJsonMap's entries for the array at pkey to newJsonMap after the elements
     * newJsonMap already holds. Example: pkey "a.[0].x" gives lastkey "a.["; if newJsonMap has
     * a.[0].x and a.[1].x the highest index is 1, so old a.[0].x is written as a.[2].x. Old keys
     * outside that array are not copied; newJsonMap is modified and returned.
     */
    private static Map<String, Object> mergeTwoMaps(Map<String, Object> oldJsonMap, Map<String, Object> newJsonMap,String pkey) {
        //1.获取以lastkey为前缀的字符串
        String lastkey ="";
        // lastkey is pkey cut just after its last ".[", the path of the innermost array plus ".[".
        if(pkey.indexOf("]")!= -1){
            lastkey=pkey.substring(0, pkey.lastIndexOf(".["))+".[";
        }
        Integer index = 0;
        //2.获取这个字符串最大的数字
        index = getMaxIndex(newJsonMap, lastkey);
        //3.旧数据+最大数字+1
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String k = next.getKey();
            String key = getKey(lastkey,index+1,k);
            if(key.startsWith(lastkey)) {
                newJsonMap.put(key, next.getValue());
            }
        }
        return newJsonMap;
    }

    /**
     * Shifts the array index that follows lastkey by i: with lastkey "a.[" and i 2, "a.[0].x"
     * becomes "a.[2].x". Keys not starting with lastkey, or a null or empty lastkey, come back
     * unchanged, and an empty index as in "a.[].x" becomes 0 without the shift.
     */
    public static String getKey(String lastkey ,int i ,String key){
        if((null !=lastkey && !lastkey.isEmpty()) && key.startsWith(lastkey) ){
            key = key .replace(lastkey,"");
            String ik = key.substring(0,key.indexOf("]"));
            String ks = key.substring(key.indexOf("]"));
            Integer indexkey = 0;
            if(!ik.isEmpty()){
                indexkey=Integer.parseInt(ik);
                // The leading plus is unary, so this assigns indexkey + i.
                indexkey=+indexkey+i;
            }
            key=lastkey+indexkey+ks;
        }
        return key;
    }
    //获取字符串中最大的数字
    public static Integer getMaxIndex ( Map<String, Object> newJsonMap ,String lastkey){
        // Returns the largest index found right after lastkey, reading the digits up to the first
        // "]", e.g. "a.[" over a.[0].x and a.[3].y gives 3. The result starts at 0, so no match
        // and a highest index of 0 both give 0.
        Iterator<Map.Entry<String, Object>> iterator = newJsonMap.entrySet().iterator();
        Integer index = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            if (key.startsWith(lastkey)) {
                key = key .replace(lastkey,"");
                key = key.substring(0,key.indexOf("]"));
                if(!key.isEmpty()){
                    Integer indexkey = Integer.valueOf(key);
                    if(indexkey > index){
                        index=indexkey;
                    }
                }
            }
        }
        return index;
    }


    /**
     * 如果前缀key的值一样，就删掉
     */
    public static Map<String, Object> compareTwoMaps(Map<String, Object> oldJsonMap, Map<String, Object> newJsonMap,String filtercondition) {
        // Each new entry acts as one filter: old entries at the same path once all indexes are set
        // to 0 are tested, old value against new value, with filtercondition (string equality when
        // null). A passing old entry contributes the prefix of its innermost array element, e.g.
        // "items.[2]." for "items.[2].amt". Prefixes are intersected across all new entries, so an
        // element is removed only if it passes every filter; oldJsonMap is modified in place and
        // returned.
        List<String> keys = new ArrayList<>(oldJsonMap.size());
        AtomicInteger i = new AtomicInteger();
        Iterator<Map.Entry<String, Object>> newiterator = newJsonMap.entrySet().iterator();
        while (newiterator.hasNext()) {
            Map.Entry<String, Object> newnext = newiterator.next();
            String k = newnext.getKey();
            Object v = newnext.getValue();
            List<String> keyList = new ArrayList<>(oldJsonMap.size());
            Iterator<Map.Entry<String, Object>> olditerator = oldJsonMap.entrySet().iterator();
            while (olditerator.hasNext()) {
                Map.Entry<String, Object> oldnext = olditerator.next();
                String key = oldnext.getKey();
                // 按零下标对齐的同一字段才比较
                if(getZeroKey(key).equals(getZeroKey(k))){
                    Object vo = oldnext.getValue();
                    //过滤条件
                    Boolean iscondition = false;
                    if(null == filtercondition){
                        // Values compare by toString, so the number 5 and the string "5" are
                        // equal, and two nulls match.
                        iscondition=Objects.equals(Objects.toString(vo, null), Objects.toString(v, null));
                    }else{
                        switch (filtercondition){
                            case "=":
                                iscondition=Objects.equals(Objects.toString(vo, null), Objects.toString(v, null));
                                break;
                            // The old value is tested against the new one, so ">" passes when old
                            // is after or greater than new. Two Dates compare in time; otherwise
                            // both toString results must parse as BigDecimal, or
                            // NumberFormatException is thrown, so "10" > "9" holds numerically.
                            case ">":
                                if (vo instanceof Date && v instanceof Date) {
                                    iscondition=((Date) vo).after((Date) v);
                                } else {
                                    iscondition=new BigDecimal(vo.toString()).compareTo( new BigDecimal(v.toString())) > 0;
                                }
                                break;
                            case "<":
                                if (vo instanceof Date && v instanceof Date) {
                                    iscondition=((Date) vo).before((Date) v);
                                } else {
                                    iscondition=new BigDecimal(vo.toString()).compareTo( new BigDecimal(v.toString())) < 0;
                                }
                                break;
                            case "!=":
                                iscondition=!Objects.equals(Objects.toString(vo, null), Objects.toString(v, null));
                                break;
                            case "in":
                                // The new value is a comma-separated list and the old value's text
                                // must equal one item exactly: new "A,B" matches old "B" but not "
                                // B".
                                iscondition=Arrays.asList(v.toString().split(",")).contains(vo.toString());
                                break;
                            case "is null":
                                // The null tests read only the old value, and an empty string
                                // counts as null. An unknown operator leaves the test false.
                                iscondition=vo == null || vo.toString().isEmpty();
                                break;
                            case "is not null":
                                iscondition=vo != null && !vo.toString().isEmpty();
                                break;
                            default:
                                break;
                        }
                    }
                    if(iscondition){
                        // The prefix runs through the last "]." of the key, the innermost array
                        // element; a key with no "]." yields "", which as a prefix matches every
                        // old key.
                        String curLastkey = "";
                        if(key.contains("].")){
                            curLastkey=key.substring(0, key.lastIndexOf("].")+2);
                        }
                        keyList.add(curLastkey);
                    }

                }
            }
            //一个真实的结果需要所有过滤条件都满足
            if(i.get() ==0){
                keys.addAll(keyList);
            }else if(keyList.size()>0){
                keys.retainAll(keyList);
            }else{
                keys.clear();
            }
            i.getAndIncrement();
        }

        // Removes every old entry under a surviving prefix: "items.[0]." removes items.[0].amt and
        // items.[0].type but keeps items.[1] entries. Indexes are not renumbered, so
        // convertMapToJson pads the gap with null.
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            for (String k : keys) {
                if(key.startsWith(k)) {
                    iterator.remove();
                }
            }
        }

        return oldJsonMap;
    }
    /**
     * Collects the keys of oldJsonMap that start with lastkey, in the map's iteration order; an
     * empty lastkey returns every key.
     */
    private static List<String> likeMapKeyList(Map<String, Object> oldJsonMap,String lastkey) {
        List<String> keyList = new ArrayList<>(oldJsonMap.size());
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            if(key.startsWith(lastkey)) {
                keyList.add(key);
            }
        }
        return keyList;
    }

    /**
     * Rebuilds nested JSON from dotted keys, choosing each missing container by the next segment:
     * one containing "]" means a JSONArray, otherwise a JSONObject. Trace for items.[1].amt=5:
     * "items" gets a new array, "[1]" pads index 0 with null and puts a new object at 1, and "amt"
     * stores 5, giving {"items":[null,{"amt":5}]}.
     */
    public static JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject resultJSONObject = new JSONObject();
        Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String,Object> item = it.next();
            String key = item.getKey();
            Object value = item.getValue();
            String[] paths = key.split("\\.");
            int i = 0;
            // remarkObject holds the container the current segment writes into; the placeholder is
            // replaced at the first segment whenever a later segment follows.
            Object remarkObject = new Object();
            //获取层级
            int indexAll = paths.length-1;
            while(i <= paths.length - 1){
                String path = paths[i];
                // The first segment is always an object key of the result, even "[0]" from a
                // flattened top-level array, and an existing first-level entry is reused rather
                // than overwritten.
                if(i == 0){
                    //第一层
                    if(resultJSONObject.containsKey(path)){
                        //以path为key的元素存在
                        remarkObject = resultJSONObject.get(path);
                    }else{
                        //不存在要生成对象，是数组还是objcet
                        if(indexAll > i){
                            if(paths[i+1].indexOf("]") != -1){
                                //i+1是数组项
                                remarkObject = new JSONArray();
                            }else{
                                remarkObject = new JSONObject();
                            }
                            resultJSONObject.put(path,remarkObject);
                        }else{

                            //最后一层，生成key-value
                            resultJSONObject.put(path, value);
                        }
                    }
                    i++;
                    continue;
                }
                //判断当前项是否数组项
                if(path.indexOf("]") != -1){
                    //数组项
                    int startIndex = path.lastIndexOf("[");
                    int endIndext = path.lastIndexOf("]");
                    // The index is the number between the segment's last "[" and "]"; the array is
                    // padded with null up to it and the new child placed there, while an element
                    // already at that index is reused.
                    int index = Integer.parseInt(path.substring(startIndex + 1, endIndext));
                    if(indexAll > i){
                        //如果当前项不是最后一项，要判断i+1是属于数组项还是json
                        if(paths[i + 1].indexOf("]") != -1){
                            //i+1是数组项
                            //判断list长度、初始化
                            while(((JSONArray)remarkObject).size() <= index){
                                if(((JSONArray)remarkObject).size() == index){
                                    ((JSONArray)remarkObject).add(index,new JSONArray());
                                }else{
                                    ((JSONArray)remarkObject).add(null);
                                }
                            }
                        }else{
                            //i+1是json
                            while(((JSONArray)remarkObject).size() <= index){
                                if(((JSONArray)remarkObject).size() == index){
                                    ((JSONArray)remarkObject).add(index,new JSONObject());
                                }else{
                                    ((JSONArray)remarkObject).add(null);
                                }
                            }
                        }
                        //赋值给remarkObject
                        remarkObject = ((JSONArray)remarkObject).get(index);
                    }else{
                        //最后一项
                        //判断list长度、初始化
                        while(((JSONArray)remarkObject).size() <= index){
                            // For the last segment an element already at the index is kept, so a
                            // later key for the same slot does not replace its value.
                            if(((JSONArray)remarkObject).size() == index){
                                ((JSONArray)remarkObject).add(index,value);
                            }else{
                                ((JSONArray)remarkObject).add(null);
                            }
                        }
                    }
                }else{
                    //非数组项
                    if(indexAll > i){
                        //如果当前项不是最后一项，要判断i+1是属于数组项还是json
                        if(paths[i + 1].indexOf("]") != -1){
                            //i+1是数组项
                            if(!((JSONObject)remarkObject).containsKey(path)){
                                ((JSONObject)remarkObject).put(path,new JSONArray());
                            }
                        }else{
                            //i+1是json
                            if(!((JSONObject)remarkObject).containsKey(path)){
                                ((JSONObject)remarkObject).put(path,new JSONObject());
                            }
                        }
                        //赋值remarkObject
                        remarkObject = ((JSONObject)remarkObject).get(path);
                    }else{
                        //最后一项
                        ((JSONObject)remarkObject).put(path,value);
                    }
                }
                i++;
            }
        }
        // Nested arrays are kept as built, so "a.[0].[1]" = v gives {"a":[[null,v]]}.
        String json = resultJSONObject.toJSONString();
        return JSON.parseObject(json);
    }

    /**
     * Returns the map's entries as a new list sorted by key with keySort; the map is untouched,
     * and Collections.sort keeps entries with equal keys in their original order.
     */
    public static <k,v> List mapByKeyToSort(Map<k,v> map, Comparator keySort) {
        List<Map.Entry<k, v>> entryList = new ArrayList<>(map.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<k,v>>() {
            @Override
            public int compare(Map.Entry<k,v> o1, Map.Entry<k,v> o2) {
                return keySort.compare(o1.getKey(), o2.getKey());
            }
        });
        return entryList;
    }

    /**
     * Returns a new JSONArray ordered by the string value of fildName, ascending when isAsc. The
     * comparison is textual, so "10" sorts before "9". Every element must be a JSONObject with a
     * non-null value for fildName, since the cast and compareTo run on each. The input array keeps
     * its order.
     */
    public static JSONArray jsonArrayToSort(JSONArray jsonArray, String fildName, boolean isAsc) {
        JSONArray afterSortJsonArray = new JSONArray();
        List<JSONObject> objectList = new ArrayList<>();
        jsonArray.forEach(obj -> objectList.add((JSONObject) obj));
        Collections.sort(objectList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String fildValueA = o1.getString(fildName);
                String fildValueB = o2.getString(fildName);
                if (isAsc) {
                    return fildValueA.compareTo(fildValueB);
                }
                return fildValueB.compareTo(fildValueA);
            }
        });
        objectList.forEach(obj -> {
            afterSortJsonArray.add(obj);
        });
        return afterSortJsonArray;
    }

    //报文与实体的后缀关联。如果匹配上返回出本级唯一的key用
    public static String getJkey(String lastkey,String pkey,String mapsourcefield) {
        // Rewrites mapsourcefield so its element of the array named lastkey is the one pkey points
        // at: lastkey "items", pkey "items.[2].amount" and mapsourcefield "items.[3].name" give
        // "items.[2].name". When mapsourcefield is not under lastkey its zero-indexed form is
        // returned, so "lines.[4].qty" gives "lines.[0].qty".
        String lastfieldkey =  mapsourcefield;
        String field =  getZeroKey(mapsourcefield);
        // lastfieldkey becomes the zero-indexed field cut after the last lastkey followed by ".[",
        // which equals lastkey only when that occurrence starts the field.
        if(mapsourcefield.contains(lastkey +".[")){
            //根据下标匹配
            lastfieldkey = field.substring(0,field.lastIndexOf(lastkey +".[") +lastkey.length());
        }
        // The result keeps pkey up to just before its last "]." and appends mapsourcefield after
        // lastkey plus ".[" and one index character.
        if(lastkey.equals(lastfieldkey)){
            //匹配正确
            //替换mapsourcefield中为pkey对应的数据  pkey的lastkey 替换mapsourcefield的lastkey
            field=pkey.substring(0,pkey.lastIndexOf("].")) + mapsourcefield.substring(lastkey.length() + ".[0".length());
        }
        return field;
    }

    //根据传递过来的key从json中找出最前面匹配上的key且该key递增下标 （用于json是数组的场景）
    public static String getAddKey(String pkey,Map<String, Object> jsonToMap,String patch) {
        // Builds a candidate from pkey that moves to the next element of the array right after the
        // segment named patch: earlier arrays keep their index, later arrays restart at 0, and
        // named segments are copied. With patch "b", "a.[0].b.[1].c.[2].d" gives
        // "a.[0].b.[2].c.[0].d". The candidate is returned if jsonToMap holds it; a pkey without
        // "]" gives "".
        if (pkey.contains("]")) {
            String newkey = "";
            String[] keyParts = pkey.split("\\.");
            for (int i = 0; i <keyParts.length ; i++) {
                String keyPart = keyParts[i];
                if (keyPart.contains("]")) {
                    if (newkey.isEmpty()) {
                        // A bracket segment at the start keeps its text and gains its position as
                        // a further index, so "[3].x" begins the candidate as "[3].[0]".
                        newkey = keyPart + ".[" + i + "]";
                    } else {
                        if (keyParts[i - 1].equals(patch)) {
                            //最后一个以 patch做结尾的
                            int startIndex = keyPart.lastIndexOf("[");
                            int endIndext = keyPart.lastIndexOf("]");
                            int index = Integer.parseInt(keyPart.substring(startIndex + 1, endIndext));
                            newkey = newkey + ".[" + (index + 1) + "]";
                        } else {
                            //包含
                            if(pkey.indexOf(keyParts[i - 1])<pkey.indexOf(patch)){
                                newkey = newkey + "." + keyPart;
                            }else {
                                newkey = newkey + ".[0]";
                            }
                        }
                    }
                } else {
                    if (newkey.isEmpty()) {
                        newkey = keyPart;
                    } else {
                        newkey = newkey + "." + keyPart;
                    }
                }
            }
            if(jsonToMap.containsKey(newkey)){
                return newkey;
            }else {

                // When the candidate is absent: if it matches pkey once every index is 0 the
                // search ends with ""; otherwise getPatch picks the named segment before patch and
                // the search repeats from the candidate, ending with "" once no earlier segment is
                // left.
                if(getZeroKey(pkey).equals(getZeroKey(newkey))){
                    return "" ;
                }
                patch = getPatch(pkey,patch);
                if(patch.isEmpty()){
                    return "" ;
                }
                return getAddKey(newkey, jsonToMap,patch);
            }
        }

        return  "";
    }

    /**
     * Picks the segment name getAddKey advances next. With an empty patch it is the name just
     * before the last ".[" of pkey2, so "a.[0].b.[1].c" gives "b". Otherwise it is the last
     * bracket-free segment before the last occurrence of patch, so patch "b" in "a.[0].b.[2].c"
     * gives "a"; a patch whose last occurrence starts pkey2 gives "", meaning no earlier segment.
     */
    public static String getPatch(String pkey2,String patch){
        if(patch.isEmpty()&& pkey2.contains(".[")) {
            patch = pkey2.substring(0, pkey2.lastIndexOf(".["));
            String[] c = patch.split("\\.");
            patch = c[c.length - 1];
        }else {
            //判断patch是否在首层
            if (pkey2.lastIndexOf(patch)==0){
                return "" ;
            }else {
                patch = pkey2.substring(0, pkey2.lastIndexOf(patch)-1);
                String[] c = patch.split("\\.");
                for (String s : c) {
                    if (!s.contains("]")) {
                        patch = s;
                    }
                }
            }
        }
        return patch;
    }

    //获取zero下标的key
    public static String getZeroKey(String key){
        // Sets every bracket segment to [0] so keys for different array elements compare equal:
        // "items.[3].lines.[1].amt" becomes "items.[0].lines.[0].amt". A key without "]" comes
        // back unchanged, a leading bracket segment keeps its text and gains ".[0]" ("[3].a"
        // becomes "[3].[0].a"), and split drops a trailing dot.
        if(key.indexOf("]")!= -1){
            String newkey = "";
            String[] s = key.split("\\.");
            for (String s1 : s) {
                if (s1.indexOf("]") != -1) {
                    if (newkey.isEmpty()) {
                        newkey = s1 + ".[0]";
                    } else {
                        //包含
                        newkey = newkey + ".[0]";
                    }
                } else {
                    if (newkey.isEmpty()) {
                        newkey = s1;
                    } else {
                        newkey = newkey + "." + s1;
                    }
                }
            }
            return newkey;
        }else {
            return key;
        }
    }


}
