/*
 * Validates the saving of standard records whose standard type names a set of dimension fields by
 * number. Each dimension must exist as a property on the record and be filled in. The combo titles
 * and basedata Chinese names are joined into the record's "dimension" text, with reimburselevel
 * left out. When no error was found, other er_standard records with the same reimburselevel,
 * currency, expense item and standard type are queried. A duplicate error is raised if one with a
 * different id matches on every dimension and on createorg.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class StandardSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Loads the standard type's dimension entry down to each basedata number. Those numbers
        // are used as property keys on the record.
        e.getFieldKeys().add("stardardtype");
        e.getFieldKeys().add("stardardtype.dimension");
        e.getFieldKeys().add("stardardtype.dimension.fbasedataid");
        e.getFieldKeys().add("stardardtype.dimension.fbasedataid.number");

    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new StandardSaveValidate());
    }


    /**
     * 校验
     */
    static class StandardSaveValidate extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject feeStandSetting = dataEntity.getDataEntity();
                DynamicObject stardardtype = feeStandSetting.getDynamicObject("stardardtype");

                if (stardardtype != null) {
                    DynamicObjectCollection objectCollection = stardardtype.getDynamicObjectCollection("dimension");
                    StringBuilder selfDimension = new StringBuilder();
                    boolean entityValid = true;
                    // With an empty dimension list, no text is built and the duplicate check
                    // compares only createorg.
                    if (!objectCollection.isEmpty()) {
                        // Each dimension's basedata number doubles as the key of a property on
                        // this record.
                        List<String> dimensionNumber = objectCollection.stream().map(row -> row.getDynamicObject("fbasedataid")).map(fb -> fb.getString("number")).collect(Collectors.toList());
                        DataEntityPropertyCollection properties = feeStandSetting.getDynamicObjectType().getProperties();

                        for (String dimensionKey : dimensionNumber) {
                            // A dimension number with no matching property is reported, and it
                            // also disables the duplicate check.
                            IDataEntityProperty iDataEntityProperty = properties.get(dimensionKey);

                            if (iDataEntityProperty == null) {
                                String errorMessage = ResManager.loadKDString("标准对应的维度没有在元数据中设置。", "StandardSaveOp_0", "fi-er-opplugin", new Object[0]);
                                this.addErrorMessage(dataEntity, errorMessage);
                                entityValid = false;
                            } else {
                                Object value = feeStandSetting.get(dimensionKey);
                                // The Chinese display name is used to name the missing field in
                                // the message.
                                String zh_cn = iDataEntityProperty.getDisplayName().get("zh_CN");
                                if (value == null) {
                                    String errorMessage = String.format(ResManager.loadKDString("%1$s没有填写。", "StandardSaveOp_1", "fi-er-opplugin", new Object[0]), zh_cn);
                                    this.addErrorMessage(dataEntity, errorMessage);
                                    entityValid = false;
                                } else {
                                    // reimburselevel is still required to be filled, but it is
                                    // kept out of the dimension text.
                                    if (!"reimburselevel".equals(dimensionKey)) {
                                        if (iDataEntityProperty instanceof ComboProp) {
                                            ComboProp comboProp = (ComboProp) iDataEntityProperty;
                                            // The stored combo value is turned into its title text
                                            // for display.
                                            Object showStyle = comboProp.getItemByNameAndShowStyle(String.valueOf(value), ComboPropShowStyle.Title.getValue());
                                            selfDimension.append(String.valueOf(showStyle));
                                            selfDimension.append(";");
                                        }

                                        if (iDataEntityProperty instanceof BasedataProp) {
                                            DynamicObject obj = (DynamicObject) value;
                                            OrmLocaleValue name = (OrmLocaleValue) obj.get("name");
                                            // Basedata dimensions contribute their Chinese name.
                                            selfDimension.append(name.get("zh_CN"));
                                            selfDimension.append(";");
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // This drops the trailing ";". For example, "A;B;" becomes "A;B". When no part
                    // was added, the existing dimension value is left untouched.
                    if (selfDimension.length() > 1) {
                        feeStandSetting.set("dimension", selfDimension.substring(0, selfDimension.length() - 1));
                    }

                    // The duplicate check runs only while this bill has recorded no error.
                    if (entityValid) {
                        // The list is rebuilt from the same entry, and createorg is added, so
                        // organisation also has to match for a record to count as a duplicate.
                        List<String> matchDimensions = objectCollection.stream().map(row -> row.getDynamicObject("fbasedataid")).map(fb -> fb.getString("number")).collect(Collectors.toList());
                        matchDimensions.add("createorg");
                        // These four filters are combined, so only records sharing all four values
                        // are fetched.
                        QFilter[] qfilters = new QFilter[]{new QFilter("reimburselevel", "=", feeStandSetting.getDynamicObject("reimburselevel").getPkValue()),
                                new QFilter("currency", "=", feeStandSetting.getDynamicObject("currency").getPkValue()),
                                new QFilter("expenseitem", "=", feeStandSetting.getDynamicObject("expenseitem").getPkValue()),
                                new QFilter("stardardtype", "=", stardardtype.getPkValue())};
                        // The query selects id plus every column to be compared. It returns plain
                        // rows, so their basedata values are ids.
                        DynamicObjectCollection existFeeStandSettings = QueryServiceHelper.query("er_standard", "id," + StringUtils.join(matchDimensions, ","), qfilters);
                        if (!existFeeStandSettings.isEmpty()) {
                            this.matchDimension(dataEntity, matchDimensions, existFeeStandSettings);
                        }
                    }
                }
            }
        }

        private void matchDimension(ExtendedDataEntity dataEntity, List<String> matchDimensions, DynamicObjectCollection existFeeStandSettings) {
            // Only the first matching record is reported. Further matches add no further messages.
            for (DynamicObject existFeeStand : existFeeStandSettings) {
                if (this.allSame(matchDimensions, existFeeStand, dataEntity.getDataEntity())) {
                    String errorMessage = ResManager.loadKDString("存在相同的记录，请至少修改一项。", "StandardSaveOp_2", "fi-er-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errorMessage);
                    return;
                }
            }
        }

        private boolean allSame(List<String> matchDimensions, DynamicObject existFeeStand, DynamicObject feeStandSetting) {
            // The record's own stored row, found by equal id, is never counted as its duplicate.
            if (existFeeStand.get("id").equals(feeStandSetting.getPkValue())) {
                return false;
            } else {
                Iterator<String> dimensionIterator = matchDimensions.iterator();

                while (dimensionIterator.hasNext()) {
                    String dimension = dimensionIterator.next();
                    // The value on the record may be a DynamicObject, while the query row holds an
                    // id. equals brings both to the same form.
                    Object o1 = feeStandSetting.get(dimension);
                    Object o2 = existFeeStand.get(dimension);
                    if (!this.equals(o1, o2)) {
                        return false;
                    }
                }

                return true;
            }
        }

        /**
         * Same reference, including both null, counts as equal. One null and one not counts as
         * different. DynamicObjects are compared by primary key value.
         */
        private boolean equals(Object o1, Object o2) {
            if (o1 == o2) {
                return true;
            } else if (o1 != null && o2 != null) {
                if (o1 instanceof DynamicObject) {
                    o1 = ((DynamicObject) o1).getPkValue();
                }

                if (o2 instanceof DynamicObject) {
                    o2 = ((DynamicObject) o2).getPkValue();
                }

                return o1.equals(o2);
            } else {
                return false;
            }
        }
    }

}
