/*
 * Gathers settlement bill numbers, grouped by business type, for invoice-image processing under
 * the Supplier.CHAILVYIHAO name and the imageInvoke function. With no input parameters it loads
 * the er_checkingbill records whose accounting period covers a day from
 * TripCheckingInvoiceImageInfoUtil. It then sorts their normalized bill numbers into plane, train
 * and all lists. With parameters it returns them as given. Subclasses implement handleFieldValue
 * to turn a checking list into DynamicObjects with a passed-in dao, and may override
 * handleSpecialFieldValue.
 */
package kd.fi.er.business.trip.service.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.trip.model.AbstractCheckingBillInvoiceModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractCheckingBillImageInvoke<T> extends InPutFunctionTemp {

    private static Log logger = LogFactory.getLog(AbstractCheckingBillImageInvoke.class);

    /**
     * 处理差旅服务商的特殊字段
     * 商旅集成的时候，特殊字段单独处理
     *
     * @param headerCheckingJsonInfo
     */
    protected void handleSpecialFieldValue(List<? extends AbstractCheckingBillInvoiceModel> headerCheckingJsonInfo){
        // do nothing
    };

    /**
     * 处理字段数据
     * @param checkingList
     */
    public abstract List<DynamicObject> handleFieldValue(List<Object> checkingList, ErOrm dao);

    /**
     * Not assigned anywhere in this class.
     */
    public ErOrm dao;

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected String function() {
        return "imageInvoke";
    }

    public Map<String, List<String>> getCheckingBillDatas() {
        // 构造出类似:{plane:[], train:[], all:[]}
        Map<String, List<String>> typeAndBillNumsMap = Maps.newHashMapWithExpectedSize(16);
        try {
            // 没有传参数时，按当月日期查询结算单
            if (params.isEmpty()) {
                // The day string must be in yyyy-MM-dd form. Otherwise parse throws, the catch
                // below logs it, and the map comes back empty, since no key is put before the loop
                // ends.
                String monthOfDay = TripCheckingInvoiceImageInfoUtil.getMonthOfDay();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date date = format.parse(monthOfDay);
                // Matches bills whose period starts on or before the day and ends on or after it,
                // so the period contains that day.
                QFilter qFilter = new QFilter("periodstartdate", "<=", date).and(new QFilter("periodenddate", ">=", date));
                // 按账期加载结算单的单据号和业务类型
                DynamicObject[] datas = BusinessDataServiceHelper.load("er_checkingbill", "billnum,operationtype", new QFilter[]{qFilter});
                // 机票单据号
                List<String> planeBillNumsList = Lists.newArrayListWithCapacity(16);
                // 火车单据号
                List<String> trainBillNumsList = Lists.newArrayListWithCapacity(16);
                // 按业务类型归类单据号
                for (DynamicObject data : datas) {
                    String operationtype = data.getString("operationtype");
                    // 订单号
                    String billnum = data.getString("billnum");
                    // 处理具体订单号
                    billnum = TripCheckingInvoiceImageInfoUtil.dealBillNum(billnum);
                    // Types 2 and 4 go to plane and type 6 to train; all other types appear only
                    // under all. For example, rows (2,"A1"), (6,"B1") and (3,"C1") give plane
                    // [A1], train [B1], and all holding A1, B1 and C1.
                    if (StringUtils.equalsAny(operationtype, "2", "4")) {
                        planeBillNumsList.add(billnum);
                    } else if (StringUtils.equals(operationtype, "6")) {
                        trainBillNumsList.add(billnum);
                    }
                }
                // 获取所有订单号
                Set<String> allOrderBillNums = Arrays.stream(datas).filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum"))).map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum"))).collect(Collectors.toSet());
                typeAndBillNumsMap.put("plane", planeBillNumsList);
                typeAndBillNumsMap.put("train", trainBillNumsList);
                typeAndBillNumsMap.put("all", new ArrayList<>(allOrderBillNums));
            } else {
                // 有参数时，直接使用参数
                typeAndBillNumsMap.putAll(params);
            }
        } catch (Exception e) {
            logger.error("获取月结数据错误", e);
        }
        return typeAndBillNumsMap;
    }

}
