/*
 * Holds an event type and a string payload. post fills one, turns it into a JSON string with
 * fastjson, and posts that string rather than the bean on the default EventBus, so subscribers
 * receive a String to parse.
 */
package com.calvotro.networkhelp.bean;

import com.alibaba.fastjson.JSON;

import org.greenrobot.eventbus.EventBus;

public class EventBusBean {
    private String type;
    private String data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The one way the channels post an event, as MainActivity posts its own.
     */
    public static void post(String type, String data) {
        EventBusBean eventBusBean = new EventBusBean();
        eventBusBean.setType(type);
        eventBusBean.setData(data);
        EventBus.getDefault().post(JSON.toJSONString(eventBusBean));
    }
}
