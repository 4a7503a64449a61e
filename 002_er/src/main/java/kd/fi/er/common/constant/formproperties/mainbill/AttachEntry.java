package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 发票或附件列表信息
 */
public class AttachEntry {
    /**
     * 分录id
     */
    public static final String ENTRYID = "invoiceattachinfo";

    /**
     * 发票号码或附件组号
     */
    public static final String ATTACHNO = "attachno";

    /**
     * 附件名称
     */
    public static final String ATTACHNAME = "attachname";


    /**
     * 原始附件名称
     */
    public static final String ORIGINALNAME = "originalname";


    /**
     * 发票类型或附件类型
     */
    public static final String ATTACHTYPE = "attachtype";

    /**
     * 开票时间或上传时间
     */
    public static final String GATHERTIME = "gathertime";

    /**
     * 备注
     */
    public static final String ATTACHREMARK = "attachremark";

    /**
     * 附件地址
     */
    public static final String ATTACHURL = "attachurl";

    /**
     * 单据截图文件下载路径
     */
    public static final String SNAPSHOTURL = "snapshoturl";

    /**
     * 单据截图旋转角度
     */
    public static final String ROTATIONANGLE = "rotationangle";
}
