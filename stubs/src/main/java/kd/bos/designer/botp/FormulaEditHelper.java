// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void backSpaceExpression(IFormView iFormView, String xx, String text) {
    }
    public static void setCursorIndex(IFormView iFormView, String text, int value) {
    }
    public static void insertExpression(IFormView iFormView, String xx, String text, String character) {
    }
}
