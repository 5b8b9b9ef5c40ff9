/*
 * Binds a datagram channel and passes its future to NettyChannel.watch, so a successful bind posts
 * connect_status success and any later close posts error. Sending needs no connection, because
 * each packet carries its own address.
 */
package com.calvotro.networkhelp.channels.udp;

import com.calvotro.networkhelp.bean.EventBusBean;
import com.calvotro.networkhelp.cache.AppDataCache;
import com.calvotro.networkhelp.channels.NettyChannel;
import com.calvotro.networkhelp.utils.DataUtils;

import java.net.InetSocketAddress;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

/**
 * UDP: binds local port 10500; each datagram received is posted as udp_msg.
 */
public class NettyUdpClient extends NettyChannel {
    private static final NettyUdpClient INSTANCE = new NettyUdpClient();

    public static NettyUdpClient getInstance() {
        return INSTANCE;
    }

    public void initServer() {
        EventLoopGroup group = new NioEventLoopGroup();
        watch(new Bootstrap().group(group).channel(NioDatagramChannel.class)
                .handler(new SimpleChannelInboundHandler<DatagramPacket>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
                        // One datagram gives one event, unlike the chunked reads of TCP.
                        EventBusBean.post("udp_msg", DataUtils.bytesToText(ByteBufUtil.getBytes(packet.content())));
                    }
                })
                .bind(10500), group);
    }

    public void sendPackage(byte[] bytes) {
        AppDataCache cache = AppDataCache.getInstance();
        // The target is read on each send, so a changed ip_address or port applies to the next
        // packet without rebinding.
        InetSocketAddress target = new InetSocketAddress(cache.getString("ip_address"), cache.getInt("port"));
        // channel is null until initServer has run.
        channel.writeAndFlush(new DatagramPacket(Unpooled.wrappedBuffer(bytes), target));
    }
}
