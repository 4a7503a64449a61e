/*
 * Adds a standard-type condition to the filter used when picking a business item, taking the value
 * from the data model's current standard-type field.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;

public class ReimburseUpAppQfilterUtil {


    /**
     * 设置事由的过滤条件
     *
     * @param dataModel            数据模型
     * @param qFilter              选择事由原始过滤条件
     * @param reimbursetypeQfilter 费用类型带过来的过滤条件，用于判断or查询
     * @return
     */
    public static QFilter setBizitemFilter(IDataModel dataModel, QFilter qFilter, QFilter reimbursetypeQfilter) {
        // Nothing is added when the model has no standard-type property; the condition is ANDed
        // onto the returned filter only when no reimbursement-type filter is passed.
        if (dataModel.getProperty(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()) != null) {
            Object bizitem = ErCommonUtils.getPk(dataModel.getValue(BillSettingControlFieldEnum.STANDARD_TYPE.getValue()));
            QFilter qFi = new QFilter(BillSettingControlFieldEnum.STANDARD_TYPE.getValue(), "=", bizitem);
            if (reimbursetypeQfilter != null) {
                reimbursetypeQfilter = reimbursetypeQfilter.or(qFi);
            } else {
                qFilter = qFilter.and(qFi);
            }
        }
        return qFilter;
    }

}
