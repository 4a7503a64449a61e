/*
 * Gives booking-notice forms a feedback step: the form listens for clicks on the "tbmain" toolbar,
 * and when a child form opened under the action id from getFeedbackFormId closes, its returned
 * "feedback" text is stored. Each subclass supplies that action id.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 订票通知单页面
 **/
public abstract class AbstractOrderNoticePlugin extends AbstractFormPlugin implements ItemClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "tbmain" });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // getFeedbackFormId must not return null, since equals is called on its result.
        if (getFeedbackFormId().equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (map == null) {
                return;
            }
            String msg = (String) map.get("feedback");
            // A null or empty message leaves both the field and the stored record unchanged.
            if (StringUtils.isNotEmpty(msg)) {
                //存到反馈字段上
                this.getModel().setValue("feedback", msg);
                DynamicObject object = this.getModel().getDataEntity();
                // The whole current data entity is saved, so any other unsaved edits on the form
                // are written along with the feedback.
                SaveServiceHelper.save(new DynamicObject[] { object });
            }
        }
    }

    /**
     * 返回反馈界面的标识
     */
    abstract String getFeedbackFormId();
}
