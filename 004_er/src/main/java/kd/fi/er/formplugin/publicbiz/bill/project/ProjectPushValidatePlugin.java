/*
 * Validates push operations launched from the project apply bill list. Pushing to a loan or prepay
 * bill is cancelled when a selected bill has an in-transit contract bill. Pushing to a public
 * reimbursement bill is cancelled when a selected bill has an in-transit contract, daily loan or
 * prepay bill. A related-mode setting of "2" disables both checks. In each case the user is told
 * the number of the first blocking bill.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

/**
 * 项目申请单下推检验
 */
public class ProjectPushValidatePlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The checks below match operation keys, not these toolbar item keys.
        this.addItemClickListeners(new String[]{"bar_pushloan", "bar_pushprepay",  "bar_pushpubreimburse"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate)e.getSource();
        String key = formOperate.getOperateKey();
        // Operations other than the three push keys end with cancel set to false.
        boolean isCancel = false;

        if (key.equals("pushloan") || key.equals("pushtoprepay")){
            //1.选择的项目有在途的合同单时，不允许下推借款单/预付单
            isCancel = !checkDownContractBill();
        }

        if(key.equals("pushpublicreimbursebill")){
            //1.选择的项目有在途的合同单/借款单/预付单时，不允许下推对公报销单
            isCancel = !checkPublicReimDownBill();
        }

        e.setCancel(isCancel);
    }

    /**
     * 项目申请下推有在途合同单检验
     */
    private boolean checkDownContractBill() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        //如果申请单行项目与报销、合同关联为多对多时，可以允许下推
        if("2".equals(ErStdConfig.getApplyprojectbillRelated())){
            return true;
        }
        // The loop stops at the first offending row, so only that bill number is reported.
        for (ListSelectedRow row : selectedRows){
            if (hasDownContract(row)){
                String billNo = row.getBillNo();
                this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已关联合同，不允许同时关联预付/报销。", "ProjectPushValidatePlugin_0", "fi-er-formplugin", new Object[]{billNo}));
                return false;
            }
        }
        return true;
    }

    private boolean hasDownContract(ListSelectedRow row) {

        // Each selected row is queried on its own, so n rows can mean up to n lookups.
        Long[] billIds = new Long[]{(Long)row.getPrimaryKeyValue()};

        // The lookup describes contract bills: entity er_contractbill, entry projectentryentity,
        // source link sourcebillid.
        EntityInfo prepayInfo = new EntityInfo.Builder()
                .entityName("er_contractbill")
                .entryName("projectentryentity")
                .sourceName("sourcebillid")
                .build();
        List<Long> ids = PublicUpBillUtil.getProjectHasOnWayBills(billIds,prepayInfo);
        // A null or empty result means no in-transit contract bill.
        if(ids!= null && ids.size() > 0){
            return true ;
        }
        return false ;

    }

    /**
     * 项目申请单下推公共报销检验
     */
    private boolean checkPublicReimDownBill() {
        ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
        for (ListSelectedRow row : selectedRows){
            if (publicreimHasDownBill(row)){
                String billNo = row.getBillNo();
                this.getView().showTipNotification(ResManager.loadKDString("单据“%s”已存在在途下游单据，不允许再推对公报销单。", "ProjectPushValidatePlugin_1", "fi-er-formplugin", new Object[]{billNo}));
                return false;
            }
        }
        return true;
    }

    private boolean publicreimHasDownBill(ListSelectedRow row) {

        Long[] billIds = new Long[]{(Long)row.getPrimaryKeyValue()};
        //如果申请单行项目与报销、合同关联为多对多时，可以允许下推
        String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
        // Returning false means this row never blocks the push.
        if("2".equals(applyprojectbillRelated)){
            return false;
        }
        EntityInfo prepayInfo = new EntityInfo.Builder()
                .entityName("er_contractbill")
                .entryName("projectentryentity")
                .sourceName("sourcebillid")
                .build();
        // Contract bills are checked first, then daily loans, then prepays; the first match
        // returns true and the later lookups are skipped.
        List<Long> ids = PublicUpBillUtil.getProjectHasOnWayBills(billIds,prepayInfo);
        if(ids!= null && ids.size() > 0){
            return true ;
        }

        prepayInfo = new EntityInfo.Builder()
                .entityName("er_dailyloanbill")
                .entryName("expenseentryentity")
                .sourceName("sourcebillid")
                .build();
        ids = PublicUpBillUtil.getProjectHasOnWayBills(billIds,prepayInfo);
        if(ids!= null && ids.size() > 0){
            return true ;
        }

        prepayInfo = new EntityInfo.Builder()
                .entityName("er_prepaybill")
                .entryName("expenseentryentity")
                .sourceName("wbsrcbillid")
                .build();
        // Prepay bills link to their source through wbsrcbillid, not sourcebillid.
        ids = PublicUpBillUtil.getProjectHasOnWayBills(billIds,prepayInfo);
        if(ids!= null && ids.size() > 0){
            return true ;
        }

        return false ;

    }

}
