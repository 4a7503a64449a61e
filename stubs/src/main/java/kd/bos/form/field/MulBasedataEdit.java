// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.field;

import kd.bos.orm.query.QFilter;

public class MulBasedataEdit extends BasedataEdit {
}
