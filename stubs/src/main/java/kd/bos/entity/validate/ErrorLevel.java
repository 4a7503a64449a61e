// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.validate;

/** How grave a validation message is: errors stop the operation. */
public enum ErrorLevel {
    Info,
    Warning,
    Error,
    FatalError
}
