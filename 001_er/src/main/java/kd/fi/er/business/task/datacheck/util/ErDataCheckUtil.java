package kd.fi.er.business.task.datacheck.util;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.task.datacheck.common.ErDataCheckInfo;
import kd.fi.er.business.task.datacheck.framework.CheckSourceInfo;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用数据检查工具
 */
public class ErDataCheckUtil {

    private static final Log logger = LogFactory.getLog(ErDataCheckUtil.class);

    /** 应用 */
    private static final String APP = "er";

    /** the suffix of the amount check conditions' validator fields */
    private static final String VALIDATOR_SUFFIX = "Validator";

    /**
     * The head and entry fields the amount checks read.
     */
    private static final String[] AMOUNT_CHECK_FIELDS = {"billno", "billstatus", "billkind", "isloan", "company",
            "currency", "approveamount", "payamount", "encashamount", "payedamount", "notpayamount", "balanceamount",
            "expenseentryentity", "entrycurrency", "exchangerate", "expquotetype", "expeapproveamount",
            "expeapprovecurramount", "expebalanceamount", "tripentry", "tripappamount", "tripaccappamount",
            "accbalanceamount", "entryentity", "orientryappamount", "entryappamount", "accountentry", "receiveamount",
            "orireceiveamount", "accexchangerate", "accquotetype", "accpayedamount", "accnotpayamount"};

    private ErDataCheckUtil() {
    }

    /**
     * 检查最近几天修改的单据
     *
     * @param days 天数
     */
    public static QFilter getDateFilter(int days) {
        // Counts back from today's date: days 0 is today, and days 3 on the 10th starts at the
        // 7th.
        return new QFilter("modifytime", ">=", ErCommonUtils.getDateFromLocalDate(LocalDate.now().minusDays(days)));
    }

    /**
     * 添加金额检查需要的字段
     */
    public static void addPreparePropertys(Set<String> preparePropertys) {
        // The set must be mutable; fields already present are kept once.
        preparePropertys.addAll(Arrays.asList(AMOUNT_CHECK_FIELDS));
    }

    /**
     * 查询待检查的单据
     */
    public static DynamicObject[] getBillData(CheckSourceInfo checkSourceInfo) {
        String selectProperties = String.join(",", checkSourceInfo.getPreparePropertys());
        DynamicObject[] bills = BusinessDataServiceHelper.load(checkSourceInfo.getEntityName(), selectProperties,
                checkSourceInfo.getFilters());
        // A null load becomes an empty array, so callers can loop without a null check.
        return bills == null ? new DynamicObject[0] : bills;
    }

    /**
     * Whether a field of a check condition class is a validator to run.
     */
    public static boolean whetherExecuteValidator(String fieldName) {
        // Null is never a validator; the suffix match is case-sensitive.
        return fieldName != null && fieldName.endsWith(VALIDATOR_SUFFIX);
    }

    /**
     * Runs one validator on one bill; a validator that fails is reported as the bill's message, so
     * the other bills are still checked.
     *
     * @return the message, null or blank when the bill passes
     */
    public static String assertCondition(DynamicObject bill, Function<DynamicObject, String> validator) {
        try {
            return validator.apply(bill);
        } catch (Exception e) {
            // Reads billno, so it must be among the loaded fields; AMOUNT_CHECK_FIELDS includes
            // it.
            logger.error(String.format("数据检查异常, 单据: %s", bill.getString("billno")), e);
            // An exception without a message gives "check throws null".
            return String.format("check throws %s", e.getMessage());
        }
    }

    /**
     * 保存检查结果
     *
     * @param isException 检查本身出现异常
     */
    public static void saveResult(String taskName, boolean isException, ErDataCheckInfo checkInfo, FIDataCheckTask task) {
        // The task is recorded by its simple class name.
        FIDataCheckUtil.saveResult(taskName, APP, isException, checkInfo.toString(), task.getClass().getSimpleName());
    }
}
