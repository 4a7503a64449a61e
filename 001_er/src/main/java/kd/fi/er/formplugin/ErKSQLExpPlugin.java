/*
 * Gives administrators a form that inspects the database tables behind an entity and produces new
 * long ids. On open, preOpenForm turns away users who pass neither of its admin checks. The
 * fillfields button runs fillFields, which lists the columns of either one named table or every
 * table that getTableMap finds for the entity. The genid button runs genId, which writes a batch
 * of new ids into the ksqltext editor. getTableMap walks the entity metadata, and getTableFields
 * reads column names from an empty query result, using the route key of either the entity or the
 * form's routefield.
 */
package kd.fi.er.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.common.utils.Er;

public class ErKSQLExpPlugin extends AbstractFormPlugin {
    /**
     * Used as the algo key for the DataSet query in getTableMap.
     */
    private static final String ALGO = ErKSQLExpPlugin.class.getName();
    private static final Object CR = "\r\n";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long userId = RequestContext.get().getCurrUserId();
        // Access is allowed if either admin check passes; opening is cancelled with a localized
        // message only when both checks fail.
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if(!isSuperAdmin) {
            boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
            if(!adminUser) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。","ErKSQLExpPlugin_0","fi-er-formplugin",new Object[0]));
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{
                "fillfields",
                "genid",
                "exportentity",
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "fillfields":
                fillFields(); break;
            case "genid":
                genId(); break;
            case "exportentity":
                break;
        }
    }

    /**
     * Builds an ordered map from a label "display name: table" to table info for every entity of
     * the form's entity name. Values come in two shapes: {table, where} for entity tables and
     * their _L tables, and {middle table, owning table, owning primary key column} for
     * multi-basedata middle tables. Callers that read only index 0 can treat both shapes alike.
     * When strWhere is null, each where slot is null.
     */
    private Map<String, String[]> getTableMap(String strWhere) {
        IDataModel model = this.getModel();
        // entityname must be set, since a null value fails here.
        String entityName = model.getValue("entityname").toString();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        String routefield = dataEntityType.getDBRouteKey();
        Map<String, EntityType> allEntities =  dataEntityType.getAllEntities();
        Set<Map.Entry<String, EntityType>> entrySet = allEntities.entrySet();
        // LinkedHashMap keeps the order of getAllEntities, so the listing follows the metadata
        // order.
        Map<String, String[] > tableMap = new LinkedHashMap<>(allEntities.size());
        for(Map.Entry<String, EntityType> mapEntry : entrySet) {
            EntityType entityType = mapEntry.getValue();
            // Link entries, and entities without a table alias, are left out of the map.
            if(entityType instanceof LinkEntryType) {
                continue;
            }
            String displayName = entityType.getDisplayName().toString();
            String tableName = entityType.getAlias();
            if(StringUtils.isEmpty(tableName)) {
                continue;
            }
            String strWhere2 = strWhere;
            // A given strWhere filters the main table. Subentry tables lack those columns, so the
            // condition is first run against the parent table and turned into an in list of parent
            // keys.
            if(strWhere != null) {
                // 将单据表的id 转为 entryentity.pid的in表达式
                if(entityType instanceof SubEntryType) {
                    SubEntryType subEntryType = (SubEntryType)entityType;
                    IDataEntityType parentType = subEntryType.getParent();

                    String sql = "select %s from %s where %s";
                    String parentKeyField = parentType.getPrimaryKey().getAlias();

                    sql = String.format(sql, parentKeyField,
                            parentType.getAlias(),
                            strWhere);
                    List parentKeyValues = new ArrayList<>();
                    try(DataSet ds = DB.queryDataSet(ALGO, DBRoute.of(routefield), sql)) {
                        for(Row row : ds) {
                            parentKeyValues.add(row.get(parentKeyField));
                        }
                    }
                    // For example, parent key column fid with rows 101 and 102 gives "fid in
                    // (101,102)".
                    strWhere2 = String.format("%s in (%s)", parentKeyField,
                            Er.join(parentKeyValues, ","));
                }
            }

            // A label that repeats overwrites the earlier entry.
            tableMap.put(displayName + ": " + tableName, new String[]{tableName, strWhere2});

            // 扫描多基础表的中间表
            DataEntityPropertyCollection properties = entityType.getProperties();
            for(IDataEntityProperty property: properties) {
                // Each multi-basedata property keeps its values in its own middle table, linked
                // back to this entity's primary key.
                if(property instanceof MulBasedataProp) {
                    MulBasedataProp mulBdProp = ((MulBasedataProp)property);
                    String tableName2 = mulBdProp.getAlias(); // 中间表表名
                    String displayName2 = mulBdProp.getDisplayName().toString(); // 字段名

                    String pPKField2 =  entityType.getPrimaryKey().getAlias(); // 主表id
                    displayName2 =String.format("%s.%s: %s", displayName, displayName2, tableName2);
                    tableMap.put(displayName2, new String[]{tableName2, tableName, pPKField2 });
                    System.out.println("");
                }
            }
            // 多语言文本属性
            boolean hasMultiLang = entityType.getProperties().stream().anyMatch(v -> v instanceof MuliLangTextProp);
            // Entities with any multi-language text property also get a table named after the main
            // one plus _L, reusing the same where. For example, t_bill adds t_bill_L under the
            // label "Bill（MultiLang）: t_bill_L".
            if(hasMultiLang) {
                tableName = tableName + "_L";
                tableMap.put(displayName + "（MultiLang）: " + tableName, new String[]{tableName,strWhere2});
            }
        }
        return tableMap;
    }

