/*
 * Validates accommodation and vehicle trip standard records before they are saved, adding error
 * messages to each failing bill instead of stopping the save. validate runs three checks on each
 * bill in a fixed order: required entry fields, then checkReimburseLevel, then a name-uniqueness
 * query. The accommodation branch of checkReimburseLevel depends on that order, because it
 * dereferences each row's currency, area and standard type, which checkMustInput has already
 * confirmed are set. The duplicate checks compare against other stored records by leaving out the
 * bill's own primary key, and the data-access object is chosen from the entity name.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.tripstd.model.TripStandardDetail;

/**
 * @Description 差旅标准保存校验
 */
public class TripStandardSaveValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(TripStandardSaveValidator.class);

    @Override
    public void validate() {
        // Checks every bill in the batch; a bill that fails the required-field check gets no
        // further checks, and the bills after it are still validated.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntities){
            // The entity type name decides which branch of the duplicate checks runs; other names
            // get no name-uniqueness query and no reimbursement-level comparison.
            String entityNumber = dataEntity.getDataEntity().getDataEntityType().getName();
        	// The failing bill keeps the messages checkMustInput added; continuing here skips
        	// the reimbursement-level and name checks for it.
        	if (!checkMustInput(dataEntity)) {
        		continue;
        	}
            // 校验报销级别，同一组织下同一类型报销级别不能重复
            this.checkReimburseLevel(dataEntity,entityNumber);
            DynamicObject tripStandard = dataEntity.getDataEntity();
            String standardName = tripStandard.getString("name");
            if (standardName == null) {
            	addErrorMessage(dataEntity, ResManager.loadKDString("\u540d\u79f0\u5fc5\u586b", "TripStandardSaveValidator_0",
                            "fi-er-opplugin", new Object[0]));
            	continue;
            } else {
            	// 根据组织加名称进行过滤查询交通工具或住宿标准
            	DynamicObject createOrg = (DynamicObject) dataEntity.getValue("createorg");
            	if (createOrg == null) {
            		addErrorMessage(dataEntity, ResManager.loadKDString("\u521b\u5efa\u7ec4\u7ec7\u4fe1\u606f\u83b7\u53d6\u5931\u8d25", "TripStandardSaveValidator_1",
            				"fi-er-opplugin", new Object[0]));
            		continue;
            	} else {
            	    DynamicObjectCollection bills = null;
                    if ("er_tripstand_accmodation".equals(entityNumber)) {
                        QFilter filter = new QFilter("name", "=",standardName);
                        // Leaving out the bill's own id lets an existing record be saved again
                        // without matching itself as a duplicate.
                        filter.and(new QFilter("id", "!=",dataEntity.getBillPkId()));
                        // The base-data filter limits the name search to records the creating
                        // organization can see; when the helper gives null, the name is matched
                        // across all records of the type.
                        QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstand_accmodation", createOrg.getLong("id"));
                        if(null!=baseDataProFilter)
                            filter.and(baseDataProFilter);
                        bills = QueryServiceHelper.query("er_tripstand_accmodation", "id", new QFilter[]{filter});
                    } else if("er_tripstandard_vehicle".equals(entityNumber)){
                        QFilter filter = new QFilter("name", "=",standardName);
                        filter.and(new QFilter("id", "!=",dataEntity.getBillPkId()));
                        QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripstandard_vehicle", createOrg.getLong("id"));
                        if(null!=baseDataProFilter)
                            filter.and(baseDataProFilter);
                        bills = QueryServiceHelper.query("er_tripstandard_vehicle", "id", new QFilter[]{filter});
                    }
                    // One match is enough to reject the name; bills stays null for other entity
                    // types, so they skip this check.
                    if (bills != null && bills.size() > 0)
                        addErrorMessage(dataEntity, ResManager.loadKDString("\u540c\u4e00\u7ec4\u7ec7\u4e0b\u540d\u79f0\u4e0d\u80fd\u91cd\u590d\u3002", "TripStandardSaveValidator_2",
                                "fi-er-opplugin", new Object[0]));
            	}
            }
        }
    }

    /**
     * 校验必填
     * @param dataEntity
     */
    private boolean checkMustInput(ExtendedDataEntity dataEntity) {
    	// Starts true and is only ever cleared, so the caller gets false if any row is missing any
    	// field.
    	boolean result = true;
    	DataEntityPropertyCollection tripStandardProperties = dataEntity.getDataEntity().getDynamicObjectType().getProperties();
    	// Entity types without an entry collection have nothing to check here and pass.
    	if (!tripStandardProperties.containsKey("entryentity")) {
    		return result;
    	}
    	DynamicObject tripStandard = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = tripStandard.getDynamicObjectCollection("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
        	// Checks every row and every field without stopping, so one row missing all three
        	// fields adds three messages and two such rows add six; an empty collection passes.
        	for (int i = 0; i < entryEntity.size(); i++) {
        		DynamicObject v = entryEntity.get(i);
        		Object tripstandardtype = v.get("tripstandardtype");
        		if (tripstandardtype == null) {
        			addErrorMessage(dataEntity, ResManager.loadKDString("\u6807\u51c6\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a", "TripStandardSaveValidator_3",
                            "fi-er-opplugin", new Object[0]));
        			result = false;
        		}
        		Object triparea = v.get("triparea");
        		if (triparea == null) {
        			addErrorMessage(dataEntity, ResManager.loadKDString("\u51fa\u5dee\u5730\u57df\u4e0d\u80fd\u4e3a\u7a7a", "TripStandardSaveValidator_4",
                            "fi-er-opplugin", new Object[0]));
        			result = false;
        		}
        		Object currency = v.get("currency");
        		if (currency == null) {
        			addErrorMessage(dataEntity, ResManager.loadKDString("\u5e01\u522b\u4e0d\u80fd\u4e3a\u7a7a", "TripStandardSaveValidator_5",
                            "fi-er-opplugin", new Object[0]));
        			result = false;
        		}
        	}
        }
        return result;
    }

    /**
     * 校验报销级别，同一组织下同一类型报销级别不能重复
     *
     * @param dataEntity
     */
    private void checkReimburseLevel(ExtendedDataEntity dataEntity,String entityNumber) {
        // 取报销级别所有主键
        DynamicObject tripStandard = dataEntity.getDataEntity();
        DynamicObjectCollection coll = tripStandard.getDynamicObjectCollection("reimburselevel");
        // Collects the primary keys of the selected reimbursement levels, which are the values
        // compared against other records below.
        List<Object> pkIds = coll.stream().map(v -> {
            return v.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toList());

        IErDao erDao = ErDaoFactory.getInstance(entityNumber);

        DynamicObject createOrg = (DynamicObject)dataEntity.getValue("createorg");
        if (createOrg == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("\u521b\u5efa\u7ec4\u7ec7\u4fe1\u606f\u83b7\u53d6\u5931\u8d25", "TripStandardSaveValidator_1",
                    "fi-er-opplugin", new Object[0]));
            return;
        }

        // Both branches share this base filter: any other record with the same creating
        // organization. The accommodation queries each work on a copy of it, so the logged filter
        // holds only these two conditions there.
        QFilter qFilter =new QFilter("id", "!=", dataEntity.getBillPkId());
        qFilter = qFilter.and(new QFilter("createorg", "=", createOrg.getPkValue()));

        // 交通工具标准根据创建组织、报销级别、标准类型过滤，不能重复

        if("er_tripstandard_vehicle".equalsIgnoreCase(entityNumber)){
            qFilter = qFilter.and(new QFilter("standardtype", "=", dataEntity.getValue("standardtype")));
            // The in condition matches when any level overlaps: if this record has levels A and B
            // and another record of the same organization and standard type has B, the save is
            // rejected.
            qFilter = qFilter.and(new QFilter("reimburselevel.fbasedataid_id", "in", pkIds));
            if(erDao.isExist(qFilter)){
                addErrorMessage(dataEntity, ResManager.loadKDString("\u540c\u4e00\u516c\u53f8\u62a5\u9500\u7ea7\u522b\uff0c\u6807\u51c6\u7c7b\u578b\u4e0d\u80fd\u91cd\u590d\u3002", "TripStandardSaveValidator_6",
                        "fi-er-opplugin", new Object[0]));
            }

        }else if("er_tripstand_accmodation".equalsIgnoreCase(entityNumber)){

            DynamicObjectCollection entryEntity = tripStandard.getDynamicObjectCollection("entryentity");
            // Each row becomes a detail made of its currency, area and standard type keys. If the
            // set ends up smaller than the row count, it treated two rows as equal, so a
            // combination repeats within this record.
            Set<TripStandardDetail> details= Sets.newHashSet();
            for(DynamicObject entry: entryEntity){

                TripStandardDetail detail = new TripStandardDetail();
                detail.setCurrency(((DynamicObject)entry.get("currency")).getPkValue().toString());
                detail.setTripArea(((DynamicObject)entry.get("triparea")).getPkValue().toString());
                detail.setTripstandardtype(((DynamicObject)entry.get("tripstandardtype")).getPkValue().toString());
                details.add(detail);
            }

            if(details.size()< entryEntity.size()){
                addErrorMessage(dataEntity, ResManager.loadKDString("\u5206\u5f55\u51fa\u5dee\u5730\u57df\uff0c\u6807\u51c6\u7c7b\u578b\uff0c\u5e01\u522b\u5fc5\u987b\u552f\u4e00", "TripStandardSaveValidator_7",
                        "fi-er-opplugin", new Object[0]));
            }

            // 发现一条重复即停止所有报销级别的校验
            pkIdLoop:
            for(Object pkId : pkIds){

                for(DynamicObject entry: entryEntity){
                    // Copying keeps each query to the base filter plus this pair's four
                    // conditions, so conditions from earlier pairs are not carried forward.
                    QFilter lastQFilter = qFilter.copy().and("reimburselevel.fbasedataid_id", "=", pkId)
                            .and("entryentity.tripstandardtype", "=", ((DynamicObject)entry.get("tripstandardtype")).getPkValue())
                            .and("entryentity.triparea", "=", ((DynamicObject)entry.get("triparea")).getPkValue())
                            .and("entryentity.currency", "=", ((DynamicObject)entry.get("currency")).getPkValue());
                    if (erDao.isExist(lastQFilter)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("\u540c\u4e00\u516c\u53f8\u62a5\u9500\u7ea7\u522b\uff0c\u51fa\u5dee\u5730\u57df\uff0c\u6807\u51c6\u7c7b\u578b\uff0c\u5e01\u522b\u5fc5\u987b\u552f\u4e00\u3002", "TripStandardSaveValidator_8",
                                "fi-er-opplugin", new Object[0]));
                        break pkIdLoop;
                    }
                }
            }


        }

        // Serializing the filter can throw IOException; it is caught and only logged, so logging
        // never fails validation.
        try {
            logger.info("\u5dee\u65c5\u6807\u51c6\u4fdd\u5b58\u6821\u9a8c\uff0c\u67e5\u8be2\u6761\u4ef6\uff1a" + JSONUtils.toString(qFilter));
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
    }


}
