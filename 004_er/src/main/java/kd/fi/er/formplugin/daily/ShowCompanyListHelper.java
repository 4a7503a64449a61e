/*
 * Narrows company choices in list filtering in two places. The first is the F7 picker opened from
 * the filter container for field company.id. The second is the common filter column for
 * company.name, where a pattern-type filter is appended to the event's filter list. Events for
 * other fields pass through without any change.
 */
package kd.fi.er.formplugin.daily;

import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class ShowCompanyListHelper implements IShowCompanyList {
	private String companyId;
	private AbstractListPlugin listPlugin;
	private static final Log log = LogFactory.getLog(ShowCompanyListHelper.class);

	public ShowCompanyListHelper(String companyId, AbstractListPlugin listPlugin) {
		this.companyId = companyId;
		this.listPlugin = listPlugin;
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	@Deprecated
	private void setCompanyFilterItem(FilterContainerInitEvent filterContainerInitEvent) {
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
		String fieldName = beforeFilterF7SelectEvent.getFieldName();
		// The field name must match exactly, so picks under any other company key get no extra
		// filter.
		if ("company.id".equals(fieldName)) {// 当为费用归属公司时，去掉会计核算体
			beforeFilterF7SelectEvent.addCustomQFilter(new QFilter("orgpattern.patterntype", "in", new Object[]{"1", "2"}));// 财务组织和业务组织
		}
	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		Object source = args.getSource();
		// Sources that are not a common filter column are ignored.
		if (source instanceof CommonFilterColumn) {
			CommonFilterColumn cfc = (CommonFilterColumn) source;
			List<QFilter> qFilters = args.getQFilters();
			String fieldName = cfc.getFieldName();
			// The list taken from the event is added to in place rather than replaced, so filters
			// already on it are kept.
			if ("company.name".equals(fieldName)) {
				qFilters.add(new QFilter("orgpattern.patterntype", "in", new Object[]{"1", "2"}));// 财务组织和业务组织
			}
		}
	}
}
