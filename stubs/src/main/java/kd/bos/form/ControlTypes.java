// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

import kd.bos.workflow.component.ApprovalRecord;

public class ControlTypes {
    public static void register(Class<ApprovalRecord> classValue) {
    }
}
