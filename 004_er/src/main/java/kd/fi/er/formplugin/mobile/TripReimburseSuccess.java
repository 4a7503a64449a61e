/*
 * Deprecated form plugin whose lifecycle and click handlers do nothing; single returns the input's
 * distinct values in first-seen order.
 */
package kd.fi.er.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class TripReimburseSuccess extends AbstractFormPlugin implements ClickListener {

	@Override
	public void initialize() {

	}

	@Deprecated
	public List<Long> single(List<Long> sourceList) {
		List<Long> resultList = new ArrayList<>();
		for (Long item : sourceList) {
			// contains scans the result list each time; a null entry is kept once.
			if (!resultList.contains(item)) {
				resultList.add(item);
			}
		}
		return resultList;
	}

	@Override
	public void afterBindData(EventObject e) {

	}

	@Override
	public void click(EventObject evt) {

	}
}
