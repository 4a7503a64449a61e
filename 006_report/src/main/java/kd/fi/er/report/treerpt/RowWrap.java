/*
 * Wraps one report row, an Object[] laid out by a RowMeta, with the keys a hierarchy builder needs
 * to link rows. Amount and currency accessors find their slot by field name on each call and read
 * or write the array in place, so changes reach anything else that holds the same array. The tree
 * keys are kept in two ways. pid, rowid, costcompany and the leaf flag are written both to a field
 * and into the array, while number, pnumber and longnumber live only on the object and drive
 * linking. Both constructors write pid "0" into the array, so the row meta must contain a pid
 * field and rowData must be sized to it.
 */
package kd.fi.er.report.treerpt;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;

/**
 * 封装行记录处理后的树
 */
public class RowWrap {
    /**
     *  行数据
     */
    private Object[] rowData;

    /**
     * 是否叶子节点
     */
    private Boolean isleaf;

    /**
     * Identifier of this row in the output; setRowid mirrors it into the rowid column, and the
     * grouping code derives summary and placeholder ids by appending suffixes to it.
     */
    private String rowid;


    /**
     * Parent rowid; stays "0" for a top-level row until a summing pass overwrites it with the
     * parent's rowid.
     */
    private String pid;

    //是否分组节点行
    private String isgroup;

    //长编码,根节点->当前节点的企业路径，包括当前节点
    private String longnumber;

    //父编码
    private String pnumber;

    //当前编码
    private String number;

    /**
     * 行字段元数据
     */
    private RowMeta rowMeta;

    /**
     * Cost company id; setCostcompany also writes it into the costcompany column, but the full
     * constructor stores it only in this field.
     */
    private Long costcompany;

    /**
     * Kept only on the object; nothing here writes it into the row array.
     */
    private Long pcostcompany;

    public String getPnumber() {
        return pnumber;
    }

    public void setPnumber(String pnumber) {
        this.pnumber = pnumber;

    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return "RowWrap [rowid=" + rowid + ", pid=" + pid + ", longnumber=" + longnumber + ", pnumber=" + pnumber
                + ", number=" + number + "]";
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public String getIsgroup() {
        return isgroup;
    }



    /**
     * Stores the keys in fields, then setPid and setRowid write pid "0" and the rowid into the
     * array; costcompany and the leaf flag reach the array only through their setters.
     */
    public RowWrap(Object[] rowData, RowMeta rowMeta, Boolean isleaf, String rowid,
                   Long costcompany, Long pcostcompany,String longNumber,String pnumber,String number) {
        this.rowData = rowData;
        this.rowMeta = rowMeta;
        this.isleaf = isleaf;
        this.rowid = rowid;
        this.costcompany = costcompany;
        this.pcostcompany = pcostcompany;
        longnumber=longNumber;
        this.pnumber=pnumber;
        this.number=number;
        setPid("0");
        setRowid(rowid);
    }

    /**
     * Used for rows whose keys are filled in later by setters; isleaf stays null here, so isIsleaf
     * unboxes null unless setIsleaf runs first.
     */
    public RowWrap(Object[] rowData, RowMeta rowMeta) {
        this.rowData = rowData;
        this.rowMeta = rowMeta;
        setPid("0");

    }

    public void setIsgroup(String isgroup) {
        this.isgroup = isgroup;
    }





    /**
     * The cast expects the slot to hold a BigDecimal or null; every amount accessor below follows
     * the same pattern.
     */
    public BigDecimal getCurrApproveNoTax() {
        int index = getIndex("currapprovenotax");
        return (BigDecimal) rowData[index];
    }

    public void setCurrApproveNoTax(BigDecimal amount) {
        int index = getIndex("currapprovenotax");
        rowData[index] = amount;
    }

    public BigDecimal getTaxAmt() {
        int index = getIndex("currtaxamt");
        return (BigDecimal) rowData[index];
    }

    public void setTaxAmt(BigDecimal amount) {
        int index = getIndex("currtaxamt");
        rowData[index] = amount;
    }


    public BigDecimal getCurrApprove() {
        int index = getIndex("currapprove");
        return (BigDecimal) rowData[index];
    }

    public void setCurrApprove(BigDecimal amount) {
        int index = getIndex("currapprove");
        rowData[index] = amount;
    }


    public BigDecimal getEntryAmount() {
        int index = getIndex("entryamount");
        return (BigDecimal) rowData[index];
    }

    public void setEntryAmount(BigDecimal amount) {
        int index = getIndex("entryamount");
        rowData[index] = amount;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * Resolves the column position by name on every call; all typed accessors go through it, so
     * the literal field names must match the row meta.
     */
    private int getIndex(String field) {
        return rowMeta.getFieldIndex(field);
    }

    public BigDecimal getInorder() {
        int index = getIndex("inorder");
        return (BigDecimal) rowData[index];
    }

    public void setInorder(BigDecimal inorder) {
        int index = getIndex("inorder");
        rowData[index] = inorder;
    }

    public BigDecimal getFinished() {
        int index = getIndex("finished");
        return (BigDecimal) rowData[index];
    }

    public void setFinished(BigDecimal finished) {
        int index = getIndex("finished");
        rowData[index] = finished;
    }

    public BigDecimal getFinished_notax() {
        int index = getIndex("finished_notax");
        return (BigDecimal) rowData[index];
    }

    public void setFinished_notax(BigDecimal finished) {
        int index = getIndex("finished_notax");
        rowData[index] = finished;
    }

    public BigDecimal getInorder_notax() {
        int index = getIndex("inorder_notax");
        return (BigDecimal) rowData[index];
    }

    public void setInorder_notax(BigDecimal inorder) {
        int index = getIndex("inorder_notax");
        rowData[index] = inorder;
    }

    public Object getCurrency() {
        int index = getIndex("currency");
        return rowData[index];
    }

    public void setCurrency(Object  currency) {
        int index = getIndex("currency");
        rowData[index] =  currency;
    }

    public Long getCostcompany() {
        return costcompany;
    }

    public void setCostcompany(Long costcompany) {
        this.costcompany = costcompany;
        int index = getIndex("costcompany");
        rowData[index] = costcompany;
    }

    public Long getPcostcompany() {
        return pcostcompany;
    }

    public void setPcostcompany(Long pcostcompany) {
        this.pcostcompany = pcostcompany;
    }


    public Object[] getRowData() {
        return rowData;
    }

    /**
     * Replaces the backing array; later accessor calls work on the new array, which must follow
     * the same row meta.
     */
    public void setRowData(Object[] rowData) {
        this.rowData = rowData;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
        // Leaf state is stored inverted as text in the isgroupnode column: a leaf writes "false"
        // and a row with children writes "true".
        int index = getIndex("isgroupnode");
        rowData[index] = String.valueOf(!isleaf);
    }

    public String getRowid() {
        return rowid;
    }

    /**
     * Final because both constructors call it; writes both the field and the rowid column.
     */
    public final void setRowid(String rowid) {
        this.rowid = rowid;
        int index = getIndex("rowid");
        rowData[index] = rowid;
    }

    public String getPid() {
        return pid;
    }

    public final void setPid(String pid) {
        this.pid = pid;
        int index = getIndex("pid");
        rowData[index] = pid;
    }




}
