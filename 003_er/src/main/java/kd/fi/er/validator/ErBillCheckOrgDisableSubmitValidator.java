/*
 * Blocks submission of expense bills whose applicant company or department is frozen in the
 * organisation structure, or whose cost-bearing department or company is disabled. validate checks
 * the applicant company and department on every bill. Then, except for reimbursement-control apply
 * bills, it asks BillType which layout the bill uses, and that constant checks the cost department
 * and company on the head or on each trip or expense row. checkOrgDisable reads head values and
 * skips its messages for bills that orgIsFromUpNodeBill marks as brought in from an upstream bill,
 * while checkEntryOrgDisable reports each disabled row without that exemption. The entity type
 * passed to the constructor drives both the skip and the layout choice.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.opplugin.daily.web.CreateImageOp;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据校验是否有组织禁用的情况
 *
 */
public class ErBillCheckOrgDisableSubmitValidator extends AbstractValidator {

    /**
     * Used only by orgIsDisable to log each organisation id it looks up.
     */
    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    /**
     * Set once per validator instance; every bill in a batch is treated as this one entity type.
     */
    private final EntityTypeEnum entityTypeEnum;

    /**
     * Each constant says where a bill keeps its cost department and cost company and checks them
     * there; getBillTypeByEntityTypeEnum picks the constant per bill.
     */
    public enum BillType {

