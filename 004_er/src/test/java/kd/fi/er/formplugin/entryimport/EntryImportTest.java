/*
 * Tests for the Excel import of expense rows from both sides. In the bill tests, the bill plug-in
 * opens the import dialog and "--return" supplies the rows the dialog would hand back. The bill
 * then writes them into its expense entry in cover mode and reports rows that fail. In the upload
 * tests, the er_entryimport dialog reads a workbook built by workbook and row and either returns
 * rowDatas and closes, or reports template and row errors.
 */
package kd.fi.er.formplugin.entryimport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Excel import of expense rows: the upload dialog reads the template, the bill takes the rows it returns. */
class EntryImportTest {

    /**
     * TAXI (801) is linked to the daily reimbursement bill type through er_expenseitembill, but
     * BOOKS (802) has no such link, and the tests expect BOOKS to be rejected. Bill 7401 starts
     * with one "old" TAXI row that cover mode replaces.
     */
    private static final String RECORDS = """
        {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
         "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
         "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
         "er_expenseitemedit": [{"id": 801, "number": "TAXI", "name": "Taxi", "isleaf": true, "enable": true, "offset": false},
                                {"id": 802, "number": "BOOKS", "name": "Books", "isleaf": true, "enable": true, "offset": false}],
         "er_billtype": [{"id": 901, "number": "er_dailyreimbursebill"}],
         "er_expenseitembill": [{"id": 902, "billtype": {"id": 901}, "expenseitem": {"id": 801}}],
         "er_dailyreimbursebill": [{"id": 7401, "billno": "DRB-401", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "payamount": 10.00, "expenseentryentity": [{"expenseitem": {"id": 801}, "expenseamount": 10.00, "remark": "old"}]}]}
        """;

