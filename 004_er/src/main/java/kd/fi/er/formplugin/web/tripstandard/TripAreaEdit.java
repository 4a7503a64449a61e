/*
 * Edits a trip-area record made of a create org, a grid of city rows, start and end month and day
 * values per row, and a summary string of city names. The cityf7 multi-select field feeds the
 * grid: the toolbar add button clears and opens it, and propertyChanged turns each picked city
 * into a new entry row. That field and the per-row city field get the same picker filter. It
 * offers only city records and, when the record has a primary key, hides cities already used by
 * other trip-area records or by this record's rows. Month and day edits are checked per row, and
 * before save, empty rows are dropped and city names are joined into citystr.
 */
package kd.fi.er.formplugin.web.tripstandard;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 差旅范围界面插件类
 */
public class TripAreaEdit extends AbstractBasePlugIn implements ClickListener, RowClickEventListener {
    private static final String ADD_ENTRY = "addentry";
    /**
     * Multi-select field used to add rows. Each city picked in it becomes a new entryentity row
     * with its city set.
     */
    private static final String CITY_F7 = "cityf7";
    private static final String DATE_GRID = "dateentry";
    private static final String START_MONTH = "startmonth";
    private static final String START_DAY = "startday";
    private static final String END_MONTH = "endmonth";
    private static final String END_DAY = "endday";
    private static final String ENTRY_TOOLBAR = "advcontoolbarap";
    /**
     * Summary text field filled at save time with the joined city names.
     */
    private static final String CITY_STR = "citystr";
    private static final String CITY = "city";

    /**
     * Months with 30 days (4, 6, 9, 11). initDay uses them to reset a start day of 31 and to set
     * an end day of 30.
     */
    private static final Set<String> LUNAR_MONTH;
    private static final Log log = LogFactory.getLog(TripAreaEdit.class);


