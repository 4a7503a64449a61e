/*
 * Makes list-level unaudit ask for a reason first and keeps a running log of those reasons on the
 * bill. beforeDoOperation lets through only a single selected bill in status E, cancels the first
 * attempt and opens the er_unauditmsg dialog. On btnok, closedCallBack invokes unaudit again with
 * the er_unauditmsg option set to true and the typed msg, so the second pass is not cancelled.
 * afterDoOperation then puts a timestamped entry signed with the user's name in front of the
 * bill's unauditmsg text and saves it, using smartSave to trim the oldest entries when the text
 * passes 1000 characters.
 */
package kd.fi.er.formplugin.web;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.formplugin.util.FormOperateUtil;

/**
 * 功		能：反审核前输入反馈
 */
@Deprecated
public class ErUnAuditPlugIn extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(ErUnAuditPlugIn.class);

    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if(!operateKey.equals("unaudit")){
            return;
        }

        //反审核出错时不处理
        if(!args.getOperationResult().isSuccess()){
           return;
        }

        try{
            StringBuilder msgBuilder = new StringBuilder();

            // 当前反馈内容
            String msg = "";
            // The msg option is set only by closedCallBack; when it is absent, the empty default
            // is kept.
            msg = source.getOption().getVariableValue("msg", msg);

            //当前时间
            Date now = new Date();
            String time = SDF.format(now);

            //当前用户
            Map<String, Object> currUserInfo = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId());
            String currUserName = (String)currUserInfo.get("name");

            //最新时间在上面
            msg = String.format("%1$s%2$s%3$s%4$s%5$s%6$s",
                    time,
                    " ",
                    currUserName,
                    " ",
                    ResManager.loadKDString("反审核意见：","ErUnAuditPlugIn_0","fi-er-formplugin",new Object[0]),
                    msg);
            // Each entry is the formatted time, the user name and the localized label joined by
            // single spaces, followed directly by the typed reason with no separator.
            msgBuilder.append(msg);
            // Only the first selected row is used; beforeDoOperation has already refused
            // multi-selection.
            ListSelectedRow item = rows.get(0);
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache( item.getPrimaryKeyValue(), source.getEntityId());
            String preMsg = bill.getString("unauditmsg");
            // Newer entries go first and are separated from older text by CRLF, which smartSave
            // later splits on.
            if(preMsg!=null && !preMsg.equals("")){
                msgBuilder.append("\r\n").append(preMsg);
            }
            bill.set("unauditmsg", msgBuilder.toString());

            // The 1000 limit counts characters of the whole combined text, separators included.
            if(msgBuilder.length() <= 1000){
                //一次可以保存完整
                SaveServiceHelper.save(new DynamicObject[]{bill});
            } else {
                //超长时截去最旧的意见后再保存
                if(preMsg!=null && !preMsg.equals("")){
                    smartSave(bill, preMsg, msg, msgBuilder);
                }
            }
        }catch (Exception exception){
            // A failure here is only logged; the unaudit has already succeeded and this plugin
            // does not undo it.
            log.error("保存反审核建议出错，:{}",exception.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if(operateKey.equals("unaudit")){
            // An empty selection is passed on without any checks.
            if (rows.isEmpty()) {
                return;
            }
            if(FormOperateUtil.isMultiSelect(rows)){
                this.getView().showTipNotification(ResManager.loadKDString("单据不支持批量反审核。", "ErUnAuditPlugIn_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billStatus = rows.get(0).getBillStatus();
            // Only bills in status E may be unaudited.
            if (!"E".equals(billStatus)) {
                log.info(String.format("ErUnAuditPlugIn.billStatus=%s",billStatus));
                this.getView().showTipNotification(ResManager.loadKDString("单据不是审核通过状态，不能进行反审核。","ErUnAuditPlugIn_2","fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The default FALSE means no reason has been collected yet; closedCallBack sets this
            // option to true on the repeated call.
            String variableValue = source.getOption().getVariableValue("er_unauditmsg", "FALSE");
            log.info(String.format("ErUnAuditPlugIn.ER_UNAUDITMSG=%s",variableValue));
            if("FALSE".equals(variableValue)){
                // The current operation is cancelled, and the dialog's close callback starts a new
                // one.
                args.setCancel(true);
                openInputPage();
            }
        }
    }

    /**
     * 智能保存（保留最新的1000字反馈意见）
     */
    private void smartSave(DynamicObject obj, String preMsg, String msg, StringBuilder currMsg){
        //一千字之内
        ArrayList<String> msgs = new ArrayList<String>(Arrays.asList(preMsg.split("\r\n")));
        StringBuilder result = new StringBuilder(msg);
        // lenDiff is how many characters must go, and each dropped line also frees its
        // two-character CRLF separator. Example: a new entry of 936 characters plus old lines of
        // 50 and 40 characters gives 1030 in total, so lenDiff is 30. The 40-character line frees
        // 42, which is at least 30, so it alone is dropped, leaving 936 + 2 + 50 = 988 characters.
        int lenDiff = currMsg.length() - 1000;
        int cutLen = 0;
        int size = msgs.size();
        //先切最旧的。
        for(int i = size - 1; i >= 0; i--){
            String currStr = msgs.get(i);
            // Lines are removed from the end, where the oldest entries sit, and removal stops as
            // soon as at least lenDiff characters are freed. If every old line goes, the result is
            // the new entry alone.
            cutLen += currStr.length() + 2;
            msgs.remove(i);
            if(cutLen >= lenDiff){
                break;
            }
        }

        //拼合
        for(int i = 0; i < msgs.size(); i++){
            // The kept old lines follow the new entry in their original order.
            result.append("\r\n").append(msgs.get(i));
        }

        obj.set("unauditmsg", result.toString());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * 打开注明原因的弹窗页面
     */
    private void openInputPage() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_unauditmsg");
        // closedCallBack matches this action id to recognise the dialog when it closes.
        parameter.setCloseCallBack(new CloseCallBack(this, "er_unauditmsg"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (e.getActionId().equals("er_unauditmsg")) {
            String returnData = (String) e.getReturnData();
            if(returnData == null){
                return;
            }
            // The dialog returns JSON with OP and msg keys; a null return means it closed without
            // a button result.
            Map<String,Object> returnMap = (Map<String,Object>) SerializationUtils.fromJsonString(returnData, Map.class);
            String msg;
            try{
                // If returnMap has no msg, null is passed on, not "".
                msg = (String)returnMap.get("msg");
            }catch (Exception exception){
                msg = "";
            }
            String opKey;
            try{
                opKey = (String)returnMap.get("OP");
            }catch (Exception exception){
                opKey = "";
            }

            // Only btnok triggers the repeated unaudit; any other key ends the flow with nothing
            // done.
            if(opKey.equals("btnok")){
                //符合预期
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("er_unauditmsg", "true");
                operateOption.setVariableValue("msg", msg);
                operateOption.setVariableValue("SpecialDataPerm_CurrentAppId", this.getView().getFormShowParameter().getAppId());
                //invoke the 'unaudit' OP
                this.getView().invokeOperation("unaudit", operateOption);
            }
        }
    }
}
