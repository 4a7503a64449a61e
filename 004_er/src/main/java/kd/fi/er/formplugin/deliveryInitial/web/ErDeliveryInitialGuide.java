/*
 * Runs a guide page that lists a delivery scheme's groups and their configuration items for one
 * accounting org, and lets the user mark items as complete or not complete. Opening the page takes
 * a strict mutex lock on the progress record named by the scheme_progress_pk parameter, and
 * releasing the page frees that lock. fillData copies the groups and items from the cached scheme
 * into the two entries. It then ticks each item that already has a progress-unit record. Each mark
 * button opens one new transaction that saves or deletes progress-unit records, recomputes the
 * scheme's total progress, and last updates the checkboxes in the model.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErInitializeUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 交付案例定制化配置 - 交付引导清单 引导页面
 */
public class ErDeliveryInitialGuide extends AbstractFormPlugin implements HyperLinkClickListener{
    private static final Log log = LogFactory.getLog(ErDeliveryInitialGuide.class);
    /**
     * Prepended to every info log line so this page's messages can be told apart.
     */
    private static final String logPrefix = "ErDeliveryInitialGuide>>>:";


    /**
     * Custom parameter key that carries the progress record id; preOpenForm and pageRelease both
     * call toString on it, so the opener must pass it.
     */
    public static final String SCHEME_PROGRESS_PK = "scheme_progress_pk";
    public static final String SCHEMEID = "schemeid";
    private static final String BOS_ORG = "bos_org";

