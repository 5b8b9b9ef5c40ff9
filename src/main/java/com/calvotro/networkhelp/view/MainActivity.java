/*
 * Runs a single screen for testing a network link over UDP, a TCP client or a TCP server, chosen
 * in a spinner. The user types host and port, opens or closes the selected channel, and sends text
 * that is turned into bytes according to a format (utf-8, gbk or hex) kept in AppDataCache under
 * "data_format". Connection results and incoming data come back as JSON strings posted on the
 * default EventBus. onMessageEventMain parses them, flips isConnect and the open button's label,
 * and appends received text to the shared message list. openConnect writes "ip_address" and "port"
 * into the cache before it starts a channel.
 */
package com.calvotro.networkhelp.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.calvotro.networkhelp.R;
import com.calvotro.networkhelp.adapter.MsgAdapter;
import com.calvotro.networkhelp.base.BaseActivity;
import com.calvotro.networkhelp.bean.EventBusBean;
import com.calvotro.networkhelp.bean.Msg;
import com.calvotro.networkhelp.cache.AppDataCache;
import com.calvotro.networkhelp.channels.tcpClient.NettyTcpClient;
import com.calvotro.networkhelp.channels.tcpServer.NettyTcpServer;
import com.calvotro.networkhelp.channels.udp.NettyUdpClient;
import com.calvotro.networkhelp.utils.AppInfoUtils;
import com.calvotro.networkhelp.utils.DataUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面
 */

public class MainActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {
    private ImageView menuView;
    private RecyclerView msgRV;
    private MsgAdapter msgAdapter;
    private Spinner protocolSp;
    private EditText hostEt;
    private EditText portEt;
    private EditText sendEt;
    private Button openBtn;
    private TextView dataFormatTv;
    private TextView logTv;

    /**
     * Reloaded from the spinner by sendMsg, openConnect and closeConnect. onMessageEventMain reads
     * it to choose the log text, so the log follows the protocol shown at the last such call, not
     * the channel that posted the event. It is empty until the first call, so no log branch
     * matches before then.
     */
    private String protocolType = "";

    /**
     * Written only in onMessageEventMain from connect_status events. All three send methods refuse
     * to send while it is false.
     */
    private boolean isConnect = false;

