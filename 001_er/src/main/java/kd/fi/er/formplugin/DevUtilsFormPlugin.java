/*
 * Adds a hidden developer toolbar to a bill form. The two buttons from getBtns are hidden on every
 * data bind and shown only after the client reports the shift+m shortcut registered in
 * setShortCuts. One button queries the invoice cloud through QueryBySerialNoAction for the
 * selected invoice rows by serial number, then opens the returned text as a temporary JSON file.
 * The other button opens the invoice cloud configuration form for the cost company. Both buttons
 * read the cost company from the model and look up its configuration with
 * KingdeeInvoiceCloudConfig, doing nothing when none exists.
 */
package kd.fi.er.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.common.utils.Er;

/**
 * 开发辅助：按 shift+m 显示按钮，可从发票云查询所选发票的 JSON 或打开发票云配置
 */
public class DevUtilsFormPlugin extends AbstractBillPlugIn {
    /**
     * Single source of the toolbar keys, so hiding and showing act on the same buttons; a new key
     * here also needs a branch in itemClick to do anything.
     */
    private String[] getBtns(){
        return new String[]{
                "getinvoicejson",
                "gotoinvcfg",
        };
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The shortcut is registered again on every bind and the buttons are then hidden, so a
        // reload hides them until the shortcut is pressed again.
        setShortCuts();
        getView().setVisible(false,getBtns());
    }

    private void setShortCuts() {
        // 维护快捷键
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);

        IFormView view = this.getView();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);

        //向客户端注册快捷键
        clientViewProxy.addAction("setShortCuts", action);

    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // The client answers a registered shortcut with a custom event named shortCuts, matched
        // case-insensitively here, whose args hold the pressed keys as text.
        if(e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // Compared as an exact string, so any other key list, or the same keys with different
            // spacing, leaves the buttons hidden.
            if("[16,77]".equals(key)) {
                getView().setVisible(true,getBtns());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("getinvoicejson".equals(key)) {
            getInvoiceJson();
        } else if("gotoinvcfg".equals(key)) {
            gotoInvCfg();
        }
    }

    private void gotoInvCfg() {
        // The cost company must be filled in, since a null value fails on getPkValue, and the cast
        // to long requires a Long primary key.
        DynamicObject costCompanyDO = (DynamicObject) getModel().getValue("costcompany");
        long orgId = (long) costCompanyDO.getPkValue();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        // When no invoice cloud config exists for this org, the method returns without telling the
        // user.
        if(config == null) {
            return;
        }

        // 发票云参数表单标识
        long id = config.getId();
        String entityName = config.getEntityName();

        // 构造参数
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(id);
        parameter.setFormId(entityName);
        // The parent form id and app id are copied from the current view, so the opened config
        // form runs in the same app context.
        parameter.setParentFormId(getView().getFormShowParameter().getParentFormId());

        parameter.setStatus(OperationStatus.EDIT); // 编辑状态下查看
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 显示类型为主界面新标签页
        parameter.setAppId(getView().getFormShowParameter().getAppId());
        parameter.setHasRight(true);
        // hiddenTbmain is passed as the string "false", not as a Boolean.
        Map<String, Object> customMap = new HashMap<>(4);
        customMap.put("hiddenTbmain","false");
        parameter.setCustomParams(customMap);
        getView().showForm(parameter);

    }

    private void getInvoiceJson() {
        EntryGrid entryGrid = this.getControl("invoiceentry");
        int[] rows = entryGrid.getSelectRows();
        // With no selected row there is nothing to query, so the user gets a tip and no request is
        // sent.
        if(rows.length == 0) {
            this.getView().showTipNotification("select rows first!");
            return;
        }

        // 费用发票信息
        List<String> serialNoLst = new ArrayList<>();
        IDataModel model = this.getModel();
        for(int row : rows) {
            Object serialNo = model.getValue("serialno", row);
            // Rows without a serial number are skipped; for example, rows holding "A", null and
            // "B" give the string "A,B".
            if(serialNo != null) {
                serialNoLst.add(serialNo.toString());
            }
        }
        String serialNos = Er.join(serialNoLst, ",");

        // 发票云配置
        DynamicObject costCompanyDO = (DynamicObject) getModel().getValue("costcompany");
        long orgId = (long) costCompanyDO.getPkValue();
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(orgId);
        if(config == null) {
            return;
        }

        // Before execute sends the request, the action is filled with the org's tax registration
        // number, firm name and id, plus the bill key from APIHelper.
        QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
        queryAction.setTaxNo(config.getTaxRegnum());
        queryAction.setCompanyName(config.getFirmname());
        queryAction.setBxdKey(APIHelper.getBillNoCachedInCloud(this.getModel().getDataEntity()));
        queryAction.setInvoiceOrgId(orgId);

        // The raw response text is saved in UTF-8 as a temporary file named invoice.json and
        // opened by its URL, not shown inline.
        String content = queryAction.execute();
        try {
            String appNumberFile = CacheFactory
                    .getCommonCacheFactory()
                    .getTempFileCache()
                    .saveAsUrl("invoice.json", content.getBytes("utf-8"), 5000);

            this.getView().openUrl(appNumberFile);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected in practice.
            throw new RuntimeException(e);
        }
    }

}
