package com.calvotro.networkhelp.bean;

/**
 * type 0 is a sent message, 1 a received one.
 */
public class Msg {
    /**
     * MsgAdapter treats any value but 0 as received.
     */
    private int type;
    private String msg;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
