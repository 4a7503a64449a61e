/*
 * Checks and completes the saving of a trip type record. Before a Save operation,
 * validateDefalutDataIsOnlyOne queries the same entity for other records flagged default under the
 * same create org. A match cancels the save and shows a tip listing their numbers. After a save
 * operation succeeds, the form closes itself, so a failed or cancelled save leaves it open for
 * correction.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 出差类型编辑面板
 */
public class TripTypeEdit extends AbstractBasePlugIn {

    /**
     * Field key of the default flag. It is read from the form's data entity and is also a column
     * in the duplicate-default query, so both uses must name the same field.
     */
    private static final String IS_DEFAULT = "default";
    private static final String CREATEORG = "createorg";

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            // 操作结果
            IOperationResult result = afterDoOperationEventArgs.getOperationResult();
            // 保存成功时
            if (result.isSuccess()) {
                // Closing only on success keeps the form open after validation errors or after a
                // cancel from beforeDoOperation.
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object op = args.getSource();
        // Only a Save operation source is checked. Setting cancel stops the save when another
        // default record exists for the org.
        if (op instanceof Save) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The current primary key goes along so that the query can exclude this record.
            if (!validateDefalutDataIsOnlyOne(dataEntity.getDynamicObject(CREATEORG), dataEntity.getPkValue())) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("".equalsIgnoreCase(propName)) {
            this.getView().showMessage(ResManager.loadKDString("是否保存修改项", "TripTypeEdit_0", "fi-er-formplugin", new Object[0]));
        }

    }

    /*
     * 校验同一使用组织下，默认出差类型只能有一项。可以增加其他的非默认类型
     * */
    protected boolean validateDefalutDataIsOnlyOne(Object org, Object currentPk) {
        boolean isALLow = true;
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 仅默认类型需要校验
        if (dataEntity.getBoolean(IS_DEFAULT)) {
            Object creatOrgId = ErCommonUtils.getPk(org);
            // When no id can be taken from the create org, the current user's company is used
            // instead, so a record without an org is still compared against that company's
            // defaults.
            if (creatOrgId == null) {
                creatOrgId = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
            }
            QFilter tripTypeFilter = new QFilter(CREATEORG, "=", creatOrgId);
            tripTypeFilter = tripTypeFilter.and(IS_DEFAULT, "=", true);
            // Excluding the record's own id means re-saving the existing default record does not
            // count as a duplicate.
            tripTypeFilter = tripTypeFilter.and("id", "!=", currentPk);
            DynamicObject[] types = BusinessDataServiceHelper.load(this.getView().getEntityId(),
                    "id,number,createorg,default", new QFilter[] {tripTypeFilter});
            if (types.length > 0) {
                // All matches share the create org used in the filter, so the first match's org
                // name stands for every match.
                String orgName = types[0].getDynamicObject(CREATEORG).getString("name");
                // Blank numbers are dropped. For example, matches numbered T01 and T02 give
                // T01,T02 followed by the full stop, while T01 and an empty number give only T01.
                List<String> numberList = Arrays.asList(types).stream().filter(type -> {
                    return StringUtils.isNotEmpty(type.getString("number"));
                }).map(type -> {
                    return type.getString("number");
                }).collect(Collectors.toList());
                this.getView().showTipNotification(String.format("%1$s%2$s%3$s", orgName,
                        ResManager.loadKDString("已存在默认的出差类型，其编码值为", "TripTypeEdit_1", "fi-er-formplugin", new Object[0]),
                        StringUtils.join(numberList, ",") + "。"));
                // Returning false makes beforeDoOperation cancel the save.
                isALLow = false;
            }

        }
        return isALLow;
    }
}