    private static Path records(Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, RECORDS);
        return records;
    }

    /** A workbook of one sheet: the entry key in row 1, field codes in row 3, titles in row 4, data from row 5. */
    private static Path workbook(Path dir, String entry, String[]... data) throws Exception {
        StringBuilder rows = new StringBuilder();
        row(rows, 0, "费用明细 # " + entry);
        row(rows, 2, "expenseitem.number", "expenseamount", "remark");
        row(rows, 3, "*费用项目", "*金额", "备注");
        for (int i = 0; i < data.length; i++) {
            row(rows, 4 + i, data[i]);
        }
        Path file = dir.resolve("import.xlsx");
        // The zip holds only the single worksheet part, with inline strings. That is enough for
        // the dialog's reader here, so no shared-strings or workbook parts are written.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
            zip.write(("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>" + rows
                + "</sheetData></worksheet>").getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * r is zero-based and is written as r + 1. Columns are 'A' + c, so this only covers the first
     * 26 columns.
     */
    private static void row(StringBuilder rows, int r, String... cells) {
        rows.append("<row r=\"").append(r + 1).append("\">");
        for (int c = 0; c < cells.length; c++) {
            // Empty cells are left out of the XML, so a row of only empty strings becomes an empty
            // row element. This is how the blank-row case is built.
            if (!cells[c].isEmpty()) {
                rows.append("<c r=\"").append((char) ('A' + c)).append(r + 1).append("\" t=\"inlineStr\"><is><t>")
                    .append(cells[c]).append("</t></is></c>");
            }
        }
        rows.append("</row>");
    }

    /**
     * The dialog learns the target form and entry from its params. Import mode is cover, and
     * clicking btn_upload parses the uploaded file.
     */
    private static String upload(Path dir, Path file) throws Exception {
        return Runner.run("form", "--records", records(dir).toString(), "--form", "er_entryimport", "--type", "form",
            "--param", "BillFormId=er_dailyreimbursebill", "--param", "BillEntryId=expenseentryentity",
            "--plugin", EntryImport.class.getName(), "--control", "btnupload=kd.bos.form.control.Image",
            "--upload", "btnupload=" + file, "--value", "imptmethod=cover", "--click", "btn_upload");
    }

    @Test
    void importedRowsReplaceTheBillsExpenseRows(@TempDir Path dir) throws Exception {
        // The first "--return" is the dialog's answer, holding two Excel rows, 5 and 6, in cover
        // mode.
        String out = Runner.run("form", "--records", records(dir).toString(), "--form", "er_dailyreimbursebill", "--type", "bill",
            "--pk", "7401", "--plugin", EntryImportBillFormPlugin.class.getName(),
            "--item", "advcontoolbarap3:expentryimport:expentryimport",
            "--return", "{\"imptmethod\": \"cover\", \"rowDatas\": [{\"excelrow\": \"5\", \"expenseitem.number\": \"TAXI\", \"expenseamount\": \"35.5\","
                + " \"remark\": \"airport\"}, {\"excelrow\": \"6\", \"expenseitem.number\": \"BOOKS\", \"expenseamount\": \"12\"}]}",
            "--return", "null");
        assertTrue(out.contains("customParams={BillFormId=er_dailyreimbursebill, BillEntryId=expenseentryentity}"), out);
        // Cover mode drops the old row. Only row 5 (TAXI, 35.5, airport) is kept, as seq 1.
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"expenseitem\":{\"id\":801},\"expenseamount\":35.5,\"remark\":\"airport\"}]"), out);
        // Row 6 (BOOKS) fails, and the message cites the Excel row number, not the entry index.
        assertTrue(out.contains("message 部分数据导入异常, 请点击\"展示详情\"查看! | 第6行: expenseitem的值BOOKS格式有问题。此费用项目不可用"), out);
    }

    @Test
    void aRowWithAnUnknownReimburserIsReportedAndTheRowsAfterItAreImported(@TempDir Path dir) throws Exception {
        String out = Runner.run("form", "--records", records(dir).toString(), "--form", "er_dailyreimbursebill", "--type", "bill",
            "--pk", "7401", "--plugin", EntryImportBillFormPlugin.class.getName(),
            "--item", "advcontoolbarap3:expentryimport:expentryimport",
            "--return", "{\"imptmethod\": \"cover\", \"rowDatas\": [{\"excelrow\": \"5\", \"reimburser.number\": \"nobody\", \"expenseitem.number\": \"TAXI\","
                + " \"expenseamount\": \"35.5\"}, {\"excelrow\": \"6\", \"reimburser.number\": \"u1001\", \"expenseitem.number\": \"TAXI\", \"expenseamount\": \"12\"}]}",
            "--return", "null");
        // Row 5's reimburser number "nobody" has no user, so that row is reported.
        assertTrue(out.contains("message 部分数据导入异常, 请点击\"展示详情\"查看! | 第5行: 报销人不存在"), out);
        // Row 6, which comes after the failing row, is still imported and becomes seq 1.
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"expenseitem\":{\"id\":801},\"expenseamount\":12}]"), out);
    }

    @Test
    void theDialogReturnsTheRowsOfAWellFilledTemplate(@TempDir Path dir) throws Exception {
        // Two TAXI rows. The empty remark of the second row is left out of its cell, so its
        // returned map has no remark key.
        String out = upload(dir, workbook(dir, "expenseentryentity", new String[] {"TAXI", "35.5", "airport"}, new String[] {"TAXI", "12", ""}));
        assertTrue(out.contains("returned {\"imptmethod\":\"cover\",\"rowDatas\":[{\"excelrow\":\"5\",\"expenseitem.number\":\"TAXI\","
            + "\"remark\":\"airport\",\"expenseamount\":\"35.5\"},{\"excelrow\":\"6\",\"expenseitem.number\":\"TAXI\",\"expenseamount\":\"12\"}]}"), out);
        assertTrue(out.contains("\nclosed\n"), out);
    }

    @Test
    void badTemplatesAndRowsAreReportedAndNothingIsReturned(@TempDir Path dir) throws Exception {
        // The entry key "accountentry" does not match BillEntryId, so the dialog reports a
        // template format error.
        String out = upload(dir, workbook(dir, "accountentry", new String[] {"TAXI", "35.5", ""}));
        assertTrue(out.contains("message 文档解析有误, 请检查。 | 模板格式错误, 请重新下载模板。"), out);
        // NOPE with no amount produces two errors on row 5: a required amount that is missing, and
        // an expense item that does not exist or cannot be used.
        out = upload(dir, workbook(dir, "expenseentryentity", new String[] {"NOPE", "", ""}));
        assertTrue(out.contains("第 5 行存在必录字段[金额]未填写, 请补充完整。"), out);
        assertTrue(out.contains("第 5 行 费用项目[NOPE]在系统中不存在或不可用。"), out);
        // An all-empty row between two filled ones triggers the blank-row error. The output is
        // also expected to contain the still-uploading tip, and nothing is returned.
        out = upload(dir, workbook(dir, "expenseentryentity", new String[] {"TAXI", "1", ""}, new String[] {"", "", ""},
            new String[] {"TAXI", "2", ""}));
        assertTrue(out.contains("存在为空的数据行, 请删除后再继续操作。"), out);
        assertTrue(out.contains("tip 文档正在上传，请稍后重试。"), out);
        assertFalse(out.contains("returned"), out);
    }
}
