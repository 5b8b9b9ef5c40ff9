/*
 * Hands the connect future and its own event loop group to NettyChannel.watch, which posts
 * connect_status and shuts the group down once the channel closes. connServer returns without
 * waiting for the connection, and sendPackage writes raw bytes on the same channel.
 */
package com.calvotro.networkhelp.channels.tcpClient;

import com.calvotro.networkhelp.bean.EventBusBean;
import com.calvotro.networkhelp.cache.AppDataCache;
import com.calvotro.networkhelp.channels.NettyChannel;
import com.calvotro.networkhelp.utils.DataUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

/**
 * TCP client: connects to the cached ip_address and port on Netty's event loop, so the main
 * thread never waits; what the server sends is posted as tcp_server_msg.
 */
public class NettyTcpClient extends NettyChannel {
    private static final NettyTcpClient INSTANCE = new NettyTcpClient();

    public static NettyTcpClient getInstance() {
        return INSTANCE;
    }

    public void connServer() {
        // A new group on each call, since the close listener in watch shuts the previous one down.
        EventLoopGroup group = new NioEventLoopGroup();
        AppDataCache cache = AppDataCache.getInstance();
        watch(new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new SimpleChannelInboundHandler<ByteBuf>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
                        // TCP is a byte stream, so one read may hold part of one send or several
                        // sends. The bytes are copied out before the handler releases the buffer.
                        EventBusBean.post("tcp_server_msg", DataUtils.bytesToText(ByteBufUtil.getBytes(msg)));
                    }
                })
                .connect(cache.getString("ip_address"), cache.getInt("port")), group);
    }

    public void sendPackage(byte[] bytes) {
        // channel is null until connServer has run, and wrappedBuffer does not copy the array.
        channel.writeAndFlush(Unpooled.wrappedBuffer(bytes));
    }
}
