package kd.fi.er.business.trip.openapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The supplier's invoice result API, run as the runner's api does. */
class TripSyncOpenApiTest {

    private static String call(Path dir, String businessCode) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, "{\"er_invoiceorderbill\": [{\"id\": 1, \"batchno\": \"B-2024\"}]}");
        return Runner.run("api", "--records", records.toString(), "--plugin", TripSyncOpenApi.class.getName(),
            "--body", "{\"service\": \"XIECHENG\", \"method\": \"invoiceReceiveInvoke\", \"data\": {\"businessCode\": \"" + businessCode + "\"}}");
    }

    @Test
    void knownInvoiceRequestIsAccepted(@TempDir Path dir) throws Exception {
        String out = call(dir, "B-2024");
        assertTrue(out.contains("\"resultCode\":\"200\""), out);
        assertTrue(out.contains("\"success\":true"), out);
    }

    @Test
    void unknownInvoiceRequestIsRefused(@TempDir Path dir) throws Exception {
        String out = call(dir, "B-1999");
        assertTrue(out.contains("不存在对应的开票申请单"), out);
        assertTrue(out.contains("B-1999"), out);
        assertTrue(out.contains("\"success\":false"), out);
    }
}
