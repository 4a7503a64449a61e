/*
 * Runs a field picker dialog over a tree of entity fields and returns the chosen node ids to the
 * opening form. The tree is read from a serialized "treenodes" custom parameter, else built from
 * the metadata of the entity named by "entitynumber", else reduced to a placeholder root with id
 * "0". The page cache entry "nodeids" holds the current choice. In single-select mode a click
 * stores one id and a double click returns it at once, while in multi-select mode ("ismulti") the
 * checked ids are stored comma-joined. OK returns whatever that entry holds, or an empty string.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.TreeNodeHelper;

public class SelectFieldList extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
    /**
     * Form id constant exposed alongside the custom parameter keys below.
     */
    public static final String FormId_SelectField = "er_selectfield";

    /**
     * Names of custom parameters a caller sets: the multi-select switch and the comma-separated
     * preselected node ids.
     */
    public static final String CustParamKey_IsMulti = "ismulti";
    public static final String CustParamKey_SelectedNodeIds = "nodeids";

    /**
     * Custom parameter key naming the entity whose metadata builds the field tree.
     */
    public static final String entitynumber = "entitynumber";

    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";


    //属性过滤
    public static final String IncludeBDRefProp = "treeBuildOption.IncludeBDRefProp";
    /**
     * Custom parameter keys read by getTreeBuildOption; each must carry a Boolean value.
     */
    public static final String IncludePKField = "treeBuildOption.IncludePKField";

    public SelectFieldList() {
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{Key_btnOK, Key_btnCancel});
        TreeView tv = (TreeView) this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);

        Search search = (Search)this.getView().getControl("searchfield");
        // The search box is optional; without it searching is unavailable.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The tree is filled after binding, from the serialized tree if the caller passed one.
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        this.fillTreeNodes(json);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) {
            // A blank or missing cache entry returns an empty string rather than null to the
            // parent.
            String currNodeId = this.getPageCache().get("nodeids");
            if (StringUtils.isNotBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
            } else {
                this.getView().returnDataToParent("");
            }
            this.getView().close();
        }
    }

    public void treeNodeClick(TreeNodeEvent e) {
        // In multi-select mode clicks are ignored, and the selection comes from treeNodeCheck
        // instead.
        if (!this.isMultiSelected()) {
            String currNodeId = (String) e.getNodeId();
            // "0" is the placeholder root id, so clicking the root clears the choice.
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            if (StringUtils.isNotBlank(entitynumber)) {
                TreeNode rootNode = new TreeNode();

                // The tree is rebuilt from metadata with the primary key field forced on.
                // TreeNodeHelper.getCurrNodeIdWithParent then derives the stored id from the
                // parent id, the clicked id and that tree.
                PropTreeBuildOption option = getTreeBuildOption();
                option.setIncludePKField(true);
                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);

                currNodeId = TreeNodeHelper.getCurrNodeIdWithParent(e.getParentNodeId().toString(), currNodeId, rootNode);
            }
            // Overwrites any earlier click, so only the last clicked node is kept.
            this.getPageCache().put("nodeids", currNodeId);
        }
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {
        if (!this.isMultiSelected()) {
            String currNodeId = (String) e.getNodeId();
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            if (StringUtils.isNotBlank(entitynumber)) {
                TreeNode rootNode = new TreeNode();

                PropTreeBuildOption option = getTreeBuildOption();
                option.setIncludePKField(true);
                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);

                currNodeId = TreeNodeHelper.getCurrNodeIdWithParent(e.getParentNodeId().toString(), currNodeId, rootNode);
            }
            // A blank id, such as the root's, neither returns nor closes, so double-clicking the
            // root does nothing.
            if (!StringUtils.isBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
                this.getView().close();
            }
        }
    }

    /**
     * Recomputes the whole selection from the tree state on every check change rather than adding
     * or removing one id. Example: checked ids "0", "billno" and "amount" are stored as
     * "billno,amount"; with no checked list the entry becomes empty.
     */
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        String cacheNodeIds = "";
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
            cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
        }
        this.getPageCache().put("nodeids", cacheNodeIds);
    }

    /**
     * Priority here is serialized tree, then entity metadata, then the placeholder root;
     * multi-select preselection is applied only after the nodes are in the view.
     */
    private void fillTreeNodes(String strJson) {
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isBlank(strJson)) {
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(SelectFieldList.entitynumber);
            if (StringUtils.isNotBlank(entitynumber)) {
                PropTreeBuildOption option = getTreeBuildOption();
                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
            } else {
                this.addTreeRootNode();
            }
        } else {
            rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        }
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(rootNode);

        if (this.isMultiSelected()) {
            multiSelect(tree, rootNode);
        }
    }

    /**
     * Starts from PropTreeBuildOption defaults and overrides a flag only when its custom parameter
     * is present; a parameter that is not a Boolean fails the cast.
     */
    private PropTreeBuildOption getTreeBuildOption() {

        PropTreeBuildOption option = new PropTreeBuildOption();
        Boolean includeBDRefProp = (Boolean) this.getView().getFormShowParameter().getCustomParam(SelectFieldList.IncludeBDRefProp);
        if (includeBDRefProp != null) {
            option.setIncludeBDRefProp(includeBDRefProp);
        }

        Boolean includePKField = (Boolean) this.getView().getFormShowParameter().getCustomParam(SelectFieldList.IncludePKField);
        if (includePKField != null) {
            option.setIncludePKField(includePKField);
        }

        return option;
    }

    /**
     * Seeds the page cache with the caller's preselected ids, so OK without changes returns them,
     * then checks each id found in the tree. Example: for "billno,amount,xyz" where xyz is absent,
     * two nodes are checked; if none are found, nothing is checked.
     */
    private void multiSelect(TreeView tree, TreeNode rootNode) {
        tree.setMulti(true);
        String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam("nodeids");
        if (StringUtils.isNotBlank(cacheNodeIds)) {
            this.getPageCache().put("nodeids", cacheNodeIds);
            String[] arr = StringUtils.split(cacheNodeIds, ",");
            List<TreeNode> selectedNodes = new ArrayList<TreeNode>();
            String[] ids = arr;
            int count = arr.length;

            for (int i = 0; i < count; ++i) {
                String nodeId = ids[i];
                TreeNode node = rootNode.getTreeNode(nodeId, 5);
                if (node != null) {
                    selectedNodes.add(node);
                }
            }

            if (selectedNodes.size() > 0) {
                tree.checkNodes(selectedNodes);
            }
        }
    }

    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "SelectFieldList_0", "bos-designer-plugin"));
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addNode(root);
    }

    /**
     * "true" or "1" in any letter case enables multi-select; blank, missing or any other value
     * such as "yes" leaves single-select.
     */
    private boolean isMultiSelected() {
        String isMulti = (String) this.getView().getFormShowParameter().getCustomParam("ismulti");
        if (StringUtils.isBlank(isMulti)) {
            return false;
        } else {
            return isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1");
        }
    }

    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only the "searchfield" control triggers a search.
        if (StringUtils.equals("searchfield", search.getKey())) {
            String searchText = evt.getText();
            this.doSearch(searchText);
        }
    }

    /**
     * Rebuilds the tree from its original source on each search, so a blank search restores the
     * full tree and searches never stack.
     */
    private void doSearch(String searchText) {
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        } else if (StringUtils.isNotBlank(entitynumber)) {
            PropTreeBuildOption option = getTreeBuildOption();
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }

        TreeView tree = (TreeView) this.getView().getControl("tv_fields");

        if (StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            rootNode.setChildren(this.getContains(rootNode.getChildren(), searchText));
        }
        rootNode.setIsOpened(true);
        tree.updateNode(rootNode);

        // Re-applies the caller's "nodeids" preselection after the tree is replaced, which also
        // writes that parameter value back to the page cache.
        if (this.isMultiSelected()) {
            multiSelect(tree, rootNode);
        }
    }

    /**
     * Prunes depth first and in place: a node is removed only when it ends up with no children and
     * its text lacks the search text, matched case-sensitively. Example: searching "Date" over
     * Header{Amount, Date} and Remark keeps Header with only Date and removes Remark.
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        Iterator<TreeNode> iterator = childrens.iterator();

        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            treeNode.setIsOpened(true);

            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNode.setChildren(this.getContains(treeNode.getChildren(), searchText));
            }

            if (CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)) {
                iterator.remove();
            }
        }

        return childrens;
    }
}
