/*
 * Edit-form logic for a project bill whose detail type may be "biztype_changebill". After data
 * binding, a change bill created by a push gets its change type A, B or C from the operation key
 * cached on the parent page. Push-created changes do not count as user edits, and downstream
 * tracking is hidden for status C. Before row operations, entry deletion, copying and adding are
 * limited according to how the entries link to source bills. After a row copy, company,
 * department, currency and rate are copied into the new row.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import com.google.common.base.Objects;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.invoicecloud.ItemFrom;

import org.apache.commons.lang3.StringUtils;

public class ProjectBillEdit extends AbstractBillPlugIn {

    /**
     * Key of the toolbar item hidden for bills in status C.
     */
    private static String BAR_TRACKDOWN = "bar_trackdown" ;

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String opType = "";
        //更新变更字段
        IFormView parentview = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentview != null && parentview.getPageCache() != null) {
            opType = parentview.getPageCache().get("changeoOpType");
        }
        // With no cached key the push is treated as a plain change, giving change type A.
        if(StringUtils.isBlank(opType)) opType = "pushchange"; //防止取不到

        IDataModel model = this.getModel();
        // The flag is captured before the setValue calls below, which would otherwise mark the
        // model as modified.
        boolean dataChanged = model.getDataChanged();
        Boolean isPush = model.getDataEntity().getDataEntityState().isPushChanged();
        String detailType = (String)model.getValue("detailtype");
        //推生成类选择更新变更类型，只推生成变更才修改
        if(isPush && detailType.equalsIgnoreCase("biztype_changebill")){
            // Any op type other than these three leaves changetype untouched.
            switch (opType){
                case "pushchange" :
                    model.setValue("changetype", "A");
                    break;
                case "turnup" :
                    model.setValue("changetype", "B");
                    break;
                case "turndown" :
                    model.setValue("changetype", "C");
                    break;
            }
        }
        // If the bill was clean before binding, the changetype write is undone as a modification,
        // so a freshly opened bill does not count as edited. A bill that was already dirty stays
        // dirty.
        if(!dataChanged){
            model.setDataChanged(dataChanged);
        }

        //单据状态为C时不显示下游跟踪
        IFormView view = this.getView();
        String billstatus = (String)model.getValue("billstatus");
        // Objects.equal is null-safe, so a missing status simply keeps the item visible.
        if(Objects.equal("C", billstatus)){
            view.setVisible(Boolean.FALSE, new String[]{BAR_TRACKDOWN});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        String detailType = (String)this.getModel().getValue("detailtype");
        // The focused row index is read before the switch; deleteentry uses it to check the row
        // being removed.
        int currRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
        switch (key){
            case "deleteentry":
                //详情类型为变更时，关联生成的最后一条分录不允许删除
                if(detailType.equalsIgnoreCase("biztype_changebill")){
                    // This counts linked rows, not distinct sources. Example: two rows both linked
                    // to source S1 give 2, so deletion stays allowed.
                    long relationcount = this.getModel().getEntryEntity("expenseentryentity")
                            .stream()
                            .filter(o -> StringUtils.isNotBlank(o.getString("wbsrcbillno")))
                            .map(o -> o.getString("wbsrcbillno")).count();
                    String itemfrom = (String)this.getModel().getValue("itemfrom", currRowIndex);
                    // Deletion is cancelled only when exactly one row is linked and the focused
                    // row itself came from the relation. A manually added row can still be
                    // deleted.
                    if(relationcount == 1 && StringUtils.equals(itemfrom, ItemFrom.Relation.getValue())){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("关联生成的变更单最后一条分录不允许删除。", "ProjectBillEdit_2", "fi-er-formplugin", new Object[0]));
                    }
                }

                break;
            // With no break, copyentryrow falls through and gets the same check as newentry.
            case "copyentryrow":
                //判断该变更单是否是多对一下推，如果是不允许复制分录
            case "newentry":
                //增行时
                //详情类型为变更，多对一下推生成时，不允许增行
                if(detailType.equalsIgnoreCase("biztype_changebill")){
                    // Distinct source numbers reveal a many-to-one push. Rows linked to S1, S1 and
                    // S2 give 2, so copying and adding are blocked.
                    long relationsize = this.getModel().getEntryEntity("expenseentryentity")
                            .stream()
                            .filter(o -> StringUtils.isNotBlank(o.getString("wbsrcbillno")))
                            .map(o -> o.getString("wbsrcbillno")).distinct().count();
                    if(relationsize > 1){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("多对一下推生成的变更单不允许复制或增行。", "ProjectBillEdit_1", "fi-er-formplugin", new Object[0]));
                    }
                }

                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        String detailType = (String)this.getModel().getValue("detailtype");

        switch (operateKey){
            case "copyentryrow":
                //详情类型为变更时，复制分录同步复制企业、部门、币别、汇率。
                if(detailType.equalsIgnoreCase("biztype_changebill")){
                    // The copied row is taken to be the last one appended.
                    int count = this.getModel().getEntryRowCount("expenseentryentity");
                    int copyIndex = count - 1; //当前复制行的index
                    int currIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                    // An index of 0 means the bill has a single row, so there is no separate copy
                    // to fill.
                    if(copyIndex == 0){
                        return;
                    }
                    this.getModel().setValue("entrycostcompany", this.getModel().getValue("entrycostcompany",currIndex), copyIndex);
                    this.getModel().setValue("entrycostdept", this.getModel().getValue("entrycostdept",currIndex), copyIndex);
                    this.getModel().setValue("entrycurrency", this.getModel().getValue("entrycurrency",currIndex), copyIndex);
                    this.getModel().setValue("exchangerate", this.getModel().getValue("exchangerate",currIndex), copyIndex);
                }
                break;
        }

    }

}
