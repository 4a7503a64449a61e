/*
 * Filter page for the loan dashboard. On create it copies comingdays, org, currency and
 * loanbilltype from the parent page's model. On save it writes those four values back in the same
 * order, refreshes the parent and closes.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.MenuItem;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 过滤页面
 */
public class LoanFilterSettingPlugin extends AbstractMobFormPlugin {

	private static final String COMINGDAYS = "comingdays";
	private static final String ORG = "org";
	private static final String CURRENCY = "currency";
	private static final String SAVEBTN = "save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("save", "mtoolbarap");
		addClickListeners("save");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// With no parent page, the fields keep their defaults.
		IFormView pView = this.getView().getParentView();
		if (pView != null) {
			getModel().setValue(COMINGDAYS, pView.getModel().getValue(COMINGDAYS));
			getModel().setValue(ORG, pView.getModel().getValue(ORG));
			getModel().setValue(CURRENCY, pView.getModel().getValue(CURRENCY));
			getModel().setValue("loanbilltype", pView.getModel().getValue("loanbilltype"));
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		MenuItem btn = (MenuItem) evt.getSource();
		// Only the save key acts, and the source must be a MenuItem for the cast to succeed.
		if (SAVEBTN.equals(btn.getKey())) {
			IFormView pView = this.getView().getParentView();
			if (pView != null) {
				// The values are copied back inside init so no change events fire on the parent.
				// Updating comingdays refreshes that field on the dashboard, and sendFormAction then
				// pushes the parent's pending actions to the client.
				pView.getModel().beginInit();
				pView.getModel().setValue(COMINGDAYS, getModel().getValue(COMINGDAYS));
				pView.getModel().setValue(ORG, getModel().getValue(ORG));
				pView.getModel().setValue(CURRENCY, getModel().getValue(CURRENCY));
				pView.getModel().setValue("loanbilltype", getModel().getValue("loanbilltype"));
				pView.getModel().endInit();
				pView.updateView(COMINGDAYS);
				this.getView().sendFormAction(pView);
			}
			// The page closes even when no parent exists, in which case nothing is written back.
			this.getView().close();
		}
	}

}
