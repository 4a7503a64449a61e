// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {
    public KDInteractionException(String text, InteractionContext interactionContext) {
    }
}
