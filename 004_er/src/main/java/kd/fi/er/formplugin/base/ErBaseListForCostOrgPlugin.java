/*
 * Shows a list beside an organization tree, filters the list to the organization picked in the
 * tree, and lets the user find tree nodes by keyword. The tree root comes from org view type "10",
 * and the list filter is built from the current node id, the "chkincludechild" checkbox and the
 * base data control filter. A node click sets the current node, which later feeds both the list
 * filter and the "clickOrgId" parameter handed to opened bills. Search state lives in the page
 * cache under keys tied to the page id: the result nodes, the last search text and the last
 * focused node. Repeating the same search text therefore steps through the matches one by one.
 */
package kd.fi.er.formplugin.base;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 成本中心二级树型列表基类
 */
public class ErBaseListForCostOrgPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

    /**
     * TreeView控件ID
     */
    private final static String TREEVIEW = "treeview";

    /**
     * 页面缓存key
     */
    private static final String SEARCHTEXTKEY = "searchTextKey";
    /**
     * Prefix joined with the page id to form the cache key for the node last focused by a
     * multi-result search.
     */
    private static final String SELECTED_NODEKEY_PRE = "selectedNodeKey_";

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);

        // The current node id must parse as a long; initializeTree sets it to the root, and
        // treeNodeClick changes it.
        Object currentNodeId = getTreeModel().getCurrentNodeId();
        List<Long> idList = new ArrayList<>();
        Long id = Long.valueOf(currentNodeId.toString());
        idList.add(id);

        boolean isIncludechild = (boolean) getModel().getValue("chkincludechild");
        // Org view id used both for the subordinate lookup and for the org structure query below.
        Long orgViewId = 10l;
        String billFormId = ((ListView) getView()).getBillFormId();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billFormId);
        String orgEntityName = null;
        // Bills whose entity has a "useorg" property are filtered on it; all others are filtered
        // on "baseaccorg".
        if(dataEntityType.getProperty("useorg") != null) {
            orgEntityName = "useorg";
        }else {
            orgEntityName = "baseaccorg";
        }
        QFilter filter;
        if (isIncludechild) {
            // With the checkbox on, the filter takes the whole subtree that the service returns
            // for the node.
            List<Long> allSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewId, idList, true);
            filter = new QFilter(orgEntityName, "in", allSubOrgs);
        } else {
            // With the checkbox off, only structure rows in view 10 whose parent is the node are
            // loaded, so the list shows the node plus its direct children; for node 100 with
            // children 101 and 102 the filter is "in [100, 101, 102]".
            DynamicObject[] secLevOrg = BusinessDataServiceHelper.load("bos_org_structure", "org.id",
                    new QFilter[] {new QFilter("view.id", "=", orgViewId), new QFilter("parent", "=", id)});
            for (DynamicObject dynamicObject : secLevOrg) {
                idList.add(dynamicObject.getLong("org.id"));
            }

            filter = new QFilter(orgEntityName, "in", idList);
        }

        FormShowParameter param = getView().getFormShowParameter();
        if (param instanceof ListShowParameter) {
            // 基础资料过滤权限
            String formBillId = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
            QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter(formBillId, id);
            // The base data control filter for this bill form and the selected org is ANDed on, so
            // the include-child choice cannot widen what that filter allows.
            filter.and(ctrlFilter);
        }
            
        
        e.addQFilter(filter);
        e.setCancel(true);
    }

    @Override
    public void initialize() {
        // 注册TreeView控件的各种事件
        TreeView tv = this.getControl(TREEVIEW);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void registerListener(EventObject e) {
        // Enter on the tree search box is routed to search().
        Search search_tree = this.getControl("searchap_tree");
        search_tree.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        if (!StringUtils.isBlank(searchText)) {
            List<TreeNode> treeNodes = new ArrayList<TreeNode>();
            // The search text is cached only after the second step of a multi-result search, so a
            // single match or no match makes the next identical search query the database again.
            String oldSearchText = getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
            // 查询结果存入页面缓存
            if (searchText.equals(oldSearchText)) {
                // Same text as the cached one: the cached result nodes are reused and
                // hanleMultiSearchResult moves to the next match.
                treeNodes = getTreeNodeFromCache();
            } else {
                // 根据关键字查询满足树节点
                treeNodes = searchTreeNode(searchText, treeNodes);
                putTreeNodeToCache(treeNodes);
                // The old search text is cleared here, so hanleMultiSearchResult sees no previous
                // text and starts again at the first match.
                getPageCache().remove(this.getView().getPageId() + SEARCHTEXTKEY);
            }
            if (null != treeNodes && treeNodes.size() == 1) {
                TreeNode node = treeNodes.get(0);
                focusAndExpandParentNode(node);
            } else if (null != treeNodes && treeNodes.size() > 1) {
                hanleMultiSearchResult(treeNodes, searchText);
            } else {
                this.getView().showTipNotification(BaseMessage.getMessage("M00030"));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "AccountingSysBaseListPlugin_1", "bos-bd-formplugin", new Object[0]));
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        String rootId = "";
        OrgTreeParam param = new OrgTreeParam();
        // If the service returns no root, the tree root and current node stay as the superclass
        // left them.
        param.setOrgViewType("10");

        TreeNode treeRootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (treeRootNode != null) {
            rootId = treeRootNode.getId();
            getTreeModel().setRoot(treeRootNode);
            getTreeModel().setCurrentNodeId(rootId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After a child form closes, the bill list is refreshed so that changes made there show
        // up.
        BillList billList = this.getControl("billlistap");
        billList.refresh();

    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        getTreeModel().setCurrentNodeId(e.getNodeId());
        setCreateOrg(e);
    }

    private void setCreateOrg(TreeNodeEvent e) {
        // The current node id, already updated by treeNodeClick, is stored as text under
        // "createOrg"; the event argument is not read.
        getPageCache().put("createOrg", String.valueOf(this.getTreeModel().getCurrentNodeId()));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Object nodeId = this.getTreeModel().getCurrentNodeId();
        // Bills opened from the list get the current tree node as "clickOrgId", the same node the
        // list is filtered by.
        parameter.setCustomParam("clickOrgId",nodeId);

    }


    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        // Children are loaded only for a node that the root can find; any other id is ignored and
        // the event keeps no child nodes.
        TreeNode curNode = this.getTreeModel().getRoot().getTreeNode(nodeId, 20);
        if (curNode == null) {
            return;
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setId(Long.parseLong(nodeId));
        param.setOrgViewType("10");
        e.setChildNodes(OrgUnitServiceHelper.getTreeChildren(param));
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        // Children come from the flattened org list and not from a service call per node, so every
        // entry's "parentid" must parse as a long.
        long nodeId = Long.parseLong(nodeEvent.getNodeId().toString());
        TreeView tvLeft = this.getControl(TREEVIEW);
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        param.setId(nodeId);
        List<TreeNode> childList = new ArrayList<TreeNode>(16);
        String key = this.getView().getPageId() + ALL_ACCOUNTINGORG_KEY;
        getPageCache().get(key);
        List<LinkedHashMap<String, String>> AccountingOrgList = getAllAccountingOrgMap();
        TreeNode childNode = null;
        for (int i = 0; i < AccountingOrgList.size(); i++) {
            LinkedHashMap<String, String> map = AccountingOrgList.get(i);
            String parentId = map.get("parentid");
            // Matching compares numbers, so an id such as "0100" still matches node 100.
            if (nodeId == Long.parseLong(parentId)) {
                String name = map.get("text");
                String id = map.get("id");
                childNode = new TreeNode(parentId, id, name);
                // Nested children are carried over from the map so that the added nodes arrive
                // with their subtrees.
                List<TreeNode> cChildList = (List<TreeNode>) JSONArray.toJSON(map.get("children"));
                childNode.setChildren(cChildList);
                childList.add(childNode);
            }
        }

        if (!childList.isEmpty()) {
            tvLeft.addNodes(childList);
        }
    }

    /**
     * 获取所有核算体系数据
     * 
     * @return
     */
    private List<LinkedHashMap<String, String>> getAllAccountingOrgMap() {
        // The round trip through JSON turns each TreeNode into a map keyed by its JSON names,
        // which callers read as "id", "parentid", "text" and "children".
        return (List<LinkedHashMap<String, String>>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(getAllAccountingOrg()), List.class);
    }

    /**
     * 从页面缓存中获取查询结果
     * 
     * @return
     */
    private List<TreeNode> getTreeNodeFromCache() {
        String searchNodesStr = this.getView().getPageCache().get(this.getView().getPageId() + SEARCHNODEKEY);
        // After deserialization the elements are maps rather than TreeNode objects, so each one is
        // read as a map and rebuilt into a node below.
        List<TreeNode> searchNodes = (List<TreeNode>) SerializationUtils.fromJsonString(searchNodesStr, List.class);
        List<TreeNode> tempList = new ArrayList<TreeNode>(searchNodes.size());
        TreeNode tempNode = null;
        for (int i = 0; i < searchNodes.size(); i++) {
            Map<String, String> tempMap = (Map<String, String>) searchNodes.get(i);
            tempNode = new TreeNode(tempMap.get("parentid"), tempMap.get("id"), tempMap.get("text"));
            tempList.add(tempNode);
        }
        return tempList;
    }

    /**
     * 服务端向页面缓存添加查询结果
     * 
     * @param treeNodes
     */
    private void putTreeNodeToCache(List<TreeNode> treeNodes) {
        // Nodes are stored as JSON because the page cache holds strings; getTreeNodeFromCache
        // parses them back.
        this.getView().getPageCache().put(this.getView().getPageId() + SEARCHNODEKEY, SerializationUtils.toJsonString(treeNodes));
    }

    /**
     * 根据查询结果定位能定位的父级树节点，并选中子节点
     * 
     * @param node
     */
    private void focusAndExpandParentNode(TreeNode node) {
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        // 获取该节点的父级树节点集合
        List<TreeNode> parentNodes = new ArrayList<TreeNode>(16);
        // Ancestors are collected nearest first; for C under B under A the list is [B, A].
        getParentNode(node, parentNodes);
        // 从最上层开始展开并定位要展开的父级树节点
        for (int i = parentNodes.size() - 1; i > -1; i--) {
            TreeNode parentNode = parentNodes.get(i);
            treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
            treeView.expand(parentNode.getId());
        }
        treeView.focusNode(node);
    }

    /**
     * 获取子节点的所有父节点，只有当子节点能够定位第一级父节点时，才能成功，适用于静态树。
     * 
     * @param treeNode
     *            最底层的子节点
     * @param parentNodes
     *            父级树节点集合
     */
    private void getParentNode(TreeNode treeNode, List<TreeNode> parentNodes) {
        String key = this.getView().getPageId() + ALL_ACCOUNTINGORG_KEY;
        getPageCache().get(key);
        List<LinkedHashMap<String, String>> AccountingOrgList = getAllAccountingOrgMap();

        String parentId = treeNode.getParentid();
        // Recursion stops at a node with an empty parent id; a parent id that matches no entry
        // also ends the chain, so only the part found so far is expanded.
        if (StringUtils.isNotEmpty(parentId)) {// 停止点
            TreeNode parentNode = null;
            for (int i = 0; i < AccountingOrgList.size(); i++) {
                LinkedHashMap<String, String> map = AccountingOrgList.get(i);
                String id = map.get("id");
                if (parentId.equals(id)) {
                    String pParentId = map.get("parentid");
                    String name = map.get("text");
                    parentNode = new TreeNode(pParentId, id, name);
                    parentNodes.add(parentNode);
                    getParentNode(parentNode, parentNodes);
                }
            }
        }
    }

    /**
     * 查询所有会计核算体系
     * 
     * @return
     */
    private List<TreeNode> getAllAccountingOrg() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("10");
        // The tree is built with FILL_HIDDEN_PARENT_ALL in view number "10", and the top-level
        // nodes are copied into a flat list that getChildNode then extends.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        List<TreeNode> orgChildrenTreeData = OrgUnitServiceHelper.getTreeChildren(param);
        List<TreeNode> allAccountingOrg = new ArrayList<TreeNode>();
        allAccountingOrg.addAll(orgChildrenTreeData);
        getChildNode(orgChildrenTreeData, allAccountingOrg);
        return allAccountingOrg;
    }

    /**
     * 获取所有子节点
     * 
     * @param orgChildrenTreeData
     * @param allAccountingOrg
     */
    private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allAccountingOrg) {
        // Each node with children adds all of them and then recurses into them, so every
        // descendant lands in the flat list while nested children stay attached to their parents.
        for (TreeNode node : orgChildrenTreeData) {
            List<TreeNode> childNode = node.getChildren();
            if (null != childNode && !childNode.isEmpty()) {
                allAccountingOrg.addAll(node.getChildren());
                getChildNode(node.getChildren(), allAccountingOrg);
            }
        }
    }

    /**
     * 根据关键字，查询所有树节点，返回满足条件的树节点
     * 
     * @param searchText
     * @param treeNodes
     * @return
     */
    private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
        // Matches name or number in org view 10, ordered by level and then long number so that
        // higher-level orgs come first and are focused first.
        String sql = "SELECT o.fid,o.fname,t.fparentid,o.fnumber from t_org_structure t  left join T_ORG_ORG o  on t.forgid=o.fid  where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?) order by flevel,flongnumber asc";
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter(":fviewid", 12, 10l);
        // The keyword is wrapped in "%" on both sides for a contains match; any "%" or "_" typed
        // by the user also acts as a LIKE wildcard.
        params[1] = new SqlParameter(":fname", 12, "%" + searchText + "%");
        params[2] = new SqlParameter(":fnumber", 12, "%" + searchText + "%");
        // The treeNodes argument is replaced by the query result, so what the caller passes in is
        // never read.
        treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
            @Override
            public List<TreeNode> handle(ResultSet rs) throws SQLException {
                List<TreeNode> treeNodes = new ArrayList<TreeNode>(16);
                String format = OrgUnitServiceHelper.getOrgTreeNodeFormat();
                while (rs.next()) {
                    String id = rs.getString(1);
                    String name = rs.getString(2);
                    String parentid = rs.getString(3);
                    String number = rs.getString(4);
                    // Labels use the org tree's configured name format, combining number and name
                    // the way tree nodes show them.
                    String formatName = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);

                    TreeNode treeNode = new TreeNode(parentid, id, formatName);
                    treeNodes.add(treeNode);
                }
                return treeNodes;
            }
        });
        return treeNodes;
    }

    /**
     * 处理多个查询结果
     * 
     * @param treeNodes
     * @param searchText
     */
    private void hanleMultiSearchResult(List<TreeNode> treeNodes, String searchText) {
        String oldSearchText = getPageCache().get(this.getView().getPageId() + SEARCHTEXTKEY);
        String selectedNodeKey = SELECTED_NODEKEY_PRE + this.getView().getPageId();
        // 在同一个查询条件下，使用选中节点的缓存，逐条展开并定位树节点
        if (null != oldSearchText && searchText.equals(oldSearchText)) {
            String oldSelectedNodeId = getPageCache().get(selectedNodeKey);
            TreeNode node;
            for (int i = 0; i < treeNodes.size(); i++) {
                node = treeNodes.get(i);
                String orgId = node.getId();
                if (orgId.equals(oldSelectedNodeId)) {
                    int index;
                    // Past the last match the index wraps to 0; with matches [A, B, C] and C
                    // focused last, A is focused next.
                    if (i + 1 >= treeNodes.size()) {
                        index = 0;
                    } else {
                        index = i + 1;
                    }
                    TreeNode nextNode = treeNodes.get(index);
                    String nextNodeId = nextNode.getId();
                    focusAndExpandParentNode(nextNode);
                    getPageCache().put(selectedNodeKey, nextNodeId);
                    // If the cached node id is not among the results, nothing is focused and the
                    // cache is left as it was.
                    break;
                }
            }
        } else {
            // New search text: the first match is focused, and the text and node id are stored so
            // the next identical search moves on from here.
            TreeNode node = treeNodes.get(0);
            String orgId = node.getId();
            focusAndExpandParentNode(node);
            // 如果第一次搜索，存储搜索文本和节点id
            getPageCache().put(this.getView().getPageId() + SEARCHTEXTKEY, searchText);
            getPageCache().put(selectedNodeKey, orgId);
        }
    }

    private static final String SEARCHNODEKEY = "searchNodeKey";

    private static final String ALL_ACCOUNTINGORG_KEY = "all_AccountingOrg_key";
}
