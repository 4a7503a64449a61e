/*
 * Sets up the filters of the payee list. On filter init, the use-org filter column is removed. On
 * non-lookup lists of the em or kdem app, a single-select create-org combo is put first. Its items
 * are organizations that belong to the organization view with id 1, have pattern type 1 or 2 and
 * pass the user's query permission on er_payeer. Its default is the current user's company, or
 * else the first item. Both org lists are kept in the page cache. The chosen org is stored under
 * payeecreateorg at init and on each search. The create-org F7 list is limited to the same pattern
 * types.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 员工收款信息（费用）列表插件 <br>
 * show the CombinedQueryFilters in EntityName <br>
 */
public class PayeeListOrgFilterPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog("PayeeListOrgFilterPlugin");

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        // remove the useorg filter from the CombinedQueryFilters
        List<FilterColumn> filterList = filterContainerInitEvent.getCommonFilterColumns().stream()
                .filter(column -> !(column.getFieldName().equals("useorg.id")))
                .collect(Collectors.toList());

        filterContainerInitEvent.getCommonFilterColumns().clear();
        filterContainerInitEvent.getCommonFilterColumns().addAll(filterList);

        String appNum = this.getView().getFormShowParameter().getAppId();
        // A blank app id is treated as em, so the combo is still added when no app id is passed.
        if(StringUtils.isBlank(appNum)){appNum = "em";}
        boolean isLookUp = ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp();
        // 仅在费用应用的非查找列表中添加创建组织下拉过滤
        if (!isLookUp && (StringUtils.equals("em", appNum) || StringUtils.equals("kdem", appNum))) {

            this.initComboFilter(filterContainerInitEvent);
        }
    }

    private void initComboFilter(FilterContainerInitEvent filterContainerInitEvent){

        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        CommonFilterColumn orgFilterColumn = new CommonFilterColumn("createorg");
        orgFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("创建组织", "PayeeListOrgFilterPlugin_0", "fi-er-formplugin", new Object[0])));
        orgFilterColumn.setMulti(false);
        orgFilterColumn.setMustInput(false);
        // Index 0 puts the create-org filter before all other common filters.
        commonFilterColumns.add(0,orgFilterColumn);
        // 下拉框只允许选择一项，不能多选。

        String adminOrgsCache = getPageCache().get("adminOrgs");
        List<Long> adminOrgs = null;
        // Reads the cached org id list first; an empty list counts as a cache miss and is loaded
        // again.
        if (! StringUtils.isEmpty(adminOrgsCache)) {
            adminOrgs = (List<Long>) SerializationUtils.deSerializeFromBase64(adminOrgsCache);
        }
        if(adminOrgs == null || adminOrgs.isEmpty()){
            // The ids returned for view 1 are cached so later filter inits on this page skip the
            // call.
            adminOrgs = OrgUnitServiceHelper.getAllOrgByViewId(
                    1L, false
            );
            getPageCache().put("adminOrgs", SerializationUtils.serializeToBase64(adminOrgs));
        }
        // 限定在行政组织视图下的组织
        QFilter orgIdFilter = new QFilter("id", "in", adminOrgs);
        // The app id for the permission check falls back from the app id, to the service app id,
        // then to em.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appId) ) {
            appId = this.getView().getFormShowParameter().getServiceAppId();
        }
        if (StringUtils.isBlank(appId) ) {
            appId = "em";
        }

        // Only organizations where the user has query permission on er_payeer can appear in the
        // combo.
        List<Long> allPermCompanyIds = ErPermissionServiceHelper.getOrgListWithQueryPerm(appId,"er_payeer");
        QFilter allPermcCmpanyFilter = new QFilter("id", "in", allPermCompanyIds);
        QFilter orgPatternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});

        //查询过滤权限内行政组织,缓存
        String adminOrgDymCache = getPageCache().get("adminOrgDym");
        DynamicObjectCollection adminOrgDym = null;
        if (! StringUtils.isEmpty(adminOrgDymCache)) {
            adminOrgDym = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(adminOrgDymCache);
        }
        // The three filters are combined, so an org must be in the view, have pattern type 1 or 2,
        // and be permitted. Once cached, this result is reused for the page without querying
        // again.
        if(adminOrgDym == null || adminOrgDym.isEmpty()){
            adminOrgDym = QueryServiceHelper.query("bos_org",
                    "id, name",
                    new QFilter[]{orgIdFilter, orgPatternFilter, allPermcCmpanyFilter}, null);
            getPageCache().put("adminOrgDym", SerializationUtils.serializeToBase64(adminOrgDym));
        }

        // 获取行政组织<orgId,orgName>键值对，重复键保留第一个
        Map<Object, String> orgIdNameMap = adminOrgDym.stream().filter(e -> e != null && Long.valueOf(e.getLong("id")) != null).collect(
                Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name"), (e1, e2) -> e1));
        logger.info("PayeeListOrgFilterPlugin_initComboFilter>>>payeeDyms.length" + orgIdNameMap.size());

        // One combo item per distinct org id; its value is the id as text and its caption is the
        // org name.
        List<ComboItem> comboItems = new ArrayList<>(orgIdNameMap.size()); // combo data list
        Iterator<Map.Entry<Object, String>> it = orgIdNameMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, String> orgIdName = it.next();

            // Keys come from getLong, so the cast to Long holds.
            Long orgId  = (Long) orgIdName.getKey();
            String localName = orgIdName.getValue();

            if (orgId != null) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(localName));
                item.setValue(orgId.toString());

                comboItems.add(item);
            }
        }
        // build and add to comboItems <ComboItem>
        logger.info("PayeeListOrgFilterPlugin_initComboFilter>>>comboItemSet.size" + comboItems.size());

        // The current user's company is the first choice for the default, and it is also stored as
        // payeecreateorg.
        String defaultValue = "";
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        if (currentUserID != null) {
            Long defaultCompanyId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
            if (defaultCompanyId != null) {
                defaultValue = defaultCompanyId.toString();
                getPageCache().put("payeecreateorg", defaultValue);
            }
        }
        // Without a user company, the first combo item with a value becomes the default. If there
        // are no items, the default stays empty and nothing is cached.
        if (StringUtils.isEmpty(defaultValue)) {
            for(ComboItem item : comboItems){
                if (! StringUtils.isEmpty(item.getValue())) {
                    defaultValue = item.getValue();
                    getPageCache().put("payeecreateorg", defaultValue);
                    break;
                }
            }
        }
        // set combo items and default value

        orgFilterColumn.setComboItems(comboItems);
        orgFilterColumn.setDefaultValue(defaultValue);
    }

    /**
     * When a search is run, the chosen create org overwrites payeecreateorg in the page cache, so
     * the cache follows the latest search and not only the initial default.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        FilterParameter filterParameter = args.getFilterParameter();
        if (filterParameter != null) {
            List<QFilter> qFilters = filterParameter.getQFilters();
            for (QFilter filter : qFilters) {
                if (StringUtils.equals("createorg.id", filter.getProperty())) {
                        Object value = filter.getValue();
                    // Only a Long filter value is stored. Other value types leave the cached org
                    // unchanged.
                    if (value instanceof Long) {

                        String appNum = this.getView().getFormShowParameter().getAppId();
                        if(StringUtils.isBlank(appNum)){appNum = "em";}
                        // keep the selected create org in pageCache by key: payeecreateorg

                        getPageCache().put("payeecreateorg", value.toString());
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Only the create-org F7 is narrowed; other F7 fields keep their filters.
        if (StringUtils.equals("createorg.id", fieldName)) {
            List<QFilter> qfilters = args.getQfilters();
            QFilter orgPatternFilter = new QFilter("orgpattern.patterntype", "in", new String[]{"1", "2"});
            // Adds the same pattern-type filter used for the combo items, so the F7 offers the
            // same kind of organizations.
            qfilters.add(orgPatternFilter);
            // only show OrgPattern in (1,2) in the F7 list

        }
    }


}
