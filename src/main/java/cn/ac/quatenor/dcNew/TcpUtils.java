/*
 * Splits a byte stream into Flume events at a fixed delimiter. extractEvent copies incoming bytes
 * into baos until it sees a -1 byte followed by the 15 delimiter bytes, or until maxSize bytes are
 * buffered. It then calls buildEvent, which sets topic and key headers from the '|'-separated
 * fields at the start of the message and resets all per-message state. Over TCP, a delimiter that
 * may be cut off at the end of a read is left unread for the next call. Over UDP, each call ends
 * by turning whatever is buffered into an event.
 */
package cn.ac.quatenor.dcNew;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.flume.Event;
import org.apache.flume.annotations.InterfaceAudience;
import org.apache.flume.annotations.InterfaceStability;
import org.apache.flume.event.EventBuilder;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

@InterfaceAudience.Private
@InterfaceStability.Evolving
public class TcpUtils {

    private ByteArrayOutputStream baos;//字节块的输出流，作用是屏蔽拆包连包
    public static final Integer MIN_SIZE = 10;
    public static final Integer DEFAULT_SIZE = 47925000;

    /**
     * Chooses the UDP behaviour: partial delimiters at the end of the buffer are not held back,
     * and any bytes left over at the end become an event.
     */
    private final boolean isUdp;

    private boolean isBadEvent;
    private boolean isIncompleteEvent;
    private Integer maxSize;

