// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.print.core.service;

import java.util.List;

public class PrtAttach {
    public static class AttachDetail {
            public Object getFilePath() {
        return null;
        }
}
    public List<kd.bos.print.core.service.PrtAttach.AttachDetail> getAttachDetail() {
        return new java.util.ArrayList<>();
    }
}
