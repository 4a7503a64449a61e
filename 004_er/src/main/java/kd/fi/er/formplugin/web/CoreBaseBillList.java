package kd.fi.er.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the web expense bill list plugins.
 */
public abstract class CoreBaseBillList extends AbstractListPlugin {
}
