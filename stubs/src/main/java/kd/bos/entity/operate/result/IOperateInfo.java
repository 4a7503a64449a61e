// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** A message of an operation about one data entity. */
public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();

    ErrorLevel getLevel();
}
