/*
 * Plugs into fastjson as a field deserializer that lets the parser read the raw value. Null and
 * Date values pass through, numbers are taken as epoch milliseconds, and text is tried against
 * each pattern in turn. A JSONException is thrown when no pattern fits. One shared instance can be
 * handed out because each parse builds its own SimpleDateFormat.
 */
package kd.fi.er.business.invoicecloud.v2;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票云返回的日期字段解析：毫秒数，或 yyyy-MM-dd HH:mm:ss、yyyy-MM-dd、yyyyMMdd 格式的文字；空值解析为 null。
 */
public class InvoiceDateFormatDeserializer implements ObjectDeserializer {

    private static final InvoiceDateFormatDeserializer INSTANCE = new InvoiceDateFormatDeserializer();

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};

    public static InvoiceDateFormatDeserializer getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        Object value = parser.parse();
        if (value == null || value instanceof Date) {
            return (T) value;
        }
        if (value instanceof Number) {
            return (T) new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : PATTERNS) {
            // A pattern is tried only when the text has exactly its length, so an 8-character text
            // reaches only yyyyMMdd and a 10-character text reaches only yyyy-MM-dd.
            if (text.length() != pattern.length()) {
                continue;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them into the next year.
                format.setLenient(false);
                return (T) format.parse(text);
            } catch (ParseException e) {
                // 尝试下一种格式
            }
        }
        throw new JSONException("unparseable date " + fieldName + ": " + text);
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_STRING;
    }
}
