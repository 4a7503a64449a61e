/*
 * Looks up payer accounts stored in the er_payeer entity for expense documents, picks one default
 * account for a user, clears competing default flags, masks account numbers for display, builds
 * filters that limit account pickers to accounts a user or applier may use, and fills currency,
 * payment mode and payer when account-entry rows are added. Most lookups go through
 * getPayerAccountByFilter, which loads from cache with the shared field list;
 * getEnableAccountByFilter adds an enable condition first. The picker filter merges an er_payeer
 * query with granted-account ids from getPayerAuthUserId. defualtCurrencySetting relies on
 * getDefaultAccount and getDefaultPayMode for its defaults.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 简述：付款人信息获取服务类<br>
 */

public class PayeeServiceHelper {
	private static Log logger = LogFactory.getLog(PayeeServiceHelper.class);
	/**
	 * Fields loaded for each account by getPayerAccountByFilter; code that reads creator_id,
	 * payer_id, isdefault or currency from those records depends on this list.
	 */
	private static String commonSelectFields="id,outpayer,payeraccount,payeraccount01,payeraccount02,payerbank,banklogo,backgroundimg,currency,payer,creator,isdefault, payeraccountname";
	
	/**
	 * 获取缺省的付款账户
	* @param userId
	* @return DynamicObject
	 */
	public static DynamicObject getDefaultAccount(Long userId){
		// The filter is (creator = user OR payer = user) AND isdefault; the enable condition is
		// added by getEnableAccountByFilter.
		QFilter uFilter=new QFilter("creator","=",userId).or(new QFilter("payer","=",userId));
		uFilter=uFilter.and(new QFilter("isdefault","=",Boolean.TRUE));
		List<DynamicObject> defaultAccountsMap = getEnableAccountByFilter(uFilter);
		// Candidates are ranked: an account whose creator equals its payer wins, then one where
		// the user is payer, then one the user created; within each rank the first record met is
		// kept. Example for user 7: account A (creator 9, payer 7) is a payer match and B (creator
		// 7, payer 7) is a full match, so B is returned.
		DynamicObject defaultAccByCreator = null, defaultAccByPayer = null, defaultAccByAll = null;
		if(defaultAccountsMap != null && defaultAccountsMap.size() > 0){
			for(DynamicObject acct : defaultAccountsMap){
				if(acct != null){
					Long creatorId = (Long)acct.getLong("creator_id");
					Long payerId = (Long)acct.getLong("payer_id");
					if(creatorId.equals(payerId) && defaultAccByAll == null){
						defaultAccByAll = acct;
					}else if(payerId.equals(userId) && defaultAccByPayer == null){
						defaultAccByPayer = acct;
					}else if(creatorId.equals(userId) && defaultAccByCreator == null){
						defaultAccByCreator = acct;
					}
				}
			}
		}
		if (defaultAccByAll != null) {
		    return defaultAccByAll;
		} else if (defaultAccByPayer != null) {
		    return defaultAccByPayer;
		} else if (defaultAccByCreator != null) {
		    return defaultAccByCreator;
		}
		return null;
	}

	/**
	 * 当前登录人的付款人，约束为：
	 * 1. 默认账号，个人创建，他人创建
	 * 2. 只有获取到“付款账号信息表”默认中一条数据
	 * @param userId
	 * @return
	 */
	public static DynamicObject getSingleAccountByPayerID(Long userId){
		// Only enabled accounts whose payer is the user are scanned, so the creator and payer
		// checks below run inside that set; an empty set returns null.
		List<DynamicObject> acctList = getPayerAccountByPayerID(userId, false);
		DynamicObject defaultAcct = null, creatBySelfAcct = null, creatByOtherAcct = null;
		for(DynamicObject acct : acctList){
			// The first default account is taken; later defaults fall through to the self-created
			// and other checks.
			if (defaultAcct == null && acct.getBoolean("isdefault")) {
				defaultAcct = acct;
				continue;
			}
			if (creatBySelfAcct == null && userId.equals(acct.getLong("creator_id"))){
				creatBySelfAcct = acct;
				continue;
			} 
			if (creatByOtherAcct == null && userId.equals(acct.getLong("payer_id"))){
				creatByOtherAcct = acct;
			}
		}
		// Priority is the default account, then the first one the user created, then the first
		// remaining one.
		if (defaultAcct != null) return defaultAcct;
		if (creatBySelfAcct != null) return creatBySelfAcct;
		return creatByOtherAcct;
	}
	
