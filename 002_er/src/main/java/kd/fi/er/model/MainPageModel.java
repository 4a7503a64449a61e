/*
 * Is a FormModel under its own type and adds no fields or behavior. Each constructor passes
 * straight to the matching FormModel one, so defaults such as no callback and an empty parameter
 * map carry over.
 */
package kd.fi.er.model;

import java.util.Map;

/**
 * A page opened from a control of a mobile home page.
 */
public class MainPageModel extends FormModel {

    private static final long serialVersionUID = 6027915950287720931L;

    public MainPageModel(String formId, String formName, String formType) {
        super(formId, formName, formType);
    }

    public MainPageModel(String formId, String formName, String formType, boolean callBack) {
        super(formId, formName, formType, callBack);
    }

    public MainPageModel(String formId, String formName, String formType, boolean callBack,
                         Map<String, Object> customParam) {
        super(formId, formName, formType, callBack, customParam);
    }
}
