package kd.fi.er.opplugin.web;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 操作执行后，通过BFTrackerServiceHelper找出当前单据的上游单据，对满足关闭条件的上游单据执行释放预算操作。
 *
 * 1.找到所有需要释放数据源单据
 * 2.根据下流单据查上流单据
 * 3.判断数据源是否满足关闭的条件
 * 4.满足数据源关闭的条件，则对这些数据源执行释放预算的后台操作。
 */
public class InvokeCloseUpStreamBillOP extends AbstractOperationServicePlugIn {

    /**
     * A single shared logger, used only to record skipped or failed budget releases.
     */
    private static Log logger = LogFactory.getLog(InvokeCloseUpStreamBillOP.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 入口参数，获取当前操作的数据
        DynamicObject[]  dataEntities = e.getDataEntities();
        // With no bills there is nothing to trace, and dataEntities[0] below would fail.
        if(dataEntities.length <=0 ){
            return;
        }
        //API获取元数据实体标识
        String entityName = dataEntities[0].getDataEntityType().getName();

        // 将当前操作数据转成集合的ID
        List<Long> idList = new ArrayList<>();
        // Primary keys are converted through their string form, so each one must be numeric for
        // Long.valueOf to succeed.
        Arrays.asList(dataEntities).stream().forEach(entity -> idList.add(Long.valueOf(String.valueOf(entity.getPkValue()))));
        // 3根据主键IDS找到上游的原始单据
        // K:上游的数据源单据的Entity， V：上游单据IDS
        Map<String, HashSet<Long>> soruceBillIds = BFTrackerServiceHelper.findSourceBills(entityName, idList.toArray(new Long[idList.size()]));
        // Each entry holds one upstream entity type and the ids of its bills linked to the current
        // bills.
        for(Map.Entry<String,HashSet<Long>> entry : soruceBillIds.entrySet()){
           String entryKey = entry.getKey();

           // 跳过合同付款项单据
           if(StringUtils.equalsIgnoreCase(entryKey, "pmbs_contractpayitem")){
               continue;
           }

           // 加载上游单据
           QFilter[] qFilters = new QFilter[]{new QFilter("id","in",entry.getValue())};
           // Only id, billno and billstatus are loaded; isCloseSourceBill needs just the status
           // and the entity type.
           DynamicObject[] soruceBillArray = BusinessDataServiceHelper.load(entryKey, "id,billno,billstatus", qFilters) ;

           //先判断出单据状态为关闭的状态的单实体
           List<DynamicObject> sourceBillCloseList  = Arrays.asList(soruceBillArray).stream().filter(sourceBill -> isCloseSourceBill(sourceBill)).collect(Collectors.toList());
            // 没有满足关闭条件的上游单据则跳过
           if(sourceBillCloseList.size() <=0 ){
               // Logged at info level, after which the loop moves on to the next source type.
               logger.info("单据实体编码为->" + entry.getValue() + "id为->" + SerializationUtils.toJsonString(Arrays.asList(soruceBillArray)) +"单据实例都不符合关闭的条件！" );
               continue ;
           }
           try{
               //执行释放预算操作
               OperationResult result = ErOperationServiceHelper.execOperate("releasebudget",entryKey,sourceBillCloseList.toArray(new DynamicObject[sourceBillCloseList.size()]), OperateOption.create());
               // A failed result is logged rather than thrown, so the current operation still
               // reports success.
               if(!result.isSuccess() ) {
                   logger.info("单据后台释放预算操作->" + entryKey  + SerializationUtils.toJsonString(sourceBillCloseList) + "失败->" + JSONObject.toJSONString( result.getAllErrorOrValidateInfo()) );
               }
           }catch (KDBizException e1){
               // Only KDBizException is caught here; any other exception from the release
               // propagates out of this method.
               logger.info("单据后台释放预算操作->" + entryKey  + SerializationUtils.toJsonString(sourceBillCloseList) + "异常->" + e1.getStackTraceMessage() );
           }
        }
   }

    /**  判断出单据状态是关闭的实例
     * 1.调用ERBillStatusEnum的全局状态，如果全局状态不是关闭状态。返回false
     * 2.单据状态是关闭的时候，调用BFTrackerServiceHelper.findTargetBills 找出下游费用单据，下游单据存在B或C状态时返回false
     */
    private boolean isCloseSourceBill(DynamicObject sourceBill){
       // 判断出全局状态是 关闭
        boolean isClose = sourceBill.getString("billstatus").equals(ErBillStatusEnum.I.toString());
        // 获取ID和元数据实体信息
        Long pkid = Long.valueOf(String.valueOf(sourceBill.getPkValue()));
        // The entity type name is needed for the downstream lookup.
        String srcEntityNum = sourceBill.getDataEntityType().getName();

        // K 元数据实体编码 V 元数据编码关联得IDS集合
        Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(srcEntityNum,new Long[]{pkid});
        for(Map.Entry<String,HashSet<Long>> entry : targetBillIds.entrySet()){
            String targetEntityNum = entry.getKey();
            // If the source status is not I, isClose is already false, and the first er-prefixed
            // target returns false without checking statuses. If there are no er-prefixed targets,
            // the status check alone decides the result.
            if(targetEntityNum == null){
                continue;
            }
            //  只处理费用单据(er开头的实体)
            if(!targetEntityNum.startsWith("er")){
                // 如果是非费用单据。直接过滤掉
                continue;
            }
            // 查询出所有的费用单Ids
            Set<Long> oneBillTargetIds = entry.getValue();
            QFilter[] qFilters = new QFilter[]{new QFilter("id","in",oneBillTargetIds)};
            DynamicObjectCollection collection = QueryServiceHelper.query(targetEntityNum, "id,billstatus", qFilters);
            isClose = isClose && isNotInStreamBAndC( collection.toArray(new DynamicObject[0]) );
            if( !isClose){
                return false;
            }
        }
        return isClose;
    }

    /**判断下游单据的全局状态都不是B或C
     *  下游单据中存在B或C状态的单据时返回false，否则返回true
     */
    private boolean isNotInStreamBAndC(DynamicObject[] targetBillArray){
        // Returns false at the first bill in status B or C; an empty array returns true.
        for(DynamicObject targetBill : targetBillArray){
            String billStatus = targetBill.getString("billstatus");
            // 判断B或者C的业务状态直接返回False
            if(ErBillStatusEnum.B.toString().equals(billStatus) || ErBillStatusEnum.C.toString().equals(billStatus)) {
                return false;
            }
        }
        return true;
    }
}
