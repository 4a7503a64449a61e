/*
 * Builds a company hierarchy from flat report rows and flattens it back out with summed parent
 * rows. addRowWrap indexes each row by number and attaches it under the row whose number equals
 * its pnumber. When that parent has not arrived yet, the row waits in noParentRowWrap, and a later
 * row with the awaited number picks it up. get() runs buildTree to insert placeholder ancestors
 * taken from each waiting row's longnumber, sums amounts bottom-up and returns rows in pre-order
 * from each root. The maps key on RowWrap identity, since RowWrap does not override equals or
 * hashCode, and get mutates the rows, so every row should be added before calling it.
 */
package kd.fi.er.report.treerpt;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RowWrapGroup {

    /**
     * Roots of the forest: a row enters when it is first indexed and leaves when findParent
     * attaches it under a parent; the value mirrors its children set.
     */
    private Map<RowWrap, Set<RowWrap>> finalMap = Maps.newHashMapWithExpectedSize(32);
    /**
     * Children of each indexed row, null until the first child arrives; children keep the order in
     * which they were attached.
     */
    private Map<RowWrap, Set<RowWrap>> groupIndex = Maps.newHashMapWithExpectedSize(32);
    /**
     * First row seen for each company number; later rows with the same number become its children.
     */
    private Map<String, RowWrap> index = Maps.newHashMapWithExpectedSize(32);
    /**
     * Rows whose parent number is not indexed yet, keyed by that parent number.
     */
    private final ArrayListMultimap<String, RowWrap> noParentRowWrap =
            ArrayListMultimap.create(32, 8);

    /**
     * 找爸爸
     */
    public void addRowWrap(RowWrap curRowWrap) {
        // Returns the existing row of the same number, with cur added as its child, or else cur
        // itself registered as a new root.
        RowWrap head = groupRowWrap(curRowWrap, curRowWrap.getNumber());
        if (!StringUtils.isBlank(head.getPnumber())) {
            RowWrap parentRow = findParent(head);
            if(parentRow==null){
                // Keeps one waiting entry per number under this parent key by dropping an earlier
                // row with the same number before adding head.
                List<RowWrap>list = noParentRowWrap.get(curRowWrap.getPnumber());
                if(list!=null  && !list.isEmpty()){
                    RowWrap row = list.stream().filter(v -> v.getNumber().equals(head.getNumber())).findAny().orElse(null);
                    if(row!=null){
                       list.remove(row);
                    }
                }
                this.noParentRowWrap.put(curRowWrap.getPnumber(), head);
            }
        }
    }

    /**
     * 先序遍历
     */
    public List<RowWrap> get() {
        // Must run before traversal: it inserts placeholders and fills in sums and pid values; its
        // return value serves only as a size hint.
        int rows = formatTreeStruct();
        List<RowWrap> list = Lists.newArrayListWithExpectedSize(rows);
        Set<Map.Entry<RowWrap, Set<RowWrap>>> entrySet = this.finalMap.entrySet();
        Iterator<Map.Entry<RowWrap, Set<RowWrap>>> iterator = entrySet.iterator();
        // Roots come out in HashMap order, not in insertion order; children within a root keep the
        // order in which they were attached.
        while (iterator.hasNext()) {
            preOrder(list, iterator.next().getKey());
        }
        return list;
    }

    /**
     * Adds the node before its children, so each summary row comes before the rows it totals.
     */
    private void preOrder(List<RowWrap> result, RowWrap node) {
        result.add(node);
        Set<RowWrap> children = groupIndex.get(node);
        if (children != null && !children.isEmpty()) {
            Iterator<RowWrap> iterator = children.iterator();
            while (iterator.hasNext()) {
                RowWrap child = iterator.next();
                preOrder(result, child);
            }
        }
    }

    /**
     * 后序遍历
     */
    private int formatTreeStruct() {
        buildTree();
        int count=0;
        Set<Map.Entry<RowWrap, Set<RowWrap>>> entrySet = this.finalMap.entrySet();
        Iterator<Map.Entry<RowWrap, Set<RowWrap>>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<RowWrap, Set<RowWrap>> next = iterator.next();
            RowWrap head = next.getKey();
            // Each root is summed bottom-up, so a parent's totals include descendants that are
            // already summed.
            preOrderSum(head);
        }
        return count;
    }

    //找不到祖父节点则必须插虚拟节点
    private void buildTree() {
        // Only does work when some rows are still waiting for a parent.
        if (!this.noParentRowWrap.isEmpty()) {

            Iterator<Map.Entry<String, Collection<RowWrap>>> iterator = this.noParentRowWrap.asMap().entrySet().iterator();
            Set<String> companyNumbers = Sets.newHashSetWithExpectedSize(noParentRowWrap.size());
            while (iterator.hasNext()) {
                Map.Entry<String, Collection<RowWrap>> next = iterator.next();
                next.getValue().stream().forEach(v -> {
                    String longnumber = v.getLongnumber();
                    if (StringUtils.isNotBlank(longnumber)) {
                        // Every segment of a "!"-separated longnumber is collected, e.g. "A!B!C"
                        // adds A, B and C, so a single query can resolve ids for all ancestors.
                        companyNumbers.addAll(Stream.of(longnumber.split("!")).collect(Collectors.toList()));
                    }
                });
            }
            Map<String, Long> idMaps = null;
            if (!companyNumbers.isEmpty()) {
                // Looks up organisation ids by number in one query; when a number repeats, the
                // first id wins.
                DynamicObjectCollection collection = QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{new QFilter("number", "in", companyNumbers)});
                if (!collection.isEmpty()) {
                    idMaps = collection.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (v1, v2) -> v1));
                }
            }
            iterator = this.noParentRowWrap.asMap().entrySet().iterator();
            List<RowWrap> newNodes = Lists.newLinkedList();
            Set<String> numberset = Sets.newHashSetWithExpectedSize(32);
            while (iterator.hasNext()) {
                Map.Entry<String, Collection<RowWrap>> next = iterator.next();
                if (!next.getValue().isEmpty()) {
                    // Only the first waiting row under each parent key is used to derive the
                    // missing ancestors.
                    RowWrap head = next.getValue().iterator().next();
                    String longnumber = head.getLongnumber();
                    String rowid = head.getRowid();
                    if (StringUtils.isNotBlank(longnumber)) {
                        String[] numbers = longnumber.split("!");
                        // Walks the path from the deepest segment upward and skips the row's own
                        // number. An ancestor already indexed just collects its waiting children,
                        // and a missing one becomes a placeholder. numberset stops two waiting
                        // rows from creating the same placeholder.
                        for (int i = numbers.length; i > 0; i--) {
                            String curNumber = numbers[i - 1];
                            if (head.getNumber().equals(curNumber)) {
                                continue;
                            }
                            RowWrap rowWrap = this.index.get(curNumber);
                            if (rowWrap != null) {
                                findChild(rowWrap);
                            }else  if (!numberset.contains(curNumber)){
                                RowWrap newHead = getNewRowWrap(head);
                                // The placeholder gets id 0 when nothing was queried, or null when
                                // the query did not return this number.
                                newHead.setCostcompany(idMaps == null ? Long.valueOf(0L) : idMaps.get(curNumber));
                                newHead.setNumber(curNumber);
                                newHead.setPnumber(getParentNumber(numbers, i));
                                newHead.setCurrency(head.getCurrency());

                                // Each new level appends another "+". For head rowid "5" and
                                // longnumber "A!B!C" with B and A missing, B gets "5+" with
                                // pnumber A, and A gets "5++" with no pnumber.
                                rowid = rowIdLevelUp(rowid);
                                newHead.setRowid(rowid);
                                newNodes.add(newHead);
                                numberset.add(curNumber);
                            }
                        }
                    }
                }
            }
            // Placeholders go through addRowWrap deepest first: in the example B picks up C from
            // the waiting list and itself waits for A, then A adopts B and, having no pnumber,
            // stays a root. Rows parked during this call are not revisited.
            newNodes.stream().forEach(this::addRowWrap);
        }
    }

    /**
     * Returns an empty row that shares the template's meta; the constructor already set pid "0"
     * and every other column starts null.
     */
    private RowWrap getNewRowWrap(RowWrap head) {
        RowMeta rowMeta = head.getRowMeta();
        return new RowWrap(new Object[rowMeta.getFieldCount()], rowMeta);
    }


    /**
     * Marks rows with children as non-leaf and childless ones as leaf, and recurses into children
     * that have their own children before calling sumData, so totals roll up from the bottom.
     */
    private void preOrderSum(RowWrap head) {
        Set<RowWrap> children = groupIndex.get(head);
        if (children != null && !children.isEmpty()) {
            head.setIsleaf(false);
            Iterator<RowWrap> iterator = children.iterator();
            while (iterator.hasNext()) {
                RowWrap child = iterator.next();
                // A child that shares the head's rowid is not recursed into but is still counted
                // in the sum below.
                if (child.getRowid().equals(head.getRowid())) {
                    continue;
                }
                Set<RowWrap> grandsons = groupIndex.get(child);
                if (grandsons != null && !grandsons.isEmpty()) {
                    preOrderSum(child);
                } else {
                    child.setIsleaf(true);
                }

            }
            sumData(head, children);
        } else {
            head.setIsleaf(true);
        }
    }

    private String maxLengthRowId = "";
    private static final String LEVELUP = "+";                         //虚拟上级节点rowid追加的后缀

    private String rowIdLevelUp(String rowid) {
        String newId = rowid.concat(LEVELUP);
        if (newId.length() > maxLengthRowId.length()) {
            maxLengthRowId = newId;
        }
        return newId;
    }

    /**
     * Marks the summary row that took over a company number; the copy made in transToList keeps
     * the plain rowid.
     */
    private String rowIdSumUp(String rowid) {
        return rowid.concat("&");
    }

    /**
     * For 1-based position i, returns the segment one level above: with A!B!C and i=3 this is B,
     * and with i=1 it is null.
     */
    private String getParentNumber(String[] numbers, int i) {
        if (i - 2 >= 0) {
            return numbers[i - 2];
        }
        return null;
    }

    private void sumData(RowWrap newHead, Set<RowWrap> children) {
        // Blanks every column except pid, rowid, isgroupnode, costcompany and currency, so the
        // head's own figures are replaced by child totals.
        clearStaticFiled(newHead);
        BigDecimal finished = BigDecimal.ZERO;
        BigDecimal inorder = BigDecimal.ZERO;
        BigDecimal finished_notax = BigDecimal.ZERO;
        BigDecimal inorder_notax = BigDecimal.ZERO;
        BigDecimal currNoTax = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal approve = BigDecimal.ZERO;
        BigDecimal entryamount = BigDecimal.ZERO;

        for (RowWrap row : children) {
            // Null amounts count as zero; e.g. children with finished 10 and null give the head
            // 10.
            finished = finished.add(row.getFinished() == null ? BigDecimal.ZERO : row.getFinished());
            inorder = inorder.add(row.getInorder() == null ? BigDecimal.ZERO : row.getInorder());
            finished_notax = finished_notax.add(row.getFinished_notax() == null ? BigDecimal.ZERO : row.getFinished_notax());
            inorder_notax = inorder_notax.add(row.getInorder_notax() == null ? BigDecimal.ZERO : row.getInorder_notax());
            approve = approve.add(row.getCurrApprove() == null ? BigDecimal.ZERO : row.getCurrApprove());
            tax = tax.add(row.getTaxAmt() == null ? BigDecimal.ZERO : row.getTaxAmt());
            currNoTax = currNoTax.add(row.getCurrApproveNoTax() == null ? BigDecimal.ZERO : row.getCurrApproveNoTax());
            entryamount = entryamount.add(row.getEntryAmount() == null ? BigDecimal.ZERO : row.getEntryAmount());
            // Children take the head's rowid as pid, which is how the output rows link to each
            // other; roots keep pid "0".
            row.setPid(newHead.getRowid());
        }

        newHead.setFinished(finished);
        newHead.setInorder(inorder);
        newHead.setCurrApprove(approve);
        newHead.setTaxAmt(tax);
        newHead.setCurrApproveNoTax(currNoTax);
        newHead.setEntryAmount(entryamount);
        newHead.setFinished_notax(finished_notax);
        newHead.setInorder_notax(inorder_notax);
    }

    /**
     * Column names are compared in lower case against this set.
     */
    private static Set<String> sumFields = Sets.newHashSet("pid", "rowid", "isgroupnode","costcompany","currency");

    private void clearStaticFiled(RowWrap newHead) {
        Object[] rowData = newHead.getRowData();
        Field[] fields = newHead.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!sumFields.contains(fields[i].getName().toLowerCase())) {
                rowData[i] = null;
            }
        }
    }


    /**
     * 查找当前节点的父亲节点
     */
    private RowWrap findParent(RowWrap curRowWrap) {
        String pcostcompanyNumber = curRowWrap.getPnumber();
        RowWrap pRowWrap = this.index.get(pcostcompanyNumber);
        if (pRowWrap != null) {
            transToList(curRowWrap, pRowWrap);
            Collection<RowWrap> collection = this.noParentRowWrap.asMap().get(curRowWrap.getNumber());
            if (collection != null) {
                collection.clear();
            }
            // An attached row is no longer a root.
            this.finalMap.remove(curRowWrap);
            return pRowWrap;
        }
        return null;
    }


    /**
     * 若当前节点没有分组，则分组
     */
    private RowWrap groupRowWrap(RowWrap curRowWrap, String costcompanyNumber) {
        RowWrap rowWrap = this.index.get(costcompanyNumber);
        if (rowWrap != null) {
            rowWrap = transToList(curRowWrap, rowWrap);
        } else {
            this.index.put(curRowWrap.getNumber(), curRowWrap);
            this.groupIndex.put(curRowWrap, null);
            this.finalMap.put(curRowWrap, null);
            rowWrap = curRowWrap;
            // A newly indexed row at once adopts any rows already waiting for its number.
            findChild(rowWrap);
        }
        return rowWrap;
    }


    /**
     * 将等待以当前节点为父节点的无父节点挂到当前节点下
     */
    private void findChild(RowWrap rowWrap) {
        List<RowWrap> childRowWraps = this.noParentRowWrap.get(rowWrap.getNumber());
        if (childRowWraps != null && !childRowWraps.isEmpty()) {
            // Each waiting child is attached through findParent, which also removes it from the
            // roots.
            childRowWraps.forEach(this::findParent);
        }
    }


    /**
     * 将当前节点加入父节点的子节点集合
     * 父节点与当前节点编号相同时，先复制父节点行作为首个子节点，父节点rowid追加&
     */
    private RowWrap transToList(RowWrap curRowWrap, RowWrap pRowWrap) {
        Set<RowWrap> sets = this.groupIndex.get(pRowWrap);
        if (sets == null) {
            sets = Sets.newLinkedHashSetWithExpectedSize(32);
            // When the first row of a company gains a same-number sibling, its data moves into a
            // copy that becomes the first child. The original is renamed with "&" and acts as the
            // summary, which sumData later clears and re-sums. For example, rowid "7" becomes "7&"
            // while the copy keeps "7", so the original figures still count in the total.
            if (pRowWrap.getNumber().equals(curRowWrap.getNumber())) {
                RowWrap copyRowWrap = getNewRowWrap(pRowWrap);
                sets.add(copyRowWrap);
                Object[] rowData = pRowWrap.getRowData();
                // The array is copied so that clearing the summary row later does not erase the
                // copy's figures.
                copyRowWrap.setRowData(Arrays.copyOf(rowData, rowData.length));
                copyRowWrap.setRowid(pRowWrap.getRowid());
                pRowWrap.setRowid(rowIdSumUp(pRowWrap.getRowid()));
                copyRowWrap.setNumber(pRowWrap.getNumber());
                copyRowWrap.setPnumber(pRowWrap.getPnumber());
                copyRowWrap.setLongnumber(pRowWrap.getLongnumber());
                copyRowWrap.setCostcompany(pRowWrap.getCostcompany());
                copyRowWrap.setCurrency(pRowWrap.getCurrency());
                copyRowWrap.setFinished(pRowWrap.getFinished());
                copyRowWrap.setInorder(pRowWrap.getInorder());
                copyRowWrap.setInorder_notax(pRowWrap.getInorder_notax());
                copyRowWrap.setFinished_notax(pRowWrap.getFinished_notax());
                copyRowWrap.setCurrApprove(pRowWrap.getCurrApprove());
                copyRowWrap.setCurrApproveNoTax(pRowWrap.getCurrApproveNoTax());
                copyRowWrap.setTaxAmt(pRowWrap.getTaxAmt());
                copyRowWrap.setEntryAmount(pRowWrap.getEntryAmount());
            }
            this.groupIndex.put(pRowWrap, sets);
            // replace changes finalMap only while the parent is still a root.
            this.finalMap.replace(pRowWrap, sets);
        }
        sets.add(curRowWrap);
        return pRowWrap;
    }


}
