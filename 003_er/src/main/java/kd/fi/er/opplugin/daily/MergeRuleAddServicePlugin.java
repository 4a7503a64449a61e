/*
 * Validates merge rule configurations when they are saved. All fields are loaded, and then a
 * validator checks each rule in turn. Its number must not be empty, and no other er_mergerulecfg
 * record may share its number, its name or its billtype. Each rule gets at most one error, from
 * the first check that fails, in that order.
 */
package kd.fi.er.opplugin.daily;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description  单据合并规则
 */
public class MergeRuleAddServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta );
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RuleSaveValidate());
    }

    /**
     * Each rule costs up to three queries against er_mergerulecfg, one per uniqueness check, and
     * fewer once a check fails.
     */
    static class RuleSaveValidate extends AbstractValidator {

        @Override
        public void validate() {
            for (final ExtendedDataEntity extendedDataEntity: this.getDataEntities()) {
                final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                final String number = dataEntity.getString( "number" );
                final String billtype = dataEntity.getString( "billtype" );
                final String name = dataEntity.getString( "name" );
                if (StringUtils.isEmpty( number )) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"编码\"不能为空。", "MergeRuleAddServicePlugin_0", "fi-er-opplugin"));
                    // The continue skips this rule's remaining checks after its first error and
                    // moves on to the next rule in the same save.
                    continue;
                }
                QFilter numberList = new QFilter("number", "=", number);
                // Excluding the rule's own id lets an existing rule be saved again without
                // matching its stored copy; all three queries reuse this filter.
                final QFilter pkId = new QFilter("id", "!=", dataEntity.getPkValue());
                // Only the row count matters; the selected columns are never read.
                DynamicObjectCollection er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList,pkId});
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"编码\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_1", "fi-er-opplugin"));
                    continue;
                }

                // numberList is reused for the name filter, and the same pkId exclusion applies.
                numberList = new QFilter("name", "=", name);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList,pkId});
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"名称\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_2", "fi-er-opplugin"));
                    continue;
                }


                // billtype must be unique as well, so at most one other stored rule may carry a
                // given bill type.
                numberList = new QFilter("billtype", "=", billtype);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{numberList,pkId});
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"单据类型\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_3", "fi-er-opplugin"));
                    continue;
                }
            }
        }
    }
}
