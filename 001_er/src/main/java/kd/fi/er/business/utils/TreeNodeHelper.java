/*
 * Builds dotted tree ids such as "billhead.businessinfo.expenseentry". getParentNodeId climbs
 * through rootNode while the child id starts with the parent id plus ".". getCurrNodeIdWithParent
 * then prefixes that ancestor, unless it is "billhead" or empty.
 */
package kd.fi.er.business.utils;

import kd.bos.entity.tree.TreeNode;

/**
 * 树工具类
 */
public class TreeNodeHelper {

    /**
     * 获取树多级结构的子节点id
     * @param parentNodeId 父节点id
     * @param currNodeId 当前节点id
     * @param rootNode 树形结构的根节点
     * @return 多级id格式为"billhead.businessinfo.expenseentry"
     */
    public static String getCurrNodeIdWithParent(String parentNodeId,String currNodeId,TreeNode rootNode) {
        //递归往上获取父节点前缀
        String parentNode = getParentNodeId(parentNodeId, currNodeId, rootNode);
       //拼接当前节点前缀+当前节点ID
        if (!"billhead".equals(parentNode) && !parentNode.isEmpty()){
            currNodeId = parentNode + "." + currNodeId;
        }
        return currNodeId;
    }


    public static String getParentNodeId(String parentNodeId,String currNodeId,TreeNode rootNode){
        // When the prefix test fails, the given parent id is returned unchanged; for example,
        // parent "billhead" with child "expenseentry" returns "billhead".
        if (currNodeId.startsWith(parentNodeId + ".")) {
            //当前节点ID以父节点ID为前缀时，递归寻找上一层节点
            TreeNode treeNode = rootNode.getTreeNode(parentNodeId + "");
            if(null!=treeNode){
                parentNodeId = getParentNodeId(treeNode.getParentid(),treeNode.getId(),rootNode);
            }
        }
        return parentNodeId;
    }

}
