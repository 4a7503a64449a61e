/*
 * Field and control keys of the stakeholder change bill, held as string constants. They cover the
 * change entry, the original bill it refers to, the button and toolbar that fetch that bill's
 * data, and paired before and after values for stakeholders and the applier.
 */
package kd.fi.er.common.stakeholderchange.constant;

public class ErStakeHolderBillPropConstant {

	public final static String CHANGE_ENTRYENTITY = "changeentryentity";

	public final static String ORI_BILLNO = "oribillno";
	public final static String ORI_BILLTYPE = "oribilltype";
	public final static String CHANGE_APPLIER = "changeapplier";

	/**
	 * Key of the button that fetches the original bill's data; it sits in the toolbar named below.
	 */
	public final static String GET_CHANGEBILLDATA_BTN="get_changebilldata";
	public final static String CHANGE_TOOLBAR="changetoolbar";


	public final static String STAKE_HOLEDERS_AFTER = "stakeholderafter";
	public final static String STAKE_HOLEDERS_BEFORE = "stakeholderbefore";
	public final static String ORI_BILL_ID = "oribillid";

	public final static String BILL_STATUS = "billstatus";
	public final static String ORI_DESCRIPTION = "oridescription";
	public final static String BIZ_DATE = "bizdate";
	public final static String IS_CLEAR_ENTRY = "isclearentry";
	public final static String APPLIER_BEFORE = "applierbefore";
	public final static String APPLIER_AFTER = "applierafter";
	public final static String CHANGE_TYPE = "changetype";
}
