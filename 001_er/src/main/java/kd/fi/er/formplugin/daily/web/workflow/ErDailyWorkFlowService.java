/*
 * Builds the approval-history timeline shown on expense bill forms from history held in a separate
 * target system, and decides when local approval information is shown at all. showApprovelFromEas
 * calls getEASAppApproves, which finds the bill's target-system id and connection through
 * IscHelper, fetches the history as JSON and hands it to consoleApprove. consoleApprove returns a
 * three-slot array: the originator map, the list of finished approvals and the list of pending
 * approvers. getApprovalRecordItems turns that array into group/children maps, and
 * buildApprovalRecord loads them into the approval-record control. The slot order of that array is
 * the contract between the parsing and rendering halves.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.IApprovalRecord;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ApproveRecoderServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能：所有日常费用单据查看审批流水的工作流对象
 */
public class ErDailyWorkFlowService {
	// 获取日志对象
	private static final Log logger = LogFactory.getLog(ErDailyWorkFlowService.class);

	// 审批流水控件
	public static final String APPROVAL_RECORD_CONTROL = "approvalrecordap";

	// 隐藏工作流信息
	public static void noApprovel(IFormView view) {
		ApprovalRecord record = (ApprovalRecord) view.getControl(ErDailyWorkFlowService.APPROVAL_RECORD_CONTROL);
		// Forms without the approval-record control are left unchanged.
		if (record != null) {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("noAutoFillData", "noAutoFillData");
			record.setParameters(parameters);
		}
	}

	// 判断单据是否需要显示流程审批信息
	public static boolean isNoApproval(IDataModel model, IFormView view) {
		// The status only matters in the bill branch, where it is replaced by the bill's real
		// status.
		BillOperationStatus status = BillOperationStatus.VIEW;
		if (view.getFormShowParameter() instanceof BillShowParameter) {
			status = ((BillShowParameter) view.getFormShowParameter()).getBillStatus();
			BillShowParameter billShow = (BillShowParameter) view.getFormShowParameter();
			// 获取单据id
			Object businessKey = billShow.getPkId();
			String billStatus = (String) model.getValue("billstatus");
			// Defaults to true so that a bill with no primary key cannot satisfy the first test
			// below; a new bill still qualifies through the ADDNEW test.
			boolean isInProcess = true;
			// 本地工作流审批中
			if (businessKey != null) {
				logger.info("开始调用工作流inProcess");
				isInProcess = WorkflowServiceHelper.inProcess(businessKey.toString());
				logger.info("结束调用工作流inProcess");
			}
			// A true result means approval info is hidden. Example: billstatus "A", pkId 1001 and
			// no running workflow give true; the same bill with a running workflow is true only if
			// it is new, shared or a scene form.
			return (billStatus != null && "A".equals(billStatus) && !isInProcess)
					|| BillOperationStatus.ADDNEW.compareTo(status) == 0	//新增
					|| CommonServiceHelper.isSSC(view) // 共享单据
					|| CommonServiceHelper.isSCENE(view);
		} else {
			// Non-bill forms carry the bill id and status as the custom params "billId" and
			// "Status"; without a billId the result is false and no workflow call is made.
			FormShowParameter showParameter = view.getFormShowParameter();
			Object billId = showParameter.getCustomParam("billId");
			Object billStatus = showParameter.getCustomParam("Status");
			if (billId != null) {
				logger.info("开始调用工作流inProcess");
				boolean inProcess = WorkflowServiceHelper.inProcess(billId.toString());
				logger.info("结束调用工作流inProcess");
				// This is a string comparison, so a status passed as the number 1 does not match.
				if ("1".equals(billStatus) && !inProcess) {
					return true;
				}
			}
			return false;
		}
	}

	// 获取目标系统单据的流程
	public static void showApprovelFromEas(IFormView view, String entityName, Object businessKey) {
		// The result is null when there is no mapping, no target id, no connection config or a
		// failure; nothing is rendered then.
		Object[] approves = getEASAppApproves(entityName, businessKey);
		if (approves != null) {
			// businessKey must hold a numeric string, or Long.valueOf throws.
			buildApprovalRecord(view, Long.valueOf(businessKey.toString()), entityName, approves);
		}
	}

