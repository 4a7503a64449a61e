/*
 * Launches the travel sync tool pop-ups. Each button's key joins a supplier code and an operation
 * code. click splits the key, maps the supplier code to a supplier number, and opens a floating
 * push or pull selection form with number and opcode as custom parameters, which the selection
 * form reads back. afterCreateNewData hides the panel of each supplier whose service is not
 * enabled.
 */
package kd.fi.er.business.trip.iscadmin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 商旅同步工具
 */
public class TripSyncToolsPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripSyncToolsPlugin.class);

    /**
     * Operations listed here open er_tripsync_pushsel, and the pull list opens
     * er_tripsync_pullsel.
     */
    private static final List<String> PUSH_OP_CODE =
            Collections.unmodifiableList(Lists.newArrayList("user", "org", "req", "dailyvehicle", "mealapply", "dailyapply"));
    private static final List<String> PULL_OP_CODE =
            Collections.unmodifiableList(Lists.newArrayList("order", "orderupdate", "checking"));

    /**
     * Push codes come first and pull codes after; click relies on this order when stripping op
     * codes from a key.
     */
    private static List<String> OP_CODE = new ArrayList<>();
    /**
     * Supplier prefixes of button keys, for example "didi" plus "user" gives "didiuser". With 6
     * prefixes and 9 op codes, 54 click listeners are registered.
     */
    private static List<String> TROP_CODE = Collections.unmodifiableList(Lists.newArrayList("bee", "corp", "travelnoone", "didi", "meituan", "gaode"));

    static {
        OP_CODE.addAll(PUSH_OP_CODE);
        OP_CODE.addAll(PULL_OP_CODE);
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String op_code:OP_CODE) {
            for (String trip_code:TROP_CODE) {
                this.addClickListeners(trip_code + op_code);
            }
        }
    }


    /**
     * 初始化
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理商旅厂商可见性
        Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
        // 处理第三方配置处理
        for (Map.Entry<String, String> entry : supplierKeyMap.entrySet()) {
            String supplierKey = entry.getKey();
            String supplierValue = entry.getValue();
            // 设置为不显示
            Boolean isExistsServer = TripCommonUtil.isEnbleServer(supplierValue);
            if (!isExistsServer) {
                if ((Supplier.MEITUAN.getValue()).equals(supplierValue)) {
                    this.getView().setVisible(false, new String[]{"mttrip"});
                } else {
                    this.getView().setVisible(false, new String[]{supplierKey + "trip"});
                }
            }

        }

    }

    /**
     * 按钮点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String tripcode = "";
        String opcode = "";
        // Each op code found in the key is stripped, and the last match wins. For
        // "beeorderupdate", "order" first gives "beeupdate", then "orderupdate" gives "bee".
        for (String op_code:OP_CODE) {
            if(key.indexOf(op_code)==-1)
                continue;
            tripcode = key.replace(op_code,"");
        }
        // The opcode is found the same way, by stripping the matching supplier prefix, so
        // "beeorderupdate" yields "orderupdate".
        for (String trop_code:TROP_CODE) {
            if(key.indexOf(trop_code)==-1)
               continue;
            opcode = key.replace(trop_code,"");
        }

        // The supplier key map turns the prefix into the number that the selection form uses to
        // choose its service.
        String number = Supplier.getSupplierKeyMap().get(tripcode);
        //打开对应的选择窗口
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("number",number);
        customParams.put("opcode",opcode);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Floating);
        // The opcode selects the form and its caption. An opcode in neither list leaves the form
        // id unset before showForm.
        if (PUSH_OP_CODE.contains(opcode)) {
            param.setFormId("er_tripsync_pushsel");//弹框即可
            if(opcode.equals("user"))
                param.setCaption(ResManager.loadKDString("同步人员", "TripSyncToolsPlugin_1",
                        "fi-er-business"));
            if(opcode.equals("org"))
                param.setCaption(ResManager.loadKDString("同步组织", "TripSyncToolsPlugin_2",
                        "fi-er-business"));
            if(opcode.equals("req"))
                param.setCaption(ResManager.loadKDString("同步出差申请单", "TripSyncToolsPlugin_3",
                        "fi-er-business"));
            if(opcode.equals("dailyvehicle"))
                param.setCaption(ResManager.loadKDString("同步用车申请单", "TripSyncToolsPlugin_4",
                        "fi-er-business"));
            if(opcode.equals("mealapply"))
                param.setCaption(ResManager.loadKDString("同步用餐申请单", "TripSyncToolsPlugin_9",
                        "fi-er-business"));
            if(opcode.equals("dailyapply"))
                param.setCaption(ResManager.loadKDString("同步会议费、招待费申请单", "TripSyncToolsPlugin_10",
                        "fi-er-business"));
            logger.info("商旅集成，商旅推送选择，参数customParams为：{}",customParams);
        }
        if(PULL_OP_CODE.contains(opcode)){
            param.setFormId("er_tripsync_pullsel");//弹框即可
            if(opcode.equals("order"))
                param.setCaption(ResManager.loadKDString("获取订单", "TripSyncToolsPlugin_5",
                        "fi-er-business"));
            if(opcode.equals("orderupdate"))
                param.setCaption(ResManager.loadKDString("获取T+2结算", "TripSyncToolsPlugin_8",
                        "fi-er-business"));
            if(opcode.equals("checking"))
                param.setCaption(ResManager.loadKDString("获取结算单", "TripSyncToolsPlugin_7",
                        "fi-er-business"));
            logger.info("商旅集成，商旅拉取选择，参数customParams为：{}",customParams);
        }
        this.getView().showForm(param);
    }

}
