/*
 * Drives MainActivity under Robolectric through its widgets: it picks a protocol, types the
 * loopback address and a port, clicks open and waits for the button text to change. Real loopback
 * sockets act as the other side: a DatagramSocket for UDP, a ServerSocket for the TCP client, and
 * plain Sockets against port 10500 for the TCP server. Events from the Netty threads reach the
 * screen only through the main looper, so checks on them go through awaitEquals.
 */
package com.calvotro.networkhelp.view;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvotro.networkhelp.R;
import com.calvotro.networkhelp.utils.AppInfoUtils;

import java.io.DataInputStream;
import java.net.*;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Positions in protocol_spin, in the order startShowsMainScreen checks them.
     */
    private static final int UDP = 0, TCP_CLIENT = 1, TCP_SERVER = 2;
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket udpPeer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the 5 s timeout makes receive fail
        // instead of hanging.
        udpPeer = new DatagramSocket(0, loopback);
        udpPeer.setSoTimeout(5000);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work that setup posted to the main thread before the test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // "关闭" on the button means a channel is still open. Closing it and waiting for "打开" frees
        // port 10500 before the next test binds it.
        if (button().equals("关闭")) {
            click(R.id.open_btn);
            awaitEquals("打开", this::button);
        }
        controller.destroy();
        udpPeer.close();
    }

    @Test
    public void startShowsMainScreen() throws Exception {
        Spinner protocols = activity.findViewById(R.id.protocol_spin);
        assertEquals("UDP TCP客户端 TCP服务器", protocols.getItemAtPosition(0) + " "
                + protocols.getItemAtPosition(1) + " " + protocols.getItemAtPosition(2));
        // The address field starts with an address that parses, is IPv4, is not loopback and
        // belongs to a local interface.
        InetAddress host = InetAddress.getByName(text(R.id.ip_address_et));
        assertTrue(host instanceof Inet4Address && !host.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(host));
        assertEquals("10500 数据格式:UTF-8  打开 发送", text(R.id.port_et) + " " + text(R.id.data_format_tv) + " "
                + text(R.id.send_et) + " " + button() + " " + text(R.id.send_btn));
        assertEquals(0, rows());
        assertNotNull(((ImageView) activity.findViewById(R.id.menu_iv)).getDrawable());
    }

    @Test
    public void menuClearsMessagesAndSendBox() throws Exception {
        open(UDP, udpPeer.getLocalPort());
        // The sent text stays in the send box until the second menu item clears it.
        send("hi");
        menu(R.id.action_clear_msg);
        assertEquals(0, rows());
        assertEquals("hi", text(R.id.send_et));
        menu(R.id.action_clear_send_msg);
        assertEquals("", text(R.id.send_et));
    }

    @Test
    public void udpSendsReceivesAndCloses() throws Exception {
        open(UDP, udpPeer.getLocalPort());
        assertEquals("连接成功！", toast());
        assertEquals(activity.getColor(R.color.red), ((TextView) activity.findViewById(R.id.open_btn)).getCurrentTextColor());
        // The log shows the local address and the bound port 10500, not the peer's port that was
        // typed in.
        assertEquals("本机IP地址:" + AppInfoUtils.getIPAddress(activity) + "     端口号：10500", text(R.id.log_tv));
        send("hello");
        assertEquals("hello", new String(receive(), UTF_8));
        // The peer sends to 10500, where the app's UDP channel is bound; 5 is the byte length of
        // "world".
        udpPeer.send(new DatagramPacket("world".getBytes(UTF_8), 5, loopback, 10500));
        // Row 0 is the sent "hello" and row 1 the received datagram.
        awaitEquals(2, this::rows);
        assertEquals("world", row(1).getText().toString());
        assertNotEquals(row(0).getGravity(), row(1).getGravity());
        assertNotEquals(row(0).getCurrentTextColor(), row(1).getCurrentTextColor());
        click(R.id.open_btn);
        awaitEquals("打开", this::button);
        assertEquals("连接关闭！", toast());
    }

    @Test
    public void tcpClientSendsReceivesSeesHangUpAndRefusal() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, loopback);
        open(TCP_CLIENT, server.getLocalPort());
        // Accepted before sending so the connection exists. Leaving this block closes the peer,
        // and the app must treat that hang-up as a close.
        try (Socket peer = server.accept()) {
            send("abc");
            assertEquals("abc", read(peer, 3));
            peer.getOutputStream().write("xyz".getBytes(UTF_8));
            awaitEquals(2, this::rows);
            assertEquals("xyz", row(1).getText().toString());
        }
        awaitEquals("打开", this::button);
        server.close();
        // Clears the earlier close toast, so the wait below passes only on a new one.
        ShadowToast.reset();
        // The listening socket is gone, so this connect is refused, and the refusal closes the
        // channel.
        select(TCP_CLIENT, server.getLocalPort());
        awaitEquals("连接关闭！", this::toast);
        assertEquals("打开", button());
    }

    @Test
    public void tcpServerCountsReceivesSendsToAllAndFreesPortOrFindsItTaken() throws Exception {
        // 1234 is typed, but in server mode the port field ends up as 10500.
        open(TCP_SERVER, 1234);
        assertEquals("10500", text(R.id.port_et));
        try (Socket first = connect(); Socket second = connect()) {
            awaitEquals("当前连接用户数(2)", () -> text(R.id.log_tv));
            first.getOutputStream().write("ping".getBytes(UTF_8));
            awaitEquals(1, this::rows);
            assertEquals("ping", row(0).getText().toString());
            // One send reaches every connected client.
            send("pong");
            assertEquals("pong", read(first, 4));
            assertEquals("pong", read(second, 4));
        }
        awaitEquals("当前连接用户数(0)", () -> text(R.id.log_tv));
        click(R.id.open_btn);
        awaitEquals("打开", this::button);
        // While a plain ServerSocket holds 10500, opening the server fails to bind and the button
        // stays at "打开".
        try (ServerSocket taken = new ServerSocket(10500)) {
            select(TCP_SERVER, 10500);
            awaitEquals("连接关闭！", this::toast);
            assertEquals("打开", button());
        }
    }

    @Test
    public void hexFormatSendsBytesShowsDigitsAndRefusesBadHex() throws Exception {
        menu(R.id.action_encoding);
        // Item 2 of the encoding dialog selects HEX, as the label check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("数据格式:HEX", text(R.id.data_format_tv));
        open(UDP, udpPeer.getLocalPort());
        // Hex text goes out as raw bytes, and lower-case digits are accepted.
        send("4869ff");
        assertArrayEquals(new byte[]{0x48, 0x69, (byte) 0xFF}, receive());
        // Odd-length hex is refused with a toast and adds no row, so only the first send's row
        // remains.
        send("486");
        assertEquals("请输入正确的Hex数据！", toast());
        assertEquals(1, rows());
        udpPeer.send(new DatagramPacket(new byte[]{0x0A, (byte) 0xBC}, 2, loopback, 10500));
        awaitEquals(2, this::rows);
        assertEquals("0ABC", row(1).getText().toString());
    }

    @Test
    public void sendNeedsConnectionAndText() throws Exception {
        send("hi");
        assertEquals("当前无任何连接！", toast());
        open(UDP, udpPeer.getLocalPort());
        // A single space counts as empty text.
        send(" ");
        assertEquals("发送数据不能为空！", toast());
        assertEquals(0, rows());
    }

    @Test
    public void changingProtocolClosesChannel() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, loopback)) {
            open(TCP_CLIENT, server.getLocalPort());
            Socket peer = server.accept();
            ((Spinner) activity.findViewById(R.id.protocol_spin)).setSelection(UDP, false);
            awaitEquals("打开", this::button);
            // -1 is end of stream, meaning the app closed its side of the connection.
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    private void select(int protocol, int port) {
        ((Spinner) activity.findViewById(R.id.protocol_spin)).setSelection(protocol, false);
        // Lets the selection change, which is handled on the main looper, finish before the fields
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) activity.findViewById(R.id.ip_address_et)).setText(loopback.getHostAddress());
        ((TextView) activity.findViewById(R.id.port_et)).setText(String.valueOf(port));
        click(R.id.open_btn);
    }

    private void open(int protocol, int port) throws Exception {
        select(protocol, port);
        awaitEquals("关闭", this::button);
    }

    private void send(String text) {
        ((TextView) activity.findViewById(R.id.send_et)).setText(text);
        click(R.id.send_btn);
    }

    private void menu(int itemId) {
        click(R.id.menu_iv);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's item listener directly with the chosen item instead of tapping a shown
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String button() {
        return text(R.id.open_btn);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.msg_rv)).getAdapter().getCount();
    }

    private TextView row(int position) {
        RecyclerView list = activity.findViewById(R.id.msg_rv);
        // Builds the row afresh with no recycled view, binding it as the list would.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    /** Lets the main looper deliver the channels' events until actual gives expected, for 5 s at most. */
    private static void awaitEquals(Object expected, Supplier<Object> actual) throws InterruptedException {
        // Each pass sleeps 10 ms and then idles the main looper, so events posted by channel
        // threads get delivered.
        for (int i = 0; i < 500 && !Objects.equals(expected, actual.get()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, actual.get());
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        udpPeer.receive(packet);
        // Trims the 64-byte buffer to the datagram's length, so any longer datagram is cut to 64
        // bytes.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private static String read(Socket peer, int length) throws Exception {
        peer.setSoTimeout(5000);
        byte[] bytes = new byte[length];
        // readFully waits for exactly length bytes, since TCP may deliver them in pieces. The 5 s
        // timeout stops a hang.
        new DataInputStream(peer.getInputStream()).readFully(bytes);
        return new String(bytes, UTF_8);
    }

    private static Socket connect() throws Exception {
        // The server may not be listening yet when the click returns, so connects are refused at
        // first. Up to 101 attempts, 50 ms apart, give it about 5 s.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), 10500);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
