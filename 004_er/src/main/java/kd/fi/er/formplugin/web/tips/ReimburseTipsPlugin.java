/*
 * Shows reimbursement tips on a bill form and rebuilds them after data binding and whenever the
 * company field changes. refreshTips takes the tip text from ReimburseTipsUtils.pageCacheTips. On
 * the PC path it counts the text's lines to choose between a single plain label and the expandable
 * tip area with show and close labels. Clicks on the show, close and alltipsflex controls are
 * wired in registerListener and handled in click. isMob returns false here; a subclass returning
 * true sends refreshTips down the mobile path instead.
 */
package kd.fi.er.formplugin.web.tips;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.daily.web.tips.ReimburseTipsUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: PC端信息提示帮助插件
 */
public class ReimburseTipsPlugin extends AbstractBillPlugIn {
    Log log = LogFactory.getLog(ReimburseTipsPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("lbl_showreimburtips", "lbl_closereimburtips", "alltipsflex");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshTips();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        IFormView view = this.getView();
        if (StringUtils.equals(key, "lbl_showreimburtips")) {
            ReimburseTipsUtils.showDetailsControl(true, view);
        } else if (StringUtils.equals(key, "lbl_closereimburtips")) {
            ReimburseTipsUtils.showDetailsControl(false, view);
        } else if (StringUtils.equals(key, "alltipsflex")) {
            ReimburseTipsUtils.showSpecialOrTips(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 当前控件标识
        String propName = e.getProperty().getName();
        if (StringUtils.equals(propName, "company")) {
            refreshTips();
        }
    }

    private void refreshTips() {
        IDataModel model = getModel();
        IFormView view = getView();
        String detailTips = ReimburseTipsUtils.pageCacheTips(this, isMob());
        boolean isSpecialType = ReimburseTipsUtils.isSpecialType(view, model);
        if (isMob()) {
            ReimburseTipsUtils.refreshMobTips(isSpecialType, detailTips, model, view);
        } else {
            /* 获取提示信息的行数*/

            long lineNumber = 0;
            // Null tip text leaves the count at 0, which takes the multi-line branch below.
            if (detailTips != null) {
                LineNumberReader lineNumberReader = new LineNumberReader(new StringReader(detailTips));
                try {
                    // Skipping to the end makes the reader count every line break. For example, a,
                    // a line break, then b gives 2.
                    lineNumberReader.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    log.error("报销提示内容有问题", e);
                }
                // Java 17's reader also counts an unterminated last line, so this is the number of lines.
                lineNumber = lineNumberReader.getLineNumber();
            }

            /* 只有一行数据时，普通文本显示即可*/
            if (lineNumber == 1) {
                // With a single line, the expand and collapse labels and the long text are hidden,
                // and refreshPcTips gets false instead of the special-type flag.
                view.setVisible(false, "lbl_closereimburtips", "lbl_showreimburtips", "text_tips");
                view.setVisible(true, "lbl_reimbursetips_simple");
                ReimburseTipsUtils.refreshPcTips(false, detailTips, model, view);
            } else {
                // Whether the details start expanded is read from the page cache.
                ReimburseTipsUtils.showDetailsControl(ReimburseTipsUtils.pageCacheDefaultShow(this, isMob()), view);
                ReimburseTipsUtils.refreshPcTips(isSpecialType, detailTips, model, view);
            }

        }
    }

    protected boolean isMob() {
        return false;
    }

}
