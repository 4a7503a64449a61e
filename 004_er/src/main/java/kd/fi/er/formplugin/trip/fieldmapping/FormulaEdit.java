/*
 * Drives a formula editor dialog: a tree of fields and a set of operator buttons write text into
 * the "formulatxt" field, and OK hands the trimmed expression back to the opening form. The field
 * tree comes from a serialized "treenodes" custom parameter or is built from the metadata of the
 * entity named by "entitynumber". The search box rebuilds the tree from the same source and prunes
 * it by text. Button keys map to inserted text through operationCharacter, and both insertion
 * paths go through FormulaEditHelper at the current cursor, while checkConfig and getOutConfig let
 * a host validate and read the text.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor, SearchEnterListener {
    /**
     * Keys double as button control keys on the form. Values are the text inserted at the cursor,
     * except "CLR" and "Backspace", which operation treats as commands rather than text.
     */
    final static Map<String, String> operationCharacter = new HashMap<String, String>() {
        private static final long serialVersionUID = 2684322634410225042L;

        {
            this.put("plus", "+");
            this.put("subtract", "-");
            this.put("multiple", "*");
            this.put("divide", "/");
            this.put("equal", "=");
            this.put("less", "<");
            this.put("greater", ">");
            this.put("lessequal", "<=");
            this.put("greaterequal", ">=");
            this.put("squarebrackets", "<>");
            this.put("leftparentheses", "(");
            this.put("rightparentheses", ")");
            this.put("and", "AND");
            this.put("or", "OR");
            this.put("if", "IF(,,)");
            this.put("clr", "CLR");
            this.put("backspace", "Backspace");
        };
    };


    public FormulaEdit() {
    }


    @Override
    public void initialize() {
        Button btn = null;
        // Each map key is looked up as a button key, so a new operator needs both a map entry and
        // a matching button on the form.
        Iterator iterator = operationCharacter.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
            String key = entry.getKey().toLowerCase();
            btn = (Button) this.getControl(key);
            btn.addClickListener(this);
        }

        btn = (Button) this.getControl("btnok");
        btn.addClickListener(this);
        btn = (Button) this.getControl("btncancel");
        btn.addClickListener(this);

        TreeView tree = (TreeView) this.getView().getControl("tv_fields");
        tree.addTreeNodeClickListener(this);

        // The search box is optional; without it no search listener is registered.
        Search search = (Search)this.getView().getControl("searchfield");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TreeNode root = null;
        String treeNode = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        TreeView tree = (TreeView) this.getView().getControl("tv_fields");

        // The serialized tree is read first, but a non-blank entity number replaces it below, so
        // when both are passed the metadata tree wins.
        if (null != treeNode) {
            root = SerializationUtils.fromJsonString(treeNode, TreeNode.class);
        }
        if (null != entitynumber && !entitynumber.isEmpty()) {
            if (this.getView().getFormShowParameter().getCustomParam("entitynumber") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为空,请重试", "FormulaEdit_3", "bos-designer-plugin"));
                return;
            }
            EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
            // Includes the primary key field among the selectable nodes.
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            root = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }
        if (root != null) {
            root.setIsOpened(true);
            tree.addNode(root);
        }

        // Preloads the caller's formula so an existing expression can be edited; with no parameter
        // the field is set to null.
        String formula = (String) this.getView().getFormShowParameter().getCustomParam("formula");
        this.getModel().setValue("formulatxt", formula);
    }

    @Override
    public void click(EventObject evt) {

        Button btn = (Button) evt.getSource();
        String key = btn.getKey();

        // OK and Cancel are matched first; every other button key is routed to operation, which
        // looks it up in operationCharacter.
        if ("btnok".equalsIgnoreCase(key)) {
            this.closeAndReturn();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            this.getView().close();
        } else if (key != null) {
            this.operation(key);
        }
    }

    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
        // Ids that are empty after trimming are ignored; otherwise the node id itself, not its
        // display text, is inserted into the formula at the cursor.
        if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
            String character = e.getNodeId().toString();
            FormulaEditHelper.insertExpression(this.getView(), "tv_fields", "formulatxt", character);
        }
    }

    /**
     * An empty formula passes; otherwise the trimmed text must parse with FormulaEngine, and on
     * failure the parser message is shown after the prefix and false is returned.
     */
    public boolean checkConfig() {

        Object formula = this.getModel().getValue("formulatxt");
        if (!StringUtils.isEmpty((String) formula)) {
            String expression = ((String) formula).trim();
            try {
                FormulaEngine.parseFormula(expression);
            } catch (Exception ex) {
                this.getView().showTipNotification(String.format("%1$s%2$s", ResManager.loadKDString("表达式有误:", "FormulaEdit_4", "bos-designer-plugin"), ex.getMessage()));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the raw field value, untrimmed and possibly null, unlike closeAndReturn, which
     * trims.
     */
    public String getOutConfig() {
        return (String) this.getModel().getValue("formulatxt");
    }

    /**
     * Example: key "plus" maps to "+", which is inserted at the cursor; "clr" maps to "CLR", which
     * empties the field and moves the cursor to 0; "backspace" deletes before the cursor.
     */
    public void operation(String xx) {

        String character = operationCharacter.get(xx);
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue("formulatxt", "");
            FormulaEditHelper.setCursorIndex(this.getView(), "formulatxt", 0);
        } else if ("backspace".equalsIgnoreCase(character)) {
            FormulaEditHelper.backSpaceExpression(this.getView(), xx, "formulatxt");
        } else {
            FormulaEditHelper.insertExpression(this.getView(), xx, "formulatxt", character);
        }
    }

    private void closeAndReturn() {

        // An empty formula keeps the dialog open with a tip; otherwise the parent receives a map
        // with one "expression" entry holding the trimmed text, and the dialog closes.
        Object formula = this.getModel().getValue("formulatxt");
        if (!StringUtils.isEmpty((String) formula)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object treeNode = showParameter.getCustomParam("treenodes");
            String expression = ((String) formula).trim();
            // The syntax check is skipped when the caller passes the "treenodes" of a data sample.
            if (treeNode == null) {
                try {
                    FormulaEngine.parseFormula(expression);
                } catch (Exception ex) {
                    this.getView().showTipNotification(String.format("%1$s%2$s", ResManager.loadKDString("表达式有误:", "FormulaEdit_4", "bos-designer-plugin"), ex.getMessage()));
                    // Returning here leaves the dialog open so the expression can be corrected.
                    return;
                }
            }

            Map<String, Object> para = new HashMap<>();
            para.put("expression", expression);
            this.getView().returnDataToParent(para);
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("表达式不能为空", "FormulaEdit_5", "bos-designer-plugin"));
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        // Only the "searchfield" control triggers a search.
        if (kd.bos.dataentity.utils.StringUtils.equals("searchfield", search.getKey())) {
            String searchText = evt.getText();
            this.doSearch(searchText);
        }
    }

    /**
     * The tree is rebuilt from its source on every search, with the serialized tree taking
     * priority here. Because of this, successive searches never narrow an already pruned tree, and
     * a blank search restores the full tree.
     */
    private void doSearch(String searchText) {
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String json = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        } else if (kd.bos.dataentity.utils.StringUtils.isNotBlank(entitynumber)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }

        TreeView tree = (TreeView) this.getView().getControl("tv_fields");

        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            rootNode.setChildren(this.getContains(rootNode.getChildren(), searchText));
        }
        rootNode.setIsOpened(true);
        tree.updateNode(rootNode);
    }

    /**
     * Prunes the list in place, depth first: children are filtered before their parent, and a node
     * is removed only when it has no remaining children and its text lacks the search text,
     * matched case-sensitively. Example: searching "Amount" over Header{Amount, Date} and Remark
     * keeps Header with only Amount and removes Remark.
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        Iterator<TreeNode> iterator = childrens.iterator();

        while (iterator.hasNext()) {
            TreeNode treeNode = iterator.next();
            // Every visited node is expanded so surviving matches are visible.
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