	/**
	 * 获取缺省的付款方式
	* @return DynamicObject
	 */
	public static DynamicObject getDefaultPayMode(){
		QFilter qFilter = new QFilter("isdefault", "=", Boolean.TRUE);
		qFilter.and(new QFilter("enable", "=", Boolean.TRUE));
		qFilter.and(new QFilter("status", "=", "C"));
		QFilter[] qFilters = new QFilter[] { qFilter };
		String selectFileds = "id,name,number,settlementtype";
		// Returns the single settlement type that is default, enabled and in status C, with only
		// id, name, number and settlementtype loaded.
		return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", selectFileds,qFilters);
	}
	
	/**
	 * 获取付款账户，筛选条件：制单人=指定人
	* @param creatorID=指定人
	* @param isIncludeUnEnable 是否包含禁用
	* @return List<DynamicObject>
	 */
	public static List<DynamicObject> getPayerAccountByCreatorID(Long creatorID,boolean isIncludeUnEnable){
		QFilter uFilter = new QFilter("creator","=",creatorID);
		// When true, the enable condition is skipped and disabled accounts are returned too.
		if(isIncludeUnEnable){
			return getPayerAccountByFilter(uFilter);
		}
		return getEnableAccountByFilter(uFilter);
		
	}
	
	/**
	 * 获取付款账户，筛选条件：付款人=指定人
	* @param payerID=指定人
	* @param isIncludeUnEnable 是否包含禁用
	* @return List<DynamicObject>
	 */
	public static List<DynamicObject> getPayerAccountByPayerID(Long payerID,boolean isIncludeUnEnable){
		QFilter pFilter = new QFilter("payer","=",payerID);
		// Same switch as getPayerAccountByCreatorID, filtering on payer instead of creator.
		if(isIncludeUnEnable){
			return getPayerAccountByFilter(pFilter);
		}
		return getEnableAccountByFilter(pFilter);
		
	}
	
	/**
	 * 获取标记为启用且满足filter条件的付款账户
	* @return List<DynamicObject>
	 */
	private static List<DynamicObject> getEnableAccountByFilter(QFilter filter){
		QFilter qFilter = filter.and(new QFilter("enable","=",Boolean.TRUE));
		return getPayerAccountByFilter(qFilter);
	}
	
	/**
	 * 通过筛选条件获取付款账户
	* @param filter
	* @return List<DynamicObject>
	 */
	public static List<DynamicObject> getPayerAccountByFilter(QFilter filter){
		// loadFromCache returns a map keyed by primary key; only its values are kept, in the map's
		// iteration order.
		Map<Object,DynamicObject> accountMultProfile =  BusinessDataServiceHelper.loadFromCache("er_payeer", commonSelectFields, new QFilter[] {filter});
		return accountMultProfile.entrySet().stream().map(t->t.getValue()).collect(Collectors.toList());
	}
	
	/**
	 * 修改付款账户为不默认
	* @param userId：付款人
	* @param curPayInfoPkID：待排除的当前付款账户
	* @return void
	 */
	public static void changeIsDefaultPayers(Long userId,Object curPayInfoPkID){
		// Passing true means disabled accounts also lose their default flag, so after saving only
		// curPayInfoPkID can stay default among accounts where the user is payer; accounts the
		// user only created are not touched.
		List<DynamicObject> payAccounts = getOtherDefaultAccountByPayerID(userId, curPayInfoPkID, true);
		if(payAccounts != null && payAccounts.size() > 0){
			for(DynamicObject payAcc : payAccounts){
				payAcc.set("isdefault", Boolean.FALSE);
			}
			// All changed accounts are saved in one update call; nothing is saved when none were
			// found.
			SaveServiceHelper.update(payAccounts.toArray(new DynamicObject[payAccounts.size()])); 
		}
	}
	
	/**
	 * 获取付款人除当前付款账户外的其他默认付款账户
	* @param payerID：付款人
	* @param curPayInfoPkID：待排除的当前付款账户
	* @param isIncludeUnEnable是否包含禁用付款账号
	* @return List<DynamicObject>
	 */
	public static List<DynamicObject> getOtherDefaultAccountByPayerID(Long payerID,Object curPayInfoPkID, boolean isIncludeUnEnable){
		List<DynamicObject> acctsOfPayerID = getPayerAccountByPayerID(payerID, isIncludeUnEnable);
		Iterator<DynamicObject> acctIter = acctsOfPayerID.iterator();
		while(acctIter.hasNext()){
			DynamicObject acct = acctIter.next();
			// Keeps only default accounts whose primary key differs from curPayInfoPkID; the rest
			// are removed through the iterator. A null curPayInfoPkID keeps every default account.
			if(acct.getBoolean("isdefault") && !acct.getPkValue().equals(curPayInfoPkID)){
				continue;
			}
			acctIter.remove();
		}
		return acctsOfPayerID;
	}
	
