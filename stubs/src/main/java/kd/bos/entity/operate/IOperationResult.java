// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate;

/** The result of an operation. */
public interface IOperationResult {
    boolean isSuccess();

    String getMessage();
}