    private void fillFields() {
        IDataModel model = this.getModel();
        Object routeField = model.getValue("routefield");
        Object fromField = model.getValue("fromfield");
        Object entityname = model.getValue("entityname");
        // A filled fromfield takes precedence over entityname, and routefield must then be set too
        // because its toString is called. In this branch only that one table's columns go into
        // selectfield.
        if(!ObjectUtils.isEmpty(fromField)) {
            String selectfield = getTableFields(DBRoute.of(routeField.toString()), fromField);
            model.setValue("selectfield", selectfield);
        } else if(!ObjectUtils.isEmpty(entityname)) {
            Map<String, String[]> tableMap = getTableMap(null);
            // 显示 表名=字段列表 格式
            List<String> outputLst = new ArrayList<>(tableMap.size());
            // In the entity branch the route key comes from the entity metadata, not from
            // routefield.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityname.toString());
            for(String[] mapValue : tableMap.values()) {
                String tableName = mapValue[0];
                String selectfield =
                        getTableFields(DBRoute.of(dataEntityType.getDBRouteKey()), tableName);

                // The output has one line per table in the form table=col1,col2. The text goes to
                // selectfield2_tag, while selectfield2 only receives the marker "filled".
                outputLst.add(String.format("%s=%s", tableName, selectfield));
            }
            model.setValue("selectfield2_tag", Er.join(outputLst, "\n"));
            model.setValue("selectfield2", "filled");
        }
    }

    private String getTableFields(DBRoute dbRoute, Object tableName) {
        // The where 1=2 condition returns no rows, so only the row metadata supplies the column
        // names.
        String sql = String.format("/*dialect*/select * from %s where 1=2",
                tableName.toString());
        try(DataSet ds = DB.queryDataSet("ErKSQLExpPlugin", dbRoute, sql)) {
            return Stream.of(ds.getRowMeta().getFields())
                    .map(Field::getName).collect(Collectors.joining(","));
        }
    }

    private void genId() {
        IDataModel model = this.getModel();
        // Here selectfield holds the id count and fromfield the table name, reusing the fields
        // from fillFields; a non-numeric count throws NumberFormatException.
        int count = Integer.parseInt(model.getValue("selectfield").toString());
        String tableName = model.getValue("fromfield").toString();
        // Asks DB.genLongIds for count ids for that table; for example, a count of 3 yields three
        // ids, each followed by a newline.
        long[] longIds = DB.genLongIds(tableName, count);
        StringBuilder text = new StringBuilder();
        for(long longId : longIds) {
            text.append(longId).append("\n");
        }
        CodeEdit sqlEditor = getControl("ksqltext");
        // Replaces the editor's whole text with the id list.
        sqlEditor.setText(text.toString());
    }
}
