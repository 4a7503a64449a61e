/*
 * Drives the vehicle trip-standard bill form for air, train and ship. The standard type chooses
 * which cabin panel is visible, and cabin checkboxes named <type>-<number> are kept in step with
 * one another. On save, afterLoadData's reverse happens: the ticked cabins are packed into the
 * comma-separated cabin and cabinstr fields, and on load each stored cabin value ticks its
 * checkbox again. Reimburse level picks and imports are narrowed to the create org. The checkbox
 * keys, the cabin enum names and the standardtype value share the type prefix, which is how the
 * handlers map between them.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.common.type.AircraftCabinEnum;
import kd.fi.er.common.type.ShipCabinEnum;
import kd.fi.er.common.type.StandardTypeEnum;
import kd.fi.er.common.type.TrainCabinEnum;

import org.apache.commons.lang.StringUtils;

public class TripStandardVehicleEdit extends AbstractBillPlugIn {


    /**
     * Panel visibility is set first, so a new bill opens on the panel of the type passed in
     * through the show parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.displayViewByStandardType();

        TextProp property = (TextProp) this.getModel().getProperty("includeperson");
        property.setDefValue(ResManager.loadKDString("未添加","TripStandardVehicleEdit_0", "fi-er-formplugin", new Object[0]));
    }

    /**
     * This listener replaces the list filter with setFilter instead of adding to QFilters. With no
     * create org, the always-false filter 1 != 1 leaves the list empty; a null helper filter
     * leaves the list as it was.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit reimLevelSelect = (BasedataEdit) this.getControl("reimburselevel");
        reimLevelSelect.addBeforeF7SelectListener(listener -> {
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            ListShowParameter tripStandard = (ListShowParameter) listener.getFormShowParameter();

            if (createOrg != null) {
                QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataFilter("er_reimburselevel", createOrg.getLong("id"));
                if(null != baseDataProFilter)
                    tripStandard.getListFilterParameter().setFilter(baseDataProFilter);
            } else {
                tripStandard.getListFilterParameter().setFilter(new QFilter("1", "!=", "1"));
            }
        });
    }

    /**
     * Takes the type from the standardtype custom parameter of the form show parameter, or else
     * from the model. It writes the type back to the model only when the bill is not being
     * imported, so imported data keeps its own value. Matching against the enum names ignores
     * case, and at most one panel is made visible; a null or unknown type shows none.
     */
    private void displayViewByStandardType() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String standardType = (String) formShowParameter.getCustomParam("standardtype");
        if (standardType == null) {
            standardType = (String) this.getModel().getValue("standardtype");
        }
        IBillModel iBillModel = (IBillModel) this.getModel();
        if (standardType != null && !iBillModel.isFromImport()) {
            //获取标准类型，标准类型作为公共数据绑定
            this.getModel().setValue("standardtype", standardType);
        }
        if (StandardTypeEnum.AIR.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_plane");
        } else if (StandardTypeEnum.TRAIN.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_train");
        } else if (StandardTypeEnum.SHIP.getName().equalsIgnoreCase(standardType)) {
            this.getView().setVisible(true, "flex_ship");
        }
    }

    /**
     * Rebuilds checkbox state from the stored cabin string. Example: type air with cabin "1,3"
     * sets air-1 and air-3 to true. Empty pieces, such as those between doubled commas, are
     * skipped.
     */
    @Override
    public void afterLoadData(EventObject e) {
        this.displayViewByStandardType();
        IDataModel model = this.getModel();
        String standardType = (String) model.getValue("standardtype");
        String cabinStr = (String) model.getValue("cabin");
        if (!StringUtils.isBlank(cabinStr)) {
            String[] cabinArray = cabinStr.split(",");
            for(String s : cabinArray){
                if(StringUtils.isNotEmpty(s)){
                    model.setValue(standardType + "-" + s, true);
                }
            }
        }
    }

    /**
     * Clears the model's changed flag on every close, so edits made since the last save are not
     * reported as pending when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        this.getModel().setDataChanged(false);
    }


    /**
     * Ticking a cabin checkbox also ticks every cabin of the same type whose number is larger;
     * unticking changes nothing else. The number is the text after the prefix: ticking air-2 gives
     * 2 and sets air-3 and higher. beginInit and endInit wrap these extra setValue calls, and
     * updateView then refreshes the whole form.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        IDataModel model = this.getModel();
        if(key != null && key.startsWith("air")){
            if(!(boolean)propValue){
                return;
            }
            this.getModel().beginInit();
            int number = Integer.parseInt(key.substring(4,key.length()));
            AircraftCabinEnum[] aircraftCabinEnums = AircraftCabinEnum.values();
            for(AircraftCabinEnum aircraftCabinEnum : aircraftCabinEnums){
                int enumNum = Integer.parseInt(aircraftCabinEnum.getName().substring(4,key.length()));
                if(enumNum > number){
                    model.setValue(aircraftCabinEnum.getName(),propValue);
                }
            }
            this.getModel().endInit();
            this.getView().updateView();
        }else if(key != null && key.startsWith("train")){
            // The train branch adds two pairings: ticking the special seat skips the business seat
            // in the cascade, and ticking the business seat also ticks the special seat.
            if((boolean)propValue){
                this.getModel().beginInit();
                int number = Integer.parseInt(key.substring(6,key.length()));
                TrainCabinEnum[] trainCabinEnums = TrainCabinEnum.values();
                for(TrainCabinEnum trainCabinEnum : trainCabinEnums){
                    if (TrainCabinEnum.SPECIAL_SEAT.getName().equalsIgnoreCase(key)&&TrainCabinEnum.BUSINESSSEAT.getName().equals(trainCabinEnum.getName())){
                        continue;
                    }
                    int enumNum = Integer.parseInt(trainCabinEnum.getName().substring(6,key.length()));
                    if(enumNum > number){
                        model.setValue(trainCabinEnum.getName(),propValue);
                    }
                }
                if (TrainCabinEnum.BUSINESSSEAT.getName().equals(key)){
                    model.setValue(TrainCabinEnum.SPECIAL_SEAT.getName(),propValue);
                }
                this.getModel().endInit();
                this.getView().updateView();
            }
        }else if(key != null && key.startsWith("ship")){
            if(!(boolean)propValue){
                return;
            }
            this.getModel().beginInit();
            int number = Integer.parseInt(key.substring(5,key.length()));
            ShipCabinEnum[] ShipCabinEnums = ShipCabinEnum.values();
            for(ShipCabinEnum shipCabinEnum : ShipCabinEnums){
                int enumNum = Integer.parseInt(shipCabinEnum.getName().substring(5,key.length()));
                if(enumNum > number){
                    model.setValue(shipCabinEnum.getName(),propValue);
                }
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
    }

    /**
     * Acts only on Save. Each ticked checkbox of the current type appends its number to the cabin
     * text and its enum description to cabinstr, each followed by a comma. Example: air-1 and
     * air-3 ticked give cabin "1,3". If nothing is ticked, or the type is not air, ship or train,
     * choiceFlag stays true, a message asks for a cabin and the save is cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof Save){
            IDataModel model = this.getModel();
            StringBuilder valueBuilder = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();
            boolean choiceFlag = true;
            String standardtype = (String)this.getModel().getValue("standardtype");
            if(StringUtils.equalsIgnoreCase(standardtype,"air")){
                AircraftCabinEnum[] aircraftCabinEnums = AircraftCabinEnum.values();
                for(AircraftCabinEnum aircraftCabinEnum : aircraftCabinEnums){
                    String airCraftName = aircraftCabinEnum.getName();
                    boolean isChoiced = (boolean)model.getValue(airCraftName);
                    if(isChoiced){
                        choiceFlag = false;
                        getNameAndValue(valueBuilder, nameBuilder, airCraftName);
                    }
                }
            }else if(StringUtils.equalsIgnoreCase(standardtype,"ship")){
                ShipCabinEnum[] shipCabinEnums = ShipCabinEnum.values();
                for(ShipCabinEnum shipCabinEnum : shipCabinEnums){
                    String airName = shipCabinEnum.getName();
                    boolean isChoiced = (boolean)model.getValue(airName);
                    if(isChoiced){
                        choiceFlag = false;
                        getNameAndValue(valueBuilder, nameBuilder, airName);
                    }
                }
            }else if(StringUtils.equalsIgnoreCase(standardtype,"train")){
                TrainCabinEnum[] trainCabinEnums = TrainCabinEnum.values();
                for(TrainCabinEnum trainCabinEnum : trainCabinEnums){
                    String trainName = trainCabinEnum.getName();
                    boolean isChoiced = (boolean)model.getValue(trainName);
                    if(isChoiced){
                        choiceFlag = false;
                        getNameAndValue(valueBuilder, nameBuilder, trainName);
                    }
                }
            }
            // The trailing comma left by the last append is cut off; an empty builder leaves the
            // stored field unchanged.
            if (nameBuilder.length() > 0){
                model.setValue("cabinstr", nameBuilder.substring(0, nameBuilder.length() - 1));
            }
            if(valueBuilder.length() > 0){
                model.setValue("cabin", valueBuilder.substring(0, valueBuilder.length() - 1));
            }
            if(choiceFlag){
                this.getView().showMessage(ResManager.loadKDString("请选择舱位","TripStandardVehicleEdit_1", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Splits a key such as air-3 at the hyphen. The part after it goes to value, and the enum
     * description that getDesc finds using the part before it goes to name.
     */
    private void getNameAndValue(StringBuilder value, StringBuilder name, String beHandleStr) {
        String[] airCraft_values = beHandleStr.split("-");
        String airCraft = airCraft_values[0];
        String airCraftValue = airCraft_values[1];
        value.append(airCraftValue).append(',');
        name.append(this.getDesc(airCraft, beHandleStr)).append(',');
    }

    /**
     * Returns the value text of the enum, of the given type, whose name equals the full property
     * name. An unknown type or name yields the empty string.
     */
    private String getDesc(String type, String propName){
        String desc = "";
        switch (type){
            case "air":
                AircraftCabinEnum[] values = AircraftCabinEnum.values();
                for (AircraftCabinEnum aircraftCabin : values) {
                    if(aircraftCabin.getName().equals(propName)){
                        desc =  aircraftCabin.getValue();
                        break;
                    }
                }
                break;
            case "train":
                TrainCabinEnum[] trainCabinValues = TrainCabinEnum.values();
                for (TrainCabinEnum cabin : trainCabinValues) {
                    if(cabin.getName().equals(propName)){
                        desc =  cabin.getValue();
                        break;
                    }
                }
                break;
            case "ship":
                ShipCabinEnum[] shipCabinValues = ShipCabinEnum.values();
                for (ShipCabinEnum cabin : shipCabinValues) {
                    if(cabin.getName().equals(propName)){
                        desc =  cabin.getValue();
                        break;
                    }
                }
                break;
            default:
        }
        return desc;
    }

    /**
     * During import, when a reimburse level code matches several er_reimburselevel records, the
     * match list is cut down to the record created by the bill's create org. The create org must
     * be set before import reaches this handler, as its id is read without a check.
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs eventArgs) {
        Map<BasedataItem, List<Object>> searchResult = eventArgs.getSearchResult();

        for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
            if(StringUtils.equals("er_reimburselevel",entry.getKey().getEntityNumber()) && StringUtils.equals("reimburselevel",entry.getKey().getFieldKey())){
                List<Object> items = entry.getValue();
                long createOrgId = ((DynamicObject) this.getModel().getValue("createorg")).getLong("id");
                QFilter qFilter = new QFilter("id","in",items.toArray(new Object[(items.size())]));
                qFilter.and("createorg","=",createOrgId);
                // This loads a single record. If none belongs to the create org, baseData is null
                // and the matches are left as they are.
                DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache("er_reimburselevel","id,createorg",new QFilter[]{qFilter});
                if (baseData == null) {
                    continue;
                }

                // Filters the original match list instead of building a new one. Example: matches
                // [7, 9] where record 9 belongs to the create org become [9].
                List<Object> oneItem = items.stream().filter(item -> ((Long)item).equals(baseData.getLong("id"))).collect(Collectors.toList());
                entry.setValue(oneItem);
            }
        }
    }


}