	// 获取审批流水需要的数组对象
	public static Object[] getEASAppApproves(String entityName, Object businessKey) {
		// 查询映射关系
		Map<String, Object> easInfo = IscHelper.getEasId(entityName, businessKey);
		if (easInfo != null) {
			// The "data" entry is the bill's id in the target system; a blank id means the bill
			// was never sent there, so the result is null.
			String easId = (String) easInfo.get("data");
			if (StringUtils.isNotBlank(easId)) {// 已被提交过
				// 目标系统id不为空
				try {
					// 目标系统表
					DynamicObject connection = (DynamicObject) easInfo.get("TAR_LINK");
					// 获取连接
					Map linkMap = IscHelper.buildIscLinkMap(connection);
					// 确保能获取到目标系统的链接
					if (linkMap != null && linkMap.size() >= 1) {
						// 进行目标系统查询
						String ret = IscHelper.getEasApproves(easId);
						// The connection map is only checked for presence; the query itself uses
						// only easId. The result is null for an empty JSON array or a parse error.
						return consoleApprove(ret);
					} else{
						logger.info("获取目标系统工作流失败:"+"未获取到目标系统连接配置信息,请联系管理员!");
					}
				} catch (Exception e) {
					// Any failure in lookup, fetch or parsing is logged and becomes null.
					logger.error(e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * 获取EAS审批流水
	 * 
	 * @return
	 */
	public static List<Map<String, Object>> getEASApprovalRecordItems(String entityName, Object businessKey) {
		// This is the same lookup as showApprovelFromEas, but it returns the display items instead
		// of loading them into a control.
		Object[] easAppApproves = getEASAppApproves(entityName, businessKey);
		if (easAppApproves != null) {
			return getApprovalRecordItems(easAppApproves);
		}
		return null;
	}

	/**
	 * 拼接审批流水显示数据
	 * 
	 * @param objs
	 * @return
	 */
	public static List<Map<String, Object>> getApprovalRecordItems(Object[] objs) {
		// 用于显示审批流水
		List<Map<String, Object>> approvalRecordItems = new ArrayList<Map<String, Object>>();
		// 遍历封装审批数据
		for (int i = 0; i < objs.length; i++) {
			// 创建审批节点
			Map<String, Object> approvalRecordItem = new HashMap<String, Object>();
			// 创建审批节点内容
			List<Map<String, Object>> childrenItems = new ArrayList<Map<String, Object>>();
			// 单条记录
			Map<String, Object> childrenItem = new HashMap<String, Object>();
			// 审批记录原始数据
			Map<String, Object> approveHst = new HashMap<String, Object>();
			// 日期格式
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// 审批人名称
			String personname = "";
			// 提交标题名称
			String resultName = "";
			// 是否审批通过
			Boolean ispass = true;

			// Each index is handled by one branch: 0 is the originator map, 1 the approval list, 2
			// the pending list; extra slots are ignored.
			if (i == 0) { // 提交节点
				// 当前节点
				approvalRecordItem.put("group", "startGroup");
				approvalRecordItem.put("groupDecisionType", "approve");
				// 1.审批人信息
				approveHst = (Map<String, Object>) objs[0];
				// personid is the platform id already mapped by getNGUserByPerson; when it is null
				// the raw JSON name is used with an empty openId and avatar. When the id is set
				// but no user is found, no userName is put at all.
				Long personId = (Long) approveHst.get("personid");
				if (personId != null) {
					DynamicObject user = CommonServiceHelper.getObjById("bos_user", personId);
					if (user != null) {
						personname = user.getString("name");
						childrenItem.put("userName", personname);
						childrenItem.put("openId", user.get("useropenid"));
						childrenItem.put("avatar", user.get("picturefield"));
					}
				} else {
					personname = (String) approveHst.get("personname");
					childrenItem.put("userName", personname);
					childrenItem.put("openId", "");
					childrenItem.put("avatar", "");
				}
				// 2.提交标题拼装
				resultName = ResManager.loadKDString("提出申请", "ErDailyWorkFlowService_0", "fi-er-business", new Object[0]);
				// 3.提交标题
				childrenItem.put("resultName", resultName);
				// 4.提交时间
				Date timestamp = (Date) approveHst.get("createtime");
				if (timestamp != null) {
					childrenItem.put("time", dateFormat.format(timestamp));
				}
				// 5.提交意见
				childrenItem.put("message", approveHst.get("opinion"));
				// 6.拼接流程数据
				childrenItems.add(childrenItem);
				approvalRecordItem.put("children", childrenItems);
				approvalRecordItems.add(approvalRecordItem);
			} else if (i == 1) { // 审批节点
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> approveList = (List<Map<String, Object>>) objs[1];
				// Only this slot is skipped; the pending slot is still processed.
				if (approveList.size() == 0) { // 无审批记录时跳过本次循环
					continue;
				}
				// Each approval becomes its own "approved" group with a single child, so three
				// approvals yield three groups.
				for (int j = 0; j < approveList.size(); j++) {
					approvalRecordItem = new HashMap<String, Object>();
					childrenItems = new ArrayList<Map<String, Object>>();
					childrenItem = new HashMap<String, Object>();
					// 当前节点
					approvalRecordItem.put("group", "approved");
					approvalRecordItem.put("groupDecisionType", "approve");
					// 遍历审批流水
					approveHst = approveList.get(j);
					// Unboxed just below, so every approval map needs an ispass value;
					// consoleApprove always supplies one when the JSON node has the field.
					ispass = (Boolean) approveHst.get("ispass");
					Long personId = (Long) approveHst.get("personid");
					if (personId != null) {
						DynamicObject user = CommonServiceHelper.getObjById("bos_user", personId);
						if (user != null) {
							personname = user.getString("name");
							childrenItem.put("userName", personname);
							childrenItem.put("openId", user.get("useropenid"));
							childrenItem.put("avatar", user.get("picturefield"));
						}
					} else {
						personname = (String) approveHst.get("personname");
						childrenItem.put("userName", personname);
						childrenItem.put("openId", "");
						childrenItem.put("avatar", "");
					}
					// 审批是否通过
					if (ispass) {
						Object aactdefname = approveHst.get("aactdefname");
						// A step whose activity name equals the localized "submit" text keeps that
						// name; any other passing step gets the generic approved text.
						if (ResManager.loadKDString("提交", "ErDailyWorkFlowService_1", "fi-er-business", new Object[0]).equals(aactdefname)) {
							resultName = (String) aactdefname;
						} else {
							resultName = ResManager.loadKDString("已通过审批", "ErDailyWorkFlowService_2", "fi-er-business", new Object[0]);
						}
						childrenItem.put("decisionType", "approve");
					} else {
						resultName = ResManager.loadKDString("审批不通过", "ErDailyWorkFlowService_3", "fi-er-business", new Object[0]);
						childrenItem.put("decisionType", "reject");
					}
					childrenItem.put("resultName", resultName);

					Date timestamp = (Date) approveHst.get("createtime");
					if (timestamp != null) {
						childrenItem.put("time", dateFormat.format(timestamp));
					}
					childrenItem.put("message", approveHst.get("opinion"));
					childrenItems.add(childrenItem);
					approvalRecordItem.put("children", childrenItems);
					approvalRecordItems.add(approvalRecordItem);
				}
			} else if (i == 2) { // 审批人 自动取nextor的最后一条数据
				approvalRecordItem.put("group", "currentGroup");
				approvalRecordItem.put("groupDecisionType", "wait");
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> nextorList = (List<Map<String, Object>>) objs[2];
				if (nextorList.size() == 0) {
					continue;
				}
				// Only the last pending entry is shown; with three pending approvers, index 2 is
				// used.
				approveHst = nextorList.get(nextorList.size() - 1);
				Long personId = (Long) approveHst.get("personid");
				if (personId != null) {
					DynamicObject user = CommonServiceHelper.getObjById("bos_user", personId);
					if (user != null) {
						personname = user.getString("name");
						// The user name is left blank because the name is placed in the title
						// instead: a name N gives 等待N审批.
						childrenItem.put("userName", "");
						childrenItem.put("openId", user.get("useropenid"));
						childrenItem.put("avatar", user.get("picturefield"));
					}
				} else {
					personname = (String) approveHst.get("personname");
					childrenItem.put("userName", "");
					childrenItem.put("openId", "");
					childrenItem.put("avatar", "");
				}
				resultName = String.format("%1$s%2$s%3$s", ResManager.loadKDString("等待", "ErDailyWorkFlowService_4", "fi-er-business", new Object[0]), personname, ResManager.loadKDString("审批", "ErDailyWorkFlowService_5", "fi-er-business", new Object[0]));
				childrenItem.put("resultName", resultName);
				// consoleApprove copies neither createtime nor opinion for pending nodes, so time
				// is absent and the message is null here.
				Date timestamp = (Date) approveHst.get("createtime");
				if (timestamp != null) {
					childrenItem.put("time", dateFormat.format(timestamp));
				}
				childrenItem.put("message", approveHst.get("opinion"));
				childrenItems.add(childrenItem);
				approvalRecordItem.put("children", childrenItems);
				approvalRecordItems.add(approvalRecordItem);
			}
		}
		return approvalRecordItems;
	}

	/**
	 * 生成审批记录
	 * 
	 * @param view
	 * @param objs
	 */
	@SuppressWarnings({ "deprecation" })
	public static void buildApprovalRecord(IFormView view, Long nextId, String entityName, Object[] objs) {
		// 隐藏EAS审批
		view.setVisible(false, new String[] { "imageap", "labelap" });
		// Parameters are set only when there is something to show, but the two components above
		// are hidden either way.
		logger.info("print objs................" + Arrays.toString(objs));
		List<Map<String, Object>> approvalRecordItems = getApprovalRecordItems(objs);
		if (!approvalRecordItems.isEmpty()) {
			// This assumes the form has the control; a missing control would fail at
			// setParameters.
			IApprovalRecord approvalRecord = (IApprovalRecord) view
					.getControl(ErDailyWorkFlowService.APPROVAL_RECORD_CONTROL);
			HashMap parameters = new HashMap();
			parameters.put("hideMoreChat", "true");
			parameters.put("isPC", "false");
			approvalRecord.setParameters(parameters);
			approvalRecord.setData(approvalRecordItems);
			logger.info("print approvalRecordItems................" + approvalRecordItems);
			// The share parameters are built again for the log line below with the same arguments.
			approvalRecord.setShareParams(
					ApproveRecoderServiceHelper.setParamBeaforeShareReqBill(entityName, nextId.toString()));
			logger.info("print bill's pkid is" + nextId.toString() + ".......");
			logger.info("print shareParam value"
					+ ApproveRecoderServiceHelper.setParamBeaforeShareReqBill(entityName, nextId.toString()));
		}
	}

	/**
	 * Expects a JSON array whose nodes carry a numeric "type". JsonNode.toString renders the text
	 * "0" with quotes, so only numeric types match. A node without "type" throws, and the method
	 * returns null. Types other than 0, 1 and 2 are ignored, and several type-0 nodes overwrite
	 * the same originator map.
	 */
	public static Object[] consoleApprove(String json) {
		long startTime = System.currentTimeMillis();
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			JsonNode root = objectMapper.readValue(json, JsonNode.class);
			int size = root.size();
			// An empty array returns null rather than three empty slots, so callers render
			// nothing.
			if (size == 0) {
				return null;
			}
			Map<String, Object> originator = new HashMap<>();
			List<Map<String, Object>> approveList = new ArrayList<>();
			List<Map<String, Object>> nextorList = new ArrayList<>();
			for (int idx = 0; idx < size; idx++) {
				JsonNode node = root.get(idx);
				if ("0".equals(node.get("type").toString())) {
					convert2Map(node, originator,
							new String[] { "personid", "personname", "personnumber", "adminname", "admindisplayname",
									"createtime", "aactdefname" });
				} else if ("1".equals(node.get("type").toString())) {
					Map<String, Object> approve = new HashMap<String, Object>();
					convert2Map(node, approve, new String[] { "personid", "personname", "personnumber", "adminname",
							"admindisplayname", "createtime", "ispass", "opinion", "aactdefname" });
					addListMap(approveList, approve, node);
				} else if ("2".equals(node.get("type").toString())) {
					Map<String, Object> nextor = new HashMap<String, Object>();
					convert2Map(node, nextor,
							new String[] { "personid", "personname", "personnumber", "adminname", "admindisplayname" });
					addListMap(nextorList, nextor, node);
				}
			}
			return new Object[] { originator, approveList, nextorList };
		} catch (Exception e) {
			logger.error("consoleApprove:", e);
			// The elapsed time is logged only when parsing fails.
			logger.info("consoleApprove.time: " + (System.currentTimeMillis() - startTime));
			return null;
		}
	}

	/**
	 * Fields missing from the node are skipped. createtime is read as epoch milliseconds, and a
	 * non-numeric node gives 0. ispass is true only for the text "true"; a JSON boolean has no
	 * textValue and yields false. personid is replaced by the mapped platform id or null. Other
	 * fields use textValue, which is null for non-text nodes.
	 */
	private static void convert2Map(JsonNode node, Map<String, Object> map, String[] fields) {
		for (String field : fields) {
			JsonNode jn = node.get(field);
			if (jn != null) {
				if ("createtime".equals(field))
					map.put(field, new Date(jn.longValue()));
				else if ("ispass".equals(field))
					map.put(field, ("true".equals(jn.textValue())));
				else if ("personid".equals(field))
					map.put(field, getNGUserByPerson(jn.textValue()));
				else
					map.put(field, jn.textValue());
			}
		}
	}

	/**
	 * The record is kept even when its person could not be mapped, so the render step falls back
	 * to the raw name.
	 */
	private static void addListMap(List<Map<String, Object>> personMapList, Map<String, Object> person, JsonNode node) {
		/** 用户未找到 */
		if (person.get("personid") == null) {
			// The log reads personname and personid from the node; a missing field is logged as
			// null. The record is added to the list either way.
			logger.info(String.format("用户【%s】查询映射表失败，id=%s", node.path("personname").textValue(),
					node.path("personid").textValue()));
			personMapList.add(person);
		} else
			personMapList.add(person);
	}

	/**
	 * Looks up the integration mapping for a bos_person id with fixed source 1L; a null id is sent
	 * as an empty string. It returns the mapped "id" as a Long, or null when the map has no such
	 * key.
	 */
	private static Long getNGUserByPerson(String id) {
		String entityType = "bos_person";
		logger.info(
				String.format("SysIntegrationServiceHelper.getInternalData:String id=[%s],String entityType=[%s]", id,
						entityType));
		long startTime = System.currentTimeMillis();
		Map<String, String> internalData = SysIntegrationServiceHelper.getInternalData(1L, entityType,
				id == null ? "" : id.toString(), null, null);
		logger.info("calling getNGUserByPerson time: " + (System.currentTimeMillis() - startTime));
		logger.info(String.format(
				"SysIntegrationServiceHelper.getInternalData:String id=[%s],String entityType=[%s] ret=[%s]", id,
				entityType, internalData == null ? "{}" : internalData.toString()));
		// A mapped id that is not a number makes Long.valueOf throw, which consoleApprove catches
		// and turns into null.
		if (internalData.containsKey("id")) {
			return Long.valueOf(internalData.get("id").toString());
		} else
			return null;
	}

	/**
	 * Returns a new empty list on each call.
	 */
	public static List<Map<String, Object>> easTestApprovalRecordItemsData() {
		// 审批历史
		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Builds one child entry with the same keys that getApprovalRecordItems writes. time is parsed
	 * into a Date with the given pattern; on a parse error the stack trace is printed and "time"
	 * is left out.
	 */
	private static Map<String, Object> getChildrenMap(String openId, String avatar, String decisionType, String time,
			String userName, String message, String resultName) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("openId", openId);
		hashMap.put("avatar", avatar);
		hashMap.put("decisionType", decisionType);
		hashMap.put("userName", userName);
		hashMap.put("message", message);
		hashMap.put("resultName", resultName);
		SimpleDateFormat dateFormat = new SimpleDateFormat("YYYY - MM - DD HH:mm:ss");
		try {
			if (time != null)
				hashMap.put("time", dateFormat.parse(time));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return hashMap;
	}

	/**
	 * Builds one group entry with the same three keys that getApprovalRecordItems puts on each
	 * node.
	 */
	private static Map<String, Object> getApproveItemMap(String group, String groupDecisionType, Object children) {
		Map<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("group", group);
		hashMap.put("groupDecisionType", groupDecisionType);
		hashMap.put("children", children);
		return hashMap;
	}

}
