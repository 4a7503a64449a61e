// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.servicehelper;

import java.nio.charset.StandardCharsets;

/** Printing to PDF: there is no renderer here; the PDF made holds one line naming the form and the bill. */
public class PrintServiceHelper {
    public static byte[] createSinglePdf(String pageId, String formId, String templateId, Object pkId) {
        String text = "(" + formId + " " + pkId + " " + templateId + ")";
        String content = "BT /F1 12 Tf 50 750 Td " + text + " Tj ET";
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>endobj\n"
            + "4 0 obj<</Length " + content.length() + ">>stream\n" + content + "\nendstream endobj\n"
            + "5 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        return pdf.getBytes(StandardCharsets.ISO_8859_1);
    }
}
