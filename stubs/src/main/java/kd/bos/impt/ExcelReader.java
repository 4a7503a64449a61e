// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.impt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the first sheet of an .xlsx workbook and hands each row to a SheetHandler. */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) {
        try {
            Map<String, byte[]> parts = new HashMap<>();
            try (ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    parts.put(e.getName(), zip.readAllBytes());
                }
            }
            List<String> shared = new ArrayList<>();
            if (parts.containsKey("xl/sharedStrings.xml")) {
                NodeList sis = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagName("si");
                for (int i = 0; i < sis.getLength(); i++) {
                    shared.add(sis.item(i).getTextContent());
                }
            }
            byte[] sheet = parts.get("xl/worksheets/sheet1.xml");
            if (sheet == null) {
                throw new IOException("no first sheet in the workbook");
            }
            NodeList rows = xml(sheet).getElementsByTagName("row");
            for (int i = 0; i < rows.getLength(); i++) {
                Element row = (Element) rows.item(i);
                int rowNum = Integer.parseInt(row.getAttribute("r")) - 1;
                Map<Integer, String> data = new LinkedHashMap<>();
                NodeList cells = row.getElementsByTagName("c");
                for (int j = 0; j < cells.getLength(); j++) {
                    Element c = (Element) cells.item(j);
                    String text = value(c, shared);
                    if (text != null && !text.isEmpty()) {
                        data.put(column(c.getAttribute("r")), text);
                    }
                }
                handler.handleRow(new SheetHandler.ParsedRow(rowNum, data));
            }
        } catch (IOException | RuntimeException e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        } catch (Exception e) {
            throw new IllegalStateException("not a workbook: " + e.getMessage(), e);
        }
    }

    private static Document xml(byte[] bytes) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static String value(Element c, List<String> shared) {
        String type = c.getAttribute("t");
        if ("inlineStr".equals(type)) {
            return c.getTextContent();
        }
        NodeList v = c.getElementsByTagName("v");
        if (v.getLength() == 0) {
            return null;
        }
        String text = v.item(0).getTextContent();
        return "s".equals(type) ? shared.get(Integer.parseInt(text)) : text;
    }

    /** The column index (from 0) of a cell reference like "C7". */
    private static int column(String ref) {
        int col = 0;
        for (char ch : ref.toCharArray()) {
            if (Character.isLetter(ch)) {
                col = col * 26 + (Character.toUpperCase(ch) - 'A' + 1);
            }
        }
        return col - 1;
    }
}