    /**
     * Holds the thread that starts the TCP server. It is interrupted on close, on protocol change
     * and in onDestroy.
     */
    Thread thread = null;
    /**
     * The message history handed to the adapter on every change. Both updateMsg and the
     * clear-messages menu item modify it.
     */
    List<Msg> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registration is paired with the unregister call in onDestroy. The subscriber runs in
        // MAIN mode, so posts from the server thread reach the UI on the main thread.
        EventBus.getDefault().register(this);
        initView();
        initData();
        protocolSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                NettyUdpClient.getInstance().onStop();
                NettyTcpClient.getInstance().onStop();
                if (thread != null) {
                    thread.interrupt();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Whatever channel is open ends with the screen.
        NettyUdpClient.getInstance().onStop();
        NettyTcpClient.getInstance().onStop();
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Runs on every creation and overwrites any cached format with utf-8, so the label and the
     * cache start out in agreement. The host field defaults to the device address and the port
     * field to 10500.
     */
    private void initData() {
        AppDataCache.getInstance().putString("data_format", "utf-8");
        dataFormatTv.setText("数据格式:UTF-8");
        hostEt.setText(AppInfoUtils.getIPAddress(this));
        portEt.setText("10500");
    }

    private void initView() {
        menuView = findViewById(R.id.menu_iv);
        msgRV = findViewById(R.id.msg_rv);
        protocolSp = findViewById(R.id.protocol_spin);
        hostEt = findViewById(R.id.ip_address_et);
        portEt = findViewById(R.id.port_et);
        sendEt = findViewById(R.id.send_et);
        openBtn = findViewById(R.id.open_btn);
        dataFormatTv = findViewById(R.id.data_format_tv);
        logTv = findViewById(R.id.log_tv);
        msgAdapter = new MsgAdapter(this);
        msgAdapter.setHasStableIds(true);
        msgRV.setHasFixedSize(true);
        msgRV.setLayoutManager(new LinearLayoutManager(this));
        msgRV.setAdapter(msgAdapter);
    }

    /**
     * Dispatches on the view id. The open button decides between opening and closing purely from
     * its label, which onMessageEventMain sets to "打开" on a closed status and "关闭" on success.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.menu_iv:
                openMenu(view);
                break;
            case R.id.open_btn:
                if (openBtn.getText().equals("打开")) {
                    openConnect();
                } else {
                    closeConnect();
                }
                break;
            case R.id.send_btn:
                sendMsg();
                break;
        }
    }

    private void sendMsg() {
        // The protocol is read from the spinner on each send, so the send path always follows the
        // current selection.
        protocolType = protocolSp.getSelectedItem().toString();
        switch (protocolType) {
            case "UDP":
                sendUdpMsg();
                break;
            case "TCP客户端":
                sendTcpMsg();
                break;
            case "TCP服务器":
                sendTcpServerMsg();
                break;
        }
    }

    /**
     * Needs an open connection and non-empty trimmed text. For example, "  ab " becomes "ab",
     * while input that is only spaces is refused.
     */
    private void sendTcpServerMsg() {
        if (!isConnect) {
            Toast.makeText(this, "当前无任何连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = sendEt.getText().toString().trim();
        if (msg.equals("")) {
            Toast.makeText(this, "发送数据不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stays empty if encoding fails or the cached format matches no case. For utf-8 and gbk a
        // failure is only logged, and the empty array is still sent.
        byte[] bytes = new byte[]{};
        String dataFormat = AppDataCache.getInstance().getString("data_format");
        switch (dataFormat) {
            case "utf-8":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToUTF8(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "gbk":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToGBK(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "hex":
                try {
                    // In hex mode, text that cannot be parsed shows a toast and returns before
                    // anything is echoed or sent.
                    bytes = DataUtils.HexStringtoBytes(msg);
                } catch (Exception e) {
                    Toast.makeText(this, "请输入正确的Hex数据！", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
        // The echo is added as a sent entry (type 0) before the bytes reach the channel. It shows
        // the trimmed text, not the encoded bytes.
        updateMsg(msg, 0);
        NettyTcpServer.getInstance().sendPackage(bytes);
    }

    /**
     * Same encoding and echo steps as the TCP server path, except that the host and port are
     * cached first.
     */
    private void sendUdpMsg() {
        String host = hostEt.getText().toString().trim();
        String port = portEt.getText().toString().trim();
        // UDP sends store the current host and port before the connection check, so editing the
        // target between sends takes effect without reopening. A port outside 0-65535 stops the
        // send with a toast.
        if (!host.equals("") && !port.equals("")) {
            AppDataCache.getInstance().putString("ip_address", host);
            try {
                AppDataCache.getInstance().putInt("port", new InetSocketAddress(Integer.parseInt(port)).getPort());
            } catch (IllegalArgumentException e) {
                Toast.makeText(this, "请输入正确的端口号！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!isConnect) {
            Toast.makeText(this, "当前无任何连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = sendEt.getText().toString().trim();
        if (msg.equals("")) {
            Toast.makeText(this, "发送数据不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] bytes = new byte[]{};
        String dataFormat = AppDataCache.getInstance().getString("data_format");
        switch (dataFormat) {
            case "utf-8":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToUTF8(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "gbk":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToGBK(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "hex":
                try {
                    bytes = DataUtils.HexStringtoBytes(msg);
                } catch (Exception e) {
                    Toast.makeText(this, "请输入正确的Hex数据！", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
        updateMsg(msg, 0);
        NettyUdpClient.getInstance().sendPackage(bytes);
    }

    /**
     * Same checks, encoding and echo as the other two send paths; the bytes go to the TCP client
     * instance.
     */
    private void sendTcpMsg() {
        if (!isConnect) {
            Toast.makeText(this, "当前无任何连接！", Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = sendEt.getText().toString().trim();
        if (msg.equals("")) {
            Toast.makeText(this, "发送数据不能为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] bytes = new byte[]{};
        String dataFormat = AppDataCache.getInstance().getString("data_format");
        switch (dataFormat) {
            case "utf-8":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToUTF8(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "gbk":
                try {
                    bytes = DataUtils.HexStringtoBytes(DataUtils.str2HexToGBK(msg));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "hex":
                try {
                    bytes = DataUtils.HexStringtoBytes(msg);
                } catch (Exception e) {
                    Toast.makeText(this, "请输入正确的Hex数据！", Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
        }
        updateMsg(msg, 0);
        NettyTcpClient.getInstance().sendPackage(bytes);
    }

    /**
     * Acts on the protocol selected now, which may differ from the one that was opened. For the
     * TCP server it only interrupts the start thread. The button and isConnect flip only if a
     * connect_status event arrives later.
     */
    private void closeConnect() {
        protocolType = protocolSp.getSelectedItem().toString();
        switch (protocolType) {
            case "UDP":
                NettyUdpClient.getInstance().onStop();
                break;
            case "TCP客户端":
                NettyTcpClient.getInstance().onStop();
                break;
            case "TCP服务器":
                if (thread != null) {
                    thread.interrupt();
                }
                break;
        }
    }

    private void openConnect() {
        String host = hostEt.getText().toString().trim();
        String port = portEt.getText().toString().trim();
        // An empty host or port returns silently, without a toast, and nothing is cached or
        // started.
        if (host.equals("") || port.equals("")) {
            return;
        }
        AppDataCache.getInstance().putString("ip_address", host);
        // InetSocketAddress refuses a port outside 0-65535, as parseInt does one beyond int.
        try {
            // One catch covers both bad inputs because NumberFormatException is a subclass of
            // IllegalArgumentException. For example, "abc" fails in parseInt and "70000" fails in
            // InetSocketAddress; either way nothing is started.
            AppDataCache.getInstance().putInt("port", new InetSocketAddress(Integer.parseInt(port)).getPort());
        } catch (IllegalArgumentException e) {
            Toast.makeText(this, "请输入正确的端口号！", Toast.LENGTH_SHORT).show();
            return;
        }
        protocolType = protocolSp.getSelectedItem().toString();
        switch (protocolType) {
            case "UDP":
                NettyUdpClient.getInstance().initServer();
                break;
            case "TCP客户端":
                NettyTcpClient.getInstance().connServer();
                break;
            case "TCP服务器":
                // The fields are reset to the device address and 10500 after the typed values were
                // already cached. The cache therefore keeps what was typed while the screen shows
                // the defaults.
                hostEt.setText(AppInfoUtils.getIPAddress(this));
                portEt.setText("10500");
                // initServer runs off the main thread. Its boolean result becomes a connect_status
                // event with data "success" or "error".
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (NettyTcpServer.getInstance().initServer()) {
                            EventBusBean eventBusBean = new EventBusBean();
                            eventBusBean.setType("connect_status");
                            eventBusBean.setData("success");
                            EventBus.getDefault().post(JSON.toJSONString(eventBusBean));
                        } else {
                            EventBusBean eventBusBean = new EventBusBean();
                            eventBusBean.setType("connect_status");
                            eventBusBean.setData("error");
                            EventBus.getDefault().post(JSON.toJSONString(eventBusBean));
                        }
                    }
                });
                thread.start();
                // Success is posted right after the thread starts, before initServer returns. A
                // failed start therefore first shows as connected, then as closed once the
                // thread's "error" event arrives. A successful start posts success twice.
                EventBusBean eventBusBean = new EventBusBean();
                eventBusBean.setType("connect_status");
                eventBusBean.setData("success");
                EventBus.getDefault().post(JSON.toJSONString(eventBusBean));
                break;
        }
    }

    private void openMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_encoding:
                setDataFormat();
                return true;
            case R.id.action_clear_msg:
                list.clear();
                msgAdapter.setData(list);
                return true;
            case R.id.action_clear_send_msg:
                sendEt.setText("");
                return true;
            default:
                return false;
        }
    }

    /**
     * The current format preselects the matching radio item; an unknown value leaves index 0
     * (UTF-8) selected.
     */
    private void setDataFormat() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = new String[]{"UTF-8", "GBK", "HEX"};
        builder.setTitle("数据编码格式设置");
        int index = 0;
        String dataFormat = AppDataCache.getInstance().getString("data_format");
        switch (dataFormat) {
            case "utf-8":
                index = 0;
                break;
            case "gbk":
                index = 1;
                break;
            case "hex":
                index = 2;
                break;
        }
        builder.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap applies at once, updating both the cache and the label, and then closes
                // the dialog. There is no separate confirm step.
                switch (which) {
                    case 0:
                        AppDataCache.getInstance().putString("data_format", "utf-8");
                        dataFormatTv.setText("数据格式:UTF-8");
                        break;
                    case 1:
                        AppDataCache.getInstance().putString("data_format", "gbk");
                        dataFormatTv.setText("数据格式:GBK");
                        break;
                    case 2:
                        AppDataCache.getInstance().putString("data_format", "hex");
                        dataFormatTv.setText("数据格式:HEX");
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(String json) {
        EventBusBean eventBusBean = JSON.parseObject(json, EventBusBean.class);
        if (eventBusBean.getType().equals("connect_status")) {
            // Any connect_status data other than "success", such as the "error" from the server
            // thread, is treated as closed.
            if (eventBusBean.getData().equals("success")) {
                Toast.makeText(this, "连接成功！", Toast.LENGTH_SHORT).show();
                isConnect = true;
                openBtn.setText("关闭");
                openBtn.setTextColor(getResources().getColor(R.color.red));
                if (protocolType.equals("UDP")) {
                    // The UDP log always shows port 10500, whatever port was typed.
                    logTv.setText("本机IP地址:" + AppInfoUtils.getIPAddress(this) + "     端口号：10500");
                } else if (protocolType.equals("TCP客户端")) {
                    logTv.setText("");
                } else if (protocolType.equals("TCP服务器")) {
                    // The user count is read from the server's socket list at the moment the event
                    // is handled.
                    logTv.setText("当前连接用户数(" + NettyTcpServer.getSocketList().size() + ")");
                }
            } else {
                Toast.makeText(this, "连接关闭！", Toast.LENGTH_SHORT).show();
                isConnect = false;
                openBtn.setText("打开");
                openBtn.setTextColor(getResources().getColor(R.color.text_color));
                logTv.setText("");
            }
        }
        // Text received by the TCP server or UDP channel is appended as a received entry (type 1).
        if (eventBusBean.getType().equals("tcp_server_msg") || eventBusBean.getType().equals("udp_msg")) {
            updateMsg(eventBusBean.getData(), 1);
        }
        if (eventBusBean.getType().equals("tcp_server_user_change")) {
            // Refreshes the count whenever the server reports a change in users, independent of
            // connect_status.
            logTv.setText("当前连接用户数(" + NettyTcpServer.getSocketList().size() + ")");
        }
    }

    /**
     * type 0 marks a sent message and type 1 a received one. Every message is kept in the list,
     * and the view scrolls to the newest.
     */
    private void updateMsg(String data, int type) {
        Msg msg = new Msg();
        msg.setType(type);
        msg.setMsg(data);
        list.add(msg);
        // The same list object is passed on every update, so the adapter always receives the full
        // history.
        msgAdapter.setData(list);
        // The list has just been added to, so the index is at least 0. For example, three messages
        // scroll to position 2.
        msgRV.scrollToPosition(list.size() - 1);
    }
}
