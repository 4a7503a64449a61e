/*
 * Computes how a reimbursement bill's approved expense amounts offset its loan rows
 * (writeoffmoney), external repayment rows (writeoffapply) and withholding rows
 * (withholdingentry), either per original currency or in base currency depending on the write-off
 * type. It then derives the amount still to be paid and pushes it into the header pay fields and
 * the first receiving-account row. writeOffMoney fills the write-off columns that
 * calculatePayAmount later reads, so allocation has to run before any pay-amount refresh. The
 * usual refresh chain is refreshEncashedAmount, then refreshReceiveAmount, then calculatePayAmount
 * (which an extension plugin or service may override), then the private refreshReceiveAmount, then
 * setReciveAmount. Every method is static and shares state only through the IDataModel and
 * IFormView passed in.
 */
package kd.fi.er.formplugin.daily.web.util;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.MobileBillView;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReceiveEntryPropChange;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 冲销金额计算工具类
 *
 */
public class WriteOffMoneyUtils {

    /**
     * Receives the pay-amount trace line, the receiving-amount trace lines and the message of any
     * failure while casting an extension's pay result.
     */
    private static final Log logger = LogFactory.getLog(WriteOffMoneyUtils.class);

    /**
     * 还款分录排序，sourcesign为true的行排在前面
     *
     * @param view
     */
    public static void sortWriteOffEntry(IFormView view) {
        IDataModel model = view.getModel();
        IDataEntityProperty writeOffMoney = model.getProperty("writeoffmoney");
        IDataEntityProperty sourceSign = model.getProperty("sourcesign");
        IDataEntityProperty applyOffMoney = model.getProperty("writeoffapply");
        // The reorder only happens when the form defines all three properties; a form lacking any
        // one of them is left untouched.
        if (writeOffMoney != null && applyOffMoney != null && sourceSign != null) {
            DynamicObjectCollection applyOffEntry = model.getEntryEntity("writeoffapply");
            // The loan entry is only reordered when the external repayment entry has at least one
            // row; with an empty writeoffapply the method leaves writeoffmoney as it is.
            if (applyOffEntry.size() == 0) {
                return;
            }
            DynamicObjectCollection writeOffEntry = model.getEntryEntity("writeoffmoney");
            //没有sourcesign为true的行，直接返回，减少循环次数
            if (writeOffEntry.parallelStream().noneMatch(r -> r.getBoolean("sourcesign"))) {
                return;
            }
            // j is the next slot for a flagged row. Trace for flags [F,T,F,T]: i=1 swaps rows 1
            // and 0 and gives [T,F,F,T] with j=1; i=3 swaps rows 3 and 1 and gives [T,T,F,F] with
            // j=2. Flagged rows keep their relative order, but unflagged rows can change order
            // among themselves.
            int j = 0;
            //查找sourcesign为true的项交换并调整序号
            for (int i = 0; i < writeOffEntry.size(); i++) {
                DynamicObject row = writeOffEntry.get(i);
                if (row.getBoolean("sourcesign")) {
                    Collections.swap(writeOffEntry, i, j);
                    // Only rows moved by a swap receive a new seq, so the remaining rows keep
                    // correct numbers only if seq already matched row position before the call.
                    // When i equals j the swap does nothing and the same row is numbered twice
                    // with the same value.
                    writeOffEntry.get(i).set("seq", i + 1);
                    writeOffEntry.get(j).set("seq", ++j);

                }
            }
            // The view is refreshed after the swaps because the rows were rearranged inside the
            // collection itself. On the mobile view, the per-row delete icons of the newly drawn
            // cards are hidden again.
            view.updateView("writeoffmoney");
            if (view instanceof MobileBillView) {
                hiddenOrShowWriteOff(model, view, false);
            }
        }
    }


