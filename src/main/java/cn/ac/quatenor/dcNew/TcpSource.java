package cn.ac.quatenor.dcNew;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.conf.Configurable;
import org.apache.flume.conf.Configurables;
import org.apache.flume.source.AbstractSource;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;

/**
 * Listens on host:port and hands each message that TcpUtils splits from a connection's stream
 * to the channel processor. Each connection has its own TcpUtils, so a partial message carries
 * over between reads of that connection only.
 */
public class TcpSource extends AbstractSource implements EventDrivenSource, Configurable {

    private Integer port;
    private String host;

    private ChannelFactory factory;
    private ChannelGroup channels;

    @Override
    public void configure(Context context) {
        Configurables.ensureRequiredNonNull(context, TcpSourceConfigurationConstants.CONFIG_PORT);
        port = context.getInteger(TcpSourceConfigurationConstants.CONFIG_PORT);
        // Without a host, it binds to all interfaces.
        host = context.getString(TcpSourceConfigurationConstants.CONFIG_HOST);
    }

    @Override
    public void start() {
        factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());
        ServerBootstrap serverBootstrap = new ServerBootstrap(factory);
        serverBootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                return Channels.pipeline(new TcpHandler());
            }
        });
        InetSocketAddress address = (host == null) ? new InetSocketAddress(port)
                : new InetSocketAddress(host, port);
        channels = new DefaultChannelGroup();
        channels.add(serverBootstrap.bind(address));
        super.start();
    }

    @Override
    public void stop() {
        channels.close().awaitUninterruptibly();
        factory.releaseExternalResources();
        super.stop();
    }

    private class TcpHandler extends SimpleChannelHandler {

        private TcpUtils tcpUtils = new TcpUtils();
        // Bytes of the last read that TcpUtils left unread, such as the start of a delimiter.
        private ChannelBuffer rest = ChannelBuffers.EMPTY_BUFFER;

        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            channels.add(e.getChannel());
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent mEvent) {
            ChannelBuffer buff = ChannelBuffers.wrappedBuffer(rest,
                    (ChannelBuffer) mEvent.getMessage());
            int readerIndex = -1;
            try {
                // Stops when a call reads nothing: only the start of a delimiter is left.
                while (buff.readable() && buff.readerIndex() != readerIndex) {
                    readerIndex = buff.readerIndex();
                    Event e = tcpUtils.extractEvent(buff);
                    if (e != null) {
                        getChannelProcessor().processEvent(e);
                    }
                }
            } finally {
                rest = ChannelBuffers.copiedBuffer(buff);
            }
        }
    }
}
