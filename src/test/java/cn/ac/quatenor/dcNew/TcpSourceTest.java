/*
 * Runs a TcpSource end to end on a loopback port. The source delivers events through a
 * ChannelProcessor with a replicating selector into one MemoryChannel. A client socket sends two
 * framed messages, cut so that each delimiter straddles two writes. The test then takes the events
 * back in one channel transaction and checks each body and the topic and key headers, which shows
 * that the source rejoins a delimiter split across reads.
 */
package cn.ac.quatenor.dcNew;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.channel.MemoryChannel;
import org.apache.flume.channel.ReplicatingChannelSelector;
import org.apache.flume.conf.Configurables;
import org.junit.Test;

public class TcpSourceTest {

    @Test
    public void deliversFramedMessagesToChannel() throws Exception {
        MemoryChannel channel = new MemoryChannel();
        Configurables.configure(channel, new Context());
        ReplicatingChannelSelector selector = new ReplicatingChannelSelector();
        selector.setChannels(Collections.<org.apache.flume.Channel>singletonList(channel));
        TcpSource source = new TcpSource();
        source.setChannelProcessor(new ChannelProcessor(selector));

        // Port 0 lets the system pick a free port, and the socket is closed at once so that the
        // source can bind that number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Context context = new Context();
        context.put(TcpSourceConfigurationConstants.CONFIG_HOST, "127.0.0.1");
        context.put(TcpSourceConfigurationConstants.CONFIG_PORT, String.valueOf(port));
        source.configure(context);
        // The channel is started before the source so that an event from the very first read finds
        // it running, and the finally block stops them in the reverse order.
        channel.start();
        source.start();
        try {
            Socket socket = new Socket("127.0.0.1", port);
            OutputStream out = socket.getOutputStream();
            byte[] stream = TcpUtilsTest.framed("warning|s|k1|hot", "AudioDemode|s|k2|x");
            // Three reads: the first delimiter split after 5 of its bytes, the second after 2.
            int[] cuts = {0, 16 + 5, stream.length - 14, stream.length};
            for (int i = 0; i < 3; i++) {
                out.write(stream, cuts[i], cuts[i + 1] - cuts[i]);
                out.flush();
                // The pause after each write gives the source time to read that piece before the
                // next one arrives.
                Thread.sleep(300);
            }

            List<Event> events = new ArrayList<Event>();
            Transaction tx = channel.getTransaction();
            tx.begin();
            // Each take waits up to the channel's keep-alive, 3 s, for an event.
            for (int tries = 0; events.size() < 2 && tries < 4; tries++) {
                Event e = channel.take();
                if (e != null) {
                    events.add(e);
                }
            }
            tx.commit();
            tx.close();
            socket.close();

            assertEquals(2, events.size());
            assertEquals("warning|s|k1|hot", new String(events.get(0).getBody()));
            assertEquals("warning", events.get(0).getHeaders().get("topic"));
            assertEquals("k1", events.get(0).getHeaders().get("key"));
            assertEquals("AudioDemode|s|k2|x", new String(events.get(1).getBody()));
            assertEquals("k2", events.get(1).getHeaders().get("key"));
        } finally {
            source.stop();
            channel.stop();
        }
    }
}
