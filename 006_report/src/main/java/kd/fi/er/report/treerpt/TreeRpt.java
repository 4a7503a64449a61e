/*
 * Field-name constants for the tree report. The same strings appear as literals in the row
 * accessors and in the set of columns kept when a summary row is cleared, so renaming a constant
 * here does not change those lookups.
 */
package kd.fi.er.report.treerpt;

public class TreeRpt {
    public static final String ORG_NAME = "orgname";
    public static final String FORG_NAME = "forgname";

    public static final String ROWID = "rowid";
    public static final String PID = "pid";
    /**
     * Holds "true" for rows with children and "false" for leaves, as written by setIsleaf.
     */
    public static final String ISGROUPNODE = "isgroupnode";
    public static final String ISLEAF = "isleaf";
    public static final String PORGID = "porgid";
    public static final String COSTCOMPANY = "costcompany";
    public static final String LONGNUMBER = "longnumber";
    public static final String PNUMBER = "pnumber";
    public static final String NUMBER = "number";
    public static final String INORDER = "inorder";
    public static final String FINISHED = "finished";
    public static final String INORDER_NOTAX = "inorder_notax";
    public static final String FINISHED_NOTAX = "finished_notax";
    public static final String TOTAL = "total";
    public static final String CURRENCY = "currency";
    public static final String CURRAPPROVENOTAX = "currapprovenotax";
    public static final String CURRTAXAMT = "currtaxamt";
    public static final String CURRAPPROVE = "currapprove";
    public static final String ENTRYAMOUNT = "entryamount";
}
