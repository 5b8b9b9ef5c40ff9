package com.calvotro.networkhelp.channels;

import com.calvotro.networkhelp.bean.EventBusBean;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;

/**
 * What the UDP and TCP clients share: one channel, whose opening and closing are posted as
 * connect_status "success" and "error".
 */
public abstract class NettyChannel {
    protected Channel channel;

    /**
     * Keeps the channel being bound or connected; a failure to open closes it, which posts "error".
     */
    protected void watch(ChannelFuture future, final EventLoopGroup group) {
        // Each call replaces the kept channel; an earlier one is not closed here.
        channel = future.channel();
        future.addListener(f -> {
            if (f.isSuccess()) {
                EventBusBean.post("connect_status", "success");
            }
        });
        // Fires on every close, onStop's too, so "error" also follows a normal close; the group
        // ends with it.
        channel.closeFuture().addListener(f -> {
            group.shutdownGracefully();
            EventBusBean.post("connect_status", "error");
        });
    }

    public void onStop() {
        if (channel != null) {
            channel.close();
        }
    }
}
