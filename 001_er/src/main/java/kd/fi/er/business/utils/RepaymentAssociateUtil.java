/*
 * Links repayment bills to receipt bills ("cas_recbill") and unlinks them, and keeps the repayment
 * bill's "recentry" rows in step with the chosen receipts. Linking adds rows to each receipt
 * bill's "billhead_lk" collection and saves the receipt bills. Each link row names the repayment
 * bill, the table id of the "recentry" entity and the repayment entry. Unlinking deletes the rows
 * that match that table id and repayment bill, then saves again. Other helpers check a fixed
 * permission item, list receipt bills that can be linked, add or remove entries, and turn loaded
 * bills into maps.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description: 关联和取消关联的辅助类
 */
public class RepaymentAssociateUtil {
    // 收款单查询字段
    public static final String RECBILLSELECTFIELDS = "billno,bizdate,receivingtype,payeebank,accountbank,currency,exchangerate,actrecamt,localamt,approveamount";

    /**
     * Loads the receipt bill named by each entry's "recbillid", then adds one link row per bill
     * unless a row for that entry already exists, so calling it twice adds no duplicates. The
     * toMap on "recbillid" throws IllegalStateException if two entries name the same receipt bill.
     */
    public static void buildBOTPRelation(DynamicObjectCollection recentryCollectoin) {
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recentryCollectoin.stream().map(v -> v.get("recbillid")).collect(Collectors.toList()).toArray(), EntityMetadataCache.getDataEntityType("cas_recbill"));
        List<DynamicObject> changeBills = Lists.newArrayList();
        Map<Object, Object> entryIdMap = recentryCollectoin.stream().collect(Collectors.toMap(v -> v.get("recbillid"), DataEntityBase::getPkValue));
        // 建立生单关系
        if(recBills.length > 0){
            // The "recentry" table id is stored as the link's source table, and removeBOTPRelation
            // matches on this same value.
            Long stableid = EntityMetadataCache.loadTableDefine("er_repaymentbill", "recentry").getTableId();
            for (DynamicObject recBill : recBills) {
                // 判断关系中是否已有对应的还款单分录
                DynamicObjectCollection relations = recBill.getDynamicObjectCollection("billhead_lk");
                List<Object> existRelation = relations.stream().map(v->v.get("billhead_lk_sid")).collect(Collectors.toList());
                if(!existRelation.contains(entryIdMap.get(recBill.getPkValue()))){
                    DynamicObject relation = relations.getDynamicObjectType().createInstance();
                    // The collection's parent is taken as the repayment bill whose primary key
                    // becomes the source bill id, so the collection must be attached to a bill.
                    relation.set("billhead_lk_sbillid", ((DynamicObject) recentryCollectoin.getParent()).getPkValue());
                    relation.set("billhead_lk_stableid", stableid);
                    relation.set("billhead_lk_sid", entryIdMap.get(recBill.getPkValue()));
                    relations.add(relation);
                    changeBills.add(recBill);
                }
            }
            // Only bills that got a new row are saved; if every link already exists, nothing is
            // saved.
            if(changeBills.size() > 0){
                OperationServiceHelper.executeOperate("save", "cas_recbill", changeBills.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }
    }

    /**
     * Loads the receipt bills by key and drops each link row whose source table is "recentry" and
     * whose source bill is repayBillPk. Links to other bills or tables stay in place.
     */
    public static void removeBOTPRelation(Long repayBillPk, Long[] recBillPks) {
        // 实际情况下，查询到收款单应该等于recBillPks
        DynamicObject[] recBills = BusinessDataServiceHelper.load(recBillPks,
                EntityMetadataCache.getDataEntityType("cas_recbill"));

        if (recBills.length > 0) {
            Long stableid = EntityMetadataCache.loadTableDefine("er_repaymentbill", "recentry").getTableId();
            // 先找到和当前单据关联的收款单关联关系，然后构建正确的数据包，防止有其他关联关系
            for (DynamicObject recEntry : recBills) {
                DynamicObjectCollection relations = recEntry.getDynamicObjectCollection("billhead_lk");
                Iterator<DynamicObject> iterator = relations.iterator();
                while (iterator.hasNext()) {
                    DynamicObject relation = iterator.next();
                    if (stableid.equals(relation.get("billhead_lk_stableid")) && repayBillPk.equals(relation.get("billhead_lk_sbillid"))) {
                        iterator.remove();
                    }
                }
            }
            // Every loaded receipt bill is saved, including one that had no matching row.
            OperationServiceHelper.executeOperate("save", "cas_recbill", recBills, OperateOption.create());
        }
    }

    /**
     *
     * 判断是否有权限使用关联，通过指定权限项校验
     */
    public static boolean hasPermissionForAssoiate(IFormView formview) {
        // The user id string must be numeric, or parseLong throws NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = formview.getFormShowParameter().getAppId();

        FormShowParameter formShowParameter = formview.getFormShowParameter();
        String entityNum = null;
        // A list view gives its bill form id and any other view is cast to BillShowParameter, so a
        // form opened with another parameter type throws ClassCastException.
        if(formShowParameter instanceof ListShowParameter){
            entityNum = ((ListShowParameter) formview.getFormShowParameter()).getBillFormId();
        } else {
            entityNum = ((BillShowParameter) formShowParameter).getFormId();
        }
        // The check is against this one permission item, within the form's app and entity.
        String permItemId = "0MGZGQXNMV5H";
        return PermissionServiceHelper.hasSpecificPerm(userId ,appId,entityNum,permItemId);
    }

    public static boolean hasBOTPRelation(DynamicObject repaymentBill) {
        // 建立关系方式为"1"时，说明已经关联了
        return "1".equals(repaymentBill.get("buildrelationway"));
    }

    /**
     * Returns receipt bills whose payer bank account equals the repayment bill's "payeraccount",
     * whose source type is not a repayment bill, and whose status is B, C or D. Only
     * RECBILLSELECTFIELDS are loaded. A null bill gives an empty array.
     */
    public static DynamicObject[] getCanAssociateBills(DynamicObject repaymentBill) {
        if(repaymentBill != null){
            // 过滤条件
            QFilter q2 = new QFilter("payeracctbanknum", "=", repaymentBill.get("payeraccount"));
            // 源单类型 != 还款单
            QFilter q3 = new QFilter("sourcebilltype", "!=", "er_repaymentbill");
            // 单据状态
            QFilter statsFilter = new QFilter("billstatus", "in", new Object[]{"B","C","D"});
            return BusinessDataServiceHelper.load("cas_recbill",RECBILLSELECTFIELDS,new QFilter[]{q2,q3,statsFilter});
        }
        return new DynamicObject[0];
    }

    /**
     * Removes every entry whose "recbillid" is in del. For example, del [5] on entries 5, 7 and 5
     * leaves only 7. Returns true whenever del is not empty, even if no entry matched.
     */
    public static boolean delRecEntry(DynamicObjectCollection recCollection, List<Long> del) {
        if(del.size() > 0){
            Iterator<DynamicObject> iterator = recCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject recEntry = iterator.next();
                if(del.contains(recEntry.getLong("recbillid"))){
                    iterator.remove();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Every key in addRecBillPks must appear as an "id" in recBillInfos, or copyVale gets null and
     * throws. Duplicate ids in recBillInfos make toMap throw IllegalStateException.
     */
    public static boolean fillRecEntry(DynamicObjectCollection recCollection, List<Object> recBillInfos, List<Long> addRecBillPks) {
        if(addRecBillPks.size() > 0){
            DynamicObjectType recEntryType = recCollection.getDynamicObjectType();
            // 找到所有需要添加的收款单的信息
            // 转换成map
            Map<Long,DynamicObject> map = recBillInfos.stream().collect(Collectors.toMap(k->((DynamicObject) k).getLong("id"), v->(DynamicObject)v));
            // 添加到单据体
            for(Long recBillPk : addRecBillPks){
                // Entries are appended in the order of addRecBillPks.
                DynamicObject recEntry = recEntryType.createInstance();
                DynamicObject recBillInfo = map.get(recBillPk);
                copyVale(recEntry, recBillInfo);
                recCollection.add(recEntry);
            }
            return true;
        }
        return false;
    }

    /**
     * Copies each non-null receipt property whose name also exists on the entry, skipping "id" and
     * "seq" so the entry keeps its own key and row number.
     */
    private static void copyVale(DynamicObject repayRecEntry, DynamicObject recBillInfo) {
        DataEntityPropertyCollection properties = recBillInfo.getDataEntityType().getProperties();
        DataEntityPropertyCollection recProperties = repayRecEntry.getDataEntityType().getProperties();
        Iterator<IDataEntityProperty> iterator = properties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty property = iterator.next();
            if(recProperties.get(property.getName()) != null && !"id".equalsIgnoreCase(property.getName()) && !"seq".equalsIgnoreCase(property.getName()) && recBillInfo.get(property.getName()) != null)
                repayRecEntry.set(property.getName(), recBillInfo.get(property.getName()));
            // These fixed mappings run after the same-named copy and win. For example, if a
            // receipt has actrecamt 100 and localamt 700, the copy first sets "actrecamt" to 100,
            // then this step sets it to 700. The 100 is kept in "oriactrecamt".
            repayRecEntry.set("recbillno", recBillInfo.get("billno"));
            repayRecEntry.set("reccurrency", recBillInfo.get("currency"));
            // 汇率
            repayRecEntry.set("recexchangerate", recBillInfo.get("exchangerate"));
            repayRecEntry.set("oriactrecamt", recBillInfo.get("actrecamt"));
            repayRecEntry.set("actrecamt", recBillInfo.get("localamt"));
            repayRecEntry.set("payeedate", recBillInfo.get("bizdate"));
            // "id" is skipped above, so the receipt key reaches the entry only here.
            repayRecEntry.set("recbillid", recBillInfo.get("id"));
            // The account name is read only when the receipt type has an "accountbank" property.
            if(properties.get("accountbank") != null)
                repayRecEntry.set("accountname", recBillInfo.get("accountbank.name"));// 账户名称
        }
    }

    /**
     * Builds one map per bill, keyed by property name, for every property of that bill's type,
     * with values read by getValueFast. An empty array gives an empty list.
     */
    public static List<Map<String,Object>> convertResult(DynamicObject[] recBills) {
        List<Map<String,Object>> result = Lists.newArrayList();
        if(recBills.length > 0){
            for (DynamicObject recBill : recBills) {
                Map<String,Object> map = Maps.newHashMap();
                DataEntityPropertyCollection properties = recBill.getDataEntityType().getProperties();
                properties.stream().forEach(p-> map.put(p.getName(),p.getValueFast(recBill)));
                result.add(map);
            }
        }
        return result;
    }
}
