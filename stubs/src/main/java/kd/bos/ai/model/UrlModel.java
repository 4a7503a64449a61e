// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ai.model;

/** A link that an assistant answer shows. */
public class UrlModel {
    private String title;
    private String url;
    private String content;
    private boolean iframe;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isIframe() {
        return iframe;
    }

    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + " ") + url + (content == null ? "" : " " + content);
    }
}
