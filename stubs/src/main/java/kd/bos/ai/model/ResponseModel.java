// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ai.model;

/** An assistant answer: a text or a link. */
public class ResponseModel {
    private final String type;
    private final Object content;

    private ResponseModel(String type, Object content) {
        this.type = type;
        this.content = content;
    }

    public static ResponseModel createTextResponse(String text) {
        return new ResponseModel("text", text);
    }

    public static ResponseModel createUrlResponse(UrlModel url) {
        return new ResponseModel("url", url);
    }

    public String getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return type + ": " + content;
    }
}
