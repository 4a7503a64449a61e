// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** An operation on an entity's data, run by the operation service. */
public class DefaultEntityOperate extends FormOperate {
}
