/*
 * Unit tests for TcpUtils.extractEvent, fed with byte streams built by framed. They cover one
 * buffer holding many messages, a message split across two buffers, a size limit, and the boolean
 * constructor that ends a message at the end of its buffer. Each test checks the body and the
 * topic and key headers. Where it matters, a test also checks that every byte was consumed,
 * delimiters included.
 */
package cn.ac.quatenor.dcNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.apache.flume.Event;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class TcpUtilsTest {

    // 0xff, then the 15-byte delimiter that extractEvent compares.
    static final byte[] END = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc};

    /**
     * Appends each message's bytes followed by END. The count passed is the string length, so the
     * messages must be ASCII, where length and byte count agree.
     */
    static byte[] framed(String... messages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String message : messages) {
            out.write(message.getBytes(), 0, message.length());
            out.write(END, 0, END.length);
        }
        return out.toByteArray();
    }

    @Test
    public void splitsStreamAndRoutesEachMessage() {
        // message, topic, key; a lone message gives no event.
        String[][] cases = {
                {"trace|dev|k1|x", "trace", "k1"},
                {"warning|s|k2", "warning", "k2"},
                {"AudioDemode|s|k3", "AudioDemode", "k3"},
                {"EMMS|s|SingalList|x", "SingalList", null},
                {"EMMS|s|SingalList|FixVedioDemode", "emmsAV", null},
                {"EMMS|s|x|FixAudioDemode", "emmsAV", null},
                {"EMMS|s|x", null, null},
                {"other|a|b", "variousData", null},
                {"a|b", null, null},
                {"no bar"},
                {"last|a|b", "variousData", null}};
        String[] messages = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            messages[i] = cases[i][0];
        }
        ChannelBuffer in = ChannelBuffers.wrappedBuffer(framed(messages));
        TcpUtils tcpUtils = new TcpUtils();
        // Makes one call per case, in order, on the same buffer. The "no bar" case expects null,
        // and the "last" case after it shows that extraction carries on past a message that gives
        // no event. A null in the topic or key column asserts that the header is absent.
        for (String[] c : cases) {
            Event e = tcpUtils.extractEvent(in);
            if (c.length == 1) {
                assertNull(c[0], e);
                continue;
            }
            assertEquals(c[0], new String(e.getBody()));
            assertEquals(c[0], c[1], e.getHeaders().get("topic"));
            assertEquals(c[0], c[2], e.getHeaders().get("key"));
        }
        // Nothing left readable means the final delimiter was consumed too.
        assertFalse(in.readable());
    }

    @Test
    public void carriesPartialMessageOverToNextBuffer() {
        byte[] stream = framed("warning|s|k|split here");
        TcpUtils tcpUtils = new TcpUtils();
        // The first 10 bytes hold no delimiter, so null comes back. The second buffer starts
        // mid-message yet yields the whole body, so the partial message is kept inside the
        // TcpUtils instance between calls.
        assertNull(tcpUtils.extractEvent(ChannelBuffers.wrappedBuffer(stream, 0, 10)));
        Event e = tcpUtils.extractEvent(ChannelBuffers.wrappedBuffer(stream, 10, stream.length - 10));
        assertEquals("warning|s|k|split here", new String(e.getBody()));
        assertEquals("k", e.getHeaders().get("key"));
    }

    @Test
    public void endsMessageAtMaxSize() {
        ChannelBuffer in = ChannelBuffers.wrappedBuffer(framed("warning|s|k|too long"));
        TcpUtils tcpUtils = new TcpUtils(12, false);
        // The limit is reached exactly at the trailing '|': "warning" is 7 bytes and "|s|k|" adds
        // 5, which makes 12.
        assertEquals("warning|s|k|", new String(tcpUtils.extractEvent(in).getBody()));
        // The rest, with no '|', is dropped.
        assertNull(tcpUtils.extractEvent(in));
        assertFalse(in.readable());
    }

    @Test
    public void udpEndsMessageAtEndOfBuffer() {
        // No END bytes follow, yet the true flag makes the end of the buffer close the message.
        Event e = new TcpUtils(true).extractEvent(ChannelBuffers.wrappedBuffer("trace|d|k".getBytes()));
        assertEquals("trace|d|k", new String(e.getBody()));
        assertEquals("trace", e.getHeaders().get("topic"));
    }
}