	/**
	 * 获取银行图标及背景图
	* @return Map
	 */
	public static Map<String, String> getPayerBankPicUrl(String numForFinorg){
		// The map holds "logo" and "backgroundimg"; with several matches the last record's logo is
		// kept, backgroundimg is always an empty string, and no match gives an empty map.
		Map<String, String> map =new HashMap<String, String>(2);
		ORM orm=ORM.create();
		QFilter filter=new QFilter("number","=",numForFinorg);
		QFilter[] qFilters = { filter };
		DynamicObjectCollection dynamicObjects=orm.query("bd_finorginfo", qFilters);
		if(dynamicObjects!=null&&!dynamicObjects.isEmpty()){
			for (int i = 0; i <  dynamicObjects.size(); i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				String logo=dynamicObject.getString("logo");
				String backgroundimg="";
				map.put("logo", logo);
				map.put("backgroundimg", backgroundimg);
			}
		}
	
		return map;
	}
	
	/**
	 * 根据付款人的账户不同加工规则
	* @param payeraccount
	* @return Map
	 */
	public static Map<String, String> getAllTypePayerAccount(String payeraccount){
		// A null account gives an empty map. Examples: "123" gives "123" for both keys; "12345678"
		// gives "(*5678)" and the full number; "1234567890123456" gives "(*3456)" and "123456 ***
		// 3456".
		Map<String, String> ret = new HashMap<String, String>(2);
		if (payeraccount != null) {
			String payeraccount01 = null;
			String payeraccount02 = null;
			String payersub = null;
			int payeraccountLen = payeraccount.length();
			if(payeraccountLen < 4) {
				payeraccount01 = payeraccount;
				payeraccount02 = payeraccount;
			} else if(payeraccountLen >=4 && payeraccountLen < 10) {
				payersub = payeraccount.substring(payeraccount.length()-4, payeraccount.length());
				payeraccount01 = "(*" + payersub+")";
				payeraccount02 = payeraccount;
			} else if(payeraccountLen >= 10) {
				payersub = payeraccount.substring(payeraccount.length()-4, payeraccount.length());
				payeraccount01 = "(*" + payersub+")";
				String payerstr02 = payeraccount.substring(0,6);
				payeraccount02 = payerstr02 + " *** " + payersub;
			}
			ret.put("payeraccount01", payeraccount01);
			ret.put("payeraccount02", payeraccount02);
		}
		
		return ret;
	}