    @Override
    public void initialize() {
        super.initialize();
        // Lets itemClick receive the entry toolbar's add button.
        addItemClickListeners(ENTRY_TOOLBAR);

        // 添加F7选择框的过滤条件

        BasedataEdit cityF7 = this.getView().getControl(CITY_F7);
        // Runs before the picker opens, so the filter reflects the rows present at that moment.
        cityF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject useOrg = (DynamicObject) getModel().getValue("createorg");
            log.info("基线单元测试异常排查, userOrg: " + useOrg);
            // Base filter kept in every case: only records flagged as cities are offered.
            QFilter qFilter = new QFilter("iscity", "=", "1");
            // 已经被其他业务数据赋值的城市不在参与过滤
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object currentId = dataEntity.getPkValue();
            // Without a primary key value, only the iscity filter applies and no already-used city
            // is hidden.
            if(currentId!=null){
                QFilter cityFilter = new QFilter("id", "!=", currentId);
                cityFilter.and("createorg", "=", useOrg.get("id"));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(cityFilter);
                // 筛选出组织所有差旅范围
                DynamicObject[] assignCitys = BusinessDataServiceHelper.load("er_triparea", "id,entryentity.id,entryentity.city", qFilters.toArray(new QFilter[0]));
                Set<Long> cityIds = new HashSet<>();
                // Gathers the ids of every city in those records' entries, skipping rows whose
                // city is empty.
                for (DynamicObject tripAreas : assignCitys) {
                    DynamicObjectCollection cityEntrys = tripAreas.getDynamicObjectCollection("entryentity");
                    if (cityEntrys != null && cityEntrys.size() > 0) {
                        for (DynamicObject cityEntry : cityEntrys) {
                            DynamicObject city = cityEntry.getDynamicObject(CITY);
                            if (city != null) {
                                cityIds.add((Long) city.getPkValue());
                            }
                        }
                    }
                }
                // 将此次差旅范围单据已选的城市也过滤出来
                DynamicObjectCollection cityEntrys = model.getEntryEntity("entryentity");
                // Cities already in this record's rows are added too, so the same city cannot be
                // picked twice.
                if (cityEntrys != null && cityEntrys.size() > 0) {
                    for (DynamicObject cityEntry : cityEntrys) {
                        DynamicObject city = cityEntry.getDynamicObject(CITY);
                        if (city != null) {
                            cityIds.add((Long) city.getPkValue());
                        }
                    }
                }
                // An empty set adds no not-in clause, since there is nothing to exclude.
                if (cityIds.size() > 0) {
                    qFilter = qFilter.and(new QFilter("id", "not in", cityIds));
                }
            }
            // The filter is appended to the list's filters, so it narrows any filters the picker
            // already has.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(DATE_GRID, START_MONTH, START_DAY, END_MONTH, END_DAY, "fs_baseinfo");

        // 添加F7选择框的过滤条件
        BasedataEdit cityF7 = this.getControl(CITY);
        // Same filter as the one on cityf7, attached to the per-row city field so picking a city
        // in a row is limited the same way.
        cityF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject useOrg = (DynamicObject) getModel().getValue("createorg");
            log.info("基线单元测试异常排查, userOrg: " + useOrg);
            QFilter qFilter = new QFilter("iscity", "=", "1");
            // 已经被其他业务数据赋值的城市不在参与过滤
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity();
            Object currentId = dataEntity.getPkValue();
            if(currentId!=null){
                QFilter cityFilter = new QFilter("id", "!=", currentId);
                cityFilter.and("createorg", "=", useOrg.get("id"));
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(cityFilter);
                // 筛选出组织所有差旅范围
                DynamicObject[] assignCitys = BusinessDataServiceHelper.load("er_triparea", "id,entryentity.id,entryentity.city", qFilters.toArray(new QFilter[0]));
                Set<Long> cityIds = new HashSet<>();
                for (DynamicObject tripAreas : assignCitys) {
                    DynamicObjectCollection cityEntrys = tripAreas.getDynamicObjectCollection("entryentity");
                    if (cityEntrys != null && cityEntrys.size() > 0) {
                        for (DynamicObject cityEntry : cityEntrys) {
                            DynamicObject city = cityEntry.getDynamicObject(CITY);
                            if (city != null) {
                                cityIds.add((Long) city.getPkValue());
                            }
                        }
                    }
                }
                // 将此次差旅范围单据已选的城市也过滤出来
                DynamicObjectCollection cityEntrys = model.getEntryEntity("entryentity");
                if (cityEntrys != null && cityEntrys.size() > 0) {
                    for (DynamicObject cityEntry : cityEntrys) {
                        DynamicObject city = cityEntry.getDynamicObject(CITY);
                        if (city != null) {
                            cityIds.add((Long) city.getPkValue());
                        }
                    }
                }
                if (cityIds.size() > 0) {
                    qFilter = qFilter.and(new QFilter("id", "not in", cityIds));
                }
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case ADD_ENTRY: {
                BasedataEdit cityF7 = this.getControl(CITY_F7);
                IDataModel model = this.getModel();
                // Clearing the multi-select field before opening its picker makes it start empty,
                // so propertyChanged works only with the cities chosen in this round.
                model.setValue(CITY_F7, null);
                cityF7.click();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 当前控件标识
        String propName = e.getProperty().getName();
        // 获取更新的数据
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; the new value, row index and old value used below all
        // come from it.
        Object propValue = changeSet[0].getNewValue();
        // 获取更新的行号
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {

            // 月份、日期
            case START_MONTH:
            case END_MONTH:
            case START_DAY:
            case END_DAY: {
                // A cleared month or day skips all checks. Otherwise validateDate runs first and
                // may restore or clear the end date; it returns true on every path, so initDay
                // then fills in a default day. For day fields only, dayValidate then rejects a day
                // the month cannot have.
                if (propValue == null) {
                    break;
                }
                // 校验日期
                if (validateDate(rowIndex, propName, (String) changeSet[0].getOldValue())) {
                    // 当修改月份、日期时，初始化日期
                    initDay(propName, (String) propValue, rowIndex);
                }
                // 如果修改的是日期
                if (StringUtils.equalsAny(propName, START_DAY, END_DAY)) {
                    // 校验月份和日期是否匹配
                    dayValidate(propName, changeSet[0], rowIndex);
                }
                break;
            }

            // 城市字段
            case CITY_F7: {
                // 获取下拉选择框选中的内容
                DynamicObjectCollection citys = (DynamicObjectCollection) propValue;
                // An empty selection adds no rows.
                if (citys.size() > 0) {
                    // 总是在表格插入新的行
                    int[] rowIndexs = model.batchCreateNewEntryRow("entryentity", citys.size());

                    // batchCreateNewEntryRow returns one index per new row, and the i-th picked
                    // city is written into the i-th of those rows.
                    for (int i = 0, is = rowIndexs.length; i < is; i++) {
                        DynamicObject tmpCity = citys.get(i);
                        int index = rowIndexs[i];
                        // Each item of the multi-select value holds the chosen base data record
                        // under FBaseDataId, and its primary key becomes the row's city.
                        DynamicObject city = tmpCity.getDynamicObject("FBaseDataId");
                        model.setValue(CITY, city.getPkValue(), index);
                    }

                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 初始化日期
     * @param propName  属性名
     * @param propValue 属性值
     * @param rowIndex  行索引
     * @return void
     */
    private void initDay(String propName, String propValue, int rowIndex) {
        // Changing the start month keeps the start day if it still fits and otherwise resets it to
        // 1. For example, month 4 with day 31 becomes day 1, month 2 with day 30 becomes day 1,
        // and month 3 with day 31 stays.
        if (StringUtils.equals(propName, START_MONTH)) {
            String startDay = (String) this.getModel().getValue(START_DAY, rowIndex);
            // 如果日期为空，设置日期默认为1号
            if (startDay == null) {
                this.getModel().setValue(START_DAY, "1", rowIndex);
            }
            // 4、6、9、11月日期不能选31号，2月日期不能选30、31号
            else if ((LUNAR_MONTH.contains(propValue) && StringUtils.equals(startDay, "31")) || (StringUtils.equals(propValue, "2") && StringUtils.equalsAny(startDay, "30", "31"))) {
                this.getModel().setValue(START_DAY, "1", rowIndex);
            }
        } else if (StringUtils.equals(propName, END_MONTH) && this.getModel().getValue(END_MONTH, rowIndex) != null) {
            // Changing the end month sets the end day to that month's last day, overwriting any
            // earlier choice: 4 gives 30, 2 gives 29, 1 gives 31. An end month that validateDate
            // cleared keeps its end day empty.
            if (LUNAR_MONTH.contains(propValue)) {
                this.getModel().setValue(END_DAY, "30", rowIndex);
            } else if (StringUtils.equals("2", propValue)) {
                this.getModel().setValue(END_DAY, "29", rowIndex);
            } else {
                this.getModel().setValue(END_DAY, "31", rowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate to read its key; only save does the work
        // below.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equalsIgnoreCase(operateKey)) {
            // 将所有已选的城市汇总成为一个字符串
            IDataModel model = this.getModel();
            DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Rows without a city are removed from the data entity itself before counting, so the
            // row count and names below cover only filled rows.
            collection.removeIf(m -> (m.get(CITY) == null));

            int entryRowCount = model.getEntryRowCount("entryentity");
            List<String> cityNames = new ArrayList<>();
            // At most the first 81 rows (indexes 0 to 80) are named. Later cities stay in the grid
            // but are left out of the summary.
            for (int i = 0; i < entryRowCount && i <= 80; i++) {
                DynamicObject city = (DynamicObject) model.getValue(CITY, i);
                if (city != null) {
                    cityNames.add(city.getLocaleString("name").getLocaleValue());
                }
            }
            // Names are joined with the 、 separator; for example, two cities give Name1、Name2.
            String cityStr = StringUtils.join(cityNames, "、");
            int cityNamesLength = cityStr.length();
            int citystrFieldLength = 255;
            // Text longer than 255 characters is cut to its first 255, so a long list can end
            // mid-name.
            if (cityNamesLength > citystrFieldLength) {
                cityStr = cityStr.substring(0, citystrFieldLength);
            }
            model.setValue(CITY_STR, cityStr);
            // Refreshes the cache and the entry grid so the rows removed above also disappear from
            // the view.
            model.updateCache();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 校验起始时间
     * 
     * @param rowIndex
     *            ：行号
     * @return boolean
     */
    private boolean validateDate(int rowIndex, String propName, String oldValue) {
        String dateTemplate = "yyyy-MM-dd";
        String startMonth = (String) this.getModel().getValue(START_MONTH, rowIndex);
        String startDay = (String) this.getModel().getValue(START_DAY, rowIndex);
        String endMonth = (String) this.getModel().getValue(END_MONTH, rowIndex);
        String endDay = (String) this.getModel().getValue(END_DAY, rowIndex);
        // 当月份或者日期为空时，不进行提示
        if (!(StringUtils.isNoneEmpty(startMonth, startDay, endMonth, endDay))) {
            return true;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateTemplate);

            // Both dates use the same year, so only month and day are compared. 2020 is a leap
            // year, so a date of 2-29 parses as a real date.
            Date startDate = dateFormat.parse("2020" + "-" + startMonth + "-" + startDay);
            Date endDate = dateFormat.parse("2020" + "-" + endMonth + "-" + endDay);
            // 将终止月份，终止日期置空
            if (endDate.before(startDate)) {
                // 如果修改的是终止日期，则还原成旧值
                if (StringUtils.equals(END_DAY, propName)) {
                    // Moving the end day earlier than the start puts back the previous day. For
                    // example, with start 3-15, changing the end from 3-20 to 3-10 restores 20.
                    this.getModel().setValue(END_DAY, oldValue, rowIndex);
                }
                // 否则将终止月份和日期进行置空
                else {
                    // Any other edit that puts the end before the start clears both end fields.
                    // For example, moving the start to 5-1 while the end is 4-30 clears the end
                    // month and day.
                    this.getModel().setValue(END_MONTH, null, rowIndex);
                    this.getModel().setValue(END_DAY, null, rowIndex);
                }
            }
        } catch (ParseException e) {
            // A parse failure is logged with its full stack trace, and the method still returns
            // true.
            StringWriter out = new StringWriter();
            e.printStackTrace(new PrintWriter(out, true));
            String errMsg = out.toString();
            log.error(errMsg);
        }
        return true;
    }

    /**
     * 校验月份和日期是否匹配
     * @return void
     */
    private void dayValidate(String propName, ChangeData changeData, int rowIndex) {
        // Checks the month that pairs with the edited day: start day with start month, end day
        // with end month.
        String monthName = StringUtils.equals(propName, START_DAY) ? START_MONTH : END_MONTH;
        String month = (String) this.getModel().getValue(monthName, rowIndex);
        // For example, end month 6 with a new end day of 31, or month 2 with day 30, puts the old
        // day back and refreshes that cell. Day 29 in month 2 is accepted.
        if ((StringUtils.equals((String) changeData.getNewValue(), "31") && StringUtils.equalsAny(month, "4", "6", "9", "11"))
            || (StringUtils.equalsAny((String) changeData.getNewValue(), "30", "31") && StringUtils.equals(month, "2"))) {
            // 更新表格中日期值
            this.getModel().setValue(propName, changeData.getOldValue(), rowIndex);
            this.getView().updateView(propName, rowIndex);

        }
    }

    static {
        // Built once at class load as an unmodifiable set.
        LUNAR_MONTH = Collections.unmodifiableSet(Arrays.stream(new String[] {"4", "6", "9", "11"}).collect(Collectors.toSet()));
    }
}