        UseTripEntry("tripentry") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                // 费用承担部门、费用承担公司
                DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
                validator.checkEntryOrgDisable(tripEntry, "entrycostdept", dataEntity);
                validator.checkEntryOrgDisable(tripEntry, "entrycostcompany", dataEntity);
            }
        },
        UseExpenseEntry("expenseentryentity") {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                // 费用承担部门、费用承担公司
                DynamicObjectCollection expenseEntry =
                    bill.getDynamicObjectCollection("expenseentryentity");
                validator.checkEntryOrgDisable(expenseEntry, "entrycostdept", dataEntity);
                validator.checkEntryOrgDisable(expenseEntry, "entrycostcompany", dataEntity);
            }
        },
        /**
         * The entity name is null because the values live on the bill head, not in an entry.
         */
        UseHead(null) {
            @Override
            public void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity) {
                DynamicObject bill = dataEntity.getDataEntity();
                // 费用承担部门、费用承担公司
                Object costDept = bill.get("costdept");
                Object cosCompany = bill.get("costcompany");
                validator.checkOrgDisable(costDept, "costdept", dataEntity);
                validator.checkOrgDisable(cosCompany, "costcompany", dataEntity);

            }
        };

        private String entityName;

        BillType(String entityName) {
            this.entityName = entityName;
        }

        public String getEntityName() {
            return entityName;
        }

        public abstract void volidate(ErBillCheckOrgDisableSubmitValidator validator, ExtendedDataEntity dataEntity);

        /**
         * Entry layouts are used only when the bill type has an expensesassumeshowtypes property
         * and the applicant company's parameter of that name is "2". Example: under a company set
         * to "2", a trip reimbursement bill gets UseTripEntry and a daily loan bill gets
         * UseExpenseEntry; with any other value, or for an entity type not listed in the switch,
         * the head values are checked.
         */
        public static ErBillCheckOrgDisableSubmitValidator.BillType getBillTypeByEntityTypeEnum(
            EntityTypeEnum typeEnum, DynamicObject bill) {
            Object company = bill.get("company");
            String showType =
                (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "expensesassumeshowtypes");

            // The property is only tested for existence on the bill type; the deciding value comes
            // from the company parameter read above.
            if (bill.getDataEntityType().getProperties().get("expensesassumeshowtypes") != null
                && StringUtils.equals(showType, "2")) {
                switch (typeEnum) {
                    case DAILYLOANBILL:
                    case DAILYAPPLYBILL:
                    case DAILYREIMBURSEBILL:
                    case PUBLICREIMBURSEBILL:
                        return UseExpenseEntry;
                    case TRIPREQBILL:
                    case TRIPREIMBURSEBILL:
                        return UseTripEntry;
                }
            }
            return ErBillCheckOrgDisableSubmitValidator.BillType.UseHead;
        }
    }

    public ErBillCheckOrgDisableSubmitValidator(EntityTypeEnum entityTypeEnum) {
        this.entityTypeEnum = entityTypeEnum;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // 申请人部门、公司、费用承担部门、费用承担公司
        preparePropertys.add("billno");
        preparePropertys.add("company");
        preparePropertys.add("org");
        preparePropertys.add("costdept");
        preparePropertys.add("costcompany");
        preparePropertys.add("expensesassumeshowtypes");
        preparePropertys.add("tripentry");
        preparePropertys.add("expenseentryentity");
        preparePropertys.add("writeoffapply");
        preparePropertys.add("writeoffmoney");
        preparePropertys.add("entrycostdept");
        preparePropertys.add("entrycostcompany");
        preparePropertys.add("repaymententry");
        preparePropertys.add("wbsrcbilltype");
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            bill.getDataEntityType();

            // 申请人公司
            Object company = bill.get("company");

            if (null == company) {
                addErrorMessage(dataEntity,
                    ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErBillCheckOrgDisableSubmitValidator_13", "fi-er-opplugin",
                        new Object[0]));
                /**
                 * 当申请人公司为空时，不再执行下面的校验，继续校验下一张单据
                 */
                continue;

            }
            // 申请人部门
            Object dept = bill.get("org");
            // 校验公司是否被冻结
            this.checkOrgDisable(company, "company", dataEntity);
            // 校验申请人部门是否被冻结
            this.checkOrgDisable(dept, "org", dataEntity);
            // 报销管控申请单单头没有“费用承担部门/公司”，跳过不校验
            if (EntityTypeEnum.REIMCTLAPPLYBILL == entityTypeEnum) {

                // The next bill in the batch is still checked.
                continue;
            }

            // Reached only after the applicant company and department checks, so a bill can
            // collect both applicant and cost-bearing errors in one pass.
            ErBillCheckOrgDisableSubmitValidator.BillType billType =
                ErBillCheckOrgDisableSubmitValidator.BillType.getBillTypeByEntityTypeEnum(this.entityTypeEnum, bill);
            billType.volidate(this, dataEntity);
        }
    }

    /**
     * Applicant fields use the freeze flag from the organisation structure and cost fields use the
     * enable flag of the organisation; any other property name leaves disableFlag false and
     * reports nothing. The lookup runs before the upstream test, so a bill brought in from
     * upstream is still looked up but never gets these messages.
     */
    private void checkOrgDisable(Object org, String propName, ExtendedDataEntity dataEntity) {
        Long orgId = ErCommonUtils.getPk(org);
        boolean disableFlag = false;
        if (StringUtils.equals("org", propName) || StringUtils.equals("company", propName)) {
            // 根据组织查询是否被冻结
            disableFlag = this.orgIsFreeze(orgId);
        } else if (StringUtils.equals("costdept", propName)
            || StringUtils.equals("costcompany", propName)) {
            // 根据组织查询是否被禁用
            disableFlag = this.orgIsDisable(orgId);
        }

        /**
         * 由上游单据引入的单据不做校验
         */
        if (this.orgIsFromUpNodeBill(dataEntity)) {
            return;
        }

        if (disableFlag) {
            switch (propName) {
                // 申请人部门
                case "org":
                    addErrorMessage(dataEntity, ResManager.loadKDString("单头申请人部门已封存, 请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_7", "fi-er-opplugin", new Object[0]));
                    break;
                // 申请人公司
                case "company":
                    addErrorMessage(dataEntity, ResManager.loadKDString("单头申请人公司已封存, 请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_8", "fi-er-opplugin", new Object[0]));
                    break;
                // 费用承担部门
                case "costdept":
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据单头费用承担部门已禁用, 请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_9", "fi-er-opplugin", new Object[0]));
                    break;
                // 费用承担公司
                case "costcompany":
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据单头费用承担公司已禁用, 请重新填写后提交。",
                        "ErBillCheckOrgDisableSubmitValidator_10", "fi-er-opplugin", new Object[0]));
                    break;
            }
        }
    }

    /**
     * 单据是否是正向引入的单据
     */
    private boolean orgIsFromUpNodeBill(ExtendedDataEntity dataEntity) {
        // True when the bill has write-off apply rows, write-off money rows or repayment rows, or
        // an expense row with a non-empty wbsrcbilltype.
        return this.checkPropertyAndCollectionExsit(dataEntity, "writeoffapply", "writeoffmoney",
            "repaymententry", "expenseentryentity");
    }

    /**
     * 判断字段或分录集存不存在
     * 
     * @param dataEntity 实体
     * @param entryIds 字段或分录ID集
     */
    private boolean checkPropertyAndCollectionExsit(ExtendedDataEntity dataEntity, String... entryIds) {
        DataEntityPropertyCollection properties =
            dataEntity.getDataEntity().getDynamicObjectType().getProperties();
        // flag turns true at the first id whose collection is present and qualifies, after which
        // the !flag test skips the rest; ids absent from the bill type are passed over. Example:
        // with ids in the order above, an empty writeoffapply and a repaymententry with one row
        // give true without reading expense rows.
        boolean flag = false;
        for (String entryId : entryIds) {
            IDataEntityProperty collectionProperty = properties.get(entryId);
            DynamicObjectCollection collection;
            if (!flag && collectionProperty != null
                && (collection = dataEntity.getDataEntity().getDynamicObjectCollection(entryId)) != null) {
                if (entryId.equals("expenseentryentity")) {
                    EntryProp expEntryProp = (EntryProp)collectionProperty;
                    DataEntityPropertyCollection expEntryProperties =
                        expEntryProp.getDynamicCollectionItemPropertyType().getProperties();
                    // If expense rows have no wbsrcbilltype field the method returns at once; flag
                    // is still false here, because the !flag test let this id through.
                    if (expEntryProperties.get("wbsrcbilltype") == null) {
                        return flag;
                    }
                    // A row counts as imported when wbsrcbilltype is neither null nor empty; one
                    // such row is enough.
                    flag = collection.stream().anyMatch(
                        e -> e.getString("wbsrcbilltype") != null
                            && !e.getString("wbsrcbilltype").equals(""));
                } else {
                    flag = collection.size() != 0;
                }
            }
        }
        return flag;
    }

    /**
     * Checks only the enable flag, never the freeze flag, and adds one message per disabled row
     * rather than stopping at the first, so three disabled rows give three messages. Any property
     * name other than entrycostdept gets the cost company message.
     */
    private void checkEntryOrgDisable(DynamicObjectCollection expenseEntry, String propName,
        ExtendedDataEntity dataEntity) {
        for (int i = 0; i < expenseEntry.size(); i++) {
            DynamicObject row = expenseEntry.get(i);
            Object org = row.get(propName);
            // 根据组织id判断是否禁用
            if (this.orgIsDisable(ErCommonUtils.getPk(org))) {
                // The %d placeholder receives i + 1, so the first row is reported as row 1.
                if (StringUtils.equals("entrycostdept", propName)) {
                    /**
                     * “第%1行费用承担部门已禁用，请重新填写后提交。 ”%1为单据的分录序号。
                     * 
                     */
                    addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%d行费用承担部门已禁用, 请重新填写后提交。",
                            "ErBillCheckOrgDisableSubmitValidator_11", "fi-er-opplugin", new Object[0]), i + 1));
                } else {
                    /**
                     * “第%1行费用承担公司已禁用，请重新填写后提交。 ”%1为单据的分录序号。
                     * 
                     */
                    addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("第%d行费用承担公司已禁用, 请重新填写后提交。",
                            "ErBillCheckOrgDisableSubmitValidator_12", "fi-er-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }

    /**
     * 根据业务组织查询组织是否被冻结
     */
    private Boolean orgIsFreeze(Long orgId) {
        String selectFields = "isfreeze";
        // Only the organisation structure view numbered "01" is read for the freeze flag.
        QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] filters = {treeTypeFilter, orgFilter};
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        // An organisation with no record in that view counts as frozen, so the bill is blocked.
        if (orgDy == null) {
            return true;
        }
        return orgDy.getBoolean(selectFields);
    }

    /**
     * 判断组织是否禁用
     * 
     * @param orgId 组织id
     * @return true 组织被禁用 false组织没有被禁用
     */
    private Boolean orgIsDisable(Long orgId) {
        String selectFields = "enable";
        QFilter orgFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {orgFilter};
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectFields, filters);
        logger.info("入参orgID：" + orgId);
        // No organisation with this id counts as disabled.
        if (orgDy == null) {
            return true;
        }
        // The enable flag is inverted so that true means disabled.
        return !orgDy.getBoolean(selectFields);
    }
}