    /**
     * 手机端还款分录删除按钮显示控制
     * @param model
     * @param view
     * @param show 是否显示删除按钮
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean show) {
        // Passes the card-entry key and the done, delete and image control keys that belong to the
        // loan write-off entry.
        hiddenOrShow(model,view,show,"writeoffmoney","lab_done_writeoff","lab_delete_writeoff",
                "image_delete_writeoff");
    }


    /**
     * Each of the three allocators recomputes its totals from the full expense entry, so the same
     * expense amount is offered separately to the loan, external and withholding entries rather
     * than being shared among them. ORGI_WO selects per-currency allocation; any other value,
     * including null, selects base-currency allocation.
     */
    public static void writeOffMoney(IDataModel dataModel, String writeOffType) {
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            writeOffMoneyByOrgiCurrcy(dataModel);
            writeOffApplyByOrgiCurrcy(dataModel);
            writeoffWithholdingByOrgiCurrcy(dataModel);//预提额度
        } else {
            writeOffMoneyByStandardCurrcy(dataModel);
            writeOffApplyByStandardCurrcy(dataModel);
            writeoffWithholdingByCurrcy(dataModel);
        }
    }

    /**
     * Only the writeoffapply control is redrawn here, not writeoffmoney. With a null view the
     * method only recalculates the model.
     */
    public static void writeOffMoney(IDataModel dataModel, String writeOffType, IFormView view) {
        writeOffMoney(dataModel,writeOffType);
        if (view != null) {
            view.updateView("writeoffapply");
            if (view instanceof MobileBillView) {
                WriteOffMoneyUtils.hiddenOrShowApply(dataModel, view, false);
            }
        }
    }

    /**
     * 手机端外部还款分录删除按钮显示控制
     * @param model
     * @param view
     * @param show 是否显示删除按钮
     */
    public static void hiddenOrShowApply(IDataModel model, IFormView view, boolean show) {
        hiddenOrShow(model,view,show,"writeoffapply","lab_done_offapply","lab_delete_offapply",
                "image_delete_apply");
    }

    public static void hiddenOrShow(IDataModel model, IFormView view, boolean show, String entryName, String labDoneName,
                                    String labDeleteName, String imageDelName) {
        // A form without this entry has none of its controls either, so the method returns before
        // it looks any of them up.
        if(model.getProperty(entryName) == null){
            return;
        }
        int accountEntrySize = model.getEntryRowCount(entryName);
        CardEntry accountCard = view.getControl(entryName);
        // The two labels work as a toggle opposite each other. With show=true the done label
        // appears and the delete label hides, while every row's delete image is shown, which is
        // the editing state.
        if(show){
            view.setVisible(Boolean.TRUE,labDoneName);
            view.setVisible(Boolean.FALSE,labDeleteName);
        }else{
            view.setVisible(Boolean.FALSE,labDoneName);
            view.setVisible(Boolean.TRUE,labDeleteName);
        }
        // Visibility is set once for each existing row, so rows added later are not covered until
        // this method is called again.
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(show, rowIndex, new String[] {imageDelName});
        }
    }

    /**
     * 计算冲销金额逻辑
     *
     * @param dataModel
     */
    private static void writeOffMoneyByOrgiCurrcy(IDataModel dataModel) {
        // Currency ids are collected from the expense rows and from the loan rows, so the two sets
        // can be compared below.
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, "writeoffmoney", "loancurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        // The union size equals the sum of the two set sizes only when the sets share no currency,
        // which includes both sets being empty. With expenses {1,2} and loans {3}, the union has 3
        // = 2+1 members, so every loan row is cleared. With expenses {1} and loans {1,3}, the
        // union has 2 members, not 3, so allocation runs.
        int len = expeIds.size() + woIds.size();
        if (totalIds.size() == len) {
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffmoney");
            for (int i = 0; i < woColl.size(); i++) {
                dataModel.setValue("accloanamount", BigDecimal.ZERO, i);
                dataModel.setValue("curraccloanamount", BigDecimal.ZERO, i);
            }
        } else {
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffmoney");
            // Keys are currency primary keys as strings, and values are the summed approved
            // original amounts of the expense rows in that currency.
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            // The proxy deduction needs both the header property to exist and its value to be
            // true; the value is cast from the model directly.
            boolean proxytax = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null; // 存在代垫税字段时先去掉代垫税再冲销
            if (proxytax && (boolean)dataModel.getValue("proxytax")) {
                 // 代垫金额
                Map<String, BigDecimal> expeProxyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "proxyamt");
                // Each currency's total is reduced by that currency's proxy amount, with a
                // currency that has no proxy rows counted as zero.
                expeCurrcyAmount.entrySet().forEach(entry -> entry.setValue(entry.getValue().subtract(expeProxyAmount.getOrDefault(entry.getKey(), BigDecimal.ZERO))));
            }
            // 去掉了差旅账 扣减额度
            if (expeColl.getDynamicObjectType().getProperty("tripbookamount")!= null) {
                // 去掉月结金额
                Map<String, BigDecimal> tripBookCurAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "tripbookamount");
                expeCurrcyAmount.entrySet().forEach(entry-> entry.setValue(entry.getValue().subtract(tripBookCurAmount.getOrDefault(entry.getKey(),BigDecimal.ZERO))));
            }

            for (Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                // A currency whose net remaining amount is negative is skipped completely, so loan
                // rows in that currency keep whatever accloanamount they already had.
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = ((DynamicObject)woDynamicObject.get("loancurrency")).getPkValue().toString();
                        if (entry.getKey().equals(currcyId)){
                            // Rows are filled greedily in entry order, each taking the smaller of
                            // the remaining amount and its loanamount. With 1500 remaining and
                            // rows of 1000 and 800, the first row gets 1000 (500 left) and the
                            // second gets 500 (0 left). A remaining amount equal to loanamount
                            // goes to the else branch, which gives the same value and leaves zero.
                            if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("loanamount")) > 0) {
                                // Only the original-currency column accloanamount is written on
                                // this path; curraccloanamount is not recomputed here.
                                dataModel.setValue("accloanamount", woDynamicObject.getBigDecimal("loanamount"), i);
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("loanamount")));
                            } else {
                                dataModel.setValue("accloanamount", entry.getValue(), i);
                                entry.setValue(BigDecimal.ZERO);
                            }
                        }
                        //如果报销分录中不存在币种id，则置0
                        if(!expeCurrcyAmount.containsKey(currcyId)) {
                            dataModel.setValue("accloanamount", BigDecimal.ZERO,i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 外部还款汇率币种处理
     * @param dataModel
     */
    private static void writeOffApplyByOrgiCurrcy(IDataModel dataModel) {
        // Applies the same disjoint-currency test as the loan allocation, but against the external
        // rows' applycurrency.
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel, "writeoffapply", "applycurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        int len = expeIds.size() + woIds.size();
        if (totalIds.size() == len) {
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffapply");
            for (int i = 0; i < woColl.size(); i++) {
                dataModel.setValue("reimbursedamount", BigDecimal.ZERO, i);
                dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }
        } else {
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("writeoffapply");
            // Unlike the loan allocation, no proxy or month-settled deduction is taken from these
            // totals before allocation.
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            for (Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = ((DynamicObject)woDynamicObject.get("applycurrency")).getPkValue().toString();
                        if (entry.getKey().equals(currcyId)){
                            // The cap for each external row is its remaining original balance
                            // orgiexpebalanceamount, and rows are filled in entry order until the
                            // currency's amount runs out.
                            if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("orgiexpebalanceamount")) > 0) {
                                dataModel.setValue("reimbursedamount", woDynamicObject.getBigDecimal("orgiexpebalanceamount"), i);
                                // The amount subtracted is read back from the row just written by
                                // setValue, so it equals the capped balance.
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("reimbursedamount")));
                            } else {
                                dataModel.setValue("reimbursedamount", entry.getValue(), i);
                                entry.setValue(BigDecimal.ZERO);
                            }
                            // After the original amount is set, the base-currency counterpart is
                            // recalculated from that row's own rate and quote type.
                            setReimbursedcurramount(woDynamicObject, dataModel, i);
                        }
                        //如果报销分录中不存在币种id，则置0
                        if(!expeCurrcyAmount.containsKey(currcyId)) {
                            // Rows in a currency with no expenses have both columns cleared,
                            // unlike the loan allocation, which clears only the original column in
                            // this case.
                            dataModel.setValue("reimbursedamount", BigDecimal.ZERO,i);
                            dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO,i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 预提金额抵扣 汇率币种处理
     */
    public static void writeoffWithholdingByOrgiCurrcy(IDataModel dataModel){
        Set<Long> expeIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        // The withholding rows are compared by whcurrency, and their cap is the original
        // withholding balance orgiwhbalanceamount.
        Set<Long> woIds = AmountUtils.getCurrencyIdSet(dataModel,"withholdingentry","whcurrency");
        Set<Long> totalIds = Sets.newHashSet();
        totalIds.addAll(woIds);
        totalIds.addAll(expeIds);
        int len = expeIds.size() + woIds.size();
        if (totalIds.size() == len) {
            DynamicObjectCollection woColl = dataModel.getEntryEntity("withholdingentry");
            for (int i = 0; i < woColl.size(); i++) {
                dataModel.setValue("whbursedamount", BigDecimal.ZERO, i);
                dataModel.setValue("whbursedcurramount", BigDecimal.ZERO, i);
            }
        } else {
            DynamicObjectCollection expeColl = dataModel.getEntryEntity("expenseentryentity");
            DynamicObjectCollection woColl = dataModel.getEntryEntity("withholdingentry");
            //报销金额按照币种汇总
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expeColl, "entrycurrency", "expeapproveamount");
            for (Entry<String, BigDecimal> entry : expeCurrcyAmount.entrySet()) {
                if (entry.getValue().compareTo(BigDecimal.ZERO) >= 0) {
                    for (int i = 0; i < woColl.size(); i++) {
                        DynamicObject woDynamicObject = woColl.get(i);
                        String currcyId = ((DynamicObject)woDynamicObject.get("whcurrency")).getPkValue().toString();
                        if (entry.getKey().equals(currcyId)){
                            if (entry.getValue().compareTo(woDynamicObject.getBigDecimal("orgiwhbalanceamount")) > 0) {
                                // The capped write is the only one of the two original-amount
                                // writes placed inside beginInit/endInit; the uncapped write in
                                // the else branch is not.
                                dataModel.beginInit();
                                dataModel.setValue("whbursedamount", woDynamicObject.getBigDecimal("orgiwhbalanceamount"), i);
                                dataModel.endInit();
                                entry.setValue(entry.getValue().subtract(woDynamicObject.getBigDecimal("whbursedamount")));
                            } else {
                                dataModel.setValue("whbursedamount", entry.getValue(), i);
                                entry.setValue(BigDecimal.ZERO);
                            }
                            BigDecimal whbursedamount = (BigDecimal)dataModel.getValue("whbursedamount", i);
                            BigDecimal whbalanceamount = (BigDecimal)dataModel.getValue("whbalanceamount", i);
                            // When the row takes its whole original balance, the base write-off is
                            // copied from the base balance whbalanceamount instead of being
                            // converted. This keeps the base figure from drifting away from the
                            // balance through rate rounding.
                            if(whbursedamount.compareTo(woDynamicObject.getBigDecimal("orgiwhbalanceamount")) == 0){
                                dataModel.beginInit();
                                dataModel.setValue("whbursedcurramount",whbalanceamount,i);
                                dataModel.endInit();
                            }else{
                                int precision = AmountUtils.getAmountFieldPrecision(woDynamicObject, "whbursedcurramount");
                                String whquotetype = (String)dataModel.getValue("whquotetype", i);
                                BigDecimal whexchangerate = (BigDecimal)dataModel.getValue("whexchangerate", i);
                                BigDecimal whbursedcurramount;
                                // Quote type "0" multiplies the original amount by the rate; any
                                // other value divides by it. For example, 100 at rate 7.1 with
                                // type "0" gives 710.00 at precision 2, and 100 at rate 0.14 with
                                // another type gives 714.29.
                                if (StringUtils.equals("0", whquotetype)) {
                                    whbursedcurramount = whbursedamount.multiply(whexchangerate).setScale(precision, RoundingMode.HALF_UP);
                                } else {
                                    whbursedcurramount = whbursedamount.divide(whexchangerate, precision, RoundingMode.HALF_UP);
                                }
                                //本位币冲销金额不能超出本位币可用金额
                                if(whbursedcurramount.compareTo(whbalanceamount) > 0){
                                    dataModel.beginInit();
                                    dataModel.setValue("whbursedcurramount",whbalanceamount,i);
                                    dataModel.endInit();
                                }else{
                                    dataModel.setValue("whbursedcurramount", whbursedcurramount, i);
                                }
                            }
                        }
                        //如果报销分录中不存在币种id，则置0
                        if(!expeCurrcyAmount.containsKey(currcyId)) {
                            // As in the external allocation, rows in currencies missing from the
                            // expenses lose both their original and base write-off.
                            dataModel.setValue("whbursedamount", BigDecimal.ZERO,i);
                            dataModel.setValue("whbursedcurramount", BigDecimal.ZERO,i);
                        }
                    }
                }
            }
        }
    }


    /**
     * 预提金额抵扣 本位币处理
     */
    public static void writeoffWithholdingByCurrcy(IDataModel dataModel) {
        //计算本位币报销总额
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        //预提还款时，按本位币和币种将报销的分录分配给还款分录
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("withholdingentry");
        // Allocation here runs in base currency against each row's base balance and takes no proxy
        // or month-settled deduction. The running remainder is reduced by the whole balance even
        // when a row takes only part of it. With 1200 to allocate and balances of 1000 and 500,
        // the rows get 1000 and then 200, the remainder reaches -300, and any further row gets
        // zero.
        for (int i = 0; i < woEntrys.size(); i++) {
            DynamicObject woEntry = woEntrys.get(i);
            if (currReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                //本位币预提余额
                BigDecimal currLoanAmount = woEntry.getBigDecimal("whbalanceamount");
                //本位币报销对还款分录进行冲销，并计算剩余报销
                if (currLoanAmount.compareTo(currReimburseAmount) > 0) {
                    dataModel.setValue("whbursedcurramount", currReimburseAmount, i);
                } else {
                    dataModel.setValue("whbursedcurramount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            } else {
                dataModel.setValue("whbursedcurramount", BigDecimal.ZERO, i);
            }
            //根据冲销本位币金额计算冲销原币金额
            BigDecimal woCurrAmount = woEntry.getBigDecimal("whbursedcurramount");
            //如果本位币金额等于预提余额，直接取预提原币余额
            if (woCurrAmount.compareTo(woEntry.getBigDecimal("whbalanceamount")) == 0) {

                // A row that took its full base balance takes its full original balance as well,
                // which avoids a rate conversion.
                dataModel.setValue("whbursedamount", woEntry.getBigDecimal("orgiwhbalanceamount"), i);
            } else {
                BigDecimal woExchageRate = woEntry.getBigDecimal("whexchangerate");
                // A missing or zero rate is treated as 1, so the original amount falls back to the
                // base amount before rounding.
                if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    woExchageRate = BigDecimal.ONE;
                }

                // If the form has no whquotetype property, the quote type defaults to "0";
                // otherwise the row's own value is passed as it is.
                String quoteType = dataModel.getProperty("whquotetype") == null ? "0"
                        : (String) woEntry.get("whquotetype");
                BigDecimal writeWoCurrAmount = AmountUtils.getOriAmount(woCurrAmount, woExchageRate, AmountUtils.getAmountFieldPrecision(woEntry, "whbursedamount"),quoteType);
                BigDecimal orgiwhbalanceamount = woEntry.getBigDecimal("orgiwhbalanceamount");
                // The converted original amount is capped at the original balance. The capped
                // write is made inside an init bracket, and the uncapped write is not.
                if (writeWoCurrAmount.compareTo(orgiwhbalanceamount) > 0) {
                    dataModel.beginInit();
                    dataModel.setValue("whbursedamount", orgiwhbalanceamount, i);
                    dataModel.endInit();
                } else {
                    dataModel.setValue("whbursedamount", writeWoCurrAmount, i);
                }
            }
        }
    }



    /**
     * 设置本位币冲销金额
     * @param woDynamicObject
     * @param dataModel
     * @param i
     */
    private static void setReimbursedcurramount(DynamicObject woDynamicObject, IDataModel dataModel, int i) {
        // A null or zero rate is treated as 1, so the base amount becomes the original amount at
        // the field's precision.
        BigDecimal woExchageRate = woDynamicObject.getBigDecimal("applyexchangerate");
        if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
            woExchageRate = BigDecimal.ONE;
        }
        BigDecimal reimbursedamount = woDynamicObject.getBigDecimal("reimbursedamount");
        // The isEmpty test is applied to a fixed non-empty literal, so the result depends only on
        // whether the form has writeoffapplyquotetype and whether the row's value is null. Both of
        // those cases yield "0".
        String quoteType = StringUtils.isEmpty("writeoffapplyquotetype") || dataModel.getProperty("writeoffapplyquotetype") == null ? "0"
                : ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffapplyquotetype", i), "0");
        BigDecimal reimbursedcurramount = BigDecimal.ZERO;
        //计算本位币金额并设置本位币冲销金额
        if (StringUtils.equals("0", quoteType)) {
            reimbursedcurramount = reimbursedamount.multiply(woExchageRate).setScale(AmountUtils.getAmountFieldPrecision(woDynamicObject, "reimbursedcurramount"), RoundingMode.HALF_UP);
        } else {
            reimbursedcurramount = reimbursedamount.divide(woExchageRate, AmountUtils.getAmountFieldPrecision(woDynamicObject, "reimbursedcurramount"), RoundingMode.HALF_UP);
        }
        dataModel.setValue("reimbursedcurramount", reimbursedcurramount, i);
    }

    /**
     * 本位币重写的计算原币金额
     *
     * @param dataModel
     */
    private static void writeOffApplyByStandardCurrcy(IDataModel dataModel) {
        //计算本位币报销总额
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        //按本位币和币种将报销的分录分配给还款分录
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("writeoffapply");
        // Each external row takes the smaller of its base balance expebalanceamount and the
        // remaining base approvals. The remainder is reduced by the full balance, so after the
        // first shortfall every later row receives zero.
        for (int i = 0; i < woEntrys.size(); i++) {
            DynamicObject woEntry = woEntrys.get(i);
            if (currReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                //本位币借款冲销金额
                BigDecimal currLoanAmount = woEntry.getBigDecimal("expebalanceamount");
                //本位币报销对还款分录进行冲销，并计算剩余报销
                if (currLoanAmount.compareTo(currReimburseAmount) > 0) {
                    dataModel.setValue("reimbursedcurramount", currReimburseAmount, i);
                } else {
                    dataModel.setValue("reimbursedcurramount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            } else {
                dataModel.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }
            //根据冲销本位币金额计算冲销原币金额
            BigDecimal woCurrAmount = woEntry.getBigDecimal("reimbursedcurramount");
            //如果本位币金额等于借款的金额，直接取借款原币金额
            if (woCurrAmount.compareTo(woEntry.getBigDecimal("expebalanceamount")) == 0) {
                dataModel.setValue("reimbursedamount", woEntry.getBigDecimal("orgiexpebalanceamount"), i);
            } else {
                BigDecimal woExchageRate = woEntry.getBigDecimal("applyexchangerate");
                if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    woExchageRate = BigDecimal.ONE;
                }
                String quoteType = dataModel.getProperty("writeoffapplyquotetype") == null ? "0" : (String) woEntry.get("writeoffapplyquotetype");
                BigDecimal writeWoCurrAmount;
                int precision = AmountUtils.getAmountFieldPrecision(woEntry, "reimbursedamount");
                // The direction is the inverse of setReimbursedcurramount. Here quote type "0"
                // divides the base amount by the rate, so 650 at rate 6.5 gives 100.00. Unlike the
                // withholding path, the result is not capped at the original balance.
                if ("0".equals(quoteType)) {
                    writeWoCurrAmount = woCurrAmount.divide(woExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    writeWoCurrAmount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue("reimbursedamount", writeWoCurrAmount, i);
            }
        }
    }

    /**
     * 本位币重写计算原币金额
     *
     * @param dataModel
     */
    private static void writeOffMoneyByStandardCurrcy(IDataModel dataModel) {
        //计算本位币报销总额
        BigDecimal currReimburseAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        // The proxy deduction uses the base proxy column curproxyamt and requires both the
        // property and a true header value.
        boolean proxytax = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null; // 存在代垫税字段时先去掉代垫税再冲销
        if (proxytax && (boolean)dataModel.getValue("proxytax")) {
            BigDecimal currProxyAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "curproxyamt");
            currReimburseAmount = currReimburseAmount.subtract(currProxyAmount);
        }
        // This checks whether the model has the tripbookcuramount property; if it does, the summed
        // base month-settled amount is also removed before allocation.
        if (dataModel.getProperty("tripbookcuramount") != null) {
            // 去掉月结金额
            BigDecimal tripBookCurAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "tripbookcuramount");
            currReimburseAmount = currReimburseAmount.subtract(tripBookCurAmount);
        }

        //按本位币和币种将报销的分录分配给还款分录
        DynamicObjectCollection woEntrys = dataModel.getEntryEntity("writeoffmoney");
        // Loan rows take the smaller of their base loan amount currloanamount and what is left, in
        // entry order. The remainder is reduced by the full loan amount, so a negative remainder
        // gives zero to every later row.
        for (int i = 0; i < woEntrys.size(); i++) {
            DynamicObject woEntry = woEntrys.get(i);
            if (currReimburseAmount.compareTo(BigDecimal.ZERO) > 0) {
                //本位币借款冲销金额
                BigDecimal currLoanAmount = woEntry.getBigDecimal("currloanamount");
                //本位币报销对还款分录进行冲销，并计算剩余报销
                if (currLoanAmount.compareTo(currReimburseAmount) > 0) {
                    dataModel.setValue("curraccloanamount", currReimburseAmount, i);
                } else {
                    dataModel.setValue("curraccloanamount", currLoanAmount, i);
                }
                currReimburseAmount = currReimburseAmount.subtract(currLoanAmount);
            } else {
                dataModel.setValue("curraccloanamount", BigDecimal.ZERO, i);
            }
            //根据冲销本位币金额计算冲销原币金额
            BigDecimal woCurrAmount = woEntry.getBigDecimal("curraccloanamount");
            //如果本位币金额等于借款的金额，直接取借款原币金额
            if (woCurrAmount.compareTo(woEntry.getBigDecimal("currloanamount")) == 0) {
                dataModel.setValue("accloanamount", woEntry.getBigDecimal("loanamount"), i);
            } else {
                BigDecimal woExchageRate = woEntry.getBigDecimal("loanexchangerate");
                if (woExchageRate == null || woExchageRate.compareTo(BigDecimal.ZERO) == 0) {
                    woExchageRate = BigDecimal.ONE;
                }
                // The quote type comes from writeoffquotetype and defaults to "0" when the form
                // lacks it. A missing or zero loanexchangerate is treated as 1.
                String quoteType = dataModel.getProperty("writeoffquotetype") == null ? "0" : (String) woEntry.get("writeoffquotetype");
                int precision = AmountUtils.getAmountFieldPrecision(woEntry, "accloanamount");
                BigDecimal accloanamount;
                // Quote type "0" divides base by rate to get the original amount; any other value
                // multiplies. For example, a base amount of 700 at rate 7 gives 100.00.
                if ("0".equals(quoteType)) {
                    accloanamount = woCurrAmount.divide(woExchageRate, precision, RoundingMode.HALF_UP);
                } else {
                    accloanamount = woCurrAmount.multiply(woExchageRate).setScale(precision, RoundingMode.HALF_UP);
                }
                dataModel.setValue("accloanamount", accloanamount, i);
            }
        }
    }

    /**
     * 根据单据冲销和外部还款分录的金额改变 刷新收款金额和付款金额
     * @param dataModel 模型
     * @param writeOffType 冲销类型
     * @param formView 视图对象
     */
    public static void refreshReceiveAmount(IDataModel dataModel, String writeOffType, IFormView formView) {
        // The pay amount comes back as an original/base pair, and either value may have been
        // replaced by an extension.
        AmountObject payAmountObject = WriteOffMoneyUtils.calculatePayAmount(dataModel, writeOffType,formView);
        refreshReceiveAmount(payAmountObject, formView, writeOffType);

        // The header unpaid amount is set to the raw base pay amount, even when the private
        // refresh has just clamped payamount to zero because that amount was negative.
        dataModel.setValue("notpayamount", payAmountObject.getCurrAmount()); //未付金额重置
        //刷新收款信息中的收款金额
        int index = dataModel.getEntryRowCount("accountentry");
        for (int i = 0; i < index; i++) {
            formView.updateView("orireceiveamount", i);
            formView.updateView("receiveamount", i);
            formView.updateView("oriaccnotpayamount", i);
            formView.updateView("accnotpayamount", i);
        }
    }

    /**
     * 获取付款金额
     * @param dataModel 模型
     * @param writeOffType 冲销类型
     * @param view 视图对象
     * @return AmountObject 付款金额信息
     */
    public static AmountObject calculatePayAmount(IDataModel dataModel, String writeOffType, IFormView view) {
        // Base and original pay amounts are computed first, so they can serve both as the default
        // result and as input to the extension service.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        BigDecimal currPayAmount = calculatePayAmount(dataEntity,writeOffType);
        BigDecimal orgiPayAmount = getOrgiPayAmount(dataEntity, writeOffType);
        //获取扩展服务的付款金额
        Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.payamountCalc", "payamountCalc",
                new Object[] { dataModel, writeOffType, BigDecimal.ZERO, currPayAmount },
                new Class[] { BillModel.class, String.class, BigDecimal.class, BigDecimal.class });
        //获取插件的付款金额
        List invokeBosExt = ErExtHelper.invokeExpandPlugin(view,ErExtcaseEnum.ER_EXTCASE_PAYAMOUNT);
        AmountObject result = new AmountObject(orgiPayAmount,currPayAmount);
        try {
            //判断插件是否返回，如果返回以插件的返回为准，否则判断是否有配置扩展服务
            if(invokeBosExt != null && invokeBosExt.size() > 0){
                result = (AmountObject) invokeBosExt.get(0);
            } else{
               if(invokeExtService != null && !"-1".equals(invokeExtService)){
                   result  = (AmountObject)invokeExtService;
               }
            }
        } catch (Exception e) {
            logger.error("扩展服务返回异常:{}",e.getMessage());
            result = new AmountObject(orgiPayAmount,currPayAmount);
        }
        return result;
    }

    private static BigDecimal getOrgiPayAmount(DynamicObject dataEntity, String writeOffType) {
        BigDecimal orgiPayAmount = null;
        // In base-currency mode the method returns null, so the resulting AmountObject has no
        // original amount unless an extension supplies one.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype",dataEntity.getDynamicObjectCollection("expenseentryentity"),  // **记录 报销分录按照币种计算
                    "expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
            Map<String, BigDecimal> woCurrencyAmount = AmountUtils.groupByCurrency(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loancurrency", "accloanamount"); // **记录 还款分录按照币种计算
            // Here only the presence of the proxytax property is tested, not its value, so proxy
            // amounts are deducted whenever the field exists.
            boolean proxytax = dataEntity.getDataEntityType().getProperties().get("proxytax") != null; // 存在代垫税字段时先去掉代垫税再冲销
            forEachEntryDeal(dataEntity, proxytax, expeCurrcyAmount, woCurrencyAmount);//计算还款余额
            // The net original amounts of all currencies are added into one figure after proxy,
            // month-settled and loan deductions. An empty expense map yields zero.
            orgiPayAmount = expeCurrcyAmount.entrySet().stream().map(v->v.getValue().getOrgiAmount()).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
        }
        return orgiPayAmount;
    }

    /**
     * 计算付款金额的逻辑
     *
     * @return
     */
    public static BigDecimal calculatePayAmount(DynamicObject dataEntity, String writeOffType) {
        BigDecimal currPayAmount = BigDecimal.ZERO;
        boolean proxytax = dataEntity.getDataEntityType().getProperties().get("proxytax") != null; // 存在代垫税字段时先去掉代垫税再冲销
        // The original-currency mode works per currency. forEachEntryDeal reduces each currency's
        // original and base amounts by proxy and month-settled values, but reduces only the
        // original amount by loan write-offs.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            //获取报销分录的金额汇总，按照币种汇总
            Map<String, AmountObject> expeCurrcyAmount = AmountUtils.groupByCurrencyToObject("expquotetype",dataEntity.getDynamicObjectCollection("expenseentryentity"),  // **记录 报销分录按照币种计算
                    "expeapproveamount", "expeapprovecurramount", "entrycurrency", "exchangerate");
            //获取还款分录的金额汇总，按照币种汇总
            Map<String, BigDecimal> woCurrencyAmount = AmountUtils.groupByCurrency(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loancurrency", "accloanamount"); // **记录 还款分录按照币种计算
            forEachEntryDeal(dataEntity, proxytax, expeCurrcyAmount, woCurrencyAmount);
            // With no grouped loan write-offs, the net base amounts can be summed directly,
            // because nothing has made them diverge from the original amounts.
            if (woCurrencyAmount.size() == 0) {
                currPayAmount = expeCurrcyAmount.entrySet().stream().map(v-> v.getValue().getCurrAmount()).reduce((a1,a2) ->a1.add(a2)).orElse(BigDecimal.ZERO);
            } else {
                // This branch requires exactly one loan currency and one expense currency, with
                // the loan currency equal to the first expense row's currency. In that case the
                // base amount is rebuilt from the net original amount. Expense USD 1000 at rate
                // 7.0 (type "0") with a USD write-off of 300 leaves 700 original, and 700 × 7.0
                // gives 4900.00.
                if (woCurrencyAmount.size() == 1 && woCurrencyAmount.size() == expeCurrcyAmount.size() && woCurrencyAmount.containsKey(ErCommonUtils.getPk(dataEntity.getDynamicObjectCollection("expenseentryentity").get(0).get("entrycurrency")).toString())) {
                    for (Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                        AmountObject expeAmount = expeEntry.getValue();
                        int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
                        String quoteType = expeEntry.getValue().getQuoteType();
                        // A zero grouped rate is treated as 1 so the division below cannot fail.
                        BigDecimal exchangeRate = expeAmount.getExchangeRate().compareTo(BigDecimal.ZERO)== 0 ? BigDecimal.ONE : expeAmount.getExchangeRate();
                        if (StringUtils.equals("0",quoteType)) {
                            currPayAmount = expeAmount.getOrgiAmount().multiply(exchangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
                        } else {
                            currPayAmount = expeAmount.getOrgiAmount().divide(exchangeRate, currencyPrecision, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    // With several currencies, or with mismatched ones, each currency's net
                    // original amount is converted by AmountUtils.getCurrencyAmount using its own
                    // rate and quote type at the header currency's precision, and the results are
                    // summed.
                    int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, "currency");
                    currPayAmount = expeCurrcyAmount.entrySet().stream()
                            .map(v -> AmountUtils.getCurrencyAmount(v.getValue().getOrgiAmount(), v.getValue().getExchangeRate(), currencyPrecision, v.getValue().getQuoteType()))
                            .reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);

                }
            }
        } else {// **记录 本位币冲销
            //计算本位币金额
            BigDecimal currExpeAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
            // Base mode subtracts the base write-offs, then the proxy base amount (when the field
            // exists), then the base month-settled amount. For example, approvals 5000 − write-off
            // 1200 − proxy 300 − month-settled 500 gives 3000.
            BigDecimal currWoAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("writeoffmoney"), "curraccloanamount");
            currPayAmount = currExpeAmount.subtract(currWoAmount);
            // 去掉月结金额
            BigDecimal monthsettleamount = BigDecimal.ZERO;
            DynamicObjectCollection entry_entity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            // The month-settled column is detected on the first expense row, so an empty expense
            // entry skips the deduction.
            if (entry_entity != null && entry_entity.size() > 0 && entry_entity.get(0).containsProperty("tripbookcuramount") ) {
                monthsettleamount = AmountUtils.getEntryAmount(entry_entity, "tripbookcuramount");
            }
            currPayAmount = dealProxyTaxWithCurType(dataEntity, currPayAmount, proxytax).subtract(monthsettleamount);
        }
        // 格式化付款金额
        if(currPayAmount == null){
            currPayAmount = new BigDecimal("0").setScale(AmountUtils.getCurrencyPrecision(dataEntity,
                    "currency"), RoundingMode.HALF_UP);
        }else{
            // The result is always rounded half-up to the header currency's precision, whichever
            // branch produced it.
            currPayAmount = currPayAmount.setScale(AmountUtils.getCurrencyPrecision(dataEntity, "currency"), RoundingMode.HALF_UP);
        }
        // The original-amount slot of this trace line is always filled with zero here; only the
        // mode description and the base amount vary.
        logger.info(String.format(ResManager.loadKDString("冲销方式：%1$s，付现本位币金额：%2$s，付现原币金额：%3$s", "WriteOffMoneyUtils_0", "fi-er-formplugin", new Object[0]),
                WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType) ? WriteOffTypeEnum.ORGI_WO.getDesc() : WriteOffTypeEnum.CURR_WO.getDesc(), currPayAmount, BigDecimal.ZERO ));
        return currPayAmount;
    }

    private static void forEachEntryDeal(DynamicObject dataEntity, boolean proxytax, Map<String, AmountObject> expeCurrcyAmount,
                                         Map<String, BigDecimal> woCurrencyAmount) {

        // The proxy map is grouped from the same expense rows by the same currency field as
        // expeCurrcyAmount, so it is looked up by the same keys.
        if (proxytax) {
            // 代垫金额
            Map<String, AmountObject> proxyCurrencyAmount = AmountUtils.groupByCurrencyToObject("expquotetype",dataEntity.getDynamicObjectCollection("expenseentryentity"),
                    "proxyamt", "curproxyamt", "entrycurrency", "exchangerate");
            for (Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                String currency = expeEntry.getKey();
                AmountObject expAmount = expeCurrcyAmount.get(currency);
                AmountObject proxyAmount = proxyCurrencyAmount.get(currency);
                // Both the base and the original amounts of each currency are reduced by its proxy
                // amounts, and the AmountObject in the map is changed in place for the caller.
                expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(proxyAmount.getCurrAmount()));
                expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(proxyAmount.getOrgiAmount()));
            }
        }
        // 月结金额
        // 差旅账 扣减额度
        DynamicObjectCollection entry_entity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // As in calculatePayAmount, the month-settled columns are detected on the first expense
        // row only.
        if (entry_entity != null && entry_entity.size() > 0 && entry_entity.get(0).containsProperty("tripbookcuramount") ) {
            Map<String, AmountObject> monthSettleCurrencyAmount = AmountUtils.groupByCurrencyToObject("expquotetype",dataEntity.getDynamicObjectCollection("expenseentryentity"),
                    "tripbookamount", "tripbookcuramount", "entrycurrency", "exchangerate");
            for (Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
                String currency = expeEntry.getKey();
                AmountObject expAmount = expeCurrcyAmount.get(currency);
                AmountObject monthSettleAmount = monthSettleCurrencyAmount.get(currency);
                expAmount.setCurrAmount(expAmount.getCurrAmount().subtract(monthSettleAmount.getCurrAmount()));
                expAmount.setOrgiAmount(expAmount.getOrgiAmount().subtract(monthSettleAmount.getOrgiAmount()));
            }
        }
        //对报销分录按照币种的金额减去还款分录对应币种的金额
        for (Entry<String, AmountObject> expeEntry : expeCurrcyAmount.entrySet()) {
            // Only the original amount is reduced by the loan write-off; the base amount stays as
            // it is. USD orig 1000 and base 7000 with a 300 write-off become orig 700 and base
            // 7000, which is why the callers recompute or ignore base amounts when loans exist.
            for (Entry<String, BigDecimal> woEntry : woCurrencyAmount.entrySet()) {
                if (expeEntry.getKey().equals(woEntry.getKey())) {
                    AmountObject amount = expeEntry.getValue();
                    BigDecimal oriAmount = amount.getOrgiAmount().subtract(woEntry.getValue());
                    amount.setOrgiAmount(oriAmount);
                    expeEntry.setValue(amount);
                }
            }
        }
    }

    /**
     * 如果有代垫税字段 就在本位币金额中减去代垫税
     * @param dataEntity
     */
    protected static BigDecimal dealProxyTaxWithCurType(DynamicObject dataEntity, BigDecimal currPayAmount, boolean proxytax) {
        // The caller decides whether to deduct; when it does, the summed base proxy column of all
        // expense rows is subtracted.
        if (proxytax ) {
            BigDecimal curProxytax= AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("expenseentryentity"), "curproxyamt");
            currPayAmount = currPayAmount.subtract(curProxytax);
        }
        return currPayAmount;
    }

    /**
     * 如果有代垫税字段 就减去代垫税
     * @param dataModel 模型
     */
    private static BigDecimal dealProxyTaxWithType(IDataModel dataModel, BigDecimal receiveAmount) {
        // This tests only whether the proxytax property exists, not whether its value is set, and
        // then subtracts the summed original proxy amounts.
        boolean proxytax = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null;
        if (proxytax ) {
            BigDecimal oriProxytax= AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "proxyamt");
            receiveAmount = receiveAmount.subtract(oriProxytax);
        }
        return receiveAmount;
    }

    private static void refreshReceiveAmount(AmountObject payAmountObject, IFormView view, String writeOffType) {
        IDataModel dataModel = view.getModel();
        BigDecimal orgiPayAmount = payAmountObject.getOrgiAmount();
        BigDecimal currPayAmount = payAmountObject.getCurrAmount();
        //这里判断付款金额为0时，为0时就表示无需引入收款信息
        if (currPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
            dataModel.setValue("payamount", BigDecimal.ZERO);
        } else {
            dataModel.setValue("payamount", currPayAmount);
        }
        int count = dataModel.getEntryRowCount("accountentry");
        // Receiving data is only filled when something is left to pay and the bill is not treated
        // as a contract case. With two or more account rows, this branch changes nothing.
        if (currPayAmount.compareTo(BigDecimal.ZERO) > 0 && !isContract(dataModel)) {
            if (count <= 1) {
                if (count == 0) {
                    // When there is no account row yet, one is created. Except on public
                    // reimbursement bills, it is filled from the applier's default payee account,
                    // which requires applier to hold a DynamicObject with a numeric key.
                    int rowIndex = dataModel.createNewEntryRow("accountentry");
                    String entityName = dataModel.getDataEntityType().getName();
                    if(!ErEntityTypeUtils.isPublicReimburseBill(entityName)){
                        Object currentUser = dataModel.getValue("applier");
                        DynamicObject payer = PayeeServiceHelper.getDefaultAccount(Long.parseLong(((DynamicObject)currentUser).getPkValue().toString()));
                        CoreBaseBillServiceHelper.fillAccountEntry(dataModel, rowIndex, payer);
                    }
                }
                boolean changeReciveAmount = true;
                //调用扩展服务获取是否需要引入收款信息
                Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.changeReciveAmount", "changeReciveAmount",
                        new Object[] { dataModel }, new Class[] { IDataModel.class });
                if(invokeExtService != null && !"-1".equals(invokeExtService)){
                    changeReciveAmount = (Boolean) invokeExtService;
                }
                // The amounts are only written when the account currency resolves to a value.
                if(changeReciveAmount && (DynamicObject)dataModel.getValue("accountcurrency") != null){
                    setReciveAmount(orgiPayAmount, currPayAmount,dataModel, writeOffType, view);
                }
            }
        }else {
            if (count > 0) {
                Object[] temp = null;
                // When nothing is due, or in the contract case, every row's four amounts are
                // zeroed directly on the row objects rather than through model setValue. The
                // public refresh redraws these fields afterwards.
                temp = dataModel.getDataEntity().getDynamicObjectCollection("accountentry").toArray();
                Stream.of(temp).forEach(v ->
                {
                    ((DynamicObject)v).set("receiveamount",BigDecimal.ZERO);
                    ((DynamicObject)v).set("oriaccnotpayamount",BigDecimal.ZERO);
                    ((DynamicObject)v).set("accnotpayamount",BigDecimal.ZERO);
                    ((DynamicObject)v).set("orireceiveamount",BigDecimal.ZERO);
                });
                // With all receive amounts zeroed, the on-account flag of a public reimbursement
                // bill is recalculated and ends up false.
                WriteOffMoneyUtils.setIsOnAccount(view);
            }
        }

    }

    /**
     * 判断是否无需增加收款金额
     * @param model 模型
     * @return
     */
    public static boolean isContract(IDataModel model) {
        IDataEntityProperty iDataEntityProperty =  model.getDataEntity().getDataEntityType().getProperties().get("detailtype");
        boolean res = false;
        String tripBilltype = "biztype_contract";
        // Without a detailtype property the result is always false, so bills of that type always
        // receive receiving data when something is due.
        if (iDataEntityProperty != null) {
            String relationContract = (String)model.getValue("relationcontract");
            String detailType = model.getValue("detailtype").toString();
            //是合同并且未关联合同
            if (StringUtils.equalsIgnoreCase(tripBilltype, detailType) && relationContract.equals("0") )  {
                return true;
            }
            // With relationcontract "1" or any other unlisted value the result is false. An empty
            // value gives true only when the form has no contractentry property. When that entry
            // exists the result stays false whatever its row count.
            switch (relationContract) {
                case "1" :
                    res = false;
                    break;
                case ""  :
                    if (model.getProperty("contractentry") == null) { // 合同分录不存在时
                        res = true;
                    } else {
                        int contractEntries = model.getEntryRowCount("contractentry");
                        if (contractEntries > 0) {
                            res = false;
                        }
                    }
                    break;
                default: break;
            }
        }
        return res;
    }

    /**
     * 设置收款信息
     * @param orgiAmount 原币金额
     * @param currAmount 本位币金额
     * @param dataModel 模型
     * @param writeOffType 冲销方式
     * @param view 页面视图
     */
    private static void setReciveAmount(BigDecimal orgiAmount, BigDecimal currAmount, IDataModel dataModel, String writeOffType, IFormView view) {
        //单据状态为A或D时重新计算收款信息，其他状态按第一行收款汇率折算
        String billStatus = (String) dataModel.getValue("billstatus");
        // Only bills in status A or D are fully recomputed. Any other status just converts the
        // base amount through the first account row's existing rate and quote type.
        if (StringUtils.equals("A", billStatus) ||  StringUtils.equals("D", billStatus)) {
            boolean setFlag = judgeReceiveCurrency(dataModel, writeOffType);
            String isgetaccountcurrency = "0";
            if(dataModel.getValue("company") != null){
                // This per-company system parameter selects whether the account row keeps its own
                // currency ("1") or is aligned with the expense currency ("0", the default when no
                // company is set).
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)dataModel.getValue("company")).getPkValue());
            }
            int amountPrecision = 2;
            DynamicObject accountcurrency = null;
            // judgeReceiveCurrency decides whether a single matching currency allows the account
            // row to be derived from the expense currency. If it does not, the amounts are written
            // in base currency.
            if(setFlag){
                BigDecimal exchangerate;
                if("0".equals(isgetaccountcurrency)){
                    DynamicObject entrycurrency = (DynamicObject)dataModel.getValue("entrycurrency", 0);
                    if(entrycurrency != null){
                        // The account row takes the first expense row's currency and rate, and its
                        // precision becomes the amount precision used below.
                        dataModel.setValue("accountcurrency", entrycurrency.getPkValue(), 0);
                        amountPrecision = AmountUtils.getCurrencyPrecision(entrycurrency.getPkValue());
                    }
                    exchangerate = (BigDecimal)dataModel.getValue("exchangerate", 0);
                    dataModel.beginInit();
                    dataModel.setValue("accexchangerate", exchangerate, 0);
                    view.updateView("accexchangerate", 0);
                    dataModel.endInit();
                }else{
                    accountcurrency = (DynamicObject)dataModel.getValue("accountcurrency", 0);
                    amountPrecision = AmountUtils.getCurrencyPrecision(accountcurrency.getPkValue());
                    exchangerate = (BigDecimal)dataModel.getValue("accexchangerate", 0);
                }
                BigDecimal currReceiveAmount = currAmount;
                // The base receive amount always equals the base pay amount, whichever currency
                // branch is taken.
                dataModel.setValue("receiveamount", currReceiveAmount, 0);
                //本位币冲销不需要汇率和原币
                if (writeOffType.equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
                    dataModel.beginInit();
                    // Under parameter "0" the original amount passed in from the pay calculation
                    // is used unchanged. Under "1" it is replaced either by directAmount, when the
                    // currency, quote type and rate all match, or by converting base with the
                    // account's quote type.
                    if("1".equals(isgetaccountcurrency)){
                        String accQuoteType = (String)dataModel.getValue("accquotetype", 0);
                        ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(dataModel,dataModel);
                        Boolean issame = receiveentrypropchange.pubAllCurrencyEleSame(accountcurrency,accQuoteType,exchangerate);
                        logger.info(">>>>>>>>>>>>>>>>>..isgetaccountcurrency=1...issame:"+issame);
                        if(issame){
                            orgiAmount = ReceiveEntryPropChange.directAmount(dataModel,true);
                        }else{
                            orgiAmount = StringUtils.equals("0", accQuoteType) ? currReceiveAmount.divide(exchangerate, amountPrecision,RoundingMode.HALF_UP) : currReceiveAmount.multiply(exchangerate).setScale(amountPrecision,RoundingMode.HALF_UP);
                        }
                    }
                    dataModel.setValue("orireceiveamount", orgiAmount, 0);
                    dataModel.setValue("oriaccnotpayamount", orgiAmount, 0);
                    dataModel.setValue("accnotpayamount", currReceiveAmount, 0);
                    logger.info("WriteOffMoneyUtils.setReciveAmount1>>>>>>>>>>>>>原币金额-未付金额:"+orgiAmount+">>未付金额（本位币）:"+currReceiveAmount);
                    dataModel.endInit();
                }else {
                    BigDecimal receiveAmount = BigDecimal.ZERO;
                    if("0".equals(isgetaccountcurrency)){
                        // This path is used in base-currency mode when every rate matches and no
                        // payamountCalc extension is configured. In that case the original amount
                        // is rebuilt from the entries: approvals − write-offs − month-settled −
                        // proxy.
                        if(judgeReceiveExchangerate(dataModel) && ErStdConfig.get("ext.service.er.payamountCalc") == null){
                            receiveAmount = getReiveAmount(dataModel);
                            //处理代垫
                            receiveAmount = dealProxyTaxWithType(dataModel, receiveAmount);
                        }else{
                            // Otherwise the base amount is divided by the expense rate without
                            // checking the quote type; for example, 650 at rate 6.5 gives 100.00.
                            receiveAmount = currReceiveAmount.divide(exchangerate, amountPrecision,RoundingMode.HALF_UP);
                        }
                    }else{
                        ReceiveEntryPropChange receiveentrypropchange = new ReceiveEntryPropChange(dataModel,dataModel);
                        String accQuoteType = (String)dataModel.getValue("accquotetype", 0);
                        Boolean issame = receiveentrypropchange.pubAllCurrencyEleSame(accountcurrency,accQuoteType,exchangerate);
                        if(issame){
                            receiveAmount = ReceiveEntryPropChange.directAmount(dataModel,true);
                        }else{
                            receiveAmount = StringUtils.equals("0", accQuoteType) ? currAmount.divide(exchangerate, amountPrecision,RoundingMode.HALF_UP) : currAmount.multiply(exchangerate).setScale(amountPrecision,RoundingMode.HALF_UP);
                        }
                    }
                    dataModel.beginInit();
                    dataModel.setValue("orireceiveamount", receiveAmount, 0);
                    dataModel.setValue("oriaccnotpayamount", receiveAmount, 0);
                    dataModel.setValue("accnotpayamount", currReceiveAmount, 0);
                    logger.info("WriteOffMoneyUtils.setReciveAmount2>>>>>>>>>>>原币金额/未付金额:"+receiveAmount+">>未付金额（本位币）:"+currReceiveAmount);
                    dataModel.endInit();
                }
            }else{
                // In the case with no matching currency and parameter "0", the account row is
                // switched to the header currency at rate 1, so all four amounts equal the base
                // pay amount.
                if("0".equals(isgetaccountcurrency)){
                    dataModel.setValue("accountcurrency", ErCommonUtils.getPk(dataModel.getValue("currency")), 0);
                    dataModel.setValue("accexchangerate", BigDecimal.ONE, 0);
                    dataModel.setValue("receiveamount", currAmount, 0);
                    dataModel.setValue("orireceiveamount", currAmount, 0);
                    dataModel.setValue("oriaccnotpayamount", currAmount, 0);
                    dataModel.setValue("accnotpayamount", currAmount, 0);
                    logger.info("WriteOffMoneyUtils.setReciveAmount3>>>>>>>>>>>>>本位币金额/原币金额:"+currAmount+">>未付金额:"+currAmount);
                }else{
                    dataModel.setValue("receiveamount", currAmount, 0);
                    dataModel.setValue("accnotpayamount", currAmount, 0);
                    String accQuoteType = (String)dataModel.getValue("accquotetype", 0);
                    BigDecimal exchangerate = (BigDecimal)dataModel.getValue("accexchangerate", 0);
                    // On this path amountPrecision still holds its default of 2, because only the
                    // matching-currency branch reassigns it.
                    BigDecimal oricurrAmount = StringUtils.equals("0", accQuoteType) ? currAmount.divide(exchangerate, amountPrecision,RoundingMode.HALF_UP) : currAmount.multiply(exchangerate).setScale(amountPrecision,RoundingMode.HALF_UP);
                    dataModel.beginInit();
                    dataModel.setValue("orireceiveamount", oricurrAmount, 0);
                    dataModel.setValue("oriaccnotpayamount", oricurrAmount, 0);
                    dataModel.endInit();
                    logger.info("WriteOffMoneyUtils.setReciveAmount4>>>>>>>>>>>>>>未付金额/原币金额:"+oricurrAmount+">>本位币金额/未付金额（本位币）"+currAmount);
                }
            }
        } else {
            Object accountCurrency = dataModel.getValue("accountcurrency", 0);
            BigDecimal exchangeRate = (BigDecimal)dataModel.getValue("accexchangerate", 0);
            // For other statuses, precision comes from the first account row's own currency, and
            // its quote type selects divide ("0") or multiply.
            int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accountCurrency));
            String accQuoteType = (String)dataModel.getValue("accquotetype", 0);
            orgiAmount = StringUtils.equals("0", accQuoteType) ? currAmount.divide(exchangeRate, amountPrecision,RoundingMode.HALF_UP) : currAmount.multiply(exchangeRate).setScale(amountPrecision,RoundingMode.HALF_UP);
            dataModel.setValue("receiveamount", currAmount, 0);
            dataModel.beginInit();
            dataModel.setValue("orireceiveamount", orgiAmount, 0);
            dataModel.setValue("accnotpayamount", currAmount, 0);
            dataModel.setValue("oriaccnotpayamount", orgiAmount, 0);
            dataModel.endInit();
        }
    }

    /**
     * 重新计算收款金额
     * @param model
     * @return
     */
    private static BigDecimal getReiveAmount(IDataModel model) {
        BigDecimal totalApprovlAmount = BigDecimal.ZERO;
        BigDecimal wrtieOffMoneyAmount = BigDecimal.ZERO;
        BigDecimal monthSettleAmount = BigDecimal.ZERO;

        int expeEntrySize = model.getEntryRowCount("expenseentryentity");
        for (int i = 0; i < expeEntrySize; i++) {
            // These are plain sums of original amounts across all rows, regardless of currency.
            // The only caller uses them after judgeReceiveExchangerate has found a single shared
            // rate.
            totalApprovlAmount = totalApprovlAmount.add((BigDecimal)model.getValue("expeapproveamount",i));
        }

        int offMoneyEntrySize = model.getEntryRowCount("writeoffmoney");
        for (int i = 0; i < offMoneyEntrySize; i++) {
            wrtieOffMoneyAmount = wrtieOffMoneyAmount.add((BigDecimal)model.getValue("accloanamount",i));
        }

        if (model.getProperty("tripbookamount") != null) { // 判断是否存在月结金额
            monthSettleAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "tripbookamount");
        }
        // For example, approvals 1000 − write-offs 300 − month-settled 100 gives 600, before the
        // caller deducts proxy amounts.
        return totalApprovlAmount.subtract(wrtieOffMoneyAmount).subtract(monthSettleAmount);
    }

    /**
     * 根据汇率类型和币种id集合判断 是否直接设置收款金额
     * @param dataModel 模型
     * @param writeOffType 冲销类型
     * @return true 直接设置单据金额
     */
    public static boolean judgeReceiveCurrency(IDataModel dataModel, String writeOffType) {
        Set<Long> expeCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        Set<Long> woCurrencyIdSet = AmountUtils.getCurrencyIdSet(dataModel, "writeoffmoney", "loancurrency");
        boolean setFlag = false;
        //只有一个报销币种并且有一个冲销币种，且两者相等
        if (expeCurrencyIdSet.size() == 1 && woCurrencyIdSet.size() == 1) {
            DynamicObject expeCurrency = (DynamicObject)dataModel.getValue("entrycurrency", 0);
            DynamicObject woCurrency = (DynamicObject)dataModel.getValue("loancurrency", 0);
            if (woCurrency != null && StringUtils.equalsIgnoreCase(expeCurrency.getPkValue().toString(), woCurrency.getPkValue().toString())) {
                setFlag = true;
            }
        }
        //当只有一个报销币种且无冲销，或只有一个报销币种且为原币冲销时
        if (expeCurrencyIdSet.size() == 1 && woCurrencyIdSet.size() == 0 || (expeCurrencyIdSet.size() == 1 && WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType))) {
            setFlag = true;
        }
        return setFlag;
    }

    /**
     * 根据报销汇率和冲销汇率判断是否直接设置收款信息
     * @param dataModel
     * @return true 直接设置原币收款
     */
    public static boolean judgeReceiveExchangerate(IDataModel dataModel) {
        Set<BigDecimal> expExchangerate = AmountUtils.getExchangeRateSet(dataModel, "expenseentryentity", "exchangerate");
        Set<BigDecimal> woExchangerate = AmountUtils.getExchangeRateSet(dataModel, "writeoffmoney", "loanexchangerate");
        // The result is true only for exactly one expense rate combined with either no loan rates
        // or one loan rate equal to it by compareTo, so 7.00 matches 7.0. Since both sets hold at
        // most one element, the loops run at most once, and an empty loan set leaves the flag
        // true.
        if ((expExchangerate.size() ==1) && (woExchangerate.isEmpty() || woExchangerate.size() == 1)) {
            boolean flag = true;
            for (BigDecimal expRate : expExchangerate) {
                for (BigDecimal woRate : woExchangerate) {
                    if (expRate.compareTo(woRate) != 0) {
                        flag = false;
                        break;
                    }
                }
                if (!flag) {
                    return flag;
                }
            }
            return flag;
        }
        return false;
    }

    /**
     * 刷新金额label 显示格式为本位币符号和付款金额 默认四位小数
     * @param dataModel
     * @param encashamountlabel
     */
    public static void showPayAmount(IDataModel dataModel, Label encashamountlabel) {
        if (encashamountlabel != null) {
             BigDecimal payAmount = (BigDecimal)dataModel.getValue("payamount");
             String currencySign = "";
             // When the header currency is empty, the sign stays blank and the amount is formatted
             // with four decimals without being rounded first.
             int amountPrecition = 4;
             DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
             if ( currency != null) {
                 // Sign and precision come from the header currency, and the amount is rounded
                 // half-up to that precision before formatting.
                 currencySign = currency.getString("sign");
                 amountPrecition = currency.getInt("amtprecision");
                 payAmount = payAmount.setScale(amountPrecition, RoundingMode.HALF_UP);
             }
             //刷新金额标签
             String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign,payAmount,amountPrecition);
             encashamountlabel.setText(amountStr);
        }
    }

    /**
     * 重新设置审批金额，触发金额计算
     * @param model
     */
    public static void changeApproveAmount(IDataModel model) {

        DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");

        // Only the first expense row is touched. Its approved amount is set to zero inside an init
        // bracket and then restored outside it, so the row ends with its original value while the
        // final write goes through as an ordinary change.
        if(expense!=null&&!expense.isEmpty()){
            BigDecimal expeapproveamount = (BigDecimal) model.getValue("expeapproveamount", 0);
            model.beginInit();
            model.setValue("expeapproveamount",0,0);
            model.endInit();
            model.setValue("expeapproveamount", expeapproveamount ,0);
        } else {
            // With no expense rows there is nothing to offset, so every external row's original
            // and base write-off is cleared directly.
            int size = model.getEntryRowCount("writeoffapply");
            for (int i = 0; i < size; i++) {
                model.setValue("reimbursedamount", BigDecimal.ZERO, i);
                model.setValue("reimbursedcurramount", BigDecimal.ZERO, i);
            }
        }

    }

    /**
     * 重新刷新单据表头的所有金额总和,（报销金额，审批金额，未付金额，已付金额）
     *
     * @param dataModel
     */
    public static void refreshBillHeadAmount(IDataModel dataModel) {
        BigDecimal totalReimAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "currexpenseamount");
        BigDecimal totalApproveAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity", "expeapprovecurramount");
        // The header unpaid amount here is the sum of the account rows' unpaid amounts. This
        // differs from refreshReceiveAmount, which sets it to the base pay amount, so the value
        // left in place depends on which method runs last.
        BigDecimal totalNotPayAmount = AmountUtils.getEntryAmount(dataModel, "accountentry", "accnotpayamount");
        BigDecimal payAmount = (BigDecimal) dataModel.getValue("payamount");
        BigDecimal totalPayedAmount = AmountUtils.getEntryAmount(dataModel, "accountentry", "accpayedamount");

        DynamicObjectCollection accCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
        BigDecimal onaccountamount = BigDecimal.ZERO;
        // Only the form id er_publicreimbursebill gets an on-account total, summed from the
        // receive amounts of rows not flagged to pay now.
        if ("er_publicreimbursebill".equals(dataModel.getDataEntity().getString("formid"))) {
            for (int i = 0; i < accCollection.size(); i++) {
                Boolean ispaynow = (Boolean) accCollection.get(i).get("ispaynow");
                if (!ispaynow) {
                    onaccountamount = onaccountamount.add((BigDecimal) accCollection.get(i).get("receiveamount"));
                }
            }
            dataModel.beginInit();
            dataModel.setValue("onaccountamount", onaccountamount);
            dataModel.endInit();
        }
        // All header totals are written inside one init bracket after the entry sums have been
        // read.
        dataModel.beginInit();
        dataModel.setValue("reimburseamount", totalReimAmount);
        dataModel.setValue("approveamount", totalApproveAmount);
        dataModel.setValue("notpayamount", totalNotPayAmount);
        dataModel.setValue("payedamount", totalPayedAmount);
        dataModel.endInit();
    }

    /**
     * 本位币冲销时，设置本位币->原币->付款金额、还款的金额本位币、还款金额原币、本位币付款金额
     * @param propValue
     * @param rowIndex
     * @param writeOffType 冲销类型
     * @param dataModel
     * @param view
     */
    public static void curCheckLoanAmountChange(Object propValue, int rowIndex, String writeOffType, IDataModel dataModel,
                                                IFormView view) {
        //本位币冲销需要设置原币信息
        if (WriteOffTypeEnum.CURR_WO.getValue().equals(writeOffType)) {
            // Only base-currency mode converts the edited base amount into the row's original
            // write-off. Quote type "0" divides, so 700 at rate 7 gives 100.00 at the
            // accloanamount field's precision.
            dataModel.beginInit();
            BigDecimal exchangeRate1 = (BigDecimal)dataModel.getValue("loanexchangerate", rowIndex);
            DynamicObject curWriteOffMoneyEntity = dataModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").get(rowIndex);
            BigDecimal currAmount = BigDecimal.ZERO;
            // As in setReimbursedcurramount, the isEmpty test is applied to a literal, so only the
            // property's existence and a null row value lead to "0".
            String quoteType = StringUtils.isEmpty("writeoffquotetype") || dataModel.getProperty("writeoffquotetype") == null ? "0"
                    : ObjectUtils.defaultIfNull((String) dataModel.getValue("writeoffquotetype", rowIndex), "0");
            if (StringUtils.equals("0", quoteType)) {
                currAmount = ((BigDecimal)propValue).divide(exchangeRate1, AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"), RoundingMode.HALF_UP);
            } else {
                currAmount = ((BigDecimal)propValue).multiply(exchangeRate1).setScale(AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"), RoundingMode.HALF_UP);
            }
            dataModel.setValue("accloanamount", currAmount, rowIndex);
            dataModel.endInit();
            // The original amount was written inside an init bracket, so that row's cell is
            // redrawn explicitly after endInit.
            view.updateView("accloanamount", rowIndex);
        }
        // The pay and receive refresh runs for every write-off type, including original-currency
        // edits that skip the conversion above.
        WriteOffMoneyUtils.refreshEncashedAmount(writeOffType, dataModel, view);
    }

    /**
     * 刷新冲销后 refresh收款金额及付款金额
     * @param wirteOffType 冲销类型
     * @param dataModel    模型对象
     * @param view 页面视图
     */
    public static void refreshEncashedAmount(String wirteOffType, IDataModel dataModel, IFormView view) {
        // The order matters: refreshReceiveAmount writes payamount, which showPayAmount then reads
        // to draw the label.
        WriteOffMoneyUtils.refreshReceiveAmount(dataModel, wirteOffType, view);
        WriteOffMoneyUtils.showPayAmount(dataModel, view.getControl("totalencashamountlabel"));
        // The header total write-off is the sum of the loan rows' base write-off amounts,
        // recalculated after the pay amounts.
        BigDecimal totalWriteOffAmount = AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount");
        dataModel.setValue("totalaccloanamount",totalWriteOffAmount);
    }

    /**
     * 判断是否挂账：收款金额不为0且存在非即时付款的收款分录
     * @param view
     */
    public static void setIsOnAccount(IFormView view) {
        //对公报销单的挂账判断
        if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){
            IDataModel dataModel = view.getModel();
            DynamicObjectCollection accountEntry = dataModel.getEntryEntity("accountentry");
            // Receive amounts are summed as doubles; a zero total means nothing is on account,
            // whatever the pay-now flags say.
            double receiveAmountSum = accountEntry.stream().mapToDouble(account -> account.getBigDecimal("receiveamount").doubleValue()).sum();
            boolean isOnAccount;
            if (receiveAmountSum == 0) {
                isOnAccount = false;
            } else {
                // Otherwise the bill is on account if any row is not paid now. For example, rows
                // of 500 (pay now) and 300 (not pay now) sum to 800, and the second row makes the
                // result true.
                isOnAccount = accountEntry.stream().anyMatch(r -> !r.getBoolean("ispaynow"));
            }
            dataModel.setValue("isonaccount", isOnAccount);
        }
    }

}
