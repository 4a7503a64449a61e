/*
 * Finds the vouchers generated downstream from the given bills through the BOTP tracker and opens
 * them in a way that depends on how many there are.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.common.ShowPageUtils;

/**
 * 联查凭证
 */
public class VoucherUtil {

    private static final String VOUCHER = "gl_voucher";

    private VoucherUtil() {
    }

    /**
     * Opens the vouchers generated from the bills: one voucher opens in view mode, several open as
     * a voucher list, none gives a tip.
     *
     * @param billIds  单据id
     * @param billType 单据标识
     * @param view     当前页面
     */
    public static void findVoucher(Set<Long> billIds, String billType, IFormView view) {
        Set<Long> voucherIds = new HashSet<>();
        // A null set, an empty set, or a set containing a null id skips the lookup and ends in the
        // tip.
        if (billIds != null && !billIds.isEmpty() && !billIds.contains(null)) {
            // The tracker returns downstream ids per target entity; only the gl_voucher ids are
            // kept.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(billType,
                    billIds.toArray(new Long[0]));
            if (targetBills != null && targetBills.get(VOUCHER) != null) {
                voucherIds.addAll(targetBills.get(VOUCHER));
            }
        }
        if (voucherIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("单据没有关联的凭证。", "VoucherUtil_0", "fi-er-business", new Object[0]));
            return;
        }
        // Exactly one voucher opens directly in its own form.
        if (voucherIds.size() == 1) {
            ShowPageUtils.openLinkedForm(voucherIds.iterator().next(), VOUCHER, view);
            return;
        }
        // Two or more vouchers open as a gl_voucher list in a new main tab, filtered to these ids.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(VOUCHER);
        parameter.setFormId("bos_list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("id", "in", voucherIds));
        parameter.setListFilterParameter(filterParameter);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
