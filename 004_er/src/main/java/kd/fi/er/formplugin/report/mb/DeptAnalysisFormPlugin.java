/*
 * Limits and defaults the mobile report's "org" field to the departments the current user is in
 * charge of, and fills "currency" from that department's base currency. getMangedOrgs queries the
 * current user's "bos_user" entries flagged isincharge = "1". It puts main-job departments at the
 * front and part-job ones at the back, and returns -996 alone when none are found. The org picker
 * receives this list both as the custom parameter "range" and, for list pickers, as an "id in"
 * filter. When a new form opens with org empty, the first department in the list is set as org.
 */
package kd.fi.er.formplugin.report.mb;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

public class DeptAnalysisFormPlugin extends AbstractMobFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgEdit = getControl("org");
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(event -> {
                // The list is rebuilt each time the picker opens, so it reflects the user's
                // assignments at that moment.
                LinkedList<Long> mangedOrgs = getMangedOrgs();
                event.getFormShowParameter().setCustomParam("range", mangedOrgs);
                // The id filter is added only when the picker is a list; other show parameters
                // receive just the "range" custom parameter.
                if (event.getFormShowParameter() instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", mangedOrgs));
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initOrg();
    }

    private void initOrg() {
        Object value = this.getModel().getValue("org");
        // Only a collection value is handled, and only an empty one is defaulted, so a preset org
        // is never overwritten.
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgColl = (DynamicObjectCollection)value;
            if (orgColl.isEmpty()) {
                LinkedList<Long> lstUsrMngedDpts = getMangedOrgs();
                // The -996 marker means no department was found, so nothing is defaulted;
                // otherwise the head of the list wins. For example, a list of [20, 35] with 20 as
                // the main job sets org to 20.
                if (!lstUsrMngedDpts.isEmpty() && lstUsrMngedDpts.get(0).longValue() != -996L) {
                    Long deptId = lstUsrMngedDpts.get(0);
                    getModel().setValue("org", new Object[] {deptId});
                    // 获取报销公司
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
                    // 获取核算组织
                    Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(deptId);
                    // 获取本位币信息
                    Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
                    // Currency is set only for a non-null, nonzero id, so a failed lookup leaves
                    // the field as it was.
                    if ((currencyId != null) && (!(currencyId.longValue() == 0))) {
                        getModel().setValue("currency", currencyId);
                    }
                }
            }
        }
    }

    private LinkedList<Long> getMangedOrgs() {
        LinkedList<Long> lstUsrMngedDpts = Lists.newLinkedList();
        long curUserId = RequestContext.get().getCurrUserId();
        ORM orgORM = ORM.create();
        QFilter f1 = new QFilter("id", "=", curUserId);
        QFilter f2 = new QFilter("entryentity.isincharge", "=", "1");
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = orgORM.queryDataSet(UserServiceHelper.class.getName(), "bos_user",
            "entryentity.dpt.id,entryentity.ispartjob", new QFilter[] {f1, f2})) {
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long org = row.getLong("entryentity.dpt.id");
                if (org != null) {
                    // addFirst puts main-job departments at the front, and among several of them
                    // the last one read ends up first. For example, rows (10 main), (11 part-job)
                    // and (12 main) give [12, 10, 11].
                    if (!row.getBoolean("entryentity.ispartjob")) {
                        lstUsrMngedDpts.addFirst(org);
                    } else {
                        lstUsrMngedDpts.add(org);
                    }
                }
            }
        }
        // Callers can always read element 0, and the picker filter then matches only id -996
        // rather than getting an empty list.
        if (lstUsrMngedDpts.isEmpty()) {
            lstUsrMngedDpts.add(-996L);
        }
        return lstUsrMngedDpts;
    }

}
