/*
 * Opens the source document behind hyperlinked cells in a bill's expense detail and contract entry
 * grids. hyperLinkClick routes by field name: contract-number cells go to handleContractHyperLink
 * and project-number cells go to handleProjectHyperLink. For contracts, handleContractHyperLink
 * first tries a contract pay item lookup. It otherwise calls hadleContract, which looks for an
 * er_contractbill id in this order: the row's contractsid, its source bill id, a matching contract
 * entry row, and finally a query by number. A resolved id opens through openHyperLinkForm;
 * otherwise a not-found message is shown.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ExpenseEntryHyperlinkEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        // Either grid can be missing from a given form, so each one is checked before this plugin
        // is attached as its hyperlink listener.
        EntryGrid entryGrid = this.getControl("expenseentryentity");
        EntryGrid contractGrid = this.getControl("contractentry");
        if (!ObjectUtils.isEmpty(entryGrid)) {
            entryGrid.addHyperClickListener(this);
        }
        if (!ObjectUtils.isEmpty(contractGrid)) {
            contractGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        switch (fieldName) {
            case "entrycontractno":
                // The row index from the click event selects the expense detail row whose source
                // bill type decides the lookup path.
                String wbsrcbilltype = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("expenseentryentity").get(rowIndex).getString("wbsrcbilltype");
                // With no company set, the value stays "0", so the link is matched on billno.
                String relationcontract = "0";
                if (this.getModel().getValue("company") != null) {
                    relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
                }
                // 默认按合同单号billno跳转合同单据
                if ("1".equals(relationcontract)) {
                    // 是否启用合同号与合同编号相关联，是跳转到合同编号
                    handleContractHyperLink(rowIndex, "expenseentryentity", wbsrcbilltype, "entrycontractno", "contractcode");
                    // The break keeps the code from falling through to the billno lookup below
                    // once the contractcode lookup has run.
                    break;
                }
                handleContractHyperLink(rowIndex, "expenseentryentity", wbsrcbilltype, "entrycontractno", "billno");

                break;
            case "entryprojectno":
                handleProjectHyperLink(rowIndex);
                break;
            case "contractcode":
                // Contract entry rows are always treated as er_contractbill sources and are
                // matched on contractcode in both the cell and the contract.
                handleContractHyperLink(rowIndex, "contractentry", "er_contractbill", "contractcode", "contractcode");

                break;
            default:
                break;
        }
    }


    /**
     * Returns a map holding contractid and formID, or an empty map when no contract matches;
     * callers then read null for both keys. The id sources are tried in order, and each later
     * source can replace an earlier one: contractsid on the row, the source bill id, then a
     * contract entry row matched by code.
     */
    private Map<String, String> hadleContract(int row, String entryProp, String srcProp, String contractNo) {
        Object contractsid = null;
        Long zero = 0L;
        if (this.getModel().getProperty(entryProp) != null && this.getModel().getProperty("contractsid") != null
                && (this.getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("contractsid") != null)) {
            // contractsid is read only when the entry, a model property named contractsid and a
            // contractsid field on the entry type all exist; otherwise it stays null.
            contractsid = this.getModel().getEntryEntity(entryProp).get(row).get("contractsid");
        }


        // 如果是费用明细，且源单为合同，则通过源单id关联合同
        if ("expenseentryentity".equals(entryProp)
                && this.getModel().getEntryEntity(entryProp).getDynamicObjectType().getProperties().get("wbsrcbillid") != null) {

            // If the source type is er_contractbill or contract, the source bill id overwrites any
            // contractsid read above.
            Object wbsrcbilltype = this.getModel().getEntryEntity(entryProp).get(row).get("wbsrcbilltype");
            if (wbsrcbilltype != null &&
                    ("er_contractbill".equals(wbsrcbilltype.toString())
                            || "contract".equals(wbsrcbilltype.toString()))) {
                contractsid = this.getModel().getEntryEntity(entryProp).get(row).get("wbsrcbillid");
            }
        }
        // 仍未找到时，通过合同分录按合同编号关联回源单
        if ((contractsid == null || contractsid.equals(zero)) && "expenseentryentity".equals(entryProp) && this.getModel().getProperty("contractentry") != null
                && (this.getModel().getEntryEntity("contractentry").getDynamicObjectType().getProperties().get("contractsid") != null)) {
            // A contractsid of 0 is treated the same as null. The first contract entry row whose
            // contractcode equals the clicked number supplies the id.
            List<DynamicObject> first = this.getModel().getEntryEntity("contractentry").stream()
                    .filter(it -> contractNo.equals(it.getString("contractcode"))).collect(Collectors.toList());
            if (first.size() > 0) {
                contractsid = first.get(0).get("contractsid");
            }

        }
        QFilter contractNoFilter;
        if (contractsid != null && !zero.equals(contractsid)) {
            contractNoFilter = new QFilter("id", "=", contractsid);
        } else {
            contractNoFilter = new QFilter(srcProp, "=", contractNo);
            // Without an id, the contract is found by srcProp (billno or contractcode) equal to
            // the clicked number, limited to detail type biztype_applybill.
            contractNoFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
        }
        DynamicObject contractObject = QueryServiceHelper.queryOne("er_contractbill", "id",
                new QFilter[]{contractNoFilter});
        // queryOne returns a single match; when nothing matches, the empty map tells the caller to
        // show the not-found tip.
        if (contractObject != null) {
            return new HashMap<String, String>() {{
                put("contractid", contractObject.get("id").toString());
                put("formID", "er_contractbill");
            }};
        } else {
            return new HashMap<>();
        }
    }

    /**
     * noProp names the cell that holds the number, and srcProp names the contract field it is
     * matched against. For example, an expense row under the billno setting passes entrycontractno
     * and billno.
     */
    private void handleContractHyperLink(int row, String entryProp, String wbsrcbilltype, String noProp, String srcProp) {
        String contractNo = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryProp).get(row).getString(noProp);
        DynamicObject contractObject = new DynamicObject();
        String contractid = "";
        String formID = "";
        if ("er_contractbill".equals(wbsrcbilltype)) {
            Map<String, String> item = hadleContract(row, entryProp, srcProp, contractNo);
            formID = item.get("formID");
            contractid = item.get("contractid");
        } else {
            // Sources other than er_contractbill first look for a pay item whose contract billno
            // equals the number. A hit opens pmct_outcontract; a miss falls back to the
            // er_contractbill resolution.
            QFilter contractNoFilter = new QFilter("contract.billno", "=", contractNo);
            contractObject = QueryServiceHelper.queryOne("pmbs_contractpayitem", "contract.id",
                    new QFilter[]{contractNoFilter});
            if (contractObject != null) {
                contractid = contractObject.get("contract.id").toString();
                formID = "pmct_outcontract";
            } else {
                Map<String, String> item = hadleContract(row, entryProp, srcProp, contractNo);
                formID = item.get("formID");
                contractid = item.get("contractid");
            }
        }


        // An empty or null id, which includes the empty-map case, shows a tip instead of opening a
        // form.
        if (!"".equals(contractid) && contractid != null) {
            openHyperLinkForm(contractid, formID);
        } else {
            getView().showTipNotification(ResManager.loadKDString("该合同不存在，请确认。",
                    "ExpenseEntryHyperlinkEdit_0", "fi-er-formplugin", new Object[0]));
        }
    }

    private void handleProjectHyperLink(int row) {
        String projectNo = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("expenseentryentity").get(row).getString("entryprojectno");
        QFilter projectNoFilter = new QFilter("billno", "=", projectNo);
        // The project bill is matched by billno against the cell text; when none is found, an
        // error is shown and nothing opens.
        DynamicObject project = BusinessDataServiceHelper.loadSingle("er_applyprojectbill", "id", new QFilter[]{projectNoFilter});
        if (ObjectUtils.isEmpty(project)) {
            getView().showErrorNotification(ResManager.loadKDString("该立项单不存在，请确认。",
                    "ExpenseEntryHyperlinkEdit_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        openHyperLinkForm(project.getPkValue().toString(), "er_applyprojectbill");
    }


    /**
     * 打开超链接单据界面
     *
     * @param pkValue 单据主键
     * @param formId  单据标识
     */
    private void openHyperLinkForm(String pkValue, String formId) {
        ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
    }

}
