/*
 * Calls TTripImageInvoke.execute against one supplier record (number CHAILVYIHAO) that holds a
 * lastsyncimagetamp and whose server address comes from the runner's ${server} placeholder. The
 * test then checks whether er_biz_info 1 was changed.
 */
package kd.fi.er.business.trip.supplier.travelno1;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;
import kd.fi.er.business.trip.supplier.travelno1.invoke.order.TTripImageInvoke;

/** The scheduled image sync moves its last sync time forward only when every page was fetched. */
class TTripImageInvokeTest {

    /**
     * The token request always succeeds. The answer argument becomes the body of the image query,
     * placed into the %s by formatted.
     */
    private static String run(Path dir, String answer) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "CHAILVYIHAO", "name": "T1", "enable": "1", "appkey": "k1", "appsecurity": "s1",
               "reservedfield2": "${server}", "lastsyncimagetamp": "2024-03-01 00:00:00"}]}
            """, """
            {"POST /api/token/getToken": {"body": {"errmsg": "成功", "data": {"access_token": "tok"}}},
             "POST /api/consumptiondetail/fetchImageInfoByImageDate": {"body": %s}}
            """.formatted(answer), "call", "--method", TTripImageInvoke.class.getName() + ".execute");
    }

    @Test
    void keepsTheLastSyncTimeWhenAPageFails(@TempDir Path dir) throws Exception {
        // A non-zero errcode for the page request means the query was sent but the stored sync
        // time must stay untouched.
        String out = run(dir, "{\"errcode\": \"500\", \"errmsg\": \"busy\"}");
        assertTrue(out.contains("server got: POST /api/consumptiondetail/fetchImageInfoByImageDate"), out);
        assertFalse(out.contains("changed er_biz_info 1 "), out);
    }

    @Test
    void movesTheLastSyncTimeWhenAllPagesArrive(@TempDir Path dir) throws Exception {
        // A successful answer with a totalCount of 0 leaves no page unfetched, so the run writes a
        // new lastsyncimagetamp.
        String out = run(dir, "{\"errcode\": \"0\", \"data\": {\"totalCount\": 0}}");
        assertTrue(out.contains("changed er_biz_info 1 {\"lastsyncimagetamp\""), out);
    }
}
