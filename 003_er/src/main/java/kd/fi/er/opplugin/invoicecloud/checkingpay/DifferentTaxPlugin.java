/*
 * Computes the differenttax field on each bill before the operation transaction, from type-4
 * invoice entries and the bill's settlement entries. Operation types 1, 5 and 3 compare the type-4
 * invoice total with the actentryamount of all entries; types 2, 4 and 6 compare it with that of
 * SERVICE entries only. In either case a match sets differenttax to the type-4 offset sum minus
 * the matching entries' taxamount. Any other operation type, or a mismatch, leaves it at zero.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 类描述：
 * <br/>
 * 差额税额计算插件
 *
 */
public class DifferentTaxPlugin extends AbstractOperationServicePlugIn {

    private static final String ENTRYENTITY = "entryentity";
    private static final String INVOICEENTRY = "invoiceentry";
    private static final String OPERATIONTYPE = "operationtype";

    /**
     * Preloads the operation type, the target field and the dotted entry subfields that the sums
     * below read.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add(OPERATIONTYPE);
        list.add("differenttax");
        list.add("entryentity.serviceitem");
        list.add("entryentity.actentryamount");
        list.add("entryentity.taxamount");
        list.add("invoiceentry.invoicetype");
        list.add("invoiceentry.offsetamount");
        list.add("invoiceentry.totalamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject d : e.getDataEntities()) {
            Set<String> invoiceTypes = Collections.singleton("4");//发票分录选择了专票
            // Starts at zero and is written back on every bill, so an unmatched type or unequal
            // totals overwrite any earlier value with zero.
            BigDecimal differenttax = BigDecimal.ZERO;
            // In this group the type-4 invoice total must equal the actentryamount of all entry
            // rows, and the offset sum covers the type-4 rows too. For example, a type-4 total of
            // 1000, actentryamount 1000, type-4 offset 60 and taxamount 54 gives 6.
            if (Arrays.asList("1", "5", "3").contains(d.getString(OPERATIONTYPE))) {
                BigDecimal totalAmount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m->invoiceTypes.contains(m.getString("invoicetype"))), "totalamount");
                BigDecimal offsetamount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m->invoiceTypes.contains(m.getString("invoicetype"))), "offsetamount");
                BigDecimal actentryamount = getSumAmount(d, ENTRYENTITY, "actentryamount");
                if (totalAmount.compareTo(actentryamount) == 0) {
                    BigDecimal taxamount = getSumAmount(d, ENTRYENTITY, "taxamount");
                    differenttax = offsetamount.subtract(taxamount);
                }
            } else if(Arrays.asList("2", "4", "6").contains(d.getString(OPERATIONTYPE))) {
                BigDecimal totalAmount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m->invoiceTypes.contains(m.getString("invoicetype"))), "totalamount");
                BigDecimal offsetamount = getSumAmount(d.getDynamicObjectCollection(INVOICEENTRY).stream().filter(m->invoiceTypes.contains(m.getString("invoicetype"))), "offsetamount");
                Stream<DynamicObject> serviceStream = d.getDynamicObjectCollection(ENTRYENTITY).stream().filter(m->"SERVICE".equals(m.getString("serviceitem")));
                BigDecimal serviceAmount = getSumAmount(serviceStream, "actentryamount");
                if (totalAmount.compareTo(serviceAmount) == 0) {
                    // A fresh filtered stream is built here because the sum above consumed
                    // serviceStream, and a Java stream cannot be reused.
                    BigDecimal taxamount = getSumAmount(d.getDynamicObjectCollection(ENTRYENTITY).stream().filter(m->"SERVICE".equals(m.getString("serviceitem"))), "taxamount");
                    differenttax = offsetamount.subtract(taxamount);
                }
            }
            d.set("differenttax",differenttax);
        }
    }

    /**
     * Sums a field over every row of the named entry collection, skipping null values; an empty
     * collection returns zero.
     */
    private BigDecimal getSumAmount(DynamicObject d,String entryName,String field) {
        return d.getDynamicObjectCollection(entryName).stream().filter(m->m.getBigDecimal(field) != null).map(n->n.getBigDecimal(field)).reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Same null-skipping sum over an already filtered stream, which this call consumes.
     */
    private BigDecimal getSumAmount(Stream<DynamicObject> stream,String field) {
        return stream.filter(m->m.getBigDecimal(field) != null).map(n->n.getBigDecimal(field)).reduce(BigDecimal.ZERO,BigDecimal::add);
    }
}
