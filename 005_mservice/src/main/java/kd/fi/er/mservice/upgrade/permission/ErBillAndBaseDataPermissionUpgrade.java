/*
 * Adds extra permission items to expense forms during an upgrade, taking the stored item QXX0001
 * as the template for every addition. The upgrade hook drives one worker object through a fixed
 * sequence. For each target form it swaps in that form's list of new item numbers and the form
 * number, then runs the worker. The worker turns item numbers into ids and calls the shared
 * permission service once per app and form. Its app list starts as the kdem and em pair and gains
 * dhc partway through, so the last eight forms are handled for three apps and the earlier ones for
 * two.
 */
package kd.fi.er.mservice.upgrade.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 以已有权限项为基准，为单据及基础资料补充新权限项 <br>
 */
public class ErBillAndBaseDataPermissionUpgrade implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ErBillAndBaseDataPermissionUpgrade.class);
    /**
     * Single service instance shared by every worker run; each addition goes through its
     * addPermItemsByExistPermItem call.
     */
    private static PermissionUpgradeServiceImpl permission = new PermissionUpgradeServiceImpl();
    /**
     * Takes effect only if called before the upgrade hook runs, because the worker is handed this
     * array when it is built and later switches to its own list.
     */
    public void setExistAppIDs(String[] existAppIDs) {
        this.existAppIDs = existAppIDs;
    }

    // 需要补充权限的应用
    private String [] existAppIDs = new String[]{"kdem","em"};
    /**
     * The four checking bill forms, which all receive the newPermissionNumbers items in the first
     * run.
     */
    private static String [] checkingBills = new String[]{"er_hotelcheckingbill","er_planecheckingbill","er_traincheckingbill",
            "er_vehiclecheckingbill"};

    /**
     * Item numbers added to each checking bill; a number with no stored item is absent from the
     * in-filter load result and adds nothing.
     */
    private static String[] newPermissionNumbers = new String[]{"QXX0222","QXX0032","QXX0105","QXX0099","QXX0315","QXX0397","QXX-ER-007", "QXX-ER-009"};
    /**
     * Bound to the er_checkingpaybill form, which is handled with the settings forms under only
     * the kdem and em apps.
     */
    private static String[] er_checkingpaybill = new String[]{"QXX0014","QXX0032"};
    private static String[] er_reimburselevel = new String[]{"QXX0012"};//报销级别

    // 基础资料权限项
    private static String[] er_reimbursesetting = new String[]{"QXX0007","QXX0006"}; // 报销设置
    /**
     * Each of these lists is bound to the form of the same name in checkingBillsProcessPermission.
     */
    private static String[] er_amountfreed = new String[]{"QXX0011", "QXX0012"}; // 免增差额配置
    private static String[] er_tripexpenseitem = new String[]{"QXX0011", "QXX0012"}; // 行程费用项目
    private static String[] er_reimbursetips = new String[]{"QXX0011", "QXX0012"}; // 费用报销扩展配置表
    private static String[] er_bd_kdinvoicecloudcfg = new String[]{"QXX0005", "QXX0004", "QXX0020", "QXX0002", "QXX0008"}; // 影像服务配置表
    private static String[] er_bd_kdinvoicecloudcfgct = new String[]{"QXX0005", "QXX0004", "QXX0020", "QXX0002", "QXX0008", "QXX0011", "QXX0012"}; // 影像服务配置(合同)
    private static String[] er_taxclasscode = new String[]{"QXX0008", "QXX0005"}; // 服务编码
    private static String[] er_rel_expense_ratetype = new String[]{"QXX0011", "QXX0012"}; // 费用类别关联汇率类型
    private static String[] er_rel_tripitem_ratetype = new String[]{"QXX0011", "QXX0012"}; // 行程费用项目关联汇率类型
    private static String[] er_image_tpl = new String[]{"QXX0011", "QXX0012"}; // 影像模板
    private static String[] er_tripcontrolsettings = new String[]{"QXX0011", "QXX0012"}; // 行程管控设置

    // 单据权限项
    private static String[] er_tripreqbill = new String[]{"QXX-ER-001", "QXX0315", "QXX0021", "QXX0007", "QXX-ER-013", "QXX0014", "QXX0032", "QXX0105", "QXX0099", "QXX0148", "QXX0033", "QXX-ER-017", "QXX-ER-016"}; // 出差申请单
    private static String[] er_tripreimbursebill = new String[]{"QXX0021", "QXX0007", "QXX0020", "QXX-ER-013", "QXX0014", "QXX0032", "QXX0105", "QXX0099", "QXX0033", "QXX0315"}; // 差旅费报销单
    private static String[] er_dailyapplybill = new String[]{"QXX0021", "QXX0007", "QXX0014"}; // 日常申请单
    private static String[] er_dailyreimbursebill = new String[]{"QXX0020", "QXX0032", "QXX0105", "QXX0099", "QXX0315", "QXX0014", "QXX0021", "QXX0007", "QXX0407", "QXX0245", "QXX0322"}; // 日常费用报销单
    private static String[] er_publicreimbursebill = new String[]{"QXX0020", "QXX0315", "QXX0021", "QXX0322", "QXX0007", "QXX-ER-013", "QXX0014", "QXX0032", "QXX0099", "QXX0105", "QXX0033", "QXX-ER-011", "QXX-ER-010"}; // 对公报销单
    private static String[] er_dailyloanbill = new String[]{"QXX-ER-001", "QXX0315", "QXX0021", "QXX0007", "QXX0020", "QXX-ER-013", "QXX0014", "QXX0032", "QXX0105", "QXX0099", "QXX0033", "QXX-ER-017", "QXX-ER-016"}; // 日常借款单
    private static String[] er_repaymentbill = new String[]{"QXX0021", "QXX0007", "QXX0030", "QXX0014", "QXX0105", "QXX0099", "QXX0315", "QXX0006"}; // 还款单
    private static String[] er_expensesharebill = new String[]{"QXX0021", "QXX0007", "QXX0222", "QXX0014", "QXX0010", "QXX0105", "QXX0099", "QXX0004", "QXX0009", "QXX0315"}; // 费用分摊单

    /**
     * Runs the whole permission sequence synchronously between the begin and end log entries, then
     * returns the result object.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result  = new UpgradeResult();
        result.setLog("update begin");
        checkingBillsProcessPermission();
        result.setLog("update end");
        return result;
    }

    /**
     * Order matters: the worker is reused and keeps whatever form, item and app lists were set
     * last. Each run therefore sets both the item numbers and the form before calling
     * ProcessPermission. The app list change must come after every form that should stay limited
     * to kdem and em.
     */
    private void checkingBillsProcessPermission(){
        // 以权限项QXX0001为基准，为酒店、机票、火车票、汽车票核对单补充新权限项
        ProcessPermissionUpgrade processCheckBill = new ProcessPermissionUpgrade("QXX0001", newPermissionNumbers,checkingBills,existAppIDs);
        // First run: 2 apps times 4 checking bills gives 8 service calls, each carrying the ids of
        // the newPermissionNumbers items.
        processCheckBill.ProcessPermission();

        // 报销设置
        processCheckBill.setNewPermItemNumber(er_reimbursesetting);
        // Each settings run targets one form, so it makes one service call per app, two in total.
        processCheckBill.setUpdateBills(new String[]{"er_reimbursesetting"});
        processCheckBill.ProcessPermission();
        processCheckBill.setNewPermItemNumber(er_checkingpaybill);
        processCheckBill.setUpdateBills(new String[]{"er_checkingpaybill"});
        processCheckBill.ProcessPermission();
        // 报销级别
        processCheckBill.setNewPermItemNumber(er_reimburselevel);
        processCheckBill.setUpdateBills(new String[]{"er_reimburselevel"});
        processCheckBill.ProcessPermission();

        // 基础资料
        // 行程费用项目
        processCheckBill.setNewPermItemNumber(er_tripexpenseitem);
        processCheckBill.setUpdateBills(new String[]{"er_tripexpenseitem"});
        processCheckBill.ProcessPermission();
        // 免增差额配置
        processCheckBill.setNewPermItemNumber(er_amountfreed);
        processCheckBill.setUpdateBills(new String[]{"er_amountfreed"});
        processCheckBill.ProcessPermission();
        // 费用报销扩展配置表
        processCheckBill.setNewPermItemNumber(er_reimbursetips);
        processCheckBill.setUpdateBills(new String[]{"er_reimbursetips"});
        processCheckBill.ProcessPermission();
        // 影像服务配置表
        processCheckBill.setNewPermItemNumber(er_bd_kdinvoicecloudcfg);
        processCheckBill.setUpdateBills(new String[]{"er_bd_kdinvoicecloudcfg"});
        processCheckBill.ProcessPermission();
        // 影像服务配置(合同)
        processCheckBill.setNewPermItemNumber(er_bd_kdinvoicecloudcfgct);
        processCheckBill.setUpdateBills(new String[]{"er_bd_kdinvoicecloudcfgct"});
        processCheckBill.ProcessPermission();
        // 服务编码
        processCheckBill.setNewPermItemNumber(er_taxclasscode);
        processCheckBill.setUpdateBills(new String[]{"er_taxclasscode"});
        processCheckBill.ProcessPermission();
        // 费用类别关联汇率类型
        processCheckBill.setNewPermItemNumber(er_rel_expense_ratetype);
        processCheckBill.setUpdateBills(new String[]{"er_rel_expense_ratetype"});
        processCheckBill.ProcessPermission();
        // 行程费用项目关联汇率类型
        processCheckBill.setNewPermItemNumber(er_rel_tripitem_ratetype);
        processCheckBill.setUpdateBills(new String[]{"er_rel_tripitem_ratetype"});
        processCheckBill.ProcessPermission();
        // 影像模板
        processCheckBill.setNewPermItemNumber(er_image_tpl);
        processCheckBill.setUpdateBills(new String[]{"er_image_tpl"});
        processCheckBill.ProcessPermission();
        // 行程管控设置
        processCheckBill.setNewPermItemNumber(er_tripcontrolsettings);
        processCheckBill.setUpdateBills(new String[]{"er_tripcontrolsettings"});
        processCheckBill.ProcessPermission();

        // 单据，应用范围增加dhc
        processCheckBill.setExistAppIDs(new String[]{"em","kdem","dhc"});
        // 出差申请单
        processCheckBill.setNewPermItemNumber(er_tripreqbill);
        // From here on the worker holds three apps, so each document run makes three service
        // calls; for er_tripreqbill each call carries the ids of its thirteen item numbers.
        processCheckBill.setUpdateBills(new String[]{"er_tripreqbill"});
        processCheckBill.ProcessPermission();
        // 差旅费报销单
        processCheckBill.setNewPermItemNumber(er_tripreimbursebill);
        processCheckBill.setUpdateBills(new String[]{"er_tripreimbursebill"});
        processCheckBill.ProcessPermission();
        // 日常申请单
        processCheckBill.setNewPermItemNumber(er_dailyapplybill);
        processCheckBill.setUpdateBills(new String[]{"er_dailyapplybill"});
        processCheckBill.ProcessPermission();
        // 日常费用报销单
        processCheckBill.setNewPermItemNumber(er_dailyreimbursebill);
        processCheckBill.setUpdateBills(new String[]{"er_dailyreimbursebill"});
        processCheckBill.ProcessPermission();
        // 对公报销单
        processCheckBill.setNewPermItemNumber(er_publicreimbursebill);
        processCheckBill.setUpdateBills(new String[]{"er_publicreimbursebill"});
        processCheckBill.ProcessPermission();
        // 日常借款单
        processCheckBill.setNewPermItemNumber(er_dailyloanbill);
        processCheckBill.setUpdateBills(new String[]{"er_dailyloanbill"});
        processCheckBill.ProcessPermission();
        // 还款单
        processCheckBill.setNewPermItemNumber(er_repaymentbill);
        processCheckBill.setUpdateBills(new String[]{"er_repaymentbill"});
        processCheckBill.ProcessPermission();
        // 费用分摊单
        processCheckBill.setNewPermItemNumber(er_expensesharebill);
        processCheckBill.setUpdateBills(new String[]{"er_expensesharebill"});
        // Last run; nothing needs resetting because the worker goes out of scope when the method
        // returns.
        processCheckBill.ProcessPermission();
    }

    /**
     * Mutable worker holding one template item number, one set of new item numbers, the target
     * forms and the target apps; ProcessPermission reads all four fields at the moment it runs.
     */
    private static class ProcessPermissionUpgrade {
        /**
         * Number of the template item; set at construction and never changed, so every run in this
         * upgrade uses QXX0001.
         */
        private String exitPermItemNumber;
        private String[] newPermItemNumber;

        private String[] updateBills;

        /**
         * Stored by reference; replacing it through the setter leaves the outer class's array
         * unchanged.
         */
        private String [] existAppIDs;

        public void setExistAppIDs(String[] existAppIDs) {
            this.existAppIDs = existAppIDs;
        }

        public ProcessPermissionUpgrade(String exitPermItemNumber, String[] newPermItemNumber, String[] updateBills,String [] existAppIDs) {
            this.exitPermItemNumber = exitPermItemNumber;
            this.newPermItemNumber = newPermItemNumber;
            this.updateBills = updateBills;
            this.existAppIDs = existAppIDs;
        }

        public void setNewPermItemNumber(String[] newPermItemNumber) {
            this.newPermItemNumber = newPermItemNumber;
        }

        public void setUpdateBills(String[] updateBills) {
            this.updateBills = updateBills;
        }

        /**
         * Looks up the template item and the new items again on every call. Then for each app it
         * resolves the app id from the metadata cache. It passes the template id, the form number
         * and the app id, the last two each given twice, together with all new item ids to the
         * service.
         */
        public void ProcessPermission(){
            // The template number must match a stored item for its id to be read on the next line.
            DynamicObject prePermItem = QueryServiceHelper.queryOne("perm_permitem", "id", new QFilter[]{new QFilter("number", "=", exitPermItemNumber)});
            String prePermItemPK = String.valueOf(prePermItem.get("id"));
            DynamicObject[] newPermItem = BusinessDataServiceHelper.load("perm_permitem", "id", new QFilter[]{new QFilter("number", "in", newPermItemNumber)});
            // Primary keys become strings, and the list follows the order of the load result
            // rather than that of newPermItemNumber.
            List<String> newPermItemPks = Arrays.asList(newPermItem).stream().map(item -> item.getPkValue().toString()).collect(Collectors.toList());

            for (int i = 0; i < existAppIDs.length; i++) {
                String appId = existAppIDs[i];
                // Each app number must be known to the metadata cache; the service receives the
                // app's internal id, not its number.
                String id = AppMetadataCache.getAppInfo(appId).getId();
                for(String billNumber:updateBills){
                    // Calls grow as apps times forms, and every call receives the full
                    // newPermItemPks list.
                    permission.addPermItemsByExistPermItem(prePermItemPK,billNumber,id,billNumber,id,newPermItemPks);
                }
            }
        }
    }
}
