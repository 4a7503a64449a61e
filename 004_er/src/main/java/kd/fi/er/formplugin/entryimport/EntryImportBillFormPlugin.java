/*
 * Imports rows into a bill's entry grids from a modal import form. A click on one of six import
 * operation keys opens that form with the bill form id and the target entry id. It also registers
 * a close callback whose action id comes from ENTRYOP_TO_ACTID. When the form returns data,
 * share-rule and asset imports are applied at once on the request thread, then a progress-bar form
 * opens while a background task picks a handler by action id and writes the rows. The task and the
 * progress bar share page-cache keys "task_percent" and "task_error"; when the progress bar
 * closes, the view is refreshed and any collected error text is shown once and then cleared.
 */
package kd.fi.er.formplugin.entryimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.entryimport.datahandle.AbstractEntryModelDataHandler;
import kd.fi.er.formplugin.entryimport.service.EntryImportServiceFactory;

import org.apache.commons.lang3.StringUtils;

public class EntryImportBillFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog("EntryImportBillFormPlugin");
    private static final String EXP_ENTRYIMPORTOP = "expentryimport";
    private static final String EXP_ENTRY = "expenseentryentity";
    private static final String ACC_ENTRYIMPORTOP = "accentryimport";
    private static final String ACC_ENTRY = "accountentry";
    private static final String TRIP_ACCENTRYIMPORTOP = "tripaccentryimport";
    private static final String TRIP_ENTRYENTITYIMPORTOP = "tripgridentryimport";
    private static final String TRIP_ACCENTRY = "accountentry";
    private static final String TRIP_ENTRYENTITY = "entryentity";
    private static final String ASSET_ENTRYENTITY = "assetentry";//资产录入
    private static final String RULEENTRY_IMPORTOP = "ruleentryimport";
    private static final String ASSET_IMPORTOP = "assetentryimport";//资产录入
    /**
     * Maps each import operation key to its close-callback action id; closedCallBack treats a
     * callback as an import result only when its action id is one of these values. The capacity of
     * 2 is only a sizing hint, and six entries are stored.
     */
    private static final Map<String, String> ENTRYOP_TO_ACTID = new HashMap(2);
    /**
     * Maps each operation key to the entry grid that receives the rows; the value is passed to the
     * import form as "BillEntryId".
     */
    private static final Map<String, String> ENTRYOP_TO_ENTRYID = new HashMap(2);

    static {
        ENTRYOP_TO_ACTID.put("expentryimport", "er_entryimport");
        ENTRYOP_TO_ACTID.put("accentryimport", "er_accentryimport");
        ENTRYOP_TO_ACTID.put("tripaccentryimport", "er_tripaccentryimport");
        ENTRYOP_TO_ACTID.put("ruleentryimport", "er_shareentryimport");
        ENTRYOP_TO_ACTID.put("tripgridentryimport", "er_tripgridentryimport");
        ENTRYOP_TO_ACTID.put("assetentryimport", "er_assetentryimport");
        ENTRYOP_TO_ENTRYID.put("expentryimport", "expenseentryentity");
        ENTRYOP_TO_ENTRYID.put("accentryimport", "accountentry");
        ENTRYOP_TO_ENTRYID.put("tripaccentryimport", "accountentry");
        ENTRYOP_TO_ENTRYID.put("ruleentryimport", "expenseentryentity_rule");
        ENTRYOP_TO_ENTRYID.put("tripgridentryimport", "entryentity");
        ENTRYOP_TO_ENTRYID.put("assetentryimport", "assetentry");
    }

    public EntryImportBillFormPlugin() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbars whose items can carry the import operation keys handled in
        // itemClick.
        this.addItemClickListeners("advcontoolbarap3", "receiveentrytoolbar", "advcontoolbarap2", "doing_advcontoolbarap", "trip2advtoolbar", "advcontoolbarap31");
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String optKey = evt.getOperationKey();
        switch (optKey) {
            case "expentryimport":
            case "accentryimport":
            case "ruleentryimport":
            case "tripaccentryimport":
            case "tripgridentryimport":
            case "assetentryimport":
                // Every import key opens the same "er_entryimport" form; only the entry id and the
                // callback action id differ.
                FormShowParameter showForm = new FormShowParameter();
                showForm.setFormId("er_entryimport");
                showForm.getOpenStyle().setShowType(ShowType.Modal);
                String billFormId = this.getModel().getDataEntityType().getName();
                logger.info("分录导入 >>> 单据id: " + billFormId);
                Map<String, Object> params = new HashMap();
                // The operation keys in the switch match the map keys, so the lookup never yields
                // null here; the action id routes the returned data to closedCallBack.
                String closeCallBackActId = ENTRYOP_TO_ACTID.get(optKey);
                params.put("BillFormId", billFormId);
                params.put("BillEntryId", ENTRYOP_TO_ENTRYID.get(optKey));
                showForm.setCustomParams(params);
                showForm.setCloseCallBack(new CloseCallBack(this, closeCallBackActId));
                this.getView().showForm(showForm);
                break;
            default:
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();

        // The progress bar has closed, so the import run is over; refresh the totals label and the
        // view, then report errors.
        if ("er_progressbar".equals(actionId)) {
            // Only bills that contain this label get the write-off amount refreshed.
            if (this.getControl("totalencashamountlabel") != null)
                WriteOffMoneyUtils.showPayAmount(this.getModel(), (Label) this.getControl("totalencashamountlabel"));

            this.getView().updateView();
            // Errors collected by the handlers or the background task; they are removed after
            // being shown so the next import starts with no stale text.
            String taskError = this.getView().getPageCache().get("task_error");
            if (StringUtils.isNotBlank(taskError)) {
                this.getView().showMessage(ResManager.loadKDString("部分数据导入异常, 请点击\"展示详情\"查看!", "EntryImportBillFormPlugin_0", "fi-er-formplugin", new Object[0]), taskError, MessageTypes.Default);
                this.getView().getPageCache().remove("task_error");
            }
        }
        // Covers only the import callbacks; "er_progressbar" is not among the mapped action ids,
        // so the two branches never both run.
        if (ENTRYOP_TO_ACTID.values().contains(actionId)) {
            Map<String, Object> returnData = (Map) e.getReturnData();
            // Null when the import form closed without returning data; nothing is imported.
            if (returnData == null) {
                return;
            }
            logger.info("EntryImport >> 导入数据内容 >> " + SerializationUtils.toJsonString(returnData));

            final IDataModel model = this.getModel();
            final IFormView view = this.getView();
            final IPageCache pageCache = this.getPageCache();

            // Share-rule and asset imports run here, before the progress bar opens; the background
            // switch has no case for their action ids, so its handler stays null for them.
            if (StringUtils.equals(actionId, "er_shareentryimport")) {
                dealModelDataAfterEntryImport("expenseentryentity_rule", model, view, pageCache, returnData);
            }
            if (StringUtils.equals(actionId, "er_assetentryimport")) {//资产录入
                dealModelDataAfterEntryImport(ASSET_ENTRYENTITY, model, view, pageCache, returnData);
            }
            // needCallBack makes the progress bar's close trigger the "er_progressbar" branch
            // above.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_progressbar");
            paramMap.put("showType", ShowType.Modal);
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebForm(paramMap, this);

            // Runs once on a pool thread with the request context carried over, using the model,
            // view and cache captured as finals above.
            ThreadPools.executeOnceIncludeRequestContext("importEntryData", new Runnable() {
                public void run() {
                    try {
                        AbstractEntryModelDataHandler dataHandler = null;
                        Thread.sleep(500L);
                        switch (actionId) {
                            case "er_entryimport":
                                dataHandler = EntryImportServiceFactory.getModelDataHandlerService(EntryImportBillFormPlugin.EXP_ENTRY);
                                break;
                            case "er_accentryimport":
                            case "er_tripaccentryimport":
                                // Both account-entry imports share the handler registered for
                                // "accountentry".
                                dataHandler = EntryImportServiceFactory.getModelDataHandlerService(EntryImportBillFormPlugin.TRIP_ACCENTRY);
                                break;
                            case "er_tripgridentryimport":
                                dataHandler = EntryImportServiceFactory.getModelDataHandlerService(EntryImportBillFormPlugin.TRIP_ENTRYENTITY);
                                break;
                            default:
                                break;

                        }
                        if (dataHandler != null) {
                            dataHandler.setEntryData(model, view, pageCache, returnData);
                            view.getActionResult();
                        }

                    } catch (Exception e) {
                        EntryImportBillFormPlugin.logger.error("execute entryimport error:", e);
                        // Keeps the first error: if row errors were already recorded in
                        // "task_error", the exception message does not overwrite them.
                        String error = pageCache.get("task_error");
                        if (error != null && !error.isEmpty()) {
                            return;
                        }
                        view.getPageCache().put("task_error", e.getMessage());
                        return;
                    } finally {
                        // Set whether the run succeeds, fails or finds no handler, so the progress
                        // bar always sees completion.
                        pageCache.put("task_percent", "100");
                    }
                }
            });
        }
    }

    /**
     * Applies returned data synchronously through the handler registered for the given entry id.
     * Failures are handled as in the background task: the exception is logged, an existing
     * "task_error" is kept, otherwise the message is stored, and "task_percent" is always forced
     * to 100.
     */
    private void dealModelDataAfterEntryImport(String op, IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
        try {
            AbstractEntryModelDataHandler dataHandler = EntryImportServiceFactory.getModelDataHandlerService(op);
            if (dataHandler != null) {
                dataHandler.setEntryData(model, view, pageCache, returnData);
                view.getActionResult();
            }
        } catch (Exception ex) {
            logger.error("execute entryimport error:", ex.getMessage());
            String error = pageCache.get("task_error");
            if (error != null && !error.isEmpty()) {
                return;
            }
            view.getPageCache().put("task_error", ex.getMessage());
            return;
        } finally {
            pageCache.put("task_percent", "100");
        }
    }
}
