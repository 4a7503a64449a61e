// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

/** Who hears when a form opened by a plug-in closes: the plug-in, under an action id. */
public class CloseCallBack {
    private Object plugin;
    private String actionId;
    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
