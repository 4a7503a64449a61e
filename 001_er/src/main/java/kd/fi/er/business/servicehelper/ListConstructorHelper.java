/*
 * Prepares list-form parameters that show the bank entries of a supplier or customer, or an
 * internal company's bank accounts. Each public getter picks an entity, an optional entry and the
 * fields to show, passes them to createDynamicListShowParameter, then adds a filter on the given
 * id and a localized caption. createDynamicListShowParameter stores those choices as custom
 * parameters, makes sure a form id and form config exist, and replaces the config's plugins with
 * one list plugin. It then turns row merging off through setMergeRow and sets the app id.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ListConstructorHelper {

    /**
     * App id set on every list built here.
     */
    private final static String emAppId = "em";

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private ListConstructorHelper() {
        // hide the public constructor.
        throw new AssertionError("this class can't be instanced! please use static method.");
    }

    public static ListShowParameter createDynamicListShowParameter(String entity, String entry, List<String> showFields) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(entity, false, 2);
        // 参数判断是否主分录列表
        lsp.setCustomParam("entity", entity);
        // entry may be null, as getCasOrgBankInfoShowParameter passes for am_accountbank.
        lsp.setCustomParam("entry", entry);
        lsp.setCustomParam("isEntryMain", true);
        lsp.setCustomParam("showFields", showFields);

        // Falls back to the generic list form when createShowListForm left no form id, so the
        // config lookup below has a key.
        if (lsp.getFormId() == null) {
            lsp.setFormId("bos_list");
        }

        FormConfig formConfig = lsp.getFormConfig();
        // A missing config is loaded from the metadata cache and stored back, because setMergeRow
        // reads getFormConfig() and would fail on null.
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(lsp.getFormId());
            lsp.setFormConfig(formConfig);
        }
        List<Plugin> plugins = formConfig.getPlugins();
        // Clearing first leaves the added plugin as the only one on the config, so plugins
        // otherwise configured for the form do not run.
        plugins.clear();
        Plugin p = new Plugin();
        p.setClassName("kingdee.fi.em.mainpage.er_dynamicobjshowlist");
        p.setType(1);
        plugins.add(p);

        setMergeRow(lsp, false);
        lsp.setAppId(emAppId);
        return lsp;
    }

    /**
     * 供应商银行信息列表
     *
     * @param pk supplier id
     */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object pk) {
        // Field keys of the supplier's entry_bank rows; bank.name reads through the bank
        // reference.
        List<String> showFields = new ArrayList<>();
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("isdefault_bank");

        ListShowParameter lsp = createDynamicListShowParameter("bd_supplier", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        // Filters on the supplier id so only that supplier's bank entries appear.
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);

        // The caption is loaded by resource key, with the given text as default.
        lsp.setCaption(ResManager.loadKDString("供应商-银行信息", "ListConstructorHelper_0", "fi-er-business", new Object[0]));
        return lsp;

    }

    /**
     * 内部公司银行信息列表
     *
     * @param pk company id
     */
    public static ListShowParameter getCasOrgBankInfoShowParameter(Object pk) {
        // Fields of am_accountbank records themselves, since no entry is given.
        List<String> showFields = new ArrayList<>(8);
        showFields.add("company.name");
        showFields.add("name");
        showFields.add("acctname");
        showFields.add("bank.name");
        showFields.add("bankaccountnumber");
        showFields.add("isdefaultrec");

        ListShowParameter lsp = createDynamicListShowParameter("am_accountbank", null, showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        // Each setFilter call replaces the previous filter, so the last call carries both the
        // company filter and the enable filter.
        lfp.setFilter(new QFilter("company", "=", pk));
        // 启用
        lfp.setFilter(new QFilter("company", "=", pk).and(new QFilter("enable", "=", "1")));
        lsp.setListFilterParameter(lfp);

        lsp.setCaption(ResManager.loadKDString("内部公司-银行信息", "ListConstructorHelper_1", "fi-er-business", new Object[0]));
        return lsp;

    }

    /**
     * 客户银行信息列表
     *
     * @param pk customer id
     */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object pk) {
        // Same fields as the supplier list, read from the customer's entry_bank rows.
        List<String> showFields = new ArrayList<>(8);
        showFields.add("bank.name");
        showFields.add("bankaccount");
        showFields.add("accountname");
        showFields.add("isdefault_bank");

        ListShowParameter lsp = createDynamicListShowParameter("bd_customer", "entry_bank", showFields);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(new QFilter("id", "=", pk));
        lsp.setListFilterParameter(lfp);

        lsp.setCaption(ResManager.loadKDString("客户-银行信息", "ListConstructorHelper_2", "fi-er-business", new Object[0]));
        return lsp;
    }

    private static void setMergeRow(ListShowParameter lsp, boolean mergeRow) {
        // Loads the current user's saved list options for the bill form, with the form config's
        // list user option as base; the user id string is parsed as a long, so a non-numeric id
        // throws NumberFormatException.
        Map<String, Object> listUserOptions = ParameterHelper.getListOptions(
                Long.parseLong(RequestContext.get().getUserId()),
                lsp.getBillFormId(),
                lsp.getFormConfig().getListUserOption(),
                null);
        ListUserOption listUserOption = new ListUserOption(listUserOptions);
        // Only the merge-row flag changes; the other loaded options are carried into the new
        // ListUserOption.
        listUserOption.setMergeRow(mergeRow);
        lsp.setListUserOption(listUserOption);
    }
}
