// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

/** A plug-in registered on a form: its class name and kind. */
public class Plugin {
    private String className;
    private int type;
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
