// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.interaction;

/** What an operation asks the user: the form shown to answer. */
public class InteractionContext {
    private String custShowFormId;

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public String getCustShowFormId() {
        return custShowFormId;
    }
}
