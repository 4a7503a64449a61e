// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

public class BOSExpression {
    public <T> T getVars() {
        return null;
    }
    public BOSExpression(String mapdesign) {
    }
}
