package kd.fi.er.business.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * 脚本上下文工厂: makes the script contexts in which the merge, offset and lock rules (their
 * JavaScript conditions) are evaluated; callers make a context and enter it themselves.
 */
public class ErContextFactory extends ContextFactory {

    @Override
    public Context makeContext() {
        // Adds no settings to the default context.
        return super.makeContext();
    }
}
