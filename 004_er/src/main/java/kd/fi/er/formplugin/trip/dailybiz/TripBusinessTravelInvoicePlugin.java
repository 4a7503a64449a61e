/*
 * Keeps the invoice grid of a trip reimbursement bill in step when trip rows or expense rows are
 * deleted. Before a delete, it gathers the order numbers of the affected expense rows and looks
 * them up in er_planebill. It keeps each ticket number joined with its order type in a per-thread
 * set. After the delete, it removes every invoice row whose invoiceno joined with ordertype is in
 * that set, then clears the set. Which rows are read depends on billkind and on which grid the
 * delete came from.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IMobileView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 *  商旅报销单据-发票列表插件
 *
 */
public class TripBusinessTravelInvoicePlugin extends AbsDeleteServiceFeeFormPlugin {
    //Thread级别的临时变量，暂时存放待删除发票的票号与订单类型。
    private static ThreadLocal<Set> invoiceNums=new ThreadLocal<>();

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        String kind=(String) this.getModel().getValue("billkind");
        boolean isMob=this.getView()instanceof IMobileView;
        Set<String> orderNumAndType=null;
        DynamicObjectCollection tripCollection=getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // With billkind "0", a tripentry delete covers every expense row under each deleted trip
        // row.
        if("0".equalsIgnoreCase(kind)&& "tripentry".equalsIgnoreCase(entryName)) {
           orderNumAndType = this.getInvoicePlaneOrders(tripCollection, e.getRowIndexs());
        }
        //差旅费报销单删除费用分录行时，需要删除发票的关联信息。
        else if("0".equalsIgnoreCase(kind)&& "entryentity".equalsIgnoreCase(entryName))
        {
            // With billkind "0", the expense rows belong to the trip row currently selected in
            // tripentry, so the event's row indexes are read against that trip row's collection.
            DynamicObjectCollection entryEntitys = tripCollection.get(this.getModel().getEntryCurrentRowIndex("tripentry")).getDynamicObjectCollection("entryentity");
            List orders=new ArrayList(1);
            for(int i:e.getRowIndexs()) {
                orders.add(entryEntitys.get(i).getString("ordernum"));
            }
            orderNumAndType=getBusinessTravelInvoiceNums(orders);

        }
        else if("1".equalsIgnoreCase(kind)&&"entryentity".equalsIgnoreCase(entryName)){
            // With billkind "1", all expense rows are read from the first trip row.
            DynamicObjectCollection entryEntitys= tripCollection.get(0).getDynamicObjectCollection("entryentity");
            int[] rows=e.getRowIndexs();
            List orders=new ArrayList(rows.length);
            for ( int row : rows) {
                DynamicObject m= entryEntitys.get(row);
                //跳过订单号为空的分录行
                if (StringUtils.isNotBlank(m.getString("ordernum"))) {
                    orders.add(m.getString("ordernum"));
                }
            }
            orderNumAndType=getBusinessTravelInvoiceNums(orders);

        }
        // The set is stored only when one of the three cases matched. Other deletes leave the
        // thread value as it was.
        if(null!=orderNumAndType){
            invoiceNums.set(orderNumAndType);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        String kind=(String) this.getModel().getValue("billkind");
        // Any invoice row delete refreshes the invoice label, whatever the billkind.
        if(StringUtils.equals(entryName,"invoiceentry")){
            InvoiceUtils.updateInvoiceLabel(this.getView());
        }
        if( ("0".equalsIgnoreCase(kind)&& ("tripentry".equalsIgnoreCase(entryName)||"entryentity".equalsIgnoreCase(entryName)))
                || ("1".equalsIgnoreCase(kind)&&"entryentity".equalsIgnoreCase(entryName))
        ) {
            // A missing or empty set means no linked tickets, so the thread value is cleared and
            // no invoice rows are touched.
            if(invoiceNums.get()==null||invoiceNums.get().size()==0){
                invoiceNums.remove();
                return;
            }
            DynamicObjectCollection invoiceEntry=this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            Set<Integer> deleteInvoice=new HashSet<>(4);
            for(int i=0;i<invoiceEntry.size();i++){
                DynamicObject invoice= invoiceEntry.get(i);
                // Keys use the same join as getBusinessTravelInvoiceNums. For example, an invoice
                // with invoiceno 7841 and ordertype A matches the key 7841A, built from a plane
                // order with ticketnum 7841 and ordertype A.
                if(invoiceNums.get().contains(invoice.getString("invoiceno")+invoice.getString("ordertype"))){
                    deleteInvoice.add(i);
                }
            }
            // The set is cleared before the delete below, so it does not carry into the next
            // delete handled on this thread.
            invoiceNums.remove();
            if(deleteInvoice.size()>0){
                // The allowdeleteinvoice flag sits in the page cache only for the span of this
                // deleteEntryRows call.
                this.getView().getPageCache().put("allowdeleteinvoice","true");
                this.getModel().deleteEntryRows("invoiceentry", deleteInvoice.stream().mapToInt(m->m).toArray());
                this.getView().getPageCache().remove("allowdeleteinvoice");
            }
        }
    }


    //获取所删行程下机票订单对应的票号与订单类型
    private Set<String> getInvoicePlaneOrders( DynamicObjectCollection tripCollection,int[] tripEntryIndexs){
        List<String> list=new ArrayList(4);
        for (int index : tripEntryIndexs) {
            // Blank order numbers are filtered out here, and the numbers from all deleted trip
            // rows are merged into one list for a single lookup.
            DynamicObjectCollection entryCollection=tripCollection.get(index).getDynamicObjectCollection("entryentity");
           //过滤掉订单号为空的分录行
            List orders= (List) entryCollection.stream()
                    .filter(m ->StringUtils.isNotBlank(m.getString("ordernum")))
                    .map(n ->n.getString("ordernum")).collect(Collectors.toList());
            list.addAll(orders);

        }
        return getBusinessTravelInvoiceNums(list);
    }

    /**
     *  根据商旅订单单号查看 表里的发票号码和单号类型。
     */
    private Set<String> getBusinessTravelInvoiceNums(List<String> list){
        Set<String> orderNumAndTypes=new HashSet<>(2);
        // All order numbers go into one in-query. Ticket number and order type are joined with no
        // separator, matching how the invoice side builds its key.
        DynamicObjectCollection delOrders = QueryServiceHelper.query("er_planebill", "ticketnum, ordertype", new QFilter[]{new QFilter("ordernum", "in", list)});
        for (DynamicObject planeBill : delOrders) {
            orderNumAndTypes.add(planeBill.getString("ticketnum")+planeBill.getString("ordertype"));
        }
        return orderNumAndTypes;
    }

}