	/**
	 * 设置付款方F7的过滤条件
	* @param beforeF7SelectEvent
	* @param view
	* @return void
	 */
	@Deprecated
	public static void getPayeeF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
		ListShowParameter accountF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		Long userId = CommonServiceHelper.getCurrentUserID();
		DynamicObject applier = (DynamicObject) view.getModel().getValue("applier");
		// 0 is used when the document has no applier and still goes into the id list.
		Long applierId = 0l;
		if(applier != null) {
			applierId =  (Long) applier.getPkValue();
		}
		setPayeeF7FilterByApplierAndCurrentUser(accountF7Param, applierId, userId);
	}
	
	
	/**
	 * 根据付款人和当前人获取付款过滤
	* @param accountF7Param
	* @param applierId
	* @param userId
	* @return void
	 */
	@Deprecated
	public static void setPayeeF7FilterByApplierAndCurrentUser(ListShowParameter accountF7Param, Long applierId, Long userId) {
		// The same two ids serve as payer ids, creator ids and ids whose granted accounts are
		// added.
		List<Long> userIdCollection = new ArrayList<Long>(2);
		userIdCollection.add(applierId);
		userIdCollection.add(userId);
		accountF7Param.getListFilterParameter().getQFilters()
				.add(PayeeServiceHelper.getPayeeF7Filter(userIdCollection, userIdCollection, userIdCollection));
	}
	
	/**
	 * Builds an id-in filter: enabled accounts whose payer or creator is in the given lists,
	 * reduced to the first id for each name, bank and account combination, plus ids of accounts
	 * granted to authUerBaseDataIdColl. Example: two rows with the same outpayer, payerbank and
	 * payeraccount keep only the first id.
	 */
	public static QFilter getPayeeF7Filter(List<Long> payerIdCollection,List<Long> creatorIdCollection,List<Long> authUerBaseDataIdColl) {
		//通过人员ID获取到的被授权的付款方的“我”
		List<Object> authPayerInfoId = getPayerAuthUserId(authUerBaseDataIdColl);
		QFilter qFilter1 = new QFilter("enable","=",Boolean.TRUE);
		QFilter qFilter2 = new QFilter("payer","in", payerIdCollection);
		qFilter2 = qFilter2.or("creator","in",creatorIdCollection);
		qFilter1 = qFilter1.and(qFilter2);
		logger.info("kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter QFilter:"+qFilter1);
		QFilter[] qFilters = new QFilter[] { qFilter1};

		String selectPayeePros = "id,payerbank,outpayer,payeraccount";
		DynamicObject[] query = QueryServiceHelper.query("er_payeer", selectPayeePros , qFilters).toArray(new DynamicObject[0]);
		List<Object> list = Lists.newArrayListWithExpectedSize(query.length);
		Set<String> distinctSet = new HashSet<>(query.length); // 重复信息标识
		for (int i = 0; i < query.length; i++) {
			DynamicObject dynamicObject = query[i];
			Long pkId = dynamicObject.getLong("id");// pk_id
			String payerAccountInfo = dynamicObject.getString("outpayer") + dynamicObject.getString("payerbank")
					+ dynamicObject.getString("payeraccount");
			if (distinctSet.add(payerAccountInfo)) {
				list.add(pkId);
			}
		}
		// 增加被授权的付款方的“我”
		list.addAll(authPayerInfoId);
		qFilter1 = new QFilter("id", "in", list.toArray());
		logger.info("kd.fi.er.business.servicehelper.PayeeServiceHelper.getPayeeF7Filter after QFilter ids[]:"+list);
		return qFilter1;
	}
	
	/**
	 * 
	* @param userId 个人
	* @param applierId 申请人
	* @return List<Object>
	 */
	@Deprecated
	public static List<Object> getPayerAuthUserId(Long userId,Long applierId) {
		List<Long> authUerBaseDataIdColl = new ArrayList<Long>(2);
		authUerBaseDataIdColl.add(userId);
		authUerBaseDataIdColl.add(applierId);
		return getPayerAuthUserId(authUerBaseDataIdColl);
	}

	/**
	 * Returns FID of t_er_payeeuser rows whose FBasedataId is in the list; a null or empty list
	 * returns an empty list without querying.
	 */
	public static List<Object> getPayerAuthUserId(List<Long> authUerBaseDataIdColl) {
		List<Object> list = new ArrayList<Object>();
		if (authUerBaseDataIdColl != null && authUerBaseDataIdColl.size() > 0) {
			StringBuilder sqlBuffer = new StringBuilder();
			sqlBuffer.append("SELECT a.FID as payerid,a.FBasedataId as payerUserid ");
			sqlBuffer.append("FROM t_er_payeeuser a ");
			sqlBuffer.append("where a.FBasedataId in (");
			// Ids are written into the SQL text as a comma-separated IN list, e.g. [5, 8] gives
			// "in (5,8) ".
			for (int i = 0; i < authUerBaseDataIdColl.size(); i++) {
				sqlBuffer.append(authUerBaseDataIdColl.get(i));
				if (i < authUerBaseDataIdColl.size() - 1) {
					sqlBuffer.append(",");
				}
			}
			sqlBuffer.append(") ");
			logger.info("getPayerAuthUserId-sqlBuffersql" + sqlBuffer);
			// The handler adds each payerid to the captured list, which is returned once the query
			// finishes; the handler's own return value is ignored.
			DB.query(DBRoute.of("er"), sqlBuffer.toString(), new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet rs) throws Exception {
					while (rs.next()) {
						list.add(rs.getLong("payerid"));
					}
					return null;
				}
			});
			return list;
		}
		return list;
	}
	/**
	 * 付款币别处理
	 * @param e
	 * @param model
	 * @param view
	 * @return void
	 */
	public static void defualtCurrencySetting(AfterAddRowEventArgs e, IDataModel model, IFormView view) {
		/**
		 * 币别处理
		 */
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Defaults to "0" when no company is set. Under "1" the account currency follows the payer
        // account's currency; under "0" it follows the header currency.
        String isgetaccountcurrency = "0";
        if(model.getValue("company") != null){
        	isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
        }
        Long tragCurrency = null;
        if (rowDataEntities.length > 0) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                // Header currency, re-read for each row; used to fill an empty account currency.
                DynamicObject currency = (DynamicObject) model.getValue("currency");// -----获取币别
                //获取付款方式
                DynamicObject paymode = model.getDataEntity(true).getDynamicObjectCollection("accountentry").get(rowIndex)
                .getDynamicObject("paymode");
                // Rows without a payment mode get the default settlement type, which may itself be
                // null.
                if(paymode==null){
                	paymode=getDefaultPayMode();
                }
                // Only an empty account currency is filled here, so a value already on the row is
                // kept.
                Object oldAccountCurrency = model.getValue("accountcurrency", rowIndex);
                if (oldAccountCurrency == null) {
                    model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(),rowIndex);
                }
                model.setValue("paymode", paymode == null ? null:paymode.getPkValue(),rowIndex);
                String billType = model.getDataEntity().getDynamicObjectType().getName();
                // 仅首行设置付款方及币别
                if (rowIndex == 0) {
                    if (ErEntityTypeUtils.isPublicReimburseBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType)) {
                        if(ErEntityTypeUtils.isPublicReimburseBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType) || ErEntityTypeUtils.isPrePayBill(billType)) {
                        	
                        	// Under "0" the row's account currency is overwritten with the header
                        	// currency; otherwise the row's current account currency becomes the
                        	// target.
                        	if("0".equals(isgetaccountcurrency)){
                        		tragCurrency = currency == null ? null : (Long)currency.getPkValue();
                        		model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(),rowIndex);
                        	} else {
                        		tragCurrency =   model.getValue("accountcurrency",rowIndex) == null ? null : (Long)((DynamicObject)model.getValue("accountcurrency",rowIndex)).getPkValue();
                        	}
                        }
                    } else {
                        //申请人的默认付款账户作为付款方
                        Object currentUser = model.getValue("applier");
                        DynamicObject payer = null;
                        if (currentUser != null) {
                            payer = getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
                        }
					    model.setValue("payer", payer == null ? null : payer.getPkValue(), rowIndex);
					    // Under "1" the target currency is the payer account's currency, else the
					    // header currency. The exchange rate for it defaults to quote type "0" and
					    // rate zero when none is found. Both values are written between beginInit
					    // and endInit, then the two fields are refreshed with updateView.
					    if ("1".equals(isgetaccountcurrency)) {
							Map<String, Object> exchangeMap = new HashMap<String, Object>();

							model.setValue("iscurrency", Boolean.TRUE);
							if (payer != null && payer.get("currency") != null) {
								tragCurrency =  payer.get("currency") == null ? null : ErCommonUtils.getPk(payer.get("currency"));
							} else {
								tragCurrency =  currency == null ? null : (Long) currency.getPkValue();
							}
							if (tragCurrency != null) {
								exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(tragCurrency, model);
							}
							model.setValue("accountcurrency", tragCurrency, rowIndex);
							model.beginInit();
							String quoteType = ObjectUtils
									.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
							BigDecimal accchangeRate = ObjectUtils.defaultIfNull(
									(BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ZERO);
							model.setValue("accquotetype", quoteType, rowIndex);
							model.setValue("accexchangerate", accchangeRate, rowIndex);
							model.endInit();
							view.updateView("accountcurrency", rowIndex);
							view.updateView("accexchangerate", rowIndex);
				    	} else if ("0".equals(isgetaccountcurrency)) {
                            tragCurrency =  model.getValue("currency") != null ? (Long)((DynamicObject) model.getValue("currency")).getPkValue() : null;
                        }
                    }
                    // The amount field depends on bill type: payamount with writeofftype for daily
                    // or public reimbursement, approveamount for daily loans, encashamount with
                    // loanchecktype for trip reimbursement, encashamount for trip requests.
                    // loanType stays "1" where no type field is read.
                    BigDecimal payAmount = BigDecimal.ZERO;
                    String loanType ="1";
                    if (ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType)) {
						payAmount = (BigDecimal) model.getValue("payamount");
						loanType = (String) model.getValue("writeofftype");
					} else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
						payAmount = (BigDecimal) model.getValue("approveamount");
					}else if (ErEntityTypeUtils.isTripReimburseBill(billType)) {
						payAmount = (BigDecimal) model.getValue("encashamount");
						loanType = (String) model.getValue("loanchecktype");
					}else if (ErEntityTypeUtils.isTripReqBill(billType)) {
						payAmount = (BigDecimal) model.getValue("encashamount");
					}
					// Receive amounts are set only for a positive amount with a resolved target
					// currency. Example: a trip reimbursement with encashamount 100 calls
					// setReciveAmount with 100 and its loanchecktype; an unmatched bill type keeps
					// zero and is skipped.
					if(payAmount!=null&&payAmount.compareTo(BigDecimal.ZERO)>0&&tragCurrency!=null){
						AmountChangeUtil.setReciveAmount(view, model, payAmount, loanType);
					}
                } //首行
            } //循环
        } //有数据
	}
}
