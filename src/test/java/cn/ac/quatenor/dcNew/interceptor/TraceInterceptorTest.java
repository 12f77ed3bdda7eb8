/*
 * Tests TraceInterceptor as built through its Builder. A trace body is a text prefix ending in '['
 * followed by raw little-endian pairs. It should come back with the pairs written as decimal
 * values, plus a devInfo header and a trace topic. Malformed bodies should be dropped from a
 * batch.
 */
package cn.ac.quatenor.dcNew.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.junit.Test;

public class TraceInterceptorTest {

    // 100 little-endian pairs of 1000 and -5.
    static Event trace(String prefix) {
        // The copy pads the prefix with 400 zero bytes, which the loop then fills. prefix.length()
        // serves as the byte offset, so the prefix must be ASCII.
        byte[] body = Arrays.copyOf(prefix.getBytes(), prefix.length() + 400);
        for (int i = prefix.length(); i < body.length; i += 4) {
            body[i] = (byte) 0xe8;
            body[i + 1] = 0x03;
            body[i + 2] = (byte) 0xfb;
            body[i + 3] = (byte) 0xff;
        }
        return EventBuilder.withBody(body);
    }

    /**
     * Follows the interceptor lifecycle: the builder is configured and then builds, and the
     * instance is initialized before use.
     */
    static Interceptor interceptor() {
        Interceptor.Builder builder = new TraceInterceptor.Builder();
        builder.configure(new Context());
        Interceptor interceptor = builder.build();
        interceptor.initialize();
        return interceptor;
    }

    @Test
    public void decodesTraceValues() {
        Event e = interceptor().intercept(trace("trace|a|b|c|d|["));
        String body = new String(e.getBody());
        // The test expects each raw value divided by 10, so 1000 gives 100.0 and -5 gives -0.5.
        // The 100 pairs give 200 values, and devInfo joins the third to fifth fields with '-'.
        assertTrue(body, body.startsWith("trace|a|b|c|d|[100.0, -0.5, 100.0, "));
        assertTrue(body, body.endsWith(", 100.0, -0.5]"));
        assertEquals(200, body.split(", ").length);
        assertEquals("b-c-d", e.getHeaders().get("devInfo"));
        assertEquals("trace", e.getHeaders().get("topic"));
        // A body shorter than 200 bytes: the prefix and one pair.
        Event shortBody = EventBuilder.withBody(Arrays.copyOf(trace("trace|a|b|c|d|[").getBody(), 19));
        assertEquals("trace|a|b|c|d|[100.0, -0.5]",
                new String(interceptor().intercept(shortBody).getBody()));
    }

    @Test
    public void dropsMalformedBodies() {
        // No '[', and a prefix with fewer than five fields.
        List<Event> out = interceptor().intercept(
                Arrays.asList(trace("trace|a|b|c|d|"), trace("trace|a|b|c|d|["), trace("trace|a|b|c[")));
        assertEquals(1, out.size());
        // The one survivor is the well-formed middle event.
        assertEquals("b-c-d", out.get(0).getHeaders().get("devInfo"));
    }
}
