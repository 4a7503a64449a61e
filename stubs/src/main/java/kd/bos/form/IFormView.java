// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import java.util.List;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/** The view of an open form: what its plug-ins show, open and change. */
public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceType);

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    void initialize(FormShowParameter parameter);

    void cacheFormShowParameter();

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateView(String key, int rowIndex, int parentRowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener);

    void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showFieldTip(FieldTip tip);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void setReturnData(Object returnData);

    void returnDataToParent(Object returnData);

    void close();

    void addClientCallBack(String callBackId);

    void addClientCallBack(String callBackId, int milliseconds);

    void executeClientCommand(String command, Object... args);

    void sendFormAction(IFormView view);

    void createControlIndex(java.util.List<Control> controls);

    void getActionResult();
}
