/*
 * Loads the expense-to-rate-type mappings that an organisation may use for a given bill type and
 * logs what was found.
 */
package kd.fi.er.business.invoicecloud.v2.expenserange;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

public class MappingItemUtils {
    private static final Log log = LogFactory.getLog(MappingItemUtils.class);

    /**
     * 根据类型获取当前可用映射关系
     *
     * @param itemType {@link MappingItemWithOrgInvoiceServiceImp.BillType 单据类型}
     * @param orgId 组织id
     * @param selectFields 需要查询的字段
     * @return result
     */
    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType,
        Long orgId, String selectFields) {
        String type = itemType.getType();
        // Only mappings whose billtype equals the enum's type, with status "C" and enable "1",
        // qualify; the base data filter then narrows them to records usable by orgId.
        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", type, "C", "1");
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_rel_expense_ratetype", orgId));
        // Sorted by ctrlstrategy descending, so the first element carries the highest value.
        String order = "ctrlstrategy desc";
        DynamicObject[] entryArray =
            BusinessDataServiceHelper.load("er_rel_expense_ratetype", selectFields, new QFilter[] {queryFilter},
                order);
        String format = ResManager.loadKDString(
            "当前获取映射信息的公司id : %1$s， 当前查询语句条件：%2$s ， 查询结果： %3$s", "MappingItemUtils_1",
            "fi-er-business", new Object[0]);
        // Arrays.asList wraps the loaded array in a fixed-size list: set works, but add or remove
        // throws UnsupportedOperationException.
        List<DynamicObject> result = Arrays.asList(entryArray);
        // Logs the org id, the filter and the loaded rows through their toString values.
        log.info(String.format(format, orgId, queryFilter, result));
        return result;
    }

}
