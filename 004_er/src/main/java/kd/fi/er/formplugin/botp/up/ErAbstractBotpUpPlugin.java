/*
 * Base plugin for expense bills that pull rows from upstream bills into the current bill. When the
 * subclass's own new-entry operation fires, it cancels the default row creation and opens the
 * modal selection form "er_tripreimbure_botp", passing filter values taken from abstract getters.
 * When that form closes, it receives the selected rows grouped by source entity. Each group is
 * drawn through its conversion rule, and the subclass merges all resulting objects into one. That
 * object is pushed into the model, after which the entries are sorted and amounts recalculated. A
 * delete through the subclass's delete key also triggers recalculation.
 */
package kd.fi.er.formplugin.botp.up;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/**
 * 下游单据上拉-公共基类
 * 
 * <p>该类提供下游单据上拉的抽象逻辑和公共交互功能：
 * <ul>
 *   <li>上拉单据选单界面控制，打开选单界面/接收上拉后数据</li>
 *   <li>批量上拉后数据处理，合并、排序、抛出子类实现定制功能</li>
 * </ul>
 */

public abstract class ErAbstractBotpUpPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

	/**
	 * Action id that ties the showForm callback to closedCallBack; both sides compare against this
	 * constant, so changing it in one place alone would stop the pulled data from being processed.
	 */
	private static final String CLOSE_CALL_BACK = "selecebillback";

	private static final Log logger = LogFactory.getLog(ErAbstractBotpUpPlugin.class);

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof NewEntry) {
			NewEntry newEntry = (NewEntry) source;
			String operateKey = newEntry.getOperateKey();
			// Only the subclass's configured operate key opens the selection form; other new-entry
			// operations pass through untouched.
			if (this.getOperateKey().equalsIgnoreCase(operateKey)) {
				// 标识是否打开单据列表
				boolean isOpen = true;
				// 是否校验立项单
				String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
				// The extra check runs only for "newaccentry" on a public reimbursement bill when
				// the configuration returns "2", and then only for the project business type. In
				// every other case isOpen stays true.
				if ("newaccentry".equals(operateKey) && ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
						&& "2".equals(applyprojectbillRelated)) {
					// 获取单据【业务类型】
					String detailtype = (String) this.getModel().getValue("detailtype");
					// 业务类型为【项目】时
					if ("biztype_project".equals(detailtype)) {
						// 校验项目
						isOpen = PublicBillUtil.checkProjectNo(this.getView());
					}
				}

				// The default new-row action is cancelled even when the project check fails, so no
				// blank row is added. Rows only come from the draw result.
				args.setCancel(true);
				if (isOpen) {
					FormShowParameter formShowParameter = new FormShowParameter();
					formShowParameter.setFormId("er_tripreimbure_botp");// 上拉选单界面
					formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK));
					formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
					// 需过滤的单据
					formShowParameter.setCustomParam("filterbill", this.getFilterBill());
					formShowParameter.setCustomParam("writeofftype", this.getWriteType());
					formShowParameter.setCustomParam("company", this.getCompany());
					formShowParameter.setCustomParam("applier", this.getApplier());
					// 过滤的源单单据实体
					formShowParameter.setCustomParam("filterentity", this.getFilterEntity());
					// 关联业务类型
					formShowParameter.setCustomParam("relatedbiz", getHandleRelatedBiz());
					// 费用承担公司
					formShowParameter.setCustomParam("costcompany", this.getCostCompany());
					// 加载币别
					if (this.getModel().getProperty("currency") != null) {
						// Currency is passed as its primary key, and only when the bill's model
						// has a currency property.
						formShowParameter.setCustomParam("currency",
								ErCommonUtils.getPk(this.getModel().getValue("currency")));
					}

					formShowParameter.setCustomParam("org", this.getDept());
					this.getView().showForm(formShowParameter);
				}
			}
		} else if (source instanceof DeleteEntry) {
			this.handleDeleteEvt(args, source);
		}
	}

	/**
	 * Maps the bill's detail type to a related-business key for the selection form. For example, a
	 * public reimbursement bill with "biztype_contract" yields "relatedtype_contract". Non-public
	 * bills and unmatched types keep "relatedtype_other".
	 */
	private String getHandleRelatedBiz() {
		String relatedBiz = "relatedtype_other";
		String entityId = this.getModel().getDataEntityType().getName();
		if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
			if ("biztype_contract".equalsIgnoreCase(this.getDetailType())) {
				relatedBiz = "relatedtype_contract";
			} else if ("biztype_project".equalsIgnoreCase(this.getDetailType())) {
				relatedBiz = "relatedtype_project";
			} else if ("biztype_other".equalsIgnoreCase(this.getDetailType())) {
				relatedBiz = "relatedtype_other";
			}
		}
		return relatedBiz;
	}

	/**
	 * 删除分录事件，子类可重写
	 */
	protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		Object source = args.getSource();
		if (source instanceof DeleteEntry) {
			DeleteEntry deleteEntry = (DeleteEntry) source;
			String operateKey = deleteEntry.getOperateKey();
			// Recalculation runs only for the subclass's own delete key; other DeleteEntry
			// operations leave amounts unchanged.
			if (this.getDelelteOperateKey().equalsIgnoreCase(operateKey)) {
				this.recalculateAmount();
			}
		}
	}

	protected abstract String getDelelteOperateKey();

	protected abstract Object getApplier();

	protected abstract Long getCostCompany();

	protected abstract Long getCompany();

	protected abstract boolean getWriteType();

	protected abstract String getOperateKey();

	protected abstract Long getDept();

	protected abstract Map<Long, List<Long>> getFilterBill();

	/**
	 * Default source entities offered for pulling are trip requests and daily loans; subclasses
	 * override this to change the list.
	 */
	protected List<String> getFilterEntity() {
		String[] entityArray = {"er_tripreqbill", "er_dailyloanbill"};
		return Arrays.asList(entityArray);
	}

	protected abstract String getDetailType();

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// When the selection form returns no data, returnData is null and nothing is drawn or
		// pushed.
		if (actionId.equals(CLOSE_CALL_BACK)) {
			@SuppressWarnings("unchecked")
			Map<String, ListSelectedRowCollection> returnData = (Map<String, ListSelectedRowCollection>) closedCallBackEvent
					.getReturnData();
			boolean success = true;
			if (returnData != null) {
				IDataModel dataModel = this.getModel();
				IBillView billView = (IBillView) this.getView();
				List<DynamicObject> dataEntitysDyn = new ArrayList<>();
				// Each key is a source entity number, so each group is drawn separately with the
				// rule that getRuleId returns for that entity.
				for (Map.Entry<String, ListSelectedRowCollection> bill : returnData.entrySet()) {
					ListSelectedRowCollection rows = bill.getValue();
					String entityName = bill.getKey();
					DrawArgs args = new DrawArgs();
					args.setSourceEntityNumber(entityName);
					args.setTargetEntityNumber(dataModel.getDataEntityType().getName());
					args.getSelectedRows().addAll(rows);
					args.setTargetPageId(this.getView().getPageId());
					args.setRuleId(getRuleId(entityName));
					args.setBuildConvReport(true);
					// 判断规则是否启用
					ConvertRuleElement loadRule = ConvertRuleCache.loadRule(args.getRuleId());
					// A disabled rule aborts the whole callback. Groups already drawn are
					// discarded, nothing is pushed, and updateEntriesView is skipped.
					if (!loadRule.isEnabled()) {
						this.getView().showErrorNotification(
								ResManager.loadKDString("选择的单据没有启用对应的上拉规则，请启用或者重新设置规则", "ErAbstractBotpUpPlugin_0",
										"fi-er-formplugin", new Object[0]));
						return;
					}

					// On a failed draw, success becomes false. Later groups are still drawn and
					// reported, but no result is pushed.
					ConvertOperationResult result = ConvertServiceHelper.draw(args);
					if (result.isSuccess()) {
						/*
						 * 加载转换结果到指定模型
						 */
						IRefrencedataProvider refProvider = new IRefrencedataProvider() {
							@Override
							public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
								BusinessDataReader.loadRefence(dataEntitys, type);
							}
						};
						// Target objects are loaded with reference data filled and collected
						// across all groups so that mergeResult sees them together. The conversion
						// result is released only after this load.
						List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
								(BillEntityType) billView.getModel().getDataEntityType());
						dataEntitysDyn.addAll(dataEntitys);
						

						result.release(refProvider, (BillEntityType) billView.getModel().getDataEntityType());
					} else {
						success = false;
						String notification = ResManager.loadKDString("规则不匹配，不允许上拉！", "ErAbstractBotpUpPlugin_1",
                                "fi-er-formplugin", new Object[]{});
						// 借款单上拉到报销单失败时给出具体提示
						if (result.getSourceEntityNumber()
								.equalsIgnoreCase("er_dailyloanbill")) {
							if (result.getTargetEntityNumber()
									.equalsIgnoreCase("er_tripreimbursebill")) {
								notification = ResManager.loadKDString("差旅报销单不允许上拉预付的借款单用于冲销。",
										"ErAbstractBotpUpPlugin_2", "fi-er-formplugin", new Object[]{});
							} else if (result.getTargetEntityNumber()
									.equalsIgnoreCase("er_dailyreimbursebill")) {
								notification = ResManager.loadKDString("费用报销单不允许上拉预付的借款单用于冲销。",
										"ErAbstractBotpUpPlugin_3", "fi-er-formplugin", new Object[]{});
							}
						}

						this.getView().showTipNotification(notification);

						logger.info(result.getMessage());
					}
				}
				if (success) {
					// The account entry collection is read before the push, so if the pushed
					// object leaves "accountentry" without rows, the bill's earlier rows are added
					// back.
					DynamicObject pushDyn = mergeResult(dataEntitysDyn);
					DynamicObjectCollection accountEntry = this.getModel()
							.getEntryEntity("accountentry");
					((IBillModel) billView.getModel()).push(pushDyn);
					// 上拉完成后收款信息分录为空时追加原来的分录行
					if (this.getModel().getEntryRowCount("accountentry") == 0) {
						DynamicObjectCollection entry = this.getModel()
								.getEntryEntity("accountentry");
						entry.addAll(accountEntry);
					}
					// 排序
					WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
					
					// 重新计算金额
					this.recalculateAmount();
					/*
					 * 释放模型缓存
					 */
					IRefrencedataProvider refProvider = new IRefrencedataProvider() {
						@Override
						public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
							BusinessDataReader.loadRefence(dataEntitys, type);
						}
					};
					// Releases this page's cached model after the push, sorting and recalculation.
					RedisModelCache modelCache = new RedisModelCache(refProvider,
							(BillEntityType) billView.getModel().getDataEntityType(), billView.getPageId());
					modelCache.release();
					
					// 对公报销单刷新冲销信息
					if(ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
						PublicBillUtil.refreshWriteOffInfo(dataModel);
					}
					
				}
				// Runs after failed draws as well, but not after the early return for a disabled
				// rule.
				updateEntriesView();
			}
		}
	}

	/**
	 *	<p> 更新分录列表显示效果，子类可重写
	 */
	protected void updateEntriesView() {
	}

	protected abstract DynamicObject mergeResult(List<DynamicObject> dataEntitys);

	/**
	 * 	重新计算金额
	 */
	protected abstract void recalculateAmount();

	protected abstract String getRuleId(String entityName);

	/**
	 *	<p> 获取指定源单所属的单据类型
	 */
	protected String getOpenBillType(String openBillId) {
		// Looks up all source bills of the current bill and returns the entity key of the first
		// set containing openBillId, or null if none does. openBillId must be numeric, because
		// Long.valueOf throws otherwise.
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		String billtype = null;
		// 查找当前单据的所有源单
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(
				CommonServiceHelper.getEntityfromSSC(this.getView().getEntityId()), new Long[]{pkValue});
		Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, HashSet<Long>> next = iterator.next();
			if (next.getValue().contains(Long.valueOf(openBillId))) {
				billtype = next.getKey();
				break;
			}
		}
		return billtype;
	}

	protected void openLinkedForm(Object pkValue, String formId) {
		// Delegates to ShowPageUtils to open the given bill in the given form from this view.
		ShowPageUtils.openLinkedForm(pkValue, formId, this.getView());
	}
}
