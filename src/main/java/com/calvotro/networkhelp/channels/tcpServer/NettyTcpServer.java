/*
 * Accepts TCP clients through one ClientHandler that every accepted channel shares. It keeps them
 * in the static socketList and posts tcp_server_user_change on each connect and disconnect.
 * initServer holds its caller until the listening channel closes and then shuts down both event
 * loop groups. sendPackage writes the same bytes to every client in the group.
 */
package com.calvotro.networkhelp.channels.tcpServer;

import com.calvotro.networkhelp.bean.EventBusBean;
import com.calvotro.networkhelp.utils.DataUtils;

import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

/**
 * TCP server on port 10500: keeps the connected clients; what they send is posted as tcp_server_msg.
 */
public class NettyTcpServer {
    private static final NettyTcpServer INSTANCE = new NettyTcpServer();
    /**
     * DefaultChannelGroup also drops a channel by itself once that channel closes.
     */
    private static final ChannelGroup socketList = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    public static NettyTcpServer getInstance() {
        return INSTANCE;
    }

    public static ChannelGroup getSocketList() {
        return socketList;
    }

    /**
     * Listens on port 10500 and blocks while the server runs. An interrupt of the calling thread,
     * like a failed bind, ends it: every channel is closed, the port is free again on return, and
     * the result is false.
     */
    public boolean initServer() {
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .childHandler(new ClientHandler())
                    .bind(10500).sync().channel().closeFuture().sync();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // A zero quiet period and timeout make the shutdown immediate, and syncUninterruptibly
            // waits for it even if the thread was interrupted.
            bossGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
            workerGroup.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
        }
    }

    public void sendPackage(byte[] bytes) {
        // The group gives each client its own view of this one buffer; with no clients, nothing is
        // sent.
        socketList.writeAndFlush(Unpooled.wrappedBuffer(bytes));
    }

    /**
     * Required because the single instance given to childHandler joins every child pipeline, and
     * Netty rejects adding an unsharable handler a second time.
     */
    @ChannelHandler.Sharable
    private static class ClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            socketList.add(ctx.channel());
            // The event carries no count; getSocketList().size() gives it.
            EventBusBean.post("tcp_server_user_change", "");
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            socketList.remove(ctx.channel());
            EventBusBean.post("tcp_server_user_change", "");
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            EventBusBean.post("tcp_server_msg", DataUtils.bytesToText(ByteBufUtil.getBytes(msg)));
        }
    }
}
