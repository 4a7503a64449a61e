package kd.fi.er.business.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.constant.formproperties.mainbill.ErCoreBaseBill;

/**
 * 报销单定时关闭
 */
public class ErBillColseTask extends AbstractTask {

	/**
	 * Each name is checked in order. Only the daily, public and trip checks in getBillQFilter
	 * widen the status rule, so any other entity here is matched on status G alone.
	 */
	private static final String[] entityNameArray = new String[]{"er_tripreimbursebill","er_dailyreimbursebill","er_publicreimbursebill","er_repaymentbill"};
	/**
	 * The log category is ErCoreBaseBill, so these entries appear under that class name rather
	 * than this task.
	 */
	private static final Log logger = LogFactory.getLog(ErCoreBaseBill.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		//关闭单据
		try {
            closeBill();
        } catch (ParseException e) {
		    // The parse error is logged and then passed as the cause, so the scheduler sees the
		    // task fail instead of skipping bills silently.
		    logger.error(e);
		    throw new KDException(new ErrorCode("ER_BillColseTask_Error", ResManager.loadKDString("定时任务关闭单据，时间解析错误","ErBillColseTask_0","fi-er-business",new Object[0])),e);
        }
	}

    /**
     * 获取根据延迟时间得到的最大修改时间
     * @return 当前日期减去延迟天数后的日期
     * @throws ParseException 日期解析异常
     */
    private Date getDelayLimitedDate() throws ParseException {
	    // The date is formatted to yyyy-MM-dd and parsed back so the time of day is dropped before
	    // the delay is applied.
	    Date currentDate = new Date();
        String pattern = "yyyy-MM-dd";
	    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(pattern);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String lastDateStr = simpleDateFormat.format(currentDate);
        LocalDate lastLocalDate = LocalDate.parse(lastDateStr, dateTimeFormatter);
        //获取延迟天数
        int delayDay = SystemParamterUtil.getBilllCloseDelayDays(OrgUnitServiceHelper.getRootOrgId());
        // With a delay of 3 the cutoff is midnight three days before today. With 0 it is today's
        // midnight, so only bills modified before today qualify.
        lastLocalDate = lastLocalDate.plusDays(-delayDay);
        String dateStr = lastLocalDate.format(dateTimeFormatter);
        // Parsing the text back yields a Date at local midnight for the modifytime comparison.
        return simpleDateFormat.parse(dateStr);
    }

    /**
     * 关闭单据
     * @throws ParseException 日期解析异常
     */
    private void closeBill() throws ParseException {
		//查询字段
        String selectFileds = "id,billstatus,hasvoucher,modifytime";
		// Filters are rebuilt for every entity, so the delay setting and the current date are read
		// once per entity.
		for(String entityName:entityNameArray){
            DynamicObject[] billArray = null;
            //查询符合条件的单据
            QFilter[] billQFilter = getBillQFilter(entityName);
            billArray = BusinessDataServiceHelper.load(entityName,selectFileds,billQFilter);

			// Entities with no matching bills are skipped before any update is attempted.
			if(null==billArray||billArray.length==0){
				continue;
			}
			//批量关闭单据并保存
			setBillStatusToClose(billArray);
        }
	}

	/**
	 * 批量关闭单据
	 * @param billArray 报销单据
	 */
    private void setBillStatusToClose(DynamicObject[] billArray) {
	    if(null==billArray||billArray.length==0){
	        return;
        }
	    Arrays.stream(billArray).forEach(bill->{
            // Only billstatus is changed. The other loaded fields are left as they were for the
            // update.
            bill.set("billstatus", ErBillStatusEnum.I.name());
        });
        // All bills of one entity are written in a single update call.
        SaveServiceHelper.update(billArray);
    }


    /**
     * 获取查询过滤条件
     * @param entityName 实体名称
     * @return 单据过滤条件
     * @throws ParseException 日期解析异常
     */
	private QFilter [] getBillQFilter(String entityName) throws ParseException {
        //已生成凭证的单据
        QFilter q1 = new QFilter("hasvoucher", "=", true);
        // q2.or changes q2 itself, so for daily, public and trip bills the status rule becomes G,
        // or E with a zero amount.
        QFilter q2 = new QFilter("billstatus", "=", ErBillStatusEnum.G.name());
        //如果是日常报销单、对公报销单，单据状态为审核通过且实付金额为0
        if(ErEntityTypeUtils.isDailyReimburseBill(entityName)||ErEntityTypeUtils.isPublicReimburseBill(entityName)){
            q2.or(new QFilter("billstatus", "=", ErBillStatusEnum.E.name()).and(new QFilter("payamount","=",BigDecimal.ZERO)));
        }else if(ErEntityTypeUtils.isTripReimburseBill(entityName)){
            //如果是差旅报销单，单据状态为审核通过且现金金额为0
            q2.or(new QFilter("billstatus", "=", ErBillStatusEnum.E.name()).and(new QFilter("encashamount","=",BigDecimal.ZERO)));
        }
        //最后修改日期距离现在超过延迟天数
        QFilter q3 = new QFilter("modifytime","<",getDelayLimitedDate());
        // The three filters must all hold: voucher generated, status rule met and modifytime
        // before the cutoff.
        QFilter[] billQFilter = {q1,q2,q3};
        return billQFilter;
    }


}
