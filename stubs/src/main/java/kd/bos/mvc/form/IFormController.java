// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.mvc.form;

import kd.bos.form.CloseCallBackWraper;

public interface IFormController {
    void loadData();
    void formClosedCallBack(CloseCallBackWraper closeCallBackWraper);
}
