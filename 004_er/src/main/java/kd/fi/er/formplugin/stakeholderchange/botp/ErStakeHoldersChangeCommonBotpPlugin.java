/*
 * Fills in the stakeholder change bill that a push conversion creates. After field mapping, each
 * target bill is marked as push-changed. Its source rows from ConvertSource supply bill ids, which
 * are used to query the source entity for applier and project owner data. The utility processes
 * that data, and the result is copied into every change detail row with the source entity name and
 * the first source bill id.
 */
package kd.fi.er.formplugin.stakeholderchange.botp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.stakeholderchange.util.ErStakeHolderChangeBillUtil;

/**
 * @Description 下推生成对口人变更单的转换插件
 */
public class ErStakeHoldersChangeCommonBotpPlugin extends AbstractConvertPlugIn {

    /**
     * 字段映射之后触发
     *
     * @param e 字段映射之后的参数
     */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        // The source entity name is used twice: as the entity being queried and as the value
        // written into each row's oribilltype.
        String targetEntityNumber = getTgtMainType().getName();
        String sourceName = getSrcMainType().getName();
        ExtendedDataEntity[] targetBillData = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : targetBillData) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // Each target bill's data state is flagged as push-changed before its detail rows are
            // filled.
            targetBill.getDataEntityState().setPushChanged(true);

            @SuppressWarnings("unchecked")
            List<DynamicObject> convertSourceBillRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            initTargetData(convertSourceBillRows, sourceName, targetBill);
        }
    }

    /**
     * 初始化推送的单据
     *
     * @param convertSourceBillRows 源单数据
     * @param sourceName            源单实体标识
     * @param targetBill            目标单据
     */
    private void initTargetData(List<DynamicObject> convertSourceBillRows, String sourceName, DynamicObject targetBill) {
        DynamicObjectCollection changeDetail = targetBill.getDynamicObjectCollection("changeentryentity");
        changeDetail.forEach(dynamicObject -> {
            dynamicObject.set("oribilltype", sourceName);
        });

        // Null ids are dropped and the order follows the source rows, so the first element is the
        // id written to every detail row. For example, sources with ids 101, null and 205 give
        // [101, 205] and an oribillid of 101.
        List<Object> billIds = convertSourceBillRows.stream()
                .filter(dynamicObject -> dynamicObject.get("id") != null)
                .map(dynamicObject -> dynamicObject.get("id")).collect(Collectors.toList());
        // projectower is selected twice, once through fbasedataid and once aliased as projectname,
        // and dealProjectOwner processes these rows before they are read below.
        DynamicObjectCollection sourceBills = QueryServiceHelper.query(sourceName, "id,projectower.fbasedataid,applier,projectower as projectname", new QFilter[]{new QFilter("id", "in", billIds)});
        ErStakeHolderChangeBillUtil.dealProjectOwner(sourceBills, sourceName);
        //每次变更都只取一条申请单信息
        Map<String, Object> applier = ErStakeHolderChangeBillUtil.dealApplierMsg(ErCommonUtils.getPk(sourceBills.get(0).get("applier")));

        //设置目标单据变更明细行数据
        changeDetail.forEach(dynamicObject -> {
            Object firstBillId = billIds.get(0);
            long oriBillId = 0;
            if (firstBillId != null) {
                oriBillId = Long.parseLong(firstBillId.toString());
            }
            dynamicObject.set("applierbefore", applier.getOrDefault("applierbefore", ""));
            dynamicObject.set("applierafter", applier.getOrDefault("applierafter", ""));

            // Every detail row receives the projectname of the first queried source bill,
            // whichever source row it came from.
            dynamicObject.set("stakeholderbefore", sourceBills.get(0).get("projectname"));

            dynamicObject.set("oribillid", oriBillId);
        });
    }
}
