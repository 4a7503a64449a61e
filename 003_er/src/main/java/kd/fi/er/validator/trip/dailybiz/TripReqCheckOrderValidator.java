/*
 * Checks operations on a trip request against travel orders booked from it, which are found
 * through er_allorderbill rows whose oabillnum is the bill number. For closebill with orders,
 * plane, hotel, vehicle and train orders are loaded into ordersArray. isCloseable accepts them
 * when every order is both reimbursed and approved, or when each type's amounts sum to zero, and
 * in that case it flags them as reimbursed and approved. Other operations on a bill with orders
 * are rejected, except noapproval. Bills that pass then go through the status rules for unsubmit.
 * For closebill the same ordersArray objects are saved, which persists any flags isCloseable set.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.google.common.base.Objects;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

public class TripReqCheckOrderValidator extends AbstractValidator {
   public void validate() {
      ExtendedDataEntity[] dataEntitys = this.getDataEntities();

      for(ExtendedDataEntity dataEntity : dataEntitys) {
         String billNo = dataEntity.getBillNo();
         QFilter[] qFilters = new QFilter[]{new QFilter("oabillnum", "=", billNo)};
         DynamicObject orderBill = QueryServiceHelper.queryOne("er_allorderbill", "id", qFilters);
         // A bill gets no check at all when the operation is unsubmit, an order exists and
         // ischange is true.
         if (!this.getOperateKey().equals("unsubmit") || orderBill == null || !(Boolean)dataEntity.getValue("ischange")) {
            // Slots hold plane, hotel, vehicle and train orders in that order. They start empty,
            // so without orders the closebill save loop saves empty arrays.
            DynamicObject[][] ordersArray = new DynamicObject[4][0];
            if (orderBill != null) {
               if (this.getOperateKey().equals("closebill")) {
                  // isreimburse and isapprove are loaded because isCloseable may change them
                  // before they are saved below.
                  String selectFields = "isreimburse,isapprove,totalamount,oabillnum,ordernum";
                  ordersArray[0] = BusinessDataServiceHelper.load("er_planebill", selectFields, qFilters);
                  ordersArray[1] = BusinessDataServiceHelper.load("er_hotelbill", selectFields, qFilters);
                  ordersArray[2] = BusinessDataServiceHelper.load("er_vehiclebill", selectFields, qFilters);
                  ordersArray[3] = BusinessDataServiceHelper.load("er_trainbill", selectFields, qFilters);
                  if (!this.isCloseable(ordersArray)) {
                     this.addErrorMessage(dataEntity, ResManager.loadKDString("出差申请发生预订，存在未报销审核通过的商旅订单，不允许进行处理。",  "TripReqCheckOrderValidator_3", "fi-er-opplugin", new Object[0]));
                     continue;
                  }
               }else if(!"noapproval".equals(this.getOperateKey())){
                  this.addErrorMessage(dataEntity,ResManager.loadKDString("出差申请发生预订，存在商旅订单，不允许进行处理。","TripReqCheckOrderValidator_0","fi-er-opplugin",new Object[0]));
                  continue;
               }
            }
            DynamicObject tripReqData = dataEntity.getDataEntity();
            boolean isAuditRevocationBill =
                    SystemParamterUtil.getIsAuditRevocationBill(tripReqData.getLong("company.id"));
            // Only invalidbtn can skip this block, and only when audit revocation is off and the
            // status is neither "B" nor "D". Every other operation enters it.
            if (!this.getOperateKey().equals("invalidbtn") || isAuditRevocationBill || Objects.equal("B", tripReqData.get("billstatus"))
                    || Objects.equal("D", tripReqData.get("billstatus"))){
               if (this.getOperateKey().equals("unsubmit")) {
                  //非审核驳回差旅申请单，撤销时只能提交状态。
                  if (!isAuditRevocationBill&&!Objects.equal("B", tripReqData.get("billstatus"))) {
                     this.addErrorMessage(dataEntity,ResManager.loadKDString("只有提交状态的单据才可以撤销。","TripReqCheckOrderValidator_1","fi-er-opplugin",new Object[0]));
                     continue;
                  }
                  //审核驳回差旅申请单，撤销时可以是提交和审核中状态。
                  if (isAuditRevocationBill&&!Objects.equal("B", tripReqData.get("billstatus"))&&!Objects.equal("C", tripReqData.get("billstatus"))) {
                     this.addErrorMessage(dataEntity,ResManager.loadKDString("只有提交和审核中状态的单据才可以撤销。","TripReqCheckOrderValidator_2","fi-er-opplugin",new Object[0]));
                     continue;
                  }
               }
               // Saving inside validation writes the flags set by isCloseable. When all orders
               // were already audited, the orders are saved unchanged.
               if (this.getOperateKey().equals("closebill")) {
                  for(DynamicObject[] orders : ordersArray) {
                     SaveServiceHelper.save(orders);
                  }
               }
            }
         }
      }

   }

   /**
    * Full audit is tested before zero amounts, so flags are overwritten only when some order is
    * not yet reimbursed or approved. Example: one plane order with approval missing and amount 0,
    * and no other orders, fails isAllAudit, sums to zero and is then flagged "1" on both fields.
    */
   private boolean isCloseable(DynamicObject[][] ordersArray) {
      if (this.isAllAudit(ordersArray)) {
         return true;
      } else if (this.isZeroAllAmount(ordersArray)) {
         for(DynamicObject[] orders : ordersArray) {
            for(DynamicObject order : orders) {
               order.set("isreimburse", "1");
               order.set("isapprove", "1");
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Sums per order type rather than per order. Hotel orders of 100 and -100 total zero and pass,
    * and a type with no orders sums to zero.
    */
   private boolean isZeroAllAmount(DynamicObject[][] ordersArray) {
      for(DynamicObject[] orders : ordersArray) {
         BigDecimal totalamount = BigDecimal.ZERO;

         for(DynamicObject order : orders) {
            totalamount = totalamount.add(order.getBigDecimal("totalamount"));
         }

         if (totalamount.compareTo(BigDecimal.ZERO) != 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when no order at all is loaded, since there is nothing to fail.
    */
   private boolean isAllAudit(DynamicObject[][] ordersArray) {
      for(DynamicObject[] orders : ordersArray) {
         for(DynamicObject order : orders) {
            if (!order.getBoolean("isreimburse") || !order.getBoolean("isapprove")) {
               return false;
            }
         }
      }

      return true;
   }
}
