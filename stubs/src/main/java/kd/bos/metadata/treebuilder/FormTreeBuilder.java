// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * The option is ignored in this stub, unlike the platform's builder, which shapes the tree by
     * it.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, Object option) {
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", type.getName(), type.getName());
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getProperties()) {
            root.addChild(new kd.bos.entity.tree.TreeNode(type.getName(), p.getName(), p.getDisplayName().getLocaleValue()));
        }
        return root;
    }
}
