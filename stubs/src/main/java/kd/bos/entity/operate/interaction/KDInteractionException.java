// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.interaction;

/** An operation stops to ask the user (the sponsor names who asks); the operation ends with this as its message. */
public class KDInteractionException extends RuntimeException {
    public KDInteractionException(String sponsor, InteractionContext interactionContext) {
        super("interaction: " + sponsor + " asks the user in form "
            + (interactionContext == null ? null : interactionContext.getCustShowFormId()));
    }
}
