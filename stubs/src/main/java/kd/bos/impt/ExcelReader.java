// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.impt;

import java.io.InputStream;

public class ExcelReader {
    public void read(InputStream inputStream, SheetHandler sheetHandler) {
    }
}
