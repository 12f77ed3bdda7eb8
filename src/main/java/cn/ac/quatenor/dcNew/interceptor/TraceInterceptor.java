/*
 * Rewrites trace events. The text before the first '[' within the first 200 bytes is kept as a
 * prefix, and its '|'-separated third to fifth fields form the devInfo header. The bytes after the
 * '[' are read as little-endian 16-bit integers divided by 10. The new body is the prefix followed
 * by the list of these values. Events with no '[' in that range, or with too few fields, are
 * dropped.
 */
package cn.ac.quatenor.dcNew.interceptor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;

public class TraceInterceptor implements Interceptor {

    @Override
    public void initialize() {

    }

    @Override
    public Event intercept(Event event) {
        try {

            byte[] bodyTmp = event.getBody();

            int len = 200;
            if (bodyTmp.length < len) {
                len = bodyTmp.length;
            }

            // Uses the default charset. A body shorter than 200 bytes is read whole.
            String sHeaderData = new String(bodyTmp, 0, len);

            int indexS = sHeaderData.indexOf("[");

            if (indexS < 0) {
                System.out.println(sHeaderData);
                return null;
            }

            String substring = sHeaderData.substring(0, indexS);
            // The byte length in the default charset. Adding 1 skips the '[' so that only the
            // binary data is copied.
            int prefixLength = substring.getBytes().length;
            String[] split = substring.split("\\|");

            byte[] bodyTmp2 = new byte[bodyTmp.length - prefixLength - 1];

            System.arraycopy(bodyTmp, prefixLength + 1, bodyTmp2, 0, bodyTmp.length - prefixLength - 1);
            Map<String, String> headers = new HashMap<String, String>();
            // With fewer than 5 fields this throws, and the catch drops the event.
            headers.put("devInfo", split[2] + "-" + split[3] + "-" + split[4]);
            headers.put("topic", "trace");
            // 数据部分为小端16位整数，每个值除以10
            short[] shorts = new short[bodyTmp2.length / 2];
            ByteBuffer.wrap(bodyTmp2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

            double[] doubles = new double[bodyTmp2.length / 2];
            for (int i = 0; i < bodyTmp2.length / 2; i++) {
                doubles[i] = shorts[i] / 10.0;
            }
            // Arrays.toString adds the brackets back around the converted values.
            return EventBuilder.withBody((substring + Arrays.toString(doubles)).getBytes(), headers);
        } catch (Exception e) {
            System.out.println("数据格式出错" + e.getMessage());
            return null;
        }

    }

    @Override
    public List<Event> intercept(List<Event> events) {
        ArrayList<Event> intercepted = new ArrayList<Event>();
        for (Event event : events) {
            // Events for which the single-event form returns null are left out of the result.
            Event intercept = intercept(event);
            if (intercept != null) {
                intercepted.add(intercept);
            }
        }
        return intercepted;
    }

    @Override
    public void close() {

    }


    public static class Builder implements Interceptor.Builder {

        @Override
        public Interceptor build() {
            return new TraceInterceptor();
        }

        @Override
        public void configure(Context context) {
            // Reads "param" but discards the value.
            context.getString("param");
        }
    }
}
