/*
 * Pop-up that reads a split row count from the stepper field, clamps it into the range 2 to 1000,
 * and returns it to the parent page under the key "splitcount" when OK is clicked.
 */
package kd.fi.er.formplugin.daily;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 此插件用于位明细费用行弹窗输入拆分行数
 *
 */
public class ExpenseSplitCountPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only the OK button is registered, so click runs without checking which control fired it.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);

        int count = this.getModel().getDataEntity().getInt("stepperfield");
        // Example: an entry of 5000 is returned as 1000, and 0 or 1 is returned as 2.
        if(count > 1000){
            count = 1000;
        }

        if(count < 2){
            count = 2;
        }

        //返回参数到父页面
        Map<String,Object> paramMap = new HashMap<String,Object>();
        paramMap.put("splitcount", count);

        this.getView().returnDataToParent(paramMap);
        this.getView().close();
    }

}
