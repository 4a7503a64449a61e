/*
 * Shows the expense rows of each trip in the parent form's tripentry entry as read-only grids, one
 * collapsible grid per trip. The opener passes the number of trips in the TRIP_COUNT custom
 * parameter. Each hook reads that count again and builds matching pieces keyed entryap0, entryap1
 * and so on: getEntityType adds an entry collection per trip to a cloned entity type,
 * loadCustomControlMetas and beforeBindData build the grid layout and runtime grids, and
 * createNewData copies the parent rows into the new data package. afterBindData then titles each
 * grid from the trip's departure, destination and travelers, writes its values again and disables
 * it.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

import org.apache.commons.lang3.StringUtils;

/**
 * (精简表)差旅行程出差补单列表子分录
 * 
 */
public class TripExpenseSupFormPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(TripExpenseSupFormPlugin.class);

    /** 子分录id panel */
    private static final String TRIP_PANEL = "trippanel";

    /** 行程数量 */
    private static final String TRIP_COUNT = "TRIP_COUNT";

    /** 出差人 */
    private static final String TRAVELER = "travelers";

    /** 报销金额 */
    private static final String ORI_ENTRY_AMOUNT = "orientryamount";

    /** 差旅项目 */
    private static final String EXPENSE_ITEM = "expenseitem";

    /** 发票号码 */
    private static final String INVOICE_NO_ENTRY = "invoiceno_entry";

    /** 出发地 */
    private static final String TRIP_FROM = "from";

    /** 目的地 */
    private static final String TRIP_TO = "to";

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

        //获取行程数量
        FormShowParameter source = (FormShowParameter)e.getSource();
        // The opener must set TRIP_COUNT as an integer, because casting an absent value unboxes
        // null and throws. The entries, properties and grids built by the other hooks use the same
        // count, which keeps their keys in step.
        int tripCount = (int)source.getCustomParam(TRIP_COUNT);

        FlexPanelAp flexPanelAp = createFlexPanelAp();

        //创建动态分录
        List<EntryAp> entryAps = createDynamicEntryAp(tripCount);

        // Sends the panel keyed trippanel with the items its generated control metadata holds, so
        // the client layout gets one grid per trip under the same entryapN keys that
        // beforeBindData gives the server-side grids.
        Map<String, Object> mapEntry = new HashMap<>();
        flexPanelAp.getItems().addAll(entryAps);
        mapEntry.put("id", TRIP_PANEL);
        mapEntry.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapEntry);

    }

    /**
     * Extends a clone rather than the original type, so the shared form metadata is left as it is
     * while this form's data package gains the entryapN collections that createNewData fills.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            newMainType = oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
        }

        // This count must equal the one used in loadCustomControlMetas, or the collections and the
        // grids would not pair up by key.
        int tripCount = (int)this.getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
        registDynamicProps(newMainType, tripCount);
        e.setNewEntityType(newMainType);
    }

    public void createNewData(BizDataEventArgs e) {
        // Built from the model's entity type, which getEntityType has extended, so dataEntity
        // already carries an empty entryapN collection for each trip.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());

        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView == null ? null : parentView.getModel();
        // The rows are copied from the parent model, so without a parent view and model there is
        // nothing to show; a tip is shown and no data package is set.
        if (parentView == null || parentModel == null) {
            this.getView().showTipNotification("no parent view or model!");
            return;
        }

        // Both the tripentry property and its control must exist on the parent, although only the
        // model's rows are read afterwards.
        if (parentModel.getProperty("tripentry") == null || parentView.getControl("tripentry") == null) {
            this.getView().showTipNotification("no trip entry!");
            return;
        }

        // The package is handed to the event only after it has been filled, and only when both
        // checks have passed.
        initTripGridData(parentView, parentModel, dataEntity);
        e.setDataEntity(dataEntity);
    }

    @Override
    public void beforeBindData(EventObject e) {
        int tripCount = (int)this.getView().getFormShowParameter().getCustomParam(TRIP_COUNT);

        Container tripPanel = this.getView().getControl(TRIP_PANEL);
        List<EntryAp> entryAps = createDynamicEntryAp(tripCount);

        // Keys entryap0 to entryapN-1 match the collection names registered in registDynamicProps,
        // so each grid binds to the data of its own trip.
        for (int index = 0; index < tripCount; index++) {
            EntryAp entryAp = entryAps.get(index);
            // buildRuntimeControl turns the layout item into a server-side grid, and setEntryKey
            // ties that grid to the entry collection of the same name.
            EntryGrid entryControl = (EntryGrid)entryAp.buildRuntimeControl();
            entryControl.setEntryKey("entryap" + index);

            tripPanel.getItems().add(entryControl);
        }

        // Registers the newly added grids in the view's control index so they can be found by key.
        getView().createControlIndex(tripPanel.getItems());
    }

    @Override
    public void afterBindData(EventObject e) {
        Container tripPanel = this.getView().getControl(TRIP_PANEL);
        List<Control> items = tripPanel.getItems();
        // Only EntryGrid items are titled and filled; any other panel item is skipped.
        for (int i = 0; i < items.size(); i++) {
            Control item = items.get(i);
            if (!(item instanceof EntryGrid)) {
                continue;
            }

            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView == null ? null : parentView.getModel();
            // The parent checks sit inside the loop, so a failure returns at the first grid and
            // leaves every grid of the panel untitled.
            if (parentView == null || parentModel == null) {
                this.getView().showTipNotification("no parent view or model!");
                return;
            }

            if (parentModel.getProperty("tripentry") == null || parentView.getControl("tripentry") == null) {
                this.getView().showTipNotification("no trip entry!");
                return;
            }

            // 遍历分录设置分录名称
            String key = item.getKey();
            // The trip index is taken from the grid key: entryap2 gives 2, which selects the third
            // tripentry row, and that grid's title starts with 3.
            int tripIndex = Integer.parseInt(key.replace("entryap", ""));
            DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");
            // The tripentry row must exist for every grid index, and it needs from and to values
            // because their names are read without a null check.
            DynamicObject tripOb = tripEntry.get(tripIndex);
            DynamicObject fromOb = tripOb.getDynamicObject(TRIP_FROM);
            DynamicObject toOb = tripOb.getDynamicObject(TRIP_TO);
            MulBasedataDynamicObjectCollection travelersCollection =
                (MulBasedataDynamicObjectCollection)tripOb.getDynamicObjectCollection(TRAVELER);

            //设置分录名称
            StringBuilder tripInfoStr = new StringBuilder();
            String fromName = fromOb.getString("name");
            String toName = toOb.getString("name");
            // When the parent's istravelers flag is false, the title leaves out the travelers'
            // names.
            String travelerNames = getTravelerNames((boolean)parentModel.getValue("istravelers"), travelersCollection);
            // For trip 0 from X to Y with travelers P and Q, the title is "1.X-Y  P；Q". With
            // istravelers false, it ends after the two spaces.
            tripInfoStr.append(tripIndex + 1);
            tripInfoStr.append(".");
            tripInfoStr.append(fromName);
            tripInfoStr.append("-");
            tripInfoStr.append(toName);
            tripInfoStr.append("  ");
            tripInfoStr.append(travelerNames);

            // The title is stored only under the zh_CN locale and wrapped as the text attribute
            // that updateControlMetadata applies to the grid.
            Map nameCN = new HashMap<>();
            nameCN.put("zh_CN", tripInfoStr.toString());
            Map text = new HashMap<>();
            text.put("text", nameCN);

            // 查询母单据关联的数据
            loadParentData(parentView, parentModel, tripIndex);

            // 分录设置成不可编辑
            getView().setEnable(false, new String[] {key});

            // 设置行程名称
            this.getView().updateControlMetadata(key, text);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        // Any key containing entryap gets a new grid bound to the entry of the same key, so
        // getControl finds the dynamic grids even though the stored form metadata does not hold
        // them.
        if (StringUtils.contains(key, "entryap")) {
            EntryGrid grid = new EntryGrid();

            grid.setKey(key);
            grid.setView(this.getView());
            grid.setEntryKey(key);
            e.setControl(grid);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registers item-click listeners for the toolbar and for the supplementinvoice and cancel
        // items.
        this.addItemClickListeners(new String[] {"toolbarap", "supplementinvoice", "cancel"});
    }

    /**
     * 创建分录
     */
    private List<EntryAp> createDynamicEntryAp(int tripCount) {
        // Each field key carries the trip index as a suffix, for example expenseitem1,
        // orientryamount1 and invoiceno_entry1 in entryap1. These match the property names that
        // registDynamicProps registers for entry 1, so the columns bind to them, and no two
        // entries share a field key.
        List list = new ArrayList(tripCount);
        for (int index = 0; index < tripCount; index++) {
            EntryAp entryAp = new EntryAp();

            entryAp.setKey("entryap" + index);
            entryAp.setName(new LocaleString("差旅明细"));
            entryAp.setShowSelChexkbox(true);
            entryAp.setCollapsible(true);

            // 差旅项目
            EntryFieldAp expenseItemAp = new EntryFieldAp();
            expenseItemAp.setId(EXPENSE_ITEM + index);
            expenseItemAp.setKey(EXPENSE_ITEM + index);
            expenseItemAp.setName(new LocaleString("差旅项目"));
            expenseItemAp.setFireUpdEvt(false);
            TextField expenseItem = new TextField();
            expenseItem.setId(EXPENSE_ITEM + index);
            expenseItem.setKey(EXPENSE_ITEM + index);
            expenseItemAp.setField(expenseItem);

            // 金额
            EntryFieldAp oriAmountAp = new EntryFieldAp();
            oriAmountAp.setId(ORI_ENTRY_AMOUNT + index);
            oriAmountAp.setKey(ORI_ENTRY_AMOUNT + index);
            oriAmountAp.setName(new LocaleString("报销金额"));
            oriAmountAp.setFireUpdEvt(false);
            DecimalField oriAmount = new DecimalField();
            oriAmount.setId(ORI_ENTRY_AMOUNT + index);
            oriAmount.setKey(ORI_ENTRY_AMOUNT + index);
            // Two decimal places, matching the scale of the orientryamount property in
            // registDynamicProps.
            oriAmount.setScale(2);
            oriAmountAp.setField(oriAmount);

            // 发票号码
            EntryFieldAp invoiceNoAp = new EntryFieldAp();
            invoiceNoAp.setId(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setKey(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setName(new LocaleString("发票号码"));
            invoiceNoAp.setFireUpdEvt(false);
            TextField invoiceNo = new TextField();
            invoiceNo.setId(INVOICE_NO_ENTRY + index);
            invoiceNo.setKey(INVOICE_NO_ENTRY + index);
            invoiceNoAp.setField(invoiceNo);

            entryAp.getItems().add(expenseItemAp);
            entryAp.getItems().add(oriAmountAp);
            entryAp.getItems().add(invoiceNoAp);

            list.add(entryAp);
        }
        return list;
    }

    private FlexPanelAp createFlexPanelAp() {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(TRIP_PANEL);
        return panelAp;
    }

    private void registDynamicProps(MainEntityType newMainType, int tripCount) {
        // The collections are added to the er_tripinvoicesup entity taken from the cloned type, so
        // the form must be built on that entity.
        MainEntityType headContainer = (MainEntityType)(newMainType.getAllEntities()).get("er_tripinvoicesup");

        for (int index = 0; index < tripCount; index++) {
            EntryProp entryProp = new EntryProp();
            entryProp.setName("entryap" + index);
            entryProp.setDisplayName(new LocaleString("差旅明细"));
            // The entry, its type and every property are marked dbIgnore, so the per-trip data
            // exists only in the form's memory and is not stored.
            entryProp.setDbIgnore(true);
            entryProp.setAlias("");
            // No default rows, so each collection starts empty and holds only the rows copied from
            // the parent.
            entryProp.setDefaultRows(0);
            EntryType entryType = new EntryType();
            entryType.setName("entryap" + index);
            entryType.setExtendName("entryap" + index);
            entryType.setDbIgnore(true);

            // ID
            LongProp entryId = new LongProp();
            IntegerProp seq = new IntegerProp();
            entryId.setDbIgnore(true);
            // The Id property of each entry is its primary key; seq holds the row sequence.
            entryId.setPrimaryKey(true);
            entryId.setName("Id" + index);
            entryId.setDisplayName(new LocaleString("Id"));
            entryId.setAlias("");

            // 序号
            seq.setDbIgnore(true);
            seq.setName("seq" + index);
            seq.setDisplayName(new LocaleString("序号"));
            seq.setAlias("");

            // 发票号码
            TextProp invoiceNoProp = new TextProp();
            invoiceNoProp.setDbIgnore(true);
            invoiceNoProp.setName("invoiceno_entry" + index);
            invoiceNoProp.setDisplayName(new LocaleString("发票号码"));
            invoiceNoProp.setAlias("");

            // 金额
            DecimalProp oriAmount = new DecimalProp();
            oriAmount.setDbIgnore(true);
            oriAmount.setName("orientryamount" + index);
            oriAmount.setDisplayName(new LocaleString("报销金额"));
            oriAmount.setAlias("");
            oriAmount.setScale(2);

            // 差旅项目
            TextProp expenseItem = new TextProp();
            expenseItem.setDbIgnore(true);
            expenseItem.setName("expenseitem" + index);
            expenseItem.setDisplayName(new LocaleString("差旅项目"));
            expenseItem.setAlias("");

            // The five properties are registered on the entry type before the type is attached, so
            // each entryapN row holds an id, sequence, invoice number, expense item and amount.
            entryType.registerSimpleProperty(entryId);
            entryType.registerSimpleProperty(seq);
            entryType.registerSimpleProperty(invoiceNoProp);
            entryType.registerSimpleProperty(expenseItem);
            entryType.registerSimpleProperty(oriAmount);

            entryProp.setItemType(entryType);
            headContainer.registerCollectionProperty(entryProp);

        }
    }

    private void initTripGridData(IFormView parentView, IDataModel parentModel, DynamicObject dataEntity) {
        // For each trip index, every expense row of the matching tripentry row is copied into
        // entryapN. A trip with three expense rows therefore gives its grid three rows.
        int tripCount = (int)this.getView().getFormShowParameter().getCustomParam(TRIP_COUNT);
        DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");
        for (int index = 0; index < tripCount; index++) {

            // 获取对应行程的费用分录
            DynamicObject tripInfoOb = tripEntry.get(index);
            DynamicObjectCollection entryEntity = tripInfoOb.getDynamicObjectCollection("entryentity");

            // 将分录数据复制到等效数据包中
            DynamicObjectCollection tripRows = dataEntity.getDynamicObjectCollection("entryap" + index);
            DynamicObjectType type = tripRows.getDynamicObjectType();
            // Clearing first means the collection holds exactly the parent's rows, even if it
            // already held some.
            tripRows.clear();
            for (int entityIndex = 0; entityIndex < entryEntity.size(); entityIndex++) {
                DynamicObject dynamicObject = entryEntity.get(entityIndex);
                DynamicObject newRow = new DynamicObject(type);

                // 设置发票号码
                newRow.set("invoiceno_entry" + index, dynamicObject.getString(INVOICE_NO_ENTRY));

                // 设置差旅项目
                DynamicObject tripItem = dynamicObject.getDynamicObject(EXPENSE_ITEM);
                // The expense item is stored as its name text because the entry's expenseitem
                // property is a text property; a missing item becomes an empty string.
                newRow.set("expenseitem" + index, tripItem == null ? "" : tripItem.getString("name"));

                // 设置报销金额
                newRow.set("orientryamount" + index, dynamicObject.getBigDecimal("orientryamount"));

                // 设置ID
                newRow.set("id" + index, dynamicObject.getPkValue());
                tripRows.add(newRow);
            }
        }
    }

    /**
     * Joins the name of each traveler's fbasedataid object with a full-width semicolon. Two
     * travelers P and Q give "P；Q", and an empty collection gives "". When isTravelers is false
     * the collection is not read at all.
     */
    private String getTravelerNames(boolean isTravelers, MulBasedataDynamicObjectCollection travelers) {
        if (!isTravelers) {
            return "";
        }

        return travelers.stream()
            .map(traveler -> traveler.getDynamicObject("fbasedataid").getString("name"))
            .collect(Collectors.joining("；"));
    }

    /**
     * Writes expense row i of the trip again into row i of entryapN. It relies on createNewData
     * having created the same number of rows from the same parent data.
     */
    private void loadParentData(IFormView parentView, IDataModel parentModel, int tripIndex) {
        DynamicObjectCollection tripEntry = parentModel.getEntryEntity("tripentry");
        DynamicObject tripEntryOb = tripEntry.get(tripIndex);
        DynamicObjectCollection entryEntity = tripEntryOb.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // The field key carries the trip index suffix, so each value goes to the column
            // registered for this trip's entry.
            getModel().setValue(ORI_ENTRY_AMOUNT + tripIndex, dynamicObject.getBigDecimal(ORI_ENTRY_AMOUNT), i,
                tripIndex);
            // As in initTripGridData, an empty expense item becomes an empty text instead of a
            // null lookup.
            DynamicObject tripItem = dynamicObject.getDynamicObject(EXPENSE_ITEM);
            getModel().setValue(EXPENSE_ITEM + tripIndex,
                tripItem == null ? "" : tripItem.getString("name"), i, tripIndex);
            // Invoice numbers are copied as plain text, so a missing number is passed on as
            // returned by getString.
            getModel().setValue(INVOICE_NO_ENTRY + tripIndex, dynamicObject.getString(INVOICE_NO_ENTRY), i, tripIndex);
        }
    }
}
