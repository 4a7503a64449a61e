// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.config.client.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON text of objects (Jackson). */
public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value instanceof kd.bos.orm.query.QFilter ? value.toString() : value);
    }
}
