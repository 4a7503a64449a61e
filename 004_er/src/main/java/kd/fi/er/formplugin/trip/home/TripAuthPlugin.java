/*
 * Presents a numbered set of panels, one per server, lets the user tick the servers to grant,
 * saves one er_trip_usergrant record per ticked server and then hands the saved records to an
 * asynchronous sync. Panel i is made of the fields flexpanelap+i, entryentity+i, check+i and
 * servername+i, and the number of panels is the number of children of the flexpanelap container.
 * Calls run in this order: beforeBindData fills the servername fields, afterBindData hides unused
 * panels and disables btnok, propertyChanged turns btnok on or off as boxes change, and click
 * saves and closes. A hyperlink on a panel opens the er_trip_grantcontent form for that panel's
 * server.
 */
package kd.fi.er.formplugin.trip.home;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @描述 行程出授权
 */
public class TripAuthPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Every catch block in this class logs here and swallows the error, so the user sees no
     * message.
     */
    private static final Log logger = LogFactory.getLog(TripAuthPlugin.class);

    /**
     * Looks for grids numbered from 0 up to the container's child count minus one, which means
     * grid numbering must match the order of the panels.
     */
    @Override
    public void registerListener(EventObject e) {
        IFormView view = this.getView();
        // 绑定事件
        this.addClickListeners(new String[]{"btnok"});
        Container flex = (Container) view.getControl("flexpanelap");
        List<Control> items = flex.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            EntryGrid entryGrid = this.getControl("entryentity" + i);
            // A panel without a matching grid is skipped, so no hyperlink listener is attached for
            // it.
            if (ObjectUtils.isEmpty(entryGrid)) {
                continue;
            }
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        showData();
    }

    /**
     * Resolves the server string from the show parameters, filters the result through judgeTrial,
     * and writes each record's number into servername0, servername1 and so on in list order; for
     * example, three results fill servername0 to servername2. If it fails, the error is logged and
     * the form shows blank names.
     */
    private void showData() {
        try {
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String serverStr = TripUserGrantUtils.getViewParamServer(formShowParameter);
            int index = 0;
            DynamicObjectCollection enables = TripUserGrantUtils.getNotGrantServers(serverStr);
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(enables);
            for (DynamicObject dynamicObject : newEnables) {
                model.setValue("servername" + index, dynamicObject.getString("number"));
                index++;
            }
        } catch (Exception e) {
            logger.error("数据展示错误:", e);
        }
    }

    /**
     * The finally block closes the view on every path: after a save, on an early return, on an
     * exception, and for any key other than btnok.
     */
    @Override
    public void click(EventObject evt) {
        IFormView view = this.getView();
        try {
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            IDataModel model = this.getModel();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            switch (key) {
                case "btnok":
                    Container flex = (Container) view.getControl("flexpanelap");
                    List<Control> items = flex.getItems();
                    if (CollectionUtils.isEmpty(items)) {
                        return;
                    }
                    // Each child of flexpanelap is one candidate panel, and the index i selects
                    // that panel's suffixed fields.
                    int tmpTotal = items.size();
                    RequestContext context = RequestContext.get();
                    String currentUserNo = TripUserGrantUtils.getCurrentUserNo();
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("er_trip_usergrant");
                    List<DynamicObject> needDatas = Lists.newArrayListWithCapacity(16);
                    for (int i = 0; i < tmpTotal; i++) {
                        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                        if (CollectionUtils.isEmpty(entryentity)) {
                            continue;
                        }
                        // Only the first row of each panel's entry is read; its check and
                        // servername fields carry the same index suffix as the entry.
                        DynamicObject dynamicObject = entryentity.get(0);
                        boolean grant = dynamicObject.getBoolean("check" + i);
                        if (!grant) {
                            continue;
                        }
                        // Rows that are unticked or have no server name produce no record.
                        if (StringUtils.isEmpty(dynamicObject.getString("servername" + i))) {
                            continue;
                        }
                        DynamicObject waitAddDynamicObject = new DynamicObject(entityType);
                        String serverName = dynamicObject.getString("servername" + i);
                        // The grant content tag is copied from the first record returned for this
                        // server name. If nothing is returned, get(0) throws, the outer catch logs
                        // it, nothing is saved and the view still closes.
                        DynamicObjectCollection servers = TripUserGrantUtils.getServers(serverName);
                        waitAddDynamicObject.set("grantusername", context.getUserName());
                        waitAddDynamicObject.set("grantservers", serverName);
                        // The grant flag is stored as the string "1".
                        waitAddDynamicObject.set("grant", "1");
                        waitAddDynamicObject.set("grantuserno", currentUserNo);
                        waitAddDynamicObject.set("grantcontent_tag", servers.get(0).getString("authroziedcontent_tag"));
                        waitAddDynamicObject.set("grantip", context.getLoginIP());
                        waitAddDynamicObject.set("granttime", new Date());
                        waitAddDynamicObject.set("grantmodel", context.getClient());
                        waitAddDynamicObject.set("grantuser", Long.valueOf(context.getCurrUserId()));
                        needDatas.add(waitAddDynamicObject);
                    }
                    // The parameters are read here, before the task is queued, and the save runs
                    // synchronously first, so the sync only starts after the records are stored.
                    if (CollectionUtils.isNotEmpty(needDatas)) {
                        Object loginExternalPlatforms = formShowParameter.getCustomParam("loginExternalPlatforms");
                        SaveServiceHelper.save(needDatas.toArray(new DynamicObject[0]));
                        // 异步回写
                        ThreadPools.executeOnceIncludeRequestContext(String.valueOf(System.currentTimeMillis()), new Runnable() {
                            @Override
                            public void run() {
                                // Receives the same list that was just saved. applyBillId is read
                                // from the show parameter when the task runs.
                                TripUserGrantUtils.syncData(needDatas, loginExternalPlatforms, formShowParameter.getCustomParam("applyBillId"));
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("设置授权数据失败:", e);
        } finally {
            view.close();
        }
    }

    /**
     * Rebuilds the same filtered server list that showData used and hides the panels past its
     * length. For example, with 5 panels and 2 servers, flexpanelap2 to flexpanelap4 are hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            DynamicObjectCollection notGrantServers = TripUserGrantUtils.getNotGrantServers(TripUserGrantUtils.getViewParamServer(this.getView().getFormShowParameter()));
            List<DynamicObject> newEnables = TripUserGrantUtils.judgeTrial(notGrantServers);
            int size = newEnables.size();
            IFormView view = this.getView();
            Container flex = (Container) view.getControl("flexpanelap");
            List<Control> items = flex.getItems();
            if (CollectionUtils.isEmpty(items)) {
                return;
            }
            int tmpTotal = items.size();
            // With more servers than panels, or no panels at all, it returns before hiding
            // anything and before disabling btnok.
            if (size > tmpTotal) {
                return;
            }
            // 设置不需要需要显示的server
            for (int i = size; i < tmpTotal; i++) {
                view.setVisible(false, new String[]{"flexpanelap" + i});
            }
            // btnok stays disabled until a box is ticked, so a confirm with nothing selected
            // cannot be sent.
            view.setEnable(Boolean.FALSE, new String[]{"btnok"});

        } catch (Exception ex) {
            logger.error("初始化数据错误:", ex);
        }

    }

    /**
     * Only check fields matter. Ticking any box enables btnok at once. Unticking one rescans every
     * panel's first row and keeps btnok enabled only if another box is still ticked; for example,
     * with two ticked, unticking one leaves it enabled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            IFormView view = this.getView();
            IDataModel model = this.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            if (!name.startsWith("check")) {
                return;
            }
            if (changeSet == null || changeSet.length == 0) {
                return;
            }
            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            // The new value is compared through its string form, so only a value whose text is
            // exactly "true" counts as ticked.
            String s = newValue.toString();
            if ("true".equals(s)) {
                view.setEnable(Boolean.TRUE, new String[]{"btnok", });
                return;
            } else {
                boolean okVisible = Boolean.FALSE;
                Container flex = (Container) view.getControl("flexpanelap");
                List<Control> items = flex.getItems();
                if (CollectionUtils.isEmpty(items)) {
                    return;
                }
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    DynamicObjectCollection entryentity = model.getEntryEntity("entryentity" + i);
                    if (CollectionUtils.isEmpty(entryentity)) {
                        continue;
                    }
                    DynamicObject dynamicObject = entryentity.get(0);
                    boolean grant = dynamicObject.getBoolean("check" + i);
                    if (grant) {
                        okVisible = Boolean.TRUE;
                        break;
                    }
                }
                view.setEnable(Boolean.valueOf(okVisible), new String[]{"btnok", });
            }
        } catch (Exception ex) {
            logger.error("属性修改错误:", ex);
        }
    }

    /**
     * The panel index is taken from the last character of the field name only, so it matches
     * single-digit suffixes 0 to 9.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        String index = fieldName.substring(fieldName.length() - 1);
        Object server = this.getModel().getValue("servername" + index);
        // When the panel has no server name, no form is opened.
        if (server == null) {
            return;
        }
        // The server name goes in under the key "server", which the grant content plugins read.
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("server", server);
        FormModel formModel = new FormModel("er_trip_grantcontent",
                ResManager.loadKDString("授权说明", "TravelExpenseBillPlugin_3",
                        "fi-er-formplugin", new Object[0]),
                "1", true, customParamMap);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }
}
