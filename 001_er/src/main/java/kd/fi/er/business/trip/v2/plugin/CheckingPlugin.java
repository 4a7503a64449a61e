/*
 * Derives reconciliation and tax fields for trip orders during a field-mapping sync; each public
 * method takes the mapping context map and a TripSyncLogParam. The context carries "pkvalue", the
 * record being filled as "dynamicObject", and a "params" map with lookups keyed by pkvalue
 * (orderMapping, checkingMapping, allorderMapping) plus an "invoiceSetting" list. Rate and tax
 * methods read the invoice settings grouped by the record's operationtype, and the tax methods
 * read fields that earlier mappings must already have written. So operationtype, servicefee,
 * totalamount and servicefeepaytype must come before the per-part taxes, and both taxes before the
 * total. When a required field is absent, the method sets the log status to "B", stores a
 * localized message and returns a default.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripVerifyComparator;

public class CheckingPlugin {

    private static final Log logger = LogFactory.getLog(CheckingPlugin.class);

    /**
     * Holder class: the JVM initializes it, and so creates the single instance, on the first
     * getInstance call.
     */
    private static class loadClass {
        private static CheckingPlugin service=new CheckingPlugin();
    }

    /**
     * Each inner array is one property path handed to TripVerifyComparator, so getIsbalance
     * compares the checking record and the order on ordernum, totalamount, server and
     * operationtype.
     */
    private static final String[][] compareProps={{"ordernum"},{"totalamount"},{"server"},{"operationtype"}};
    private static final TripVerifyComparator verifyComparator=new TripVerifyComparator(compareProps);
    public static CheckingPlugin getInstance(){
        return loadClass.service;
    }

    /**
     * Public mapping entry point; the log parameter is ignored and the result is the string "1" or
     * "2" from the private overload.
     */
    public Object getIsbalance(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return getIsbalance(map);
    }
    /**
     * Returns "2" unless both orderMapping and checkingMapping hold an entry for pkvalue. With
     * both present, the result is "1" if the checking billstatus is "C", or if isbalance is set,
     * the record does not have producttype and servicefeepaytype both "2", and the comparator
     * returns 0.
     */
    private String getIsbalance(Map<String, Object> map){
        String isBalance="2";

        Map<String,Object> params=(Map<String,Object>)map.get("params");
        if(null==params || !params.containsKey("orderMapping") || null==params.get("orderMapping")){
            return isBalance;
        }
        String pkvalue=(String)map.get("pkvalue");
        Map<String,DynamicObject> orderMapping=(Map<String,DynamicObject>) params.get("orderMapping");
        DynamicObject order=orderMapping.get(pkvalue);
        if(null==order){
            return isBalance;
        }

        if(!params.containsKey("checkingMapping") || null==params.get("checkingMapping")){
            return isBalance;
        }
        Map<String,DynamicObject> checkingMapping=( Map<String,DynamicObject>) params.get("checkingMapping");
        DynamicObject checking=checkingMapping.get(pkvalue);
        if(null==checking){
            return isBalance;
        }
        // A billstatus of "C" (any case) counts as balanced before the isbalance, product-type and
        // comparator checks run.
        if("C".equalsIgnoreCase(checking.getString("billstatus"))){
            return "1";
        }

        if(null==checking.get("isbalance") || "".equals(checking.getString("isbalance"))){
            return isBalance;
        }
        // Past the billstatus check, records with producttype "2" and servicefeepaytype "2" are
        // never reported balanced, even when the comparator would match.
        if("2".equalsIgnoreCase(checking.getString("producttype"))
                && "2".equalsIgnoreCase(checking.getString("servicefeepaytype"))){
            return isBalance;
        }
        // Any nonzero comparison over the compareProps paths means the checking record and the
        // order differ.
        if(verifyComparator.compare(checking,order)!=0){
            return isBalance;
        }
        return "1";
    }

    /**
     * Returns the id of the allorderMapping entry for pkvalue, or 0L when pkvalue has no entry, or
     * "2" when the mapping itself is absent. A missing pkvalue returns null with status "B", so
     * the primary-key mapping must run first.
     */
    public Object allOrderId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String isBalance="2";
        Map<String,Object> params=(Map<String,Object>)map.get("params");
        if(null==params || !params.containsKey("allorderMapping") || null==params.get("allorderMapping")){
            return isBalance;
        }
        if(!map.containsKey("pkvalue") || null ==map.get("pkvalue")){
            tripSyncLogParam.setStatus("B");
            String msg= ResManager.loadKDString("字段映射，主键为空或者未提前获取，请保证主键在字段映射优先执行。",
                "CheckingPlugin_01", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return null;
        }
        String pkvalue=(String)map.get("pkvalue");
        Map<String,DynamicObject> orderMapping=(Map<String,DynamicObject>) params.get("allorderMapping");
        DynamicObject allorder=orderMapping.get(pkvalue);
        if(null==allorder){
            return 0l;
        }
        return allorder.getLong("id");
    }

    /**
     * Boolean view of getIsbalance: true only when it yields "1".
     */
    public Object getIsreconciliation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String isbalance = this.getIsbalance(map);
        return "1".equals(isbalance);
    }

    /**
     * Becomes true once any setting for the record's operationtype has an isdeductible that parses
     * to true. Boolean.parseBoolean ignores case and treats null or other text as false, and later
     * settings are skipped once true is found.
     */
    public Boolean getIsdeductible(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        Boolean isdeductible= Boolean.FALSE;
        List<Map<String, String>> invoiceSetByOperation = this.getInvoiceSetByOperation(map, tripSyncLogParam);
        if(invoiceSetByOperation!= null){
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                if(!isdeductible){
                    isdeductible= Boolean.parseBoolean(invoiceSet.get("isdeductible"));
                    logger.info("商旅集成,根据订单类型获取开票设置信息,getInvoiceInfoByOperation isdeductible:" + isdeductible);
                }
            }
        }
        return  isdeductible;
    }

    /**
     * Returns the settings in params.invoiceSetting whose operationtype equals the record's
     * operationtype. Returns null when the settings or the record are absent. A missing
     * operationtype also sets status "B" with a message, so that field must be mapped before any
     * caller runs.
     */
    private List<Map<String, String>> getInvoiceSetByOperation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        Map<String,Object> params=(Map<String,Object>)map.get("params");
        if(null==params || !params.containsKey("invoiceSetting") || null==params.get("invoiceSetting")){
            return null;
        }
        List<Map<String, String>> invoiceSetting = (List<Map<String, String>>) params.get("invoiceSetting");
        if(null==invoiceSetting){
            return null;
        }

        if(!map.containsKey("dynamicObject") || null ==map.get("dynamicObject")){
            return null;
        }

        DynamicObject dynamicObject=(DynamicObject)map.get("dynamicObject");
        if(null==dynamicObject){
            return null;
        }
        if(!dynamicObject.containsProperty("operationtype") ||
                null ==dynamicObject.getString("operationtype")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【是否可抵扣】前面执行。",
                    "CheckingPlugin_02", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return null;
        }
        // Groups settings by their operationtype string; the lookup below returns null when no
        // setting shares the record's type, and callers then fall back to their defaults.
        Map<Object, List<Map<String, String>>> invoiceSetGroup
                = invoiceSetting.stream().collect(Collectors.groupingBy(v->v.get("operationtype")));

        return invoiceSetGroup.get(dynamicObject.getString("operationtype"));

    }
    /**
     * Rate taken from the setting whose serviceitem resolves to ITINERARY, via getDeductrate.
     */
    public BigDecimal getOrderdeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        return getDeductrate(map, tripSyncLogParam,Serviceitem.ITINERARY);
    }

    /**
     * Fare tax is (totalamount − servicefee) × rate / (1 + rate), rounded half-up to two places.
     * Example: totalamount 113, servicefee 10, paytype "1", rate 0.13 gives 103 × 0.13 = 13.39,
     * and 13.39 / 1.13 = 11.8495…, so 11.85. With another paytype the fee is not subtracted: 113 ×
     * 0.13 / 1.13 = 13.00. A zero rate yields 0.00.
     */
    public BigDecimal getOrderamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal orderamounttax=BigDecimal.ZERO;
        //网订对应的可抵扣
        BigDecimal deductrate = getOrderdeductrate(map, tripSyncLogParam);
        DynamicObject dynamicObject=(DynamicObject)map.get("dynamicObject");
        if(!dynamicObject.containsProperty("servicefee") ||
                null ==dynamicObject.getString("servicefee")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费为空或者未提前获取，请检查字段映射【服务费】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_03", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if(!dynamicObject.containsProperty("totalamount") ||
                null ==dynamicObject.getString("totalamount")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，结算金额为空或者未提前获取，请检查字段映射【结算金额】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_04", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        if(!dynamicObject.containsProperty("servicefeepaytype") ||
                null ==dynamicObject.get("servicefeepaytype")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费类型为空或者未提前获取，请检查字段映射【服务费类型】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_05", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return orderamounttax;
        }
        // The service fee is subtracted only when servicefeepaytype is "1"; otherwise the whole
        // totalamount is taxed.
        BigDecimal servicefee = "1".equals(dynamicObject.getString("servicefeepaytype")) ? dynamicObject.getBigDecimal("servicefee") : BigDecimal.ZERO;
        orderamounttax = dynamicObject.getBigDecimal("totalamount").subtract(servicefee).multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);

        return orderamounttax;
    }

    /**
     * Rate taken from the setting whose serviceitem resolves to SERVICE, via getDeductrate.
     */
    public BigDecimal getServicedeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
        return getDeductrate(map, tripSyncLogParam,Serviceitem.SERVICE);
    }

    /**
     * Scans the settings for the record's operation and skips those whose serviceitem resolves to
     * a different item. Among the matches, the last one with a rate above zero wins; zero is
     * returned when there are no settings or no positive match. A missing deductrate counts as
     * "0".
     */
    private BigDecimal getDeductrate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam,Serviceitem item) {
        BigDecimal deductrate=BigDecimal.ZERO;
        List<Map<String, String>> invoiceSetByOperation = this.getInvoiceSetByOperation(map, tripSyncLogParam);
        if(invoiceSetByOperation!= null){
            for (Map<String, String> invoiceSet : invoiceSetByOperation) {
                Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
                BigDecimal rate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
                if(!item.equals(serviceItem)){
                    continue;
                }
                if(BigDecimal.ZERO.compareTo(rate) < 0){
                    deductrate = rate;
                }
            }
        }
        return deductrate;
    }

    /**
     * Service-fee tax is servicefee × rate / (1 + rate), rounded half-up to two places, using the
     * SERVICE rate. The fee counts only when servicefeepaytype is "1"; otherwise the result is
     * 0.00. Example: fee 10.60 at rate 0.06 gives 0.636 / 1.06 = 0.60.
     */
    public BigDecimal getServiceamounttax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal serviceamounttax=BigDecimal.ZERO;
        //服务费对应的可抵扣
        BigDecimal deductrate = getServicedeductrate(map, tripSyncLogParam);;
        DynamicObject dynamicObject=(DynamicObject)map.get("dynamicObject");
        if(!dynamicObject.containsProperty("servicefee") ||
                null ==dynamicObject.getString("servicefee")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费为空或者未提前获取，请检查字段映射【服务费】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_03", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        if(!dynamicObject.containsProperty("servicefeepaytype") ||
                null ==dynamicObject.get("servicefeepaytype")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费类型为空或者未提前获取，请检查字段映射【服务费类型】，并保证在【票价税额】前面执行。",
                    "CheckingPlugin_05", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return serviceamounttax;
        }
        BigDecimal servicefee = "1".equals(dynamicObject.getString("servicefeepaytype")) ? dynamicObject.getBigDecimal("servicefee") : BigDecimal.ZERO;
        serviceamounttax = servicefee.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP);


        return serviceamounttax;
    }

    /**
     * Sums the serviceamounttax and orderamounttax already written to the record, so both tax
     * mappings must run before this one. Returns zero when the record is absent, and zero with
     * status "B" when either field is missing.
     */
    public BigDecimal getTotaltax(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        BigDecimal totaltax=BigDecimal.ZERO;
        if(!map.containsKey("dynamicObject") || null ==map.get("dynamicObject")){
            return totaltax;
        }
        DynamicObject dynamicObject=(DynamicObject)map.get("dynamicObject");
        if(null==dynamicObject){
            return totaltax;
        }
        if(!dynamicObject.containsProperty("serviceamounttax") ||
                null ==dynamicObject.getString("serviceamounttax")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，服务费税额为空或者未提前获取，请检查字段映射【服务费税额】，并保证在【可抵扣税额】前面执行。",
                    "CheckingPlugin_06", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return totaltax;
        }
        if(!dynamicObject.containsProperty("orderamounttax") ||
                null ==dynamicObject.getString("orderamounttax")){
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，票价税额为空或者未提前获取，请检查字段映射【票价税额】，并保证在【可抵扣税额】前面执行。",
                    "CheckingPlugin_07", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return totaltax;
        }
        return dynamicObject.getBigDecimal("serviceamounttax").add(dynamicObject.getBigDecimal("orderamounttax"));
    }
}
