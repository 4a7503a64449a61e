/*
 * Works out how much an applier still owes on loans and builds the text that blocks a new loan.
 * The balance path adds up the daily-loan and trip-loan balances. Each of those queries one bill
 * type through a DAO from ErDaoFactory and sums balanceamount, falling back to zero when anything
 * fails. The message path reads the company's "controlloan" parameter and loads the applier's open
 * loan bills through the private getPersonalLoanBalance(DynamicObject). The three-argument
 * getloanBillMsg then either returns nothing, reuses the per-applier message, or groups
 * outstanding entries by expense item.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ControlLoanEnum;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang.StringUtils;

public class LoanBalanceServiceHelper {

    /**
     * Used both as the log prefix and as the algo key passed to queryDataSet.
     */
    private static String CLASSNAME = LoanBalanceServiceHelper.class.getSimpleName();
    private static final Log log = LogFactory.getLog("LoanBalanceServiceHelper");

    /**
     * 查询所有借款余额
     *
     * @param applierId
     * @return
     */
    @Deprecated
    public static BigDecimal getPersonalLoanBalance(Long applierId) {
        // A null currency skips the currency filter, so balances in every currency are added
        // together as plain numbers.
        return getPersonalLoanBalance(applierId, null);
    }

    /**
     * 查询所有借款余额
     *
     * @param applierId
     * @param currencyId
     * @return
     */
    public static BigDecimal getPersonalLoanBalance(Long applierId, Long currencyId) {

        log.info( CLASSNAME +" >>> 调用查询所有借款余额");

        // Both helpers return ZERO rather than null when the DAO is missing, the DataSet is null
        // or the query throws, so the add below always has two operands.
        BigDecimal dailyLoanAmount = getPersonalDailyLoanBalance(applierId, currencyId);
        BigDecimal tripLoanAmount  = getPersonalTripLoanBalance(applierId, currencyId);

        //所有借款余额
        return dailyLoanAmount.add(tripLoanAmount);
    }

    /**
     * 查询出差借款单借款单剩余余额
     *
     * @param applierId
     * @return BigDecimal
     */
    @Deprecated
    public static BigDecimal getPersonalTripLoanBalance(Long applierId) {
        return getPersonalTripLoanBalance(applierId, null);
    }

    /**
     * 查询出差借款单借款单剩余余额
     *
     * @param applierId
     * @param currencyId
     * @return BigDecimal
     */
    public static BigDecimal getPersonalTripLoanBalance(Long applierId, Long currencyId) {
        log.info(CLASSNAME +" >>> 查询出差借款单借款单借款余额");

        // 出差借款单
        String reqBillselectField = "balanceamount as balanceamount";

        // Counts trip request bills of this applier that are marked as loans (isloan "1") and in
        // status F or G; a currency condition is added only when one is given.
        QFilter tripLoanFilter = new QFilter("applier", "=", applierId);
        // 借款
        tripLoanFilter.and(new QFilter("isloan", "=", "1"));
        // 单据状态为F或G
        tripLoanFilter.and(new QFilter("billstatus", "in", Arrays.asList("F", "G")));
        // 币别筛选
        if (currencyId != null)
            tripLoanFilter.and(new QFilter("currency", "=", currencyId));

        // The factory can return null for the form id, and that case is reported as a zero
        // balance.
        IErDao tripLoanDao = ErDaoFactory.getInstance("er_tripreqbill");
        if (tripLoanDao == null) {
            log.info(CLASSNAME +" >>> tripLoanDao is null");
            return BigDecimal.ZERO;
        }
        DataSet queryDataSet = tripLoanDao.queryDataSet(CLASSNAME, reqBillselectField, tripLoanFilter.toArray());
        if (queryDataSet == null) {
            log.info( CLASSNAME +" >>> queryDataSet is null");
            return BigDecimal.ZERO;
        }
        BigDecimal balanceAmount = BigDecimal.ZERO ;

        try {
            // The loop adds every row the aggregate returns, so the total is the same whether it
            // yields one row or several.
            DataSet result = queryDataSet.groupBy(null).sum("balanceamount").finish();

            while (result.hasNext()) {
                Row row = result.next();
                balanceAmount = balanceAmount.add((BigDecimal) row.get("balanceamount"));
            }
        }catch (Exception e){
            
            // The exception is only logged, and any partly added total is reset to zero, so
            // callers cannot tell a failed query from an applier with no loans.
            log.info(e.getMessage());
            //不报异常直接继续
            balanceAmount = BigDecimal.ZERO;
        }

        return balanceAmount;
    }

    /**
     * 查询借款单借款单剩余余额
     *
     * @param applierId
     * @return BigDecimal
     */
    @Deprecated
    public static BigDecimal getPersonalDailyLoanBalance(Long applierId) {
        return getPersonalDailyLoanBalance(applierId, null);
    }

    /**
     * 查询借款单借款单剩余余额
     *
     * @param applierId
     * @param currencyId
     * @return BigDecimal
     */
    public static BigDecimal getPersonalDailyLoanBalance(Long applierId, Long currencyId) {
        log.info( CLASSNAME +" >>> 查询借款单借款余额");

        // Unlike the trip query there is no isloan condition: every daily loan bill of the applier
        // in status F or G counts.
        QFilter dailyLoanFilter = new QFilter("applier", "=", applierId);
        // 单据状态为F或G
        dailyLoanFilter.and(new QFilter("billstatus", "in", Arrays.asList("F", "G")));
        // 币别筛选
        if (currencyId != null)
            dailyLoanFilter.and(new QFilter("currency", "=", currencyId));

        // 日常借款单
        IErDao dailyLoanDao = ErDaoFactory.getInstance("er_dailyloanbill");
        // 日常借款单借款单
        String loanBillSelectField = "balanceamount as balanceamount";
        if (dailyLoanDao == null) {
            log.info( CLASSNAME +" >>> dailyLoanDao is null");
            return BigDecimal.ZERO;
        }
        DataSet dailyLoanDataSet = dailyLoanDao.queryDataSet(CLASSNAME, loanBillSelectField,
                dailyLoanFilter.toArray());
        if (dailyLoanDataSet == null) {
            log.info( CLASSNAME +" >>> dailyLoanDataSet is null");
            return BigDecimal.ZERO;
        }
        BigDecimal balanceAmount = BigDecimal.ZERO;
        try {
            // Aggregates the same way as the trip query, so an empty match or a failure also ends
            // as ZERO.
            DataSet result = dailyLoanDataSet.groupBy(null).sum("balanceamount").finish();

            while (result.hasNext()) {
                Row row = result.next();
                balanceAmount = balanceAmount.add((BigDecimal) row.get("balanceamount"));
            }

        }catch (Exception e){
            log.info(e.getMessage());
            //不报异常直接继续

            balanceAmount = BigDecimal.ZERO;
        }


        return balanceAmount;
    }

    /**
     * 判断并且获取不能再借款的提示信息
     *
     * @param company-公司
     * @param applier-申请人
     * @return msg
     */
    public static String getloanBillMsg(DynamicObject company, DynamicObject applier) {

        StringBuilder msg = new StringBuilder();

        // An empty string means "no restriction", which is also what callers get when company or
        // applier is missing.
        if (company == null || applier == null) {
            return msg.toString();
        }

        // Only the applier-control value produces a message here; any other parameter value,
        // including none, falls through to the empty string.
        String controlType = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "controlloan");

        //控制类型是申请人控制

        if (StringUtils.equals(ControlLoanEnum.APPLIER_CONTROL.getType(), controlType)) {

            // Uses the stricter loader, which takes only status G bills with a positive balance,
            // whereas the sum methods also count status F.
            List<DynamicObject> loanBillList = getPersonalLoanBalance(applier);
            if (!loanBillList.isEmpty()) {
                msg.append(ResManager.loadKDString("当前申请人存在未还借款，不允许再次借款。 \n", "LoanBalanceServiceHelper_0", "fi-er-business", new Object[0]));
                // Each bill adds one line with its bill number and remaining amount, formatted
                // with the symbol of that bill's own currency.
                loanBillList.forEach(v -> msg.append(ResManager.loadKDString("单号:", "LoanBalanceServiceHelper_1", "fi-er-business", new Object[0])).append(v.getString("billno")).append(",").append(ResManager.loadKDString("未还金额:", "LoanBalanceServiceHelper_2", "fi-er-business", new Object[0])).append(ErCommonUtils.getMoneyStringWithSymbol(v.getBigDecimal("balanceamount"), new CurrencyBO((Long) v.getDynamicObject("currency").getPkValue()))).append("。\n"));
            }
        }

        return msg.toString();

    }

    /**
     * 获取当前申请人借款余额>0的借款类单据<br/>
     * 条件:1.申请人 2.单据状态G 3.借款余额>0
     *
     * @param applier 申请人
     * @return <pre>
     *         1.出差借款单,须为借款(isloan)
     *         2.日常借款单,收款分录中存在付款方类型为PAYER的行
     *         </pre>
     */
    private static List<DynamicObject> getPersonalLoanBalance(DynamicObject applier) {

        List<DynamicObject> DOList = new ArrayList<>();

        // The applier must be non-null here because its primary key is read directly.
        Long applierId = (Long) applier.getPkValue();
        // The shared fields are the same for both bill types; each load adds its own entry fields
        // so the item-control branch can read item and remaining amount per entry.
        String selectField = "billno, balanceamount, currency,formid";
        //基础过滤:申请人+借款余额大于0+单据状态G
        QFilter commonFilter = new QFilter("applier", "=", applierId);
        // Only bills in status G that still have a balance above zero are returned.
        commonFilter.and(new QFilter("balanceamount", ">", 0));
        commonFilter.and(new QFilter("billstatus", "=", "G"));

        //1.1 出差借款单，过滤:已借款单
        QFilter tripLoanFilter = new QFilter("isloan", "=", "1");
        // Trip request bills count only when they are flagged as loans.
        DynamicObject[] reqLoanBills = BusinessDataServiceHelper.load("er_tripreqbill",
                selectField + ",tripentry, tripentry.tripexpenseitem, tripentry.oriaccbalanceamount",
                new QFilter[]{commonFilter, tripLoanFilter});
        //放入结果列表
        Arrays.stream(reqLoanBills).forEach(v -> DOList.add(v));

        //2.日常借款单
        DynamicObject[] dailyLoanBills = BusinessDataServiceHelper.load("er_dailyloanbill",
                selectField + ",expenseentryentity, expenseentryentity.expenseitem, expenseentryentity.orgiexpebalanceamount,accountentry,accountentry.payertype",
                new QFilter[]{commonFilter});

        //放入结果列表
        Arrays.stream(dailyLoanBills).forEach(v -> {

            // A daily loan bill is included only if at least one account entry has payer type
            // PAYER.
            DynamicObjectCollection accEntrys = v.getDynamicObjectCollection("accountentry");
            //存在付款方类型为PAYER的分录行时，单据只加入一次
            boolean hasPayer = accEntrys.stream().anyMatch(entry -> PayerTypeEnum.PAYER.getType().equals(entry.getString("payertype")));
            if (hasPayer) {
                DOList.add(v);
            }
        });

        return DOList;
    }

    /**
     * 判断并且获取不能再借款的提示信息
     *
     * @param company-公司
     * @param applier-申请人
     * @param expItemSet-费用项目集合
     * @return msg
     */
    public static String getloanBillMsg(DynamicObject company, DynamicObject applier, Set<Long> expItemSet){

		String result;
		//控制类型是不控制：直接返回空白
        String controlType = (String) ErCommonUtils.getEMParameter((Long) company.getPkValue(), "controlloan");
        if(StringUtils.equals(controlType, ControlLoanEnum.NO_CONTROL.getType())) {
        	result = "";
        }else if(StringUtils.equals(controlType, ControlLoanEnum.APPLIER_CONTROL.getType())) {
        	//控制类型是申请人控制：调用原方法，产生信息
        	result = getloanBillMsg(company, applier);
        	
        }else if(StringUtils.equals(controlType, ControlLoanEnum.APPLIER_ITEM_CONTROL.getType())) {
        	//将用到的借款类单据取出来
        	List<DynamicObject> billList = getPersonalLoanBalance(applier);
        	
        	//key: 费用项目ID，value: 该项目的提示信息，含未冲销金额大于0的单据号
        	Map<Long, StringBuilder> msgMap = new HashMap<>(16);
        	//遍历借款类型单据,出差借款单取tripentry分录，日常借款单取expenseentryentity分录，过滤申请人未冲销金额大于0的分录，记录分录项目ID
        	for(int i = 0;i < billList.size();i++) {
        		DynamicObject bill = billList.get(i);
        		String entryName;
        		String itemName;
        		String amountName;
        		// The list mixes both bill types, so the type is recognised by whether it has a
        		// tripentry property; anything else is read as a daily loan bill.
        		DataEntityPropertyCollection properties = bill.getDynamicObjectType().getProperties();
        		//获取分录名和分录中对应的项目字段和未冲销金额字段
        		if(properties.containsKey("tripentry")) {
        			entryName = "tripentry";
        			itemName = "tripexpenseitem";
        			amountName = "oriaccbalanceamount";
        		}else {
        			entryName = "expenseentryentity";
        			itemName = "expenseitem";
        			amountName = "orgiexpebalanceamount";
        		}
        		DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryName);
        		//记录当前单据应该屏蔽的费用项目ID
            	Set<Long> excludeItemSet = new HashSet<>(16);
        		for(int j = 0;j < entry.size();j++) {
        			DynamicObject row = entry.get(j);
        			// getPk turns the entry's item value into its id so it can be looked up in
        			// expItemSet and used as the map key.
        			Long itemPk = ErCommonUtils.getPk(row.get(itemName));
        			//未冲销金额大于0，且费用项目在给定集合中
        			if(row.getBigDecimal(amountName).compareTo(BigDecimal.ZERO) > 0 && expItemSet.contains(itemPk)) {
        				if(!msgMap.containsKey(itemPk)) {
        					//第一次：放到msgMap中
        					excludeItemSet.add(itemPk);
        					msgMap.put(itemPk , new StringBuilder(ResManager.loadKDString("费用项目:", "LoanBalanceServiceHelper_3", "fi-er-business", new Object[0])).append(row.getDynamicObject(itemName).getString("name")).append(ResManager.loadKDString("在单据: ", "LoanBalanceServiceHelper_4", "fi-er-business", new Object[0])).append(bill.getString("billno")).append(" "));
        				}else if(!excludeItemSet.contains(itemPk)) {
        					//该项目已由其他单据记录：将当前单据号加到后面
        					msgMap.put(itemPk, msgMap.get(itemPk).append(",").append(bill.getString("billno"))).append(" ");
        				}
        			}
        		}
        	}
        	// No matching entry on any bill means no restriction, so the empty string is returned.
        	if(msgMap.isEmpty()) {
        		result = "";
        	}else {
        		StringBuilder msgPrefix = new StringBuilder(ResManager.loadKDString("申请人:", "LoanBalanceServiceHelper_5", "fi-er-business", new Object[0])).append(applier.getString("name")).append("、");
        		String msgSuffix = ResManager.loadKDString("中存在未还借款，不允许再次借款。", "LoanBalanceServiceHelper_6", "fi-er-business", new Object[0]);
        		// Messages are joined with newlines between the applier-name prefix and the
        		// closing sentence. Their order follows HashMap iteration, not the order in which
        		// the items were found.
        		result = msgMap.entrySet().stream().map(entry -> entry.getValue().toString()).collect(Collectors.joining("\n",msgPrefix,msgSuffix));
        	}
        }else {
        	// Any control type other than the three handled ones yields no restriction.
        	result = "";
        }
    	return result;
    }
	
}
