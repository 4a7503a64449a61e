/*
 * Fills a mobile list with detail rows for one period, built from JSON that another step caches on
 * the grandparent view under "reim.groupByMonthDetailRows". The custom data provider throws away
 * the rows its superclass loads and rebuilds them from the cached map: period key from the
 * "dateStr" show parameter, then bill-type name, then a list of rows. Each cached row is a
 * positional list, and the column positions come from the TableDO built for that bill type.
 * copyValue maps those columns onto the list entity's fields, and the result is paged in memory.
 */
package kd.fi.er.formplugin.report.mb.board.dept.reim;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.business.reportmb.core.TableDO;
import kd.fi.er.formplugin.report.mb.meta.DeptReimAnalysisTableMeta;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

public class DeptReimDetailListPlugin extends AbstractMobListPlugin {

	private static final Log log = LogFactory.getLog(DeptReimDetailListPlugin.class);

	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getView().setVisible(false, new String[] {"btn_addbank"});
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		args.setListDataProvider(new ListDataProvider() {
			public DynamicObjectCollection getData(int start, int limit) {
				// The superclass call only supplies a collection that carries the list's
				// DynamicObjectType, so its loaded rows are cleared.
				DynamicObjectCollection collection = super.getData(start, limit);
				collection.clear();
				FormShowParameter paraS = DeptReimDetailListPlugin.this.getView().getFormShowParameter();
				Object dateStr = paraS.getCustomParam("dateStr");
				// The data lives in the page cache of the view two levels up, so this list must be
				// shown beneath the page whose handlers fill that key.
				IFormView mainPageView = DeptReimDetailListPlugin.this.getView().getParentView().getParentView();
				// This blocks for up to about 40 s while the cache is polled, and gives null if
				// nothing arrives.
				String data = DeptReimDetailListPlugin.this.getList(mainPageView);
				Map<String, Map<String, List<List<Object>>>> map = null;
				if (data != null)
					map = SerializationUtils.fromJsonString(data, Map.class);
				if (map != null) {
					// A missing period or an empty inner map leaves the collection empty, and the
					// page below is then empty too.
					Map<String, List<List<Object>>> dataMap = map.get(dateStr);
					if (dataMap != null && !dataMap.isEmpty()) {
						for (Map.Entry<String, List<List<Object>>> entry : dataMap.entrySet()) {
							String billtype = entry.getKey();
							setValue(billtype, collection, entry.getValue());
						}
					}
				}
				// Paging example: with 25 rows, start 20 and limit 10, from is 20 and to is 20 +
				// min(5, 10) = 25, giving five rows. With start 30, from is clamped to 25, so to
				// is 25 and the page is empty.
				int from = Math.min(start, collection.size());
				int to = from + Math.min(collection.size() - from, limit);
				List<DynamicObject> page = new ArrayList<DynamicObject>(collection.subList(from, to));
				collection.clear();
				collection.addAll(page);
				// Resolves referenced basedata objects from the ids that copyValue set, only for
				// the rows of the returned page.
				BusinessDataReader.loadRefence(
								collection.toArray(new DynamicObject[collection.size()]), 
								collection.getDynamicObjectType());
				return collection;
			}

			private void setValue(String billtype, DynamicObjectCollection collection, List<List<Object>> value) {
				DynamicObjectType type = collection.getDynamicObjectType();
				TableDO tableDO = DeptReimAnalysisTableMeta.createTableDO(
							  DeptReimAnalysisTableMeta.BILLTYPE.valueOf(billtype), null);
				// An index is null when this bill type's table has no such column, and copyValue
				// then skips that field.
				Integer billnoIndex = tableDO.getFieldIndex(FieldDO.billnoField.getAlias());
				Integer billStatusIndex = tableDO.getFieldIndex(FieldDO.billStatusField.getAlias());
				Integer tripExpenseItemIndex = tableDO.getFieldIndex(FieldDO.trip_tripexpenseitemField.getAlias());
				Integer expenseItemIndex = tableDO.getFieldIndex(FieldDO.expenseitemField.getAlias());
				Integer bizDateIndex = tableDO.getFieldIndex(FieldDO.dateField.getAlias());
				Integer amountIndex = tableDO.getFieldIndex(FieldDO.amountField.getAlias());
				Integer descriptionIndex = tableDO.getFieldIndex(FieldDO.descriptionField.getAlias());
				Integer currencyFieldIndex = tableDO.getFieldIndex(FieldDO.currencyField.getAlias());
				// Each tuple pairs a property name of the list entity with its column position in
				// the cached rows.
				Tuple<String, Integer> billnoTuple = Tuple.create("billno", billnoIndex);
				Tuple<String, Integer> billStatusTuple = Tuple.create("billstatus", billStatusIndex);
				Tuple<String, Integer> bizDateTuple = Tuple.create("bizdate", bizDateIndex);
				Tuple<String, Integer> amountTuple = Tuple.create("entryamount", amountIndex);
				Tuple<String, Integer> travelItemTuple = Tuple.create("travelitem", tripExpenseItemIndex);
				Tuple<String, Integer> expenseItemTuple = Tuple.create("expenseitem", expenseItemIndex);
				Tuple<String, Integer> descriptionTuple = Tuple.create("description", descriptionIndex);
				Tuple<String, Integer> currencyTuple = Tuple.create("currency", currencyFieldIndex);
				for (List<Object> dataRow : value) {
					DynamicObject row = type.createInstance(true);
					collection.add(row);
					copyValue(row, dataRow, new Tuple[] {billnoTuple, billStatusTuple, bizDateTuple, amountTuple, travelItemTuple, expenseItemTuple, descriptionTuple, currencyTuple});
					// The bill-type name is turned into a bill entity number, and names with no
					// mapping store null.
					row.set("billtype",convertBillType(billtype));
				}
			}


			// Both TRIPREIM and TRIPREIM_GRID rows are shown as trip reimbursement bills.
			private Object convertBillType(String billtype) {
			if(DeptReimAnalysisTableMeta.BILLTYPE.PUBREIM.name().equals(billtype)){
				return "er_publicreimbursebill";
			}else if(DeptReimAnalysisTableMeta.BILLTYPE.DAILYREIM.name().equals(billtype)){
				return "er_dailyreimbursebill";
			}else if(DeptReimAnalysisTableMeta.BILLTYPE.TRIPREIM.name().equals(billtype)
				||(DeptReimAnalysisTableMeta.BILLTYPE.TRIPREIM_GRID.name().equals(billtype))){
				return "er_tripreimbursebill";
			}else {
				return null;
			}
			}


			private void copyValue(DynamicObject row, List<Object> dataRow, Tuple<String, Integer>... fields) {
				for (Tuple<String, Integer> tuple : fields) {
					Integer index = tuple.item2;
					if (index == null)
						continue;
					// Throws IndexOutOfBoundsException if a cached row is shorter than the table's
					// column layout.
					Object value = dataRow.get(index.intValue());
					DynamicProperty property = row.getDynamicObjectType().getProperty(tuple.item1);
					// Basedata columns hold ids and only the reference id is set, leaving
					// loadRefence to fill the object. An id of 0 means no reference, and a value
					// that is not numeric throws NumberFormatException.
					if (property instanceof BasedataProp) {
						if (Long.parseLong(value.toString()) != 0L)
							((BasedataProp)property).getRefIdProp().setValue(row, value);
						continue;
					}
					if (property.getPropertyType() == Date.class) {
						DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						try {
							value = sdf.parse(value.toString());
						} catch (ParseException e) {
							DeptReimDetailListPlugin.log.error("ParseException", e);
						} 
					}
					property.setValue(row, value);
				}
			}
		});
	}

	private String getList(IFormView mainPageView) {
		return ReportDataProcessCenter.getData("reim.groupByMonthDetailRows", mainPageView);
	}
}
