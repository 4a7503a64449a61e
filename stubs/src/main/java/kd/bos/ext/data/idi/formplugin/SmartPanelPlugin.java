// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SmartPanelPlugin extends AbstractFormPlugin {
}
