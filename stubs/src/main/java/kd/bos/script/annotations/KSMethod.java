// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.script.annotations;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface KSMethod {
}