    private static final String MARKCOMPLETED = "markcompleted";
    private static final String MARKUNCOMPLETED = "markuncompleted";
    private static final String GROUPLABLE ="grouplable";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(MARKCOMPLETED, MARKUNCOMPLETED);
        // 分组和配置项的交互
        EntryGrid groupEntry = getControl("entryentity");
        // Clicking a group row refreshes the label so that it names the group whose items are
        // shown.
        groupEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                setGroupLable(evt.getRow());
            }
        });
        // 配置项超链接点击监听
        EntryGrid entryGrid = this.getControl("subentryentity");
        // Checks that the item grid exists before attaching this plugin as its hyperlink listener.
        if(!ObjectUtils.isEmpty(entryGrid)){
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Writes the name of the row's initgroup into the label; the row must already have a group
     * set, because the name is read without a null check.
     */
    private void setGroupLable(int idx){
        Label groupLable = getControl(GROUPLABLE);
        DynamicObject groupRow = getModel().getEntryRowEntity("entryentity", idx);
        groupLable.setText(groupRow.getDynamicObject("initgroup").getString("name"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the entries from the scheme each time a new data model is created, not from
        // stored page data.
        fillData();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // When the lock is already held elsewhere, the message goes to the parent page, because
        // this page is about to be cancelled and never shows.
        if(!requireMutexLock(e)){
            String parentPageId = e.getFormShowParameter().getParentPageId();
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            view.showMessage(ResManager.loadKDString("当前单据已在其他页签中打开，如需继续操作，请关闭单据后重试，或重新登录后，再次尝试。", "ErDeliveryInitialGuide_3", "fi-er-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * Requests a strict lock on the er_initialprogress record under operation key modify and
     * returns whether it was granted. pageRelease must use the same id, entity number and
     * operation key to free it.
     */
    private boolean requireMutexLock(PreOpenFormEventArgs args){
        FormShowParameter formShowParameter = args.getFormShowParameter();
        String objectId = formShowParameter.getCustomParam(SCHEME_PROGRESS_PK).toString();
        DataMutex dataMutex = DataMutex.create();
        MutexLockInfo mutexLockInfo = new MutexLockInfo();
        mutexLockInfo.setDataObjId(objectId);
        mutexLockInfo.setEntityNumber("er_initialprogress");
        mutexLockInfo.setStrict(true);
        mutexLockInfo.setOperationKey("modify");
        mutexLockInfo.setGroupId("default_netctrl");
        mutexLockInfo.setDataObjNumber("er_initialprogress");
        return dataMutex.require(mutexLockInfo);
    }

    @Override
    public void pageRelease(EventObject eventObject) {
        Object source = eventObject.getSource();
        // Only a view source carries the show parameter from which the locked id is read back.
        if(source instanceof IFormView){
            String objectId = ((IFormView) source).getFormShowParameter().getCustomParam(SCHEME_PROGRESS_PK).toString();
            DataMutex dataMutex = DataMutex.create();
            dataMutex.release(objectId,"er_initialprogress","modify");
        }
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid groupEntryGrid = this.getControl("entryentity");
        int startIndex = groupEntryGrid.getEntryData().getStartIndex();
        // Selects the first row of the current grid page and names it in the label, so a group is
        // already selected when the user reaches the mark buttons.
        groupEntryGrid.selectRows(startIndex);
        setGroupLable(startIndex);
    }

    private boolean isCollectionEmpty(Collection collection){
        return collection == null || collection.isEmpty();
    }

    /**
     * Sets the org from the custom parameters, mirrors the scheme's groups and items into the
     * model, then ticks the items that already have progress units.
     */
    private void fillData(){
        IDataModel model = getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject accOrg = BusinessDataServiceHelper.loadSingle(customParams.get("baseaccorg"), BOS_ORG);
        model.setValue("baseaccorg",accOrg);
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(customParams.get("schemeid"), "er_initialscheme");
        DynamicObjectCollection schemeGroupEntry = schemeObj.getDynamicObjectCollection("entryentity");

        DynamicObjectCollection groupEntry = model.getEntryEntity("entryentity");
        // Group rows are created only when the entry is empty; otherwise the existing rows are
        // overwritten in place by index.
        if(isCollectionEmpty(groupEntry)){
            model.batchCreateNewEntryRow("entryentity", schemeGroupEntry.size());
        }
        // Keyed by (config pk, item row) with value (group pk, group row), so each item's grid
        // position can later be found from its pks.
        Map<Tuple<Long,Integer>, Tuple<Long, Integer>> configGroupMapWithIndex = new HashMap<>(16);
        for(int parentIdx = 0; parentIdx < schemeGroupEntry.size(); parentIdx ++){
            // The group row must be made current before batchCreateNewEntryRow and the
            // three-argument setValue on the item fields, because those calls act on the children
            // of the current parent row.
            model.setEntryCurrentRowIndex("entryentity", parentIdx);
            DynamicObject schemeGroupRow = schemeGroupEntry.get(parentIdx);
            model.setValue("initgroup",schemeGroupRow.getDynamicObject("initgroup"), parentIdx);
            DynamicObjectCollection schemeConfigEntry = schemeGroupRow.getDynamicObjectCollection("subentryentity");
            if(isCollectionEmpty(model.getEntryRowEntity("entryentity", parentIdx).getDynamicObjectCollection("subentryentity"))){
                model.batchCreateNewEntryRow("subentryentity",schemeConfigEntry.size());
            }

            for(int idx = 0; idx < schemeConfigEntry.size(); idx ++){
                DynamicObject schemeConfig = schemeConfigEntry.get(idx);
                model.setValue("config",schemeConfig.getDynamicObject("initconfig"), idx);
                configGroupMapWithIndex.put(Tuple.create(ErCommonUtils.getPk(schemeConfig.getDynamicObject("initconfig")),idx),Tuple.create(ErCommonUtils.getPk(schemeGroupRow.getDynamicObject("initgroup")), parentIdx));
            }
        }

        // Reduces the map to config pk → group pk for the lookup. Collectors.toMap throws
        // IllegalStateException if the same config pk appears in more than one row.
        Map<Long, Long> configGroupMap = configGroupMapWithIndex
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        entry-> entry.getKey().item1,
                        entry -> entry.getValue().item1)
                );

        // For each returned unit, every item row with the same config pk and group pk is ticked.
        // For example, a unit for config 101 in group 7, where 101 sits at item row 2 of group row
        // 0, sets markcomplete at (2, 0).
        DynamicObject[] progressUnitDOs = ErInitializeUtils.getCompleteProgressUnit(customParams.get("baseaccorg"), configGroupMap);
        for(DynamicObject progressUnitDo : progressUnitDOs) {
            Long groupPk = ErCommonUtils.getPk(progressUnitDo.getDynamicObject("initialgroup"));
            Long configPk = ErCommonUtils.getPk(progressUnitDo.getDynamicObject("initialconfig"));
            configGroupMapWithIndex
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getKey().item1.equals(configPk) && entry.getValue().item1.equals(groupPk))
                    .forEach(entry -> model.setValue("markcomplete", true, entry.getKey().item2, entry.getValue().item2));
        }
    }

    /**
     * Returns false and shows a tip when the grid has no selected row. The tip text is chosen by
     * the grid key, and any other key leaves the text null.
     */
    private boolean checkRowsSelect(String entryentityId){
        EntryGrid entry = getControl(entryentityId);
        AbstractGrid.GridState entryState = entry.getEntryState();
        String entryId = entryState.getKey();
        String msg = null;
        switch(entryId){
            case "entryentity" : msg = ResManager.loadKDString("请先选择一个卡片。", "ErDeliveryInitialGuide_0", "fi-er-formplugin", new Object[0]);
                                    break;
            case "subentryentity" : msg = ResManager.loadKDString("请至少选择一行。", "ErDeliveryInitialGuide_1", "fi-er-formplugin", new Object[0]);
                                    break;
            default : break;

        }
        if(entryState.getSelectedRows().length == 0){
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Button){
            String buttonKey = ((Button) source).getKey();
            List<String> selectBottons = Arrays.asList(MARKCOMPLETED, MARKUNCOMPLETED);
            if(!selectBottons.contains(buttonKey)){
                // 不用选择行的操作
                return;
            }
            // Both grids need a selection. Only the first selected group row is used, and the
            // selected item rows are read within that group.
            if(checkRowsSelect("entryentity") && checkRowsSelect("subentryentity")) {
                int[] groupSelectedRows = ((EntryGrid)getControl("entryentity")).getSelectRows();
                int[] configSelectRows = ((EntryGrid)getControl("subentryentity")).getSelectRows();
                switch(buttonKey){
                    case MARKCOMPLETED : markCompletedOrNotAction(groupSelectedRows[0], configSelectRows, true);break;
                    case MARKUNCOMPLETED : markCompletedOrNotAction(groupSelectedRows[0], configSelectRows, false);break;
                    default: break;
                }
            }
        }
    }

    /**
     * Runs the three updates in a new transaction. On failure, the inner catch marks the
     * transaction for rollback and rethrows, and the outer catch shows the message and logs it, so
     * exceptions do not leave this method.
     */
    private void markCompletedOrNotAction(int parentIdx, int[] subEntryIdx, boolean flag){
        try (TXHandle txHandle = TX.requiresNew()) {
            try{
                updateProgressUnit(parentIdx, subEntryIdx, flag);
                updateProgress();
                // The checkboxes change last, so if a save or delete throws first, they keep their
                // old state.
                updateCompleteStatus(parentIdx, subEntryIdx, flag);
            }catch (Exception ex){
                txHandle.markRollback();
                throw ex;
            }
        }catch (Exception e) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("标记状态失败。%1$s", "ErDeliveryInitialGuide_2", "fi-er-formplugin",new Object[0]),e.getMessage()));
            log.error(e);
        }
    }

    /**
     * Saves new completed units for the selected items (flag true) or deletes their units (flag
     * false), acting only on rows whose flag actually changes.
     */
    private void updateProgressUnit(int parentIdx, int[] configSelectRows, boolean flag){
        IDataModel model = getModel();
        DynamicObject accOrg = (DynamicObject) model.getValue("baseaccorg");
        DynamicObject group = (DynamicObject) model.getValue("initgroup", parentIdx);
        MainEntityType progressUnitDt = MetadataServiceHelper.getDataEntityType("er_progressunit");
        List<Integer> configSelectRowsList = Arrays.stream(configSelectRows).boxed().collect(Collectors.toList());
        // Drops the rows already in the target state. For example, selected rows [0,1,2] with row
        // 1 already complete and flag true leave [0,2], so two units are saved and no duplicate is
        // created.
        configSelectRowsList.removeIf(idx -> flag == ((Boolean) model.getValue("markcomplete",idx,parentIdx)));
        // Config pk → this group's pk for the remaining rows; only the delete branch reads it.
        Map<Long, Long> configGroupMap = configSelectRowsList
                .stream()
                .collect(Collectors.toMap(
                        idx -> ErCommonUtils.getPk(model.getValue("config", idx, parentIdx)),
                        idx -> ErCommonUtils.getPk(group)));
        if(flag){
            DynamicObject[] progressUnitDOs = configSelectRowsList
                    .stream()
                    .map((Integer idx) -> {
                        DynamicObject config = (DynamicObject) model.getValue("config", idx, parentIdx);
                        DynamicObject progress = new DynamicObject(progressUnitDt);
                        progress.set("baseaccorg", accOrg);
                        progress.set("initialgroup", group);
                        progress.set("initialconfig", config);
                        progress.set("completed", true);
                        return progress;
                    })
                    .collect(Collectors.toList())
                    .toArray(new DynamicObject[0]);
            Object[] save = SaveServiceHelper.save(progressUnitDt,progressUnitDOs);
            log.info(logPrefix + "进度单元存库成功。存库数量：" + save.length);
        } else{
            // Deletes the records that getCompleteProgressUnit returns for the org and the
            // remaining config-group pairs.
            DeleteServiceHelper.delete(progressUnitDt, ErInitializeUtils.getCompleteProgressUnit(accOrg, configGroupMap));
            log.info(logPrefix + "进度单元移除成功。");

        }
    }

    /**
     * Recomputes progress from every item of every group, not only the selected ones, and saves it
     * on the er_initialprogress record matched by scheme and org. The schemeid parameter must be a
     * Long, because it is cast directly.
     */
    private void updateProgress(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = getModel();
        Long accOrgPk = ErCommonUtils.getPk(model.getValue("baseaccorg"));
        Long schemePk = (Long) customParams.get("schemeid");
        Map<Long, Long> configGroupMap = model.getEntryEntity("entryentity")
                .stream()
                .flatMap(entry -> entry.getDynamicObjectCollection("subentryentity").stream())
                .collect(Collectors.toMap(
                        subEntry -> ErCommonUtils.getPk(subEntry.getDynamicObject("config")),
                        subEntry -> ErCommonUtils.getPk(((DynamicObject)subEntry.getParent()).getDynamicObject("initgroup"))
                ));
        DynamicObject schemeProgressDO = BusinessDataServiceHelper.loadSingle(
                "er_initialprogress",
                new QFilter[]{new QFilter("initialscheme", "=", schemePk), new QFilter("baseaccorg", "=", accOrgPk)});
        log.info(logPrefix + "要更新方案pk为：" + ErCommonUtils.getPk(schemeProgressDO));
        BigDecimal progressPercent = ErInitializeUtils.getPercent(accOrgPk, configGroupMap);
        // compareTo ignores scale, so 1 and 1.00 both count as fully complete and set
        // completedtime.
        if(progressPercent.compareTo(BigDecimal.ONE) == 0){
            schemeProgressDO.set("completedtime", new Date());
        }
        log.info(logPrefix + "方案更新后的进度为：" + progressPercent);
        schemeProgressDO.set("totalprogress", progressPercent);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{schemeProgressDO});
        log.info(logPrefix + "进度更新成功。更新方案的数量：" + save.length);
    }

    /**
     * Sets the flag on every selected row, including rows updateProgressUnit skipped because they
     * already held that value.
     */
    private void updateCompleteStatus(int parentIdx, int[] subSeleectIdx, boolean flag){
        IDataModel model = getModel();
        Arrays.stream(subSeleectIdx)
                .forEach(idx -> model.setValue("markcomplete", flag, idx, parentIdx));
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        IDataModel model = getModel();
        int rowIndex = e.getRowIndex();
        EntryGrid groupEntry = getControl("entryentity");
        // The event gives only the item row, so the group row is taken from the group grid's focus
        // row.
        int parentIndex = groupEntry.getEntryState().getFocusRow();
        DynamicObject config = (DynamicObject) model.getValue("config", rowIndex, parentIndex);
        switch (fieldName){
            case "configurl" :
                ErInitializeUtils.showBrowserURL(getView(), config.getString("url"));
                break;
            // Opens the list of the item's base data entity in a new main tab, passing the org pk
            // as useorg.
            case "entitymeta" :
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formId", config.getDynamicObject("entitymeta").getString("number"));
                paramMap.put("showType", ShowType.MainNewTabPage);
                paramMap.put("useorg", ErCommonUtils.getPk(model.getValue("baseaccorg")));
                ShowPageUtils.showWebList(paramMap,this);
                break;

            default:break;
        }
    }
}
