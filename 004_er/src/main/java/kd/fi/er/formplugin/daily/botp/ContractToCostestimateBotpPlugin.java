/*
 * Push-down hook that runs after links are built and walks each target expense line. For each line
 * it marks the parent bill's relatedbiz as "biztype_contract". For every link row it then loads
 * the linked contract bill by id and copies the bill number of that contract's first project entry
 * into the line's entryprojectno.
 */
package kd.fi.er.formplugin.daily.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractToCostestimateBotpPlugin extends AbstractToReimburseBotpPlugin{
    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e){
        super.afterCreateLink(e);
        String id="expenseentryentity";
        // Rows are looked up by entry key rather than bill key, so a bill with several lines has
        // relatedbiz set once per line, always to the same value.
        ExtendedDataEntity[]  expenseRows=e.getTargetExtDataEntitySet().FindByEntityKey(id);
       for(ExtendedDataEntity expenseRow:expenseRows){
           DynamicObject bill=(DynamicObject)expenseRow.getDataEntity().getParent();
           bill.set("relatedbiz","biztype_contract");

           DynamicObjectCollection linkRows= expenseRow.getDataEntity().getDynamicObjectCollection("expenseentryentity_lk");
           for(DynamicObject linkRow:linkRows){
               // The link row's source id is used as the contract bill's primary key when loading
               // it.
               Long sourceId=linkRow.getLong("expenseentryentity_lk_sid");
               DynamicObject dynamicObjects= BusinessDataServiceHelper.loadSingle("er_contractbill", "projectentryentity.projectbillno",new QFilter[]{
                       new QFilter("id","=",sourceId)});
               // The first project entry's bill number is written to this expense line.
               // A later link row overwrites what an earlier one set.
               if(dynamicObjects.getDynamicObjectCollection("projectentryentity").size()>0){
                   DynamicObject dynamicObject=dynamicObjects.getDynamicObjectCollection("projectentryentity").get(0);
                   expenseRow.getDataEntity().set("entryprojectno",dynamicObject.getString("projectbillno"));
               }

           }

       }
    }
}