    // 15字节的消息分隔符
    private static ChannelBuffer delimiter = ChannelBuffers.wrappedBuffer(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc});
    /**
     * Holds the same bytes as delimiter, as an array, so that a leading slice can be compared when
     * fewer than 15 bytes remain.
     */
    private static byte[] byteIndex = new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfc};

    private String msgBody = null;
    private Mode mode = Mode.START;
    private StringBuilder header = new StringBuilder();

    public TcpUtils() {
        this(false);
    }

    public TcpUtils(boolean isUdp) {
        this(DEFAULT_SIZE, isUdp);
    }

    public TcpUtils(Integer eventSize, boolean isUdp) {
        this.isUdp = isUdp;
        this.isBadEvent = false;
        this.isIncompleteEvent = false;
        // A size below MIN_SIZE is raised to it; for example, 4 becomes 10.
        this.maxSize = (eventSize < MIN_SIZE) ? MIN_SIZE : eventSize;
        baos = new ByteArrayOutputStream(maxSize);
    }

    enum Mode {
        START, HEADER, DATA
    }

    public static enum SyslogStatus {
        OTHER("Unknown"),
        INVALID("Invalid"),
        INCOMPLETE("Incomplete");

        private final String syslogStatus;

        private SyslogStatus(String status) {
            this.syslogStatus = status;
        }

        public String getSyslogStatus() {
            return this.syslogStatus;
        }
    }

    /**
     * Builds an event from the buffered message and always calls reset, even on failure. Only the
     * first 200 bytes, decoded as UTF-8, are used to choose headers. For example,
     * "trace|x|abc|..." gives topic trace and key abc. A message with fewer than 3 fields gets no
     * topic, and a message with no '|' is dropped.
     */
    Event buildEvent() {
        byte[] body;
        try {
            String headerVal = header.toString();
            Map<String, String> headers = new HashMap<String, String>();
            if (headerVal != null && headerVal.length() > 0) {
                headers.put("log_type", headerVal);
            }

            byte[] bodypre = baos.toByteArray();

            int len = 200;
            if (bodypre.length < 200) {
                len = bodypre.length;
            }

            String string = new String(bodypre, 0, len, "UTF-8");

            int index = string.indexOf("|");
            // Returns null, so the message is discarded rather than emitted.
            if (index <= -1) {
                reset();
                return null;
            }
            String[] split = string.split("\\|");
            if (split.length < 3) {

            } else if (split[0].equals("trace")) {
                headers.put("topic", "trace");
                headers.put("key", split[2]);
            } else if (split[0].equals("warning")) {
                headers.put("key", split[2]);
                headers.put("topic", "warning");
            } else if (split[0].equals("AudioDemode")) {
                headers.put("key", split[2]);
                headers.put("topic", "AudioDemode");
            } else if (split[0].equals("EMMS")) {
                if (split[2].equals("SingalList")) {
                    headers.put("topic", "SingalList");
                }
                // Appearing later in the checks, emmsAV overrides SingalList when both apply.
                if (string.indexOf("FixAudioDemode") > 0 || string.indexOf("FixVedioDemode") > 0) {
                    headers.put("topic", "emmsAV");
                }
            } else {
                headers.put("topic", "variousData");
            }

            if ((msgBody != null) && (msgBody.length() > 0)) {
                body = msgBody.getBytes();
            } else {
                body = baos.toByteArray();
            }

            // Must come after the body is copied out, because reset clears baos.
            reset();

            return EventBuilder.withBody(body, headers);
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            return null;
        }

    }

    /**
     * Clears the buffered bytes, header, flags and msgBody so that the next message starts empty.
     */
    private void reset() {
        baos.reset();
        mode = Mode.START;
        header.delete(0, header.length());
        isBadEvent = false;
        isIncompleteEvent = false;
        msgBody = null;
    }

    /**
     * Reads bytes until a delimiter ends a message and returns its event. Returns null if the
     * buffer runs out first. Unread bytes stay in the buffer for the next call; over TCP these
     * include bytes at its end that may start a delimiter, which the caller passes again ahead of
     * the next read's bytes.
     */
    public Event extractEvent(ChannelBuffer in) {
        Event e = null;
        byte b = 0;
        boolean doneReading = false;
        try {
            while (!doneReading && in.readable()) {
                b = in.readByte();

                //如果是b = -1，判断是否出现拆包连包现象，判断是否与分隔符相等
                if (b != -1) {
                    baos.write(b);
                } else {
                    // Counts the bytes left after the -1 byte; this count decides how many of them
                    // can be compared with the delimiter.
                    int indexW = in.readableBytes();
                    // With fewer than 15 bytes left (for UDP, 4 to 14), all of them are compared
                    // with that many leading delimiter bytes. For UDP, with 3 or fewer left, b is
                    // stored as data.
                    if (indexW < 15 && (indexW > 3 || !isUdp)) {
                        ChannelBuffer tempbufferW = in.readBytes(indexW);
                        byte[] copyOfRange = Arrays.copyOfRange(byteIndex, 0, indexW);
                        ChannelBuffer delimiterW = ChannelBuffers.wrappedBuffer(copyOfRange);
                        // With no bytes left, both buffers are empty and therefore equal, so over
                        // TCP a final -1 byte is left unread.
                        if (tempbufferW.equals(delimiterW)) {
                            if (isUdp) {
                                e = buildEvent();
                            } else {
                                // Over TCP the rest of the delimiter may come in the next read,
                                // so b and these bytes stay unread until then.
                                in.readerIndex(in.readerIndex() - indexW - 1);
                            }
                            doneReading = true;
                        } else {
                            // Not a delimiter, so the peeked bytes are unread and b is stored as
                            // data.
                            in.readerIndex(in.readerIndex() - indexW);
                            baos.write(b);
                            // 不进行下方的长度检查
                            continue;
                        }

                    } else if (indexW <= 3) {
                        baos.write(b);
                        // 不进行下方的长度检查
                        continue;
                    } else {
                        // At least 15 bytes remain, so the whole delimiter is compared. On a
                        // match, the delimiter is consumed and never reaches baos. For example,
                        // "msg", then -1, the delimiter and "next" gives an event for "msg", with
                        // "next" left unread.
                        ChannelBuffer tempbuffer = in.readBytes(15);
                        if (tempbuffer.equals(delimiter)) {
                            e = buildEvent();
                            doneReading = true;
                        } else {
                            in.readerIndex(in.readerIndex() - 15);
                            baos.write(b);
                        }
                    }
                }

                // The continue branches skip this, so baos may pass maxSize before it runs. At
                // the limit the bytes so far become an event, and the rest starts the next message.
                if (baos.size() >= maxSize && !doneReading) {

                    e = buildEvent();
                    doneReading = true;
                }
            }

            // Over UDP the buffer holds a single datagram, so the leftover bytes become an event
            // even without a delimiter; buildEvent may still return null.
            if (e == null && isUdp) {
                doneReading = true;
                e = buildEvent();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return e;
    }


    public Integer getEventSize() {
        return this.maxSize;
    }

    public void setEventSize(Integer eventSize) {
        // Unlike the constructor, this applies no MIN_SIZE floor; the new value is used at the
        // next size check.
        this.maxSize = eventSize;
    }


}
