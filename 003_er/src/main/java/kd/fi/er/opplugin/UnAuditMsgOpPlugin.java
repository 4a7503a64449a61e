/*
 * Collects a reverse-audit opinion through a two-pass interaction and records it on each bill. On
 * the first run no confirm result exists under this class's sponsor key, so an interaction
 * exception asks the client to show form er_unauditmsg. The next run reads that form's answer from
 * the "interactionconfirmresult" option. A blank answer or the cancel button cancels the
 * operation. Otherwise the opinion is prepended, with time and user name, to each bill's
 * unauditmsg history, and the bills are saved before the transaction starts.
 */
package kd.fi.er.opplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class UnAuditMsgOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Key under which the form's answer is stored in the confirm result. The same string sponsors
     * the interaction exception, so both passes must use it.
     */
    private final static String Interaction_Sponore = "kd.fi.er.opplugin.UnAuditMsgOpPlugin";
    private final static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // unauditmsg must be loaded, because handleMsg reads the previous history before writing
        // the new one.
        fieldKeys.add("unauditmsg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        boolean success = showInteractionForm(e);
        if(!success){
            e.setCancelMessage(ResManager.loadKDString("用户取消操作。", "UnAuditMsgOpPlugin_1", "fi-er-opplugin", new Object[0]));
        }
        // Set on both paths, so a successful confirmation also clears the cancel flag explicitly.
        e.cancel = !success;
    }

    private boolean showInteractionForm(BeforeOperationArgs e){
        // Defaults to an empty string when the option has not been set.
        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);

        if(confirmResult.getResults().containsKey(Interaction_Sponore)) {
            String rawResult = (String) confirmResult.getResults().get(Interaction_Sponore);
            if (StringUtils.isBlank(rawResult)) {
                return false;
            }

            // The form's answer is a JSON map. "OP" carries the clicked button and "msg" carries
            // the typed opinion.
            Map<String, String> result = SerializationUtils.fromJsonString(rawResult, Map.class);
            if("btncancel".equals(result.get("OP"))){
                return false;
            }
            String msg = result.get("msg");

            for (DynamicObject bill : e.getDataEntities()) {
                bill.set("unauditmsg",handleMsg(msg, bill));
            }
            // The bills are saved directly here, so the history is written before the operation's
            // own transaction.
            SaveServiceHelper.save(e.getDataEntities());
            return true;
        }else {
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.setCustShowFormId("er_unauditmsg");
            // Throwing ends this run so the client can show the form. Its answer comes back under
            // the same sponsor key on the next run.
            throw new KDInteractionException(Interaction_Sponore, interactionContext);
        }
    }

    /**
     * Builds "time user label opinion", then appends the previous entries on new CRLF lines, so
     * the newest entry comes first. When the total exceeds 1000 characters, whole old lines are
     * dropped from the oldest end. Each dropped line counts its length plus 2 for the CRLF, until
     * the excess is covered. For example, a 100-character entry plus 950 characters of history
     * gives 1052, an excess of 52. Dropping a 40-character line counts 42, and then a 30-character
     * line brings the count to 74, so dropping stops.
     */
    private String handleMsg(String msg, DynamicObject bill){
        StringBuilder msgBuilder = new StringBuilder();

        Date now = new Date();
        String time = SDF.format(now);

        Map<String, Object> currUserInfo = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId());
        String currUserName = (String)currUserInfo.get("name");

        msg = String.format("%1$s%2$s%3$s%4$s%5$s%6$s", time, " ", currUserName,
                " ", ResManager.loadKDString("反审核意见：", "UnAuditMsgOpPlugin_0", "fi-er-opplugin", new Object[0]), msg);


        msgBuilder.append(msg);

        String preMsg = bill.getString("unauditmsg");
        // With no earlier history, the result is just the new entry, with no trailing separator.
        if(preMsg != null && !preMsg.equals("")){
            msgBuilder.append("\r\n").append(preMsg);
            if(msgBuilder.length() > 1000){
                ArrayList<String> msgs = new ArrayList<>(Arrays.asList(preMsg.split("\r\n")));

                StringBuilder result = new StringBuilder(msg);
                // If the new entry alone is longer than 1000 characters, every old line is removed
                // and the result is still over the limit.
                int lenDiff = msgBuilder.length() - 1000;
                int cutLen = 0;

                int size = msgs.size();
                for (int i = size - 1; i >= 0; i--) {
                    String currStr = msgs.get(i);
                    cutLen += currStr.length() + 2;
                    msgs.remove(i);
                    if(cutLen >= lenDiff){
                        break;
                    }
                }

                for (int i = 0; i < msgs.size(); i++) {
                    result.append("\r\n").append(msgs.get(i));
                }
                msgBuilder = result;
            }
        }
        return msgBuilder.toString();
    }
}
