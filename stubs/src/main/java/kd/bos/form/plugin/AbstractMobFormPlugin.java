// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
