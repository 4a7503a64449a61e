/*
 * Drives a mobile page that shows one menu tile per quick reimbursement configuration for the
 * applier's company, and starts a bill from the tile the user taps. Configurations are loaded
 * once, filtered to those with an invoice plugin, sorted, and kept as JSON under the page cache
 * key "reimconfig". The tile-building, click and bill-creation paths read that cache rather than
 * querying again. Tiles are built from it in afterCreateNewData and beforeBindData, and
 * onGetControl turns their keys back into MenuItem controls wired to click. A cost company change
 * clears the cache and rebuilds the tiles, while the applier picker's result refills the applier
 * fields.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.mcontrol.MBlockMenuItemAp;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.invoicepackage.QuickReimServiceFactory;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 一键报销列表界面
 */
public class QuickReimburseListMob extends AbstractMobBillPlugIn implements ClickListener {
    private static final Log log = LogFactory.getLog(QuickReimburseListMob.class);
    /**
     * This panel is shown by noDataVisible when the configuration list is empty;
     * DEFAULT_FLEX_PANEL1 is the panel nullCompanyVisible shows when no company is found.
     */
    private static final String DEFAULT_FLEX_PANEL = "defaultflexpanelap";
    private static final String DEFAULT_FLEX_PANEL1 = "defaultflexpanelap1";
    private static final String LB_CHANGE = "lb_change";
    private static final String BLOCK_PANEL = "reimtypeblock";
    /**
     * closedCallBack matches this action id, ignoring case, to pick out the data returned by the
     * applier picker.
     */
    private static final String ER_DAILY_APPLIER_MOB = "er_daily_applier_mb";
    /**
     * A single factory per plugin instance; createBill asks it for the service that matches the
     * chosen configuration.
     */
    private QuickReimServiceFactory factory = new QuickReimServiceFactory();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes the change-applier label so click receives LB_CHANGE; tile items get this
        // listener in onGetControl instead.
        this.addClickListeners(LB_CHANGE);
        // 费用承担公司过滤
        setCostCompanyF7Filter();
    }

    // 费用承担公司过滤
    protected void setCostCompanyF7Filter() {
        BasedataEdit costCompanyF7 = this.getControl("costcompany");
        if (costCompanyF7 != null) {
            costCompanyF7.addBeforeF7SelectListener(event -> {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                List<Long> selectIDs = CoreBaseBillServiceHelper.findAllCostCompany();
                // With no cost companies found, the listener returns early and the picker opens
                // with no extra filter.
                if (selectIDs == null || selectIDs.isEmpty()) {
                    return;
                }
                formShowParameter.setCustomParam("isOnlyDisplayOrgLeaves", true);
                QFilter qFilter = new QFilter("id", "in", selectIDs);
                // Mobile pickers receive the ids as a "range" custom parameter, while other
                // pickers get an id-in QFilter, so each kind is limited to the same set.
                if (formShowParameter instanceof MobileFormShowParameter) {
                    formShowParameter.setCustomParam("range", selectIDs);
                } else {
                    event.getCustomQFilters().add(qFilter);
                }
            });
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Passing false keeps this path silent, so looking up controls never raises the
        // missing-company tip, though the no-company panel is still shown.
        List<QuickConfigBo> configs = this.loadCacheQuickReimConfig(false);
        if (configs == null) {
            return;
        }
        // Tile keys are configuration ids as strings plus "more", the same keys createApControls
        // assigns. For example, ids 101 and 102 give ["101", "102", "more"], so key "102" gets a
        // MenuItem and any other key is left to the framework.
        List<String> idList = configs.stream().map(dy -> dy.getId().toString()).collect(Collectors.toList());
        idList.add("more");

        if (!idList.contains(key)) {
            return;
        }

        MenuItem item = new MenuItem();
        item.setKey(key);
        item.setView(this.getView());
        item.addClickListener(this);
        e.setControl(item);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container menuBlock = this.getControl(BLOCK_PANEL);
        // Passing true here lets a missing company or configuration problem surface as a tip.
        List<QuickConfigBo> configs = this.loadCacheQuickReimConfig(true);
        if (configs == null) {
            return;
        }
        // 生成具备最多9个的控件操作项
        List<ControlAp> apControls = this.createApControls(configs);
        // Each design-time item is turned into a runtime control and added to the block, then the
        // block's items are indexed in the view.
        List<Control> controls = apControls.stream().map(ap -> ap.buildRuntimeControl()).collect(Collectors.toList());
        menuBlock.getItems().addAll(controls);
        this.getView().createControlIndex(menuBlock.getItems());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initData must run first: it fills "company", which getCompany reads when
        // showBlockControls loads the configurations.
        this.initData();
        this.showBlockControls();
    }


    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // Numeric keys are configuration ids from the tiles, so key "101" creates a bill with
        // configuration 101. "more" and LB_CHANGE are not numeric, so the three checks never match
        // the same key.
        if (StringUtils.isNumeric(key)) {
            this.createBill(Long.parseLong(key));
        }
        if ("more".equals(key)) {
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("quickreimmoremob");
            showParameter.setCaption(ResManager.loadKDString("业务事项", "QuickReimburseListMob_6", "fi-er-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // Hands the full cached configuration list, not just the tiles shown, to the floating
            // page along with the current ids.
            showParameter.getCustomParams().put("reimconfig", this.loadCacheQuickReimConfig(false));
            // The casts and getPkValue calls expect costcompany, applier, org and company to be
            // set; a null value throws NullPointerException here.
            showParameter.getCustomParams().put("costcompany", ((DynamicObject) this.getModel().getValue("costcompany")).getPkValue());
            showParameter.getCustomParams().put("applier", ((DynamicObject) this.getModel().getValue("applier")).getPkValue());
            showParameter.getCustomParams().put("org", ((DynamicObject) this.getModel().getValue("org")).getPkValue());
            showParameter.getCustomParams().put("company", ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            showParameter.getCustomParams().put("selectedInvoiceInfoBo", this.getView().getFormShowParameter().getCustomParam("selectedInvoiceInfoBo"));
            showParameter.setAppId("exp");
            this.getView().showForm(showParameter);
        }
        if (StringUtils.equals(key, LB_CHANGE)) {
            CommonViewControlUtil.changeApplier(entityName, this, this.getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if (ER_DAILY_APPLIER_MOB.equalsIgnoreCase(event.getActionId())) {
            if (event.getReturnData() == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData != null) {
                this.setApplierInfo(this.getModel(), returnData);
                DynamicObject applier = (DynamicObject) returnData.get("applier");
                DynamicObject org = (DynamicObject) returnData.get("org");
                DynamicObject company = (DynamicObject) returnData.get("company");
                // The cost company is derived from the returned org through getAccountOrgId rather
                // than taken from the return data, so "org" must be present.
                Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId((Long) org.getPkValue(), Boolean.FALSE);
                Object position = returnData.get("position");
                this.getModel().setValue("applier", applier);
                this.getModel().setValue("org", org);
                this.getModel().setValue("company", company);
                this.getModel().setValue("applierpositionstr", position);
                this.getModel().setValue("costcompany", costCompanyId);
                // Currency is only recalculated when a company came back; otherwise the previous
                // currency stays.
                if (company == null || company.getPkValue() == null) {
                    return;
                }
                Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompanyId);
                this.getModel().setValue("currency", baseCurrencyId);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (name) {
            case "costcompany":
                // A cleared cost company is put back to its old value, so the field cannot be left
                // empty and the tiles are not rebuilt.
                if (newValue == null) {
                    this.getModel().setValue("costcompany", oldValue);
                    return;
                }
                DailyBillServiceHelper.refreshCurrency(this.getView(), changeSet);
                // Reloads the configurations for the new cost company's context and redraws the
                // tiles.
                this.updateBlockControls();
                break;
            default:
                break;
        }
    }

    /**
     * 加载并缓存一键报销配置数据
     *
     * @return 配置列表
     */
    private List<QuickConfigBo> loadCacheQuickReimConfig(boolean needMeg) {
        // Any non-empty cache wins, so the company is only consulted on the first call or after
        // updateBlockControls removes the key.
        String configCache = this.getPageCache().get("reimconfig");
        if (StringUtils.isNotEmpty(configCache)) {
            // 有缓存，避免二次查询直接返回
            return JSONArray.parseArray(configCache, QuickConfigBo.class);
        }
        Long companyId = this.getCompany();
        // A company id of null or 0 counts as missing. The no-company panel is shown, and needMeg
        // decides whether a tip appears as well.
        if (companyId == null || companyId == 0L) {
            // 没有公司信息的不允许继续执行相关操作，直接返回
            this.nullCompanyVisible();
            if (needMeg) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到申请人公司，请检查。", "QuickReimburseListMob_5", "fi-er-formplugin", new Object[0]));
            }
            // The empty result is not cached, so the next call looks for the company again.
            return Collections.EMPTY_LIST;
        }

        List<QuickConfigBo> quickConfigs = QuickReimUtil.getQuickConfigs(companyId, needMeg, this.getView(), null);
        // Configurations whose invoice plugin is null or 0 are dropped. For example, of id 101
        // with plugin 5 and id 102 with plugin 0, only 101 remains.
        List<QuickConfigBo> match = quickConfigs.stream()
                .filter(config -> config.getInvoicePlugin() != null && config.getInvoicePlugin() != 0)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(match)) {
            return Collections.EMPTY_LIST;
        }
        List<QuickConfigBo> result = QuickReimUtil.getSortConfigs(match);
        // Only a non-empty sorted list reaches the cache, in the same order the tiles use.
        this.getPageCache().put("reimconfig", JSON.toJSONString(result));
        return result;
    }

    private void createBill(Long configId) {
        if (configId == null) {
            log.info("一键报销配置为空");
            return;
        }
        // The cache is read directly without reloading, relying on the list the tiles were built
        // from.
        String configCache = this.getPageCache().get("reimconfig");
        List<QuickConfigBo> quickConfigCache = JSONArray.parseArray(configCache, QuickConfigBo.class);

        List<QuickConfigBo> matchConfigBOs = quickConfigCache.stream()
                .filter(bo -> bo.getId().equals(configId))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(matchConfigBOs)) {
            this.getView().showErrorNotification(ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1", "fi-er-business", new Object[0]));
            return;
        }
        // If several cached entries share the id, the first one is used.
        QuickConfigBo quickConfigBo = matchConfigBOs.get(0);
        AbstractQuickReimburseService process = factory.getQuickReimburseService(quickConfigBo, this.getView());
        if (process == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未加载到报销流程服务，请检查配置。", "QuickReimburseListMob_1", "fi-er-business", new Object[0]));
            return;
        }
        // The service receives this plugin before create is called.
        process.setPlugin(this);
        process.create();
    }

    /**
     * Passing true shows the no-data panel; the no-company panel is hidden either way.
     */
    private void noDataVisible(boolean visible) {
        this.getView().setVisible(false, DEFAULT_FLEX_PANEL1);
        this.getView().setVisible(visible, DEFAULT_FLEX_PANEL);
    }

    /**
     * The reverse pairing of noDataVisible: the no-company panel is shown and the no-data panel
     * hidden.
     */
    private void nullCompanyVisible() {
        this.getView().setVisible(true, DEFAULT_FLEX_PANEL1);
        this.getView().setVisible(false, DEFAULT_FLEX_PANEL);
    }

    /**
     * @param quickReimConfig 查询得到的快捷配置
     * @return 处理后提供显示的业务对象
     */
    @Deprecated
    private List<QuickConfigBo> buildConfigModel(DynamicObjectCollection quickReimConfig) {
        // Copies id, name, menu image, creating org, creation time and invoice plugin from each
        // row into a QuickConfigBo. A null or empty collection gives an empty list.
        List<QuickConfigBo> list = new ArrayList<>();
        if (CollectionUtils.isEmpty(quickReimConfig)) {
            return list;
        }
        for (DynamicObject configDo : quickReimConfig) {
            QuickConfigBo bo = new QuickConfigBo();
            bo.setId(configDo.getLong("id"));
            bo.setName(configDo.getString("name"));
            bo.setMenuImg(configDo.getString("menuimg"));
            bo.setCreateOrg(configDo.getLong("createorg"));
            bo.setCreateTime(configDo.getDate("createtime"));
            Long pluginId = configDo.getLong("invoiceplugin");
            bo.setInvoicePlugin(pluginId);
            list.add(bo);
        }
        return list;
    }

    private List<ControlAp> createApControls(List<QuickConfigBo> configs) {
        List<ControlAp> controlItems = new ArrayList<>(configs.size());
        // Up to nine configurations each get a tile. With ten or more, only the first eight get
        // tiles and the ninth slot becomes "more": 12 configurations give 8 tiles plus "more",
        // while 9 give 9 tiles and no "more". Keys are ids as strings, which onGetControl and
        // click depend on.
        if (configs.size() <= 9) {
            for (QuickConfigBo config : configs) {
                MBlockMenuItemAp ap = new MBlockMenuItemAp();
                ap.setName(new LocaleString(config.getName()));
                ap.setKey(config.getId().toString());
                ap.setImageKey(config.getMenuImg());
                controlItems.add(ap);
            }
        } else {
            for (int i = 0; i < 8; i++) {
                QuickConfigBo config = configs.get(i);
                MBlockMenuItemAp ap = new MBlockMenuItemAp();
                ap.setName(new LocaleString(config.getName()));
                ap.setKey(config.getId().toString());
                ap.setImageKey(config.getMenuImg());
                controlItems.add(ap);
            }
            MBlockMenuItemAp ap = new MBlockMenuItemAp();
            ap.setName(new LocaleString(ResManager.loadKDString("更多", "QuickReimburseListMob_7", "fi-er-formplugin", new Object[0])));
            ap.setKey("more");
            ap.setImageKey("/icons/pc/entrance/addicon_48_48.png");
            controlItems.add(ap);
        }

        return controlItems;
    }

    private void setApplierInfo(IDataModel model, Map paraMap) {
        DynamicObject applier = (DynamicObject) paraMap.get("applier");
        // The applier's id is written, then the model value is read back as a DynamicObject to
        // fill the name label and photo, so the map is expected to carry an applier.
        model.setValue("applier", applier == null ? null : applier.getPkValue());
        DynamicObject applierobj = (DynamicObject) model.getValue("applier");
        String applierStr = applierobj.getLocaleString("name").getLocaleValue();
        Label applierName = this.getControl("lb_name");
        applierName.setText(applierStr);
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierobj.getPkValue());
        Image imageap_photo = this.getControl("imageap_photo");
        imageap_photo.setUrl(applierPicUrl);
        model.setValue("applierpositionstr", paraMap.get("applierpositionstr"));
        model.setValue("tel", paraMap.get("tel"));
        if (applier != null) {
            // The applier id is kept in the page cache under "consignorId".
            this.getPageCache().put("consignorId", applier.getString("id"));
        }
    }

    private void initData() {
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        // Defaults for the signed-in user come from createNewData.
        Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
        Long costCompanyId = (Long) initData.get("costcompany");
        // A null or 0 cost company shows the no-company panel and stops, leaving applier, company,
        // org and currency unset.
        if (costCompanyId == null || costCompanyId == 0) {
            this.nullCompanyVisible();
            this.getView().showTipNotification(ResManager.loadKDString("当前公司未找到可用的费用承担公司，请切换公司。", "QuickReimburseListMob_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        this.getModel().setValue("costcompany", costCompanyId);
        Long applierId = (Long) initData.get("applier");
        this.getModel().setValue("applier", applierId);
        Long companyId = (Long) initData.get("company");
        this.getModel().setValue("company", companyId);
        DynamicObject org = (DynamicObject) initData.get("org");
        this.getModel().setValue("org", org);
        DynamicObject applierObj = (DynamicObject) this.getModel().getValue("applier");
        String applierName = applierObj.getLocaleString("name").getLocaleValue();
        Label applierNameLb = this.getControl("lb_name");
        applierNameLb.setText(applierName);
        String applierPicUrl = ErCommonUtils.getUserImageFullPath((Long) applierObj.getPkValue());
        Image imageLb = this.getControl("imageap_photo");
        imageLb.setUrl(applierPicUrl);
        this.getModel().setValue("applierpositionstr", initData.get("applierpositionstr"));
        this.getModel().setValue("tel", initData.get("tel"));
        if (companyId == null || costCompanyId == null) {
            return;
        }
        // Base currency is looked up from the pair of company and cost company.
        Long baseCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
        this.getModel().setValue("currency", baseCurrencyId);
    }

    private void showBlockControls() {
        // Unlike beforeBindData, this adds controls built with createControl to the live block and
        // then sets the no-data panel, which is shown when the list is empty.
        List<QuickConfigBo> quickReimConfig = this.loadCacheQuickReimConfig(true);
        List<ControlAp> apControls = this.createApControls(quickReimConfig);
        Container reimBlock = this.getControl("reimtypeblock");
        List controlItems = apControls.stream().map(apControl -> apControl.createControl()).collect(Collectors.toList());
        reimBlock.addControls(controlItems);
        this.noDataVisible(CollectionUtils.isEmpty(quickReimConfig));
    }

    private void updateBlockControls() {
        Container reimBlock = this.getControl("reimtypeblock");
        // 获取上一次公司对应的缓存配置
        List<QuickConfigBo> quickReimConfig = this.loadCacheQuickReimConfig(false);
        String[] objects = quickReimConfig.stream()
                .map(config -> config.getId().toString())
                .toArray(String[]::new);
        // Old tiles are deleted by their id keys and "more" before the cache is dropped; the ids
        // come from that cache, so the order matters.
        reimBlock.deleteControls(objects);
        reimBlock.deleteControls("more");
        // Removing the key forces showBlockControls to reload for the new context.
        this.getPageCache().remove("reimconfig");
        this.showBlockControls();
        this.getView().updateView();
    }

    /**
     * Looks for the company in three places in turn: the model's "company" field, then the
     * "company" custom parameter (Integer or Long), then the company createNewData gives for the
     * signed-in user. For example, an Integer parameter of 7 becomes 7L.
     */
    private Long getCompany() {
        Long companyId = null;
        IDataModel model = this.getModel();
        if (model != null) {
            DynamicObject company = (DynamicObject) model.getValue("company");
            if (company != null) {
                companyId = (Long) company.getPkValue();
            }
        }
        if (companyId == null) {
            Object company = this.getView().getFormShowParameter().getCustomParam("company");
            if (company instanceof Integer) {
                companyId = ((Integer) company).longValue();
            } else if (company instanceof Long) {
                companyId = (Long) company;
            }
        }
        if (companyId == null) {
            Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
            Map<String, Object> initData = CoreBaseBillServiceHelper.createNewData(currentUserID);
            companyId = (Long) initData.get("company");
        }
        return companyId;
    }

    private Long getCurrentUserId() {
        // Returns the applier's id when one is set, otherwise the signed-in user's id.
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        Long currentUserId;
        if (applier != null) {
            currentUserId = (Long) applier.getPkValue();
        } else {
            currentUserId = Long.valueOf(RequestContext.get().getUserId());
        }
        return currentUserId;
    }
}
