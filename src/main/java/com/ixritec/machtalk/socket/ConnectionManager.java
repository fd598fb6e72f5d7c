package com.ixritec.machtalk.socket;

import android.os.Bundle;
import android.os.Message;

import com.ixritec.machtalk.bean.BasePacket;
import com.ixritec.machtalk.bean.Connection;
import com.ixritec.machtalk.bean.Endpoint;
import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.service.PeriodicThread;
import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.socket.message.SocketMessage;
import com.ixritec.machtalk.socket.message.control.HeartbeatMessage;
import com.ixritec.machtalk.socket.message.control.LocalLoginMessage;
import com.ixritec.machtalk.socket.message.control.LoginMessage;
import com.ixritec.machtalk.socket.message.control.LongConnectMessage;
import com.ixritec.machtalk.socket.result.LocalLoginResult;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.NetworkUtil;
import com.ixritec.machtalk.util.Server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 消息收发管理类，此类为单例类，负责所有的消息接收以及发送
 */
public class ConnectionManager extends PeriodicThread {
    private static final String TAG = ConnectionManager.class.getSimpleName();
    /**
     * Gates the extra work that copies frame header bytes and builds hex dumps of every frame sent
     * and received, so turning it off skips those copies entirely.
     */
    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * 前台运行时消息检查间隔
     */
    private static final int FOREGROUND_INTERVAL = 50;

    /**
     * 后台运行时消息检查间隔
     */
    private static final int BACKGROUND_INTERVAL = 3000;

    /**
     * 消息超时时间
     */
    private static final int MESSAGE_TIMEOUT = 10000;

    /**
     * 网络重连时间间隔
     */
    private static final int RECONNECT_INTERVAL = 20000;

    /**
     * 标识当前类的唯一实例
     */
    private static volatile ConnectionManager instance = null;

    /**
     * 标识登陆类型,或是否是主动登陆
     */
    public static int loginCode = 10000;

    /**
     * 存储所有设备的Token，用于数据解密,key为设备ID，value为设备Token
     */
    public static Map<String, String> deviceKeys = new HashMap<String, String>();

    /**
     * 最后一次重连时间
     */
    private long lastReconnectTime = 0;

    /**
     * 最后一次活动时间，主要用于检查消息管理线程是否死掉的依据
     */
    private long lastActiveTime = 0;

    /**
     * 最后一次启动BroadcastThread的时间
     */
    private long lastPingTime = 0;

    /**
     * 当前所有的设备连接缓存
     */
    private List<Connection> connections = null;

    /**
     * 待连接设备列表，有新连接请求时，先把连接参数放入此列表，然后再遍历该列表发起真实连接
     */
    private final List<Endpoint> pendingConnects = new ArrayList<Endpoint>();

    /**
     * 所有发送到设备的消息缓存，所有新的消息都先放入此缓存，然后再逐一发送到相应设备
     */
    private final List<SocketMessage> pendingMessages = new ArrayList<SocketMessage>();

    /**
     * Java NIO Socket管理类
     */
    private Selector selector = null;

    /**
     * 是否需要重置所有连接
     */
    private boolean resetRequested = false;

    /**
     * 是否需要登出操作
     */
    private boolean logoutRequested = false;

    /**
     * 无网标志
     */
    private boolean networkUnavailable = false;

    /**
     * 长连接token
     */
    private String connectToken = null;

    /**
     * 登陆状态
     */
    private int connectState = 0;

    /**
     * 从程序切换到后台运行的时间
     */
    private long backgroundSince = -1;

    /**
     * 是否设备消息退订状态
     */
    private boolean unsubscribePending = false;

    /**
     * 是否前台运行
     */
    private boolean foreground = true;

    /**
     * 重连次数
     */
    private int retryCount = 1;

    /**
     * 私有构造函数，设置消息发送间隔
     */
    private ConnectionManager() {
        super();
        connections = new ArrayList<>();
        // The inherited intervalMs starts at the same value as FOREGROUND_INTERVAL and is later
        // swapped between FOREGROUND_INTERVAL and BACKGROUND_INTERVAL by the foreground and
        // background handlers and by a successful long connect.
        this.intervalMs = 50; // 消息发送间隔
        // Back-dates the last reconnect so the RECONNECT_INTERVAL test in checkNetworkAndReconnect
        // passes about one second after construction: built at T, the value is T-19000, and at
        // T+1001 the difference is 20001, which exceeds 20000.
        this.lastReconnectTime = System.currentTimeMillis() - RECONNECT_INTERVAL + 1000; // 1秒钟后重连
        // Zero makes the first checkNetworkPeriodically call after login start a BroadcastThread
        // at once, since the elapsed time is then far above 10 seconds.
        this.lastPingTime = 0;
        this.setName("ConnectionManager"); // 设置线程名称
    }

    /**
     * 检查当前类是否仍然正常工作
     */
    public boolean isHealthy() {
        // lastActiveTime is refreshed at the start of every tick by handleBackgroundTimeout, so
        // this acts as a watchdog; before the first tick it is still 0 and the method reports
        // false.
        boolean healthy = true;

        // Fails if no tick has run for more than 10000 ms or the thread has ended; for example, a
        // tick blocked for 11 seconds makes this return false even while the thread is alive.
        if (System.currentTimeMillis() - lastActiveTime > 10000 || !this.isAlive()) {
            // 消息管理线程已经死亡
            Logger.error(TAG, "Message manager die, restart it.");
            healthy = false;
        }

        return healthy;
    }

    /**
     * 切换到后台模式
     */
    public void enterBackground() {
        Logger.info(TAG, "后台运行中...");
        // Slows the loop to BACKGROUND_INTERVAL and starts the clock that handleBackgroundTimeout
        // compares against its 120 second limit.
        this.intervalMs = BACKGROUND_INTERVAL;
        backgroundSince = System.currentTimeMillis();
        foreground = false;
    }

    /**
     * 程序是否处于后台运行
     */
    public void setBackground(boolean background) {
        // Only records the time when true; it changes neither intervalMs nor the foreground flag,
        // and passing false does nothing at all.
        if (background) {
            backgroundSince = System.currentTimeMillis();
            Logger.info(TAG, "程序在后台运行");
        }
    }

    /**
     * 切换到前台模式
     */
    public void enterForeground() {
        Logger.info(TAG, "程序在前台运行.");
        // -1 disables the background timeout check in handleBackgroundTimeout until background
        // mode is entered again.
        backgroundSince = -1;
        this.intervalMs = FOREGROUND_INTERVAL;
        // The flag was set when the unsubscribe ping went out during background mode; a heartbeat
        // is sent on return, and the flag itself is cleared only by checkUnsubscribed.
        if (unsubscribePending) {
            SocketClient.getInstance().sendHeartbeat();
        }
        foreground = true;
    }

    /**
     * 设置服务器的心跳包间隔
     */
    public void setHeartbeatInterval(int seconds) {
        // Zero or negative values from the server fall back to 5 seconds rather than being
        // rejected.
        if (seconds <= 0) {
            seconds = 5; // 无效值时默认为5秒钟
        }
        Logger.info(TAG, "服务器要求的心跳时间间隔是" + seconds + "秒");
        // Only the long-connection connection named "server" gets the timeout, converted to
        // milliseconds (30 becomes 30000); if that connection does not exist yet the value is
        // dropped.
        Connection conn = this.findConnection("server");
        if (conn != null) { // 设置新的心跳检测时间，单位毫秒
            conn.setTimeout(seconds * 1000);
        }
    }

    /**
     * 获取消息管理类唯一实例
     */
    public static ConnectionManager getInstance() {
        // Double-checked locking; it relies on instance being volatile so a second thread never
        // sees a partly built object.
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 加入一个待发送的消息数据包
     */
    public void enqueueMessage(SocketMessage message) {
        // Locked because callers on other threads add here while the tick thread drains the same
        // list in sendPendingMessages.
        synchronized (pendingMessages) {
            pendingMessages.add(message);
        }
    }

    /**
     * 释放当前的唯一实例
     */
    public static void releaseInstance() {
        // Only drops the static reference; the running thread and its channels are left untouched,
        // and the next getInstance builds a new manager.
        instance = null;
    }

    /**
     * 清除密码，并请求重置所有连接
     */
    public void clearCredentials() {
        // The password is cleared at once, while the reset itself is carried out by
        // closeAllConnections on the next tick.
        AppSession.user.setPassword("");
        this.resetRequested = true;
    }

    /**
     * Consumes the flag set by requestLogout; closing with removal lets closeConnection set
     * connectState to 0 and send its broadcasts, and from state 6 no LoginResult is posted.
     */
    private void handleLogoutRequest() {
        if (logoutRequested) {
            logoutRequested = false;
            Connection conn = this.findConnection("server");
            if (conn != null) {
                this.closeConnection(conn, 1002, true);
            }
        }
    }

    /**
     * 登出
     */
    public void requestLogout() {
        // The logout itself happens on the next tick in handleLogoutRequest, on the connection
        // thread.
        logoutRequested = true;
    }

    /**
     * 关闭所有连接
     */
    private void closeAllConnections() {
        // Runs only when a reset was requested, and unlike closeConnection it posts no LoginResult
        // and sends no broadcasts; it just fails queued messages, closes every channel and empties
        // all connection state.
        if (resetRequested) {
            resetRequested = false;
            for (Connection conn : connections) {
                List<SocketMessage> messages = conn.getMessages();
                if (messages != null) {
                    for (SocketMessage msg : messages) {
                        // The three handshake message types are skipped, so only ordinary queued
                        // messages are reported through timeout().
                        if (!(msg instanceof LoginMessage) && !(msg instanceof LongConnectMessage) && !(msg instanceof LocalLoginMessage)) {
                            msg.timeout();
                        }
                    }
                }
                SocketChannel ch = conn.getChannel();
                if (ch != null) {
                    // The key is cancelled before the channel is closed so the selector stops
                    // reporting events for it.
                    SelectionKey key = ch.keyFor(selector);
                    if (key != null) {
                        key.cancel();
                    }
                    try {
                        ch.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Both lists are emptied under the same lock the DNS thread and findConnection use, so
            // no endpoint queued mid-reset survives it.
            synchronized (pendingConnects) {
                connections.clear();
                pendingConnects.clear();
            }
            // Returning to state 0 lets checkNetworkAndReconnect start a fresh automatic login
            // once RECONNECT_INTERVAL has passed.
            connectState = 0;
        }
    }

    /**
     * 是否登录过程中
     */
    public boolean isLoginInProgress() {
        // True for states 1 through 5, from the first connect request until the long connection is
        // accepted.
        return connectState != 0 && connectState != 6;
    }

    /**
     * 是否已经登录
     */
    public boolean isLoggedIn() {
        return connectState == 6;
    }

    /**
     * 判断指定设备是否已连接
     */
    public boolean isConnected(String device) {
        Connection conn = this.findConnection(device);
        // A connection that exists but has not finished its handshake still counts as not
        // connected.
        return conn != null && conn.isAuthenticated();
    }

    /**
     * 连接到长连接服务器
     */
    private void connectToLongServer(String host, int port, String token) {
        // Valid only straight after handlePacket sets state 3 on an accepted login reply; any
        // other state is logged and ignored.
        if (this.connectState != 3) {
            Logger.error(TAG, "当前连接状态有误." + this.connectState);
            return;
        }

        // The token is kept until the TCP connect completes, when handleSelectorEvents sends it
        // inside a LongConnectMessage.
        this.connectToken = token;
        // State 4 makes checkConnectionHeartbeats treat a receive timeout on "server" as a login
        // timeout instead of a heartbeat loss.
        this.connectState = 4;
        this.addConnectRequest("server", host, port, false);
    }

    /**
     * App主动登陆
     */
    public void login(User user, int loginCode) {
        // 10002 is the code the automatic reconnect passes; when login is rejected, a caller's
        // other code is still recorded, while the idle branch below records any code. Failure
        // paths elsewhere keep the password only when loginCode is 10002.
        if (loginCode != 10002) {
            ConnectionManager.loginCode = loginCode; // 标识登陆类型
        }
        // 只有状态未知的情况下才能操作
        if (connectState != 0) {
            Logger.error(TAG, "当前连接状态有误." + this.connectState);
        } else {
            // 修改连接状态为正在登录
            AppSession.user = user;
            ConnectionManager.loginCode = loginCode;
            connectState = 1;
            // The broadcast goes out before the connect request is queued, so listeners hear of
            // the attempt even if DNS resolution then fails.
            BroadcastHandler.broadcastEmpty(9004);
            Logger.debug(TAG, "loginAddr,loginPort,loginType:"+ Server.loginAddr+","+Server.loginPort+","+user.getType());
            // The host and port are passed, but for "loginServer" addConnectRequest rereads
            // Server.loginAddr and Server.loginPort on its DNS thread.
            this.addConnectRequest("loginServer", Server.loginAddr, Server.loginPort, false);
        }
    }

    /**
     * 增加一个建立连接的请求到缓冲区
     *
     * @param who      设备用户名或设备号
     * @param host     设备的域名或IP
     * @param port     设备的端口号
     * @param isNative 可以直连
     */
    public void addConnectRequest(String who, String host, int port, boolean isNative) {
        if (who == null) {
            Logger.error(TAG, "无效的设备，建立局域网连接失败");
        } else {
            // Requests for the two server names are always accepted; device connections are
            // accepted only once AppSession reports a login, otherwise they are silently dropped.
            if ("loginServer".equals(who) || "server".equals(who) || AppSession.isLoggedIn()) {
                synchronized (pendingConnects) {
                    // An Endpoint's getHost is compared with the requested name and later used as
                    // the connection name; this check covers only the pending queue, since
                    // existing connections are checked in openPendingConnections.
                    for (Endpoint ep : pendingConnects) {
                        if (ep.getHost() != null && ep.getHost().equals(who)) {
                            Logger.error(TAG, "连接正在队列中，不能重复发送." + who);
                            return;
                        }
                    }

                    // Constructing an InetSocketAddress from a host name resolves it, which can
                    // block, so the login endpoint is built on a separate thread and joins the
                    // queue only when resolution finishes.
                    if ("loginServer".equals(who)) {
                        // 在其它线程中做DNS解析，避免主线程阻塞
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // If resolution fails the address is left unresolved and the later
                                // connect attempt fails through the error path in
                                // openPendingConnections.
                                InetSocketAddress sa = new InetSocketAddress(Server.loginAddr, Server.loginPort);
                                synchronized (pendingConnects) {
                                    pendingConnects.add(new Endpoint("loginServer", sa, false));
                                }
                            }
                        }, "DNSThread").start();
                    } else {
                        // Other endpoints keep host and port as given; openPendingConnections
                        // builds their socket address on the tick thread.
                        pendingConnects.add(new Endpoint(who, host, port, isNative));
                    }
                }
            }
        }
    }

    /**
     * 根据设备ID查找连接
     */
    public Connection findConnection(String who) {
        // Holds the pendingConnects lock while scanning; Java monitors are reentrant, so callers
        // already holding it, such as openPendingConnections, can call this; null and unknown
        // names return null.
        if (who != null) {
            synchronized (pendingConnects) {
                for (Connection conn : connections) {
                    if (conn.getServerType().equals(who)) {
                        return conn;
                    }
                }
            }
        }
        return null;
    }


    /**
     * 处理等待中的连接请求
     */
    private void openPendingConnections() {
        // The lock is held for the whole pass, so addConnectRequest callers and the DNS thread
        // wait until every queued endpoint has been tried and the queue cleared.
        synchronized (pendingConnects) {
            for (Endpoint ep : pendingConnects) {
                // An endpoint whose name already has a connection is skipped, so each name maps to
                // at most one connection.
                Connection conn = findConnection(ep.getHost()); // ep为要新建立的连接
                if (conn != null) {
                    Logger.error(TAG, "连接已经存在" + ep.getHost());
                } else {
                    SocketChannel ch = null;
                    try {
                        // 创建Socket通道，并获取选择器
                        SocketAddress sa;
                        // The login server endpoint carries the address already resolved on the
                        // DNS thread.
                        if ("loginServer".equals(ep.getHost())) {
                            sa = ep.getSocketAddress();
                        } else {
                            sa = new InetSocketAddress(ep.getIp(), ep.getPort());
                        }
                        ch = SocketChannel.open();
                        // One selector is opened lazily on the first connect and shared by every
                        // later channel.
                        if (selector == null) {
                            selector = Selector.open();
                        }
                        // Non-blocking mode is required before register, and makes connect return
                        // without waiting.
                        ch.configureBlocking(false); // 非阻塞模式

                        // 注册并连接到服务器,即异步连接
                        SelectionKey key = ch.register(selector, SelectionKey.OP_CONNECT);
                        // The name is the only link from a key back to its Connection; every
                        // selector handler looks the connection up by this attachment.
                        key.attach(ep.getHost()); // 连接建立后保持服务器名称
                        // Completion is picked up later as an OP_CONNECT event in
                        // handleSelectorEvents; until then the connection is listed but not
                        // waiting, so sendPendingMessages will not queue on it.
                        ch.connect(sa);

                        // 加入到连接池
                        connections.add(new Connection(ep.getHost(), ch, ep.isSecure()));
                    } catch (Exception e) { // 关闭不可用连接
                        // On any failure the half-open channel is closed and never added to the
                        // connection list.
                        if (ch != null) {
                            try {
                                ch.socket().close();
                                ch.close();
                            } catch (IOException io) {
                                Logger.error(TAG, e.getMessage());
                            }
                        }
                        //连接服务器失败，告诉UI显示连接错误信息
                        if ("loginServer".equals(ep.getHost()) || "server".equals(ep.getHost())) {
                            // A failed connect to either server returns to state 0, so the
                            // automatic reconnect may try again after RECONNECT_INTERVAL.
                            connectState = 0;
                            BroadcastHandler.broadcastEmpty(9012);

                            // Automatic retries, marked by 10002, keep the stored password so
                            // later retries can still log in.
                            if (loginCode != 10002) {
                                AppSession.user.setPassword("");
                            }
                            String errorResult = "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}";
                            AppUtils.postResult(new LoginResult(loginCode, 1012, String.valueOf(errorResult)));
                        }
                        Logger.error(TAG, e.getMessage());
                    }
                }
            }

            // 处理完毕，清空列表
            pendingConnects.clear();
        }
    }

    /**
     * 是否消息退订，即app是否在后台运行太久，长连接服务器会取消订阅
     */
    public boolean checkUnsubscribed() {
        // Read-and-clear: returns true once after the unsubscribe ping, then false until
        // handleBackgroundTimeout fires again.
        boolean result = unsubscribePending;
        unsubscribePending = false;
        Logger.info(TAG, "设备消息退订状态：" + result);
        return result;
    }

    /**
     * 处理程序在后台运行的超时
     */
    private void handleBackgroundTimeout() {
        // Refreshing this first thing in every tick is what keeps isHealthy reporting true.
        lastActiveTime = System.currentTimeMillis();
        // Fires once per background stay: entering background at T and being logged in, the ping
        // goes out on the first tick after T+120000.
        if (AppSession.isLoggedIn() &&
                backgroundSince != -1 &&
                lastActiveTime - backgroundSince > 120 * 1000) {
            Logger.info(TAG, "发送取消订阅消息");
            SocketClient.getInstance().sendPing();
            intervalMs = BACKGROUND_INTERVAL;
            // -1 stops repeated pings until enterBackground, setBackground or a background long
            // connect records a new start time.
            backgroundSince = -1; //确保没有多条消息
            unsubscribePending = true;
        }
    }

    /**
     * 已登录时每隔10秒启动一次BroadcastThread
     */
    private void checkNetworkPeriodically() {
        // Also restarts the timer if the clock moved backwards (negative delta); each firing
        // starts a new BroadcastThread, so one runs at most about every 10 seconds.
        if (AppSession.isLoggedIn()) {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - lastPingTime;
            if (delta > 10 * 1000 || delta < 0) {
                lastPingTime = System.currentTimeMillis();
                BroadcastThread broadcastThread = new BroadcastThread();
                broadcastThread.start();
            }
        }
    }

    /**
     * 判断是否仅限服务器处理的消息
     */
    private boolean isServerOnlyMessage(BasePacket message) {
        // Only CommandMessage instances with one of these three commands are forced onto the long
        // connection.
        if (message instanceof CommandMessage) {
            String cmd = ((CommandMessage) message).getCmd();
            if ("upgrade".equals(cmd) || "report".equals(cmd) || "actsOpt".equals(cmd)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 复制消息到连接的发送缓冲区，等待发送
     */
    private void sendPendingMessages() {
        synchronized (pendingMessages) {
            for (SocketMessage msg : pendingMessages) {
                Connection conn = this.findConnection(msg.getTo());
                // Falls back to "server" when the target has no connection, is not yet
                // authenticated, or the command is server-only; a "report" command to a device
                // with a working LAN link still goes through the server.
                if (conn == null || !conn.isAuthenticated() || this.isServerOnlyMessage((BasePacket) msg)) {
                    conn = this.findConnection("server");
                }
                // Stamping the time here means checkMessageTimeouts counts its 10 seconds from
                // hand-off to the connection; writeToChannel restamps after the actual write, and
                // setSend(false) makes writeToChannel pick it up.
                if (conn != null && conn.isAuthenticated()) {
                    msg.setTime(System.currentTimeMillis());
                    msg.setSend(false);
                    // isWaiting is set when the TCP connect completes and cleared in
                    // closeConnection, so this skips connections being closed.
                    if (conn.isWaiting()) {
                        conn.addMessage(msg);
                    } else {
                        msg.timeout();
                        Logger.error(TAG, "没有连接，消息丢弃。");
                    }
                } else {
                    msg.timeout();
                    Logger.error(TAG, "没有有效连接，消息丢弃" + msg);
                }
            }
            // Every drained message has either joined a connection queue or been reported through
            // timeout(), so clearing loses nothing unreported.
            pendingMessages.clear();
        }
    }

    /**
     * 主循环，线程PeriodicThread中的核心方法,所有的业务处理都在此方法中进行
     */
    @Override
    protected void tick() throws InterruptedException {
        /** 1，周期性启动BroadcastThread */
        this.checkNetworkPeriodically();

        /** 3，处理程序在后台运行的超时 */
        this.handleBackgroundTimeout();

        /** 4，处理需要登出的请求 */
        this.handleLogoutRequest();

        /** 5，检查并关闭需重置的连接 */
        this.closeAllConnections();

        /** 6，发送消息到各连接的发送队列 */
        this.sendPendingMessages();

        /** 7，创建等待中的连接 */
        this.openPendingConnections();

        /** 8，检查连接是否超时 */
        this.checkConnectionHeartbeats();

        // 处理NIO读写事件
        this.handleSelectorEvents();

        // 处理消息超时
        this.checkMessageTimeouts();

        // 网络检测，断开重连
        this.checkNetworkAndReconnect();
    }

    /**
     * 网络状态检测，防止网络断开时，进行断开重连处理
     */
    private void checkNetworkAndReconnect() throws InterruptedException {
        // Network state is tracked as a flag so each of the two broadcasts goes out only on a
        // change, not on every tick.
        if (NetworkUtil.isAvailable(AppSession.context)) {
            if (networkUnavailable) {
                networkUnavailable = false;
                BroadcastHandler.broadcastEmpty(9011);
            }

            // Reconnect is attempted only from the idle state, so it never interrupts a login
            // already underway.
            if (connectState == 0) {
                long currentTime = System.currentTimeMillis();
                // With RECONNECT_INTERVAL at 20000 ms, a failed attempt at T allows the next one
                // on the first tick after T+20000, provided the user reports canLogin.
                if (currentTime - lastReconnectTime > RECONNECT_INTERVAL && AppSession.user.canLogin()) {
                    Logger.info(TAG, "正在重连中..");
                    lastReconnectTime = currentTime;
                    // Passing 10002 marks the attempt as automatic, which keeps the password when
                    // the attempt fails.
                    login(AppSession.user, 10002);
                }
            }
        } else {
            if (!networkUnavailable) {
                BroadcastHandler.broadcastEmpty(9010);
                networkUnavailable = true;
            }
            // While offline each tick pauses 1.5 seconds extra; an interrupt during this sleep
            // propagates out of tick.
            Thread.sleep(1500);
        }
    }

    /**
     * 检测消息是否超时
     */
    private void checkMessageTimeouts() {
        // Returns early when there is nothing to scan.
        if (connections == null || connections.size() == 0) {
            return;
        }
        long currentTime = System.currentTimeMillis(); // 获取当前系统时间
        for (Connection conn : connections) {
            List<SocketMessage> messages = conn.getMessages();
            if (messages == null || messages.size() == 0) {
                continue;
            }
            List<SocketMessage> list = null;
            for (SocketMessage msg : messages) {
                // A message stamped at 1000 is timed out at any current time above 11000, since
                // 11001 - 1000 = 10001 exceeds 10000.
                if (currentTime - msg.getTime() > MESSAGE_TIMEOUT) {
                    if (msg instanceof CommandMessage) {
                        Logger.error(TAG,"Message timeout, remove it(" + ((CommandMessage) msg).getPayload() + ").", true);
                    }
                    msg.timeout();

                    // Expired messages are collected and removed after the loop, because removing
                    // from the list inside a for-each would throw ConcurrentModificationException.
                    if (list == null) {
                        list = new ArrayList<SocketMessage>();
                    }
                    list.add(msg); // 需要删除的消息加入到此列表中

                    // 登录相关消息超时，断开连接
                    if (msg instanceof LoginMessage || msg instanceof LongConnectMessage || msg instanceof LocalLoginMessage) {
                        // A stuck handshake means the whole connection is useless, so it is closed
                        // and removed; returning right away avoids iterating the connections list
                        // that closeConnection just changed, and other connections are checked on
                        // the next tick.
                        Logger.error(TAG,"登陆超时，连接断开" + msg);
                        closeConnection(conn, 1003, true);
                        return; // 连接和消息都被删除，无需继续检查
                    }
                }
            }
            if (list != null && list.size() > 0) {
                // Removes only the expired messages; later ones stay queued.
                messages.removeAll(list);
            }
        }
    }

    /**
     * 检测连接是否已经超时，或发包操作是否超时
     */
    private void checkConnectionHeartbeats() {
        // Connections are collected and removed after the loop, since closeConnection is called
        // here with removal turned off to keep the iteration valid.
        ArrayList<Connection> toRemove = new ArrayList<Connection>();
        for (Connection conn : connections) {
            // The login connection is checked only in state 1, before the TCP connect completes;
            // after that the LoginMessage timeout in checkMessageTimeouts covers it.
            if (conn.isLoginServer()) { // 登录连接使用短连接，仅在登录过程中检测超时
                if (connectState == 1 && conn.isReceiveTimedOut()) {
                    Logger.error(TAG, "与登陆服务器的连接超时！");
                    closeConnection(conn, 1003, false);
                    toRemove.add(conn);
                    // 提示登录超时
                    AppUtils.postResult(new LoginResult(loginCode, 1010, ""));
                }
            } else if (conn.isServer()) {
                // In state 4 a silent long-connection server counts as a failed login and posts a
                // LoginResult; in any other state it is a lost heartbeat and only broadcast 1011
                // is sent.
                if (connectState == 4 && conn.isReceiveTimedOut()) {
                    Logger.error(TAG, "与长连接服务器的连接超时！");
                    closeConnection(conn, 1003, false);
                    toRemove.add(conn);
                    // 提示登录超时
                    AppUtils.postResult(new LoginResult(loginCode, 1010, ""));
                } else if (conn.isReceiveTimedOut()) {
                    Logger.error(TAG, "与服务器的心跳超时，连接断开！");
                    closeConnection(conn, 1003, false);
                    toRemove.add(conn);
                    BroadcastHandler.broadcastEmpty(1011);
                }
            } else if (conn.isReceiveTimedOut()) {
                // Device connections are dropped on any receive timeout, whatever the login state.
                Logger.error(TAG, "与设备" + conn.getServerType() + "的心跳超时，连接断开！");
                closeConnection(conn, 1003, false);
                toRemove.add(conn);
            }
        }
        // Because closeConnection was told not to remove these, their queued messages were not
        // failed there, so every message, handshake ones included, is reported here.
        for (Connection conn : toRemove) { // 取消已删除连接的消息
            List<SocketMessage> messages = conn.getMessages();
            if (messages != null) {
                for (SocketMessage msg : messages) {
                    msg.timeout();
                }
            }
        }
        // The removal is done under the same lock findConnection uses, so lookups from other
        // threads never see the list mid-change.
        synchronized (pendingConnects) {
            connections.removeAll(toRemove);
        }
    }


    /**
     * 处理Java NIO的读写事件
     */
    private void handleSelectorEvents() {
        try {
            // Without a selector or any connection there is nothing to wait on, so the tick skips
            // selecting.
            if (selector == null || connections == null || connections.size() == 0) {
                return;
            }

            // Waits at most 2000 ms; with OP_WRITE registered on live channels it usually returns
            // at once.
            selector.select(2000);
            Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
            while (iterator.hasNext()) {
                SelectionKey key = iterator.next();
                // Selected keys must be removed by hand, otherwise the selector would report the
                // same event again on the next pass.
                iterator.remove();

                if (key.isConnectable()) {
                    SocketChannel ch = (SocketChannel) key.channel();
                    // finishConnect throws if the connection was refused; the IOException ends
                    // this whole selector pass through the catch at the bottom.
                    if (ch.isConnectionPending()) {
                        ch.finishConnect();
                    }

                    // If the connect has not completed yet, nothing changes and the key is
                    // reported again on a later select.
                    if (ch.isConnected()) {
                        String host = (String) key.attachment();
                        Connection conn = findConnection(host);
                        // Marking the connection as waiting lets sendPendingMessages and
                        // writeToChannel use it; receive time is reset so heartbeat timeouts count
                        // from the connect.
                        conn.setWaiting(true);
                        conn.setLastReceiveTime(System.currentTimeMillis());

                        if (conn.isLoginServer()) {
                            Logger.info(TAG, "连接到登录服务器，发送登录握手消息！");
                            // State 2 tells handlePacket that the next type 11 frame is the reply
                            // to this LoginMessage, which is written immediately.
                            connectState = 2; // 标识当前正在登陆的状态码
                            conn.addMessage(new LoginMessage(AppSession.user)); // 发送登陆消息给服务器
                            this.writeToChannel(key);
                        } else if (conn.isServer()) {
                            Logger.info(TAG, "连接到长连接服务器，发送连接握手消息！");
                            // State 5 marks the connect message as sent; the token comes from the
                            // accepted login reply via connectToLongServer.
                            connectState = 5;
                            conn.addMessage(new LongConnectMessage(connectToken)); // 发送连接消息给服务器
                            conn.setLastReceiveTime(System.currentTimeMillis());
                            this.writeToChannel(key);
                        } else {
                            // Connections reporting isEncrypted need no handshake and are
                            // authenticated at once with a LocalLoginResult broadcast; the others
                            // send a LocalLoginMessage and wait for a type 11 reply.
                            if (conn.isEncrypted()) {
                                conn.setAuthenticated(true);
                                Message msg = Message.obtain();
                                msg.what = 10001;
                                Bundle extras = new Bundle();
                                extras.putParcelable("message", new LocalLoginResult(host, (byte) 1));
                                msg.setData(extras);
                                BroadcastHandler.broadcast(msg);
                                Logger.info(TAG, "连接" + host + "成功,设备成功上线！");
                            } else {
                                Logger.info(TAG, "连接" + host + "成功，发送连接鉴权消息！");
                                conn.addMessage(new LocalLoginMessage(host)); // 发送连接验证消息给设备
                                this.writeToChannel(key);
                            }
                        }
                        // Registering again with the same selector replaces the interest set with
                        // read and write and re-attaches the name, so the key stops reporting
                        // connect events.
                        ch.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(host);
                    }
                    // A connect event uses up the key for this pass; reads and writes start from
                    // the next select.
                    continue;
                }

                // Reading comes first on a key that is both readable and writable, so a handshake
                // reply is handled before more data is written.
                if (key.isReadable()) { //可读
                    this.readFromChannel(key);
                }

                // A read error closes the connection and cancels the key; checking validity first
                // avoids the CancelledKeyException isWritable would throw.
                if (!key.isValid()) { // 非法key
                    Logger.error(TAG, "Socket通道无效");
                } else if (key.isWritable()) {
                    // OP_WRITE stays registered, so this runs on nearly every pass and is what
                    // flushes queued messages and adds heartbeats.
                    this.writeToChannel(key);
                }
            }
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * 关闭一个连接
     */
    private void closeConnection(Connection conn, int reason, boolean removeConnection) {
        // A connection without a channel is left as is and not removed, even when removal is
        // requested.
        SocketChannel ch = conn.getChannel();
        if (ch != null) {
            // Cleared first so writeToChannel and sendPendingMessages stop using the connection.
            conn.setWaiting(false);
            SelectionKey key = ch.keyFor(selector);
            if (key != null) {
                key.cancel();
            }
            try {
                ch.close();
            } catch (IOException e1) {
                Logger.error(TAG, e1.getMessage());
            }
            // Losing the long connection always returns to state 0 and broadcasts; a LoginResult
            // failure is posted only if login had not reached state 6, and reason 1000, passed by
            // the read and write error paths, adds broadcast 1011.
            if (conn.isServer()) {
                if (connectState != 6) { // 登陆成功后就不要显示登陆错误信息了
                    if (loginCode != 10002) {
                        AppSession.user.setPassword("");
                    }
                    // 长连接尚未登录成功时断开
                    AppUtils.postResult(new LoginResult(loginCode, 1008, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
                }
                connectState = 0;
                BroadcastHandler.broadcastEmpty(9012);
                BroadcastHandler.broadcastEmpty(10002);
                if (reason == 1000) {
                    BroadcastHandler.broadcastEmpty(1011);
                }
            } else if (conn.isLoginServer()) {
                // State 3 means the login reply was accepted and handlePacket is closing this
                // short connection on purpose, so the failure branch is skipped and state stays 3
                // for connectToLongServer.
                if (connectState != 3) {
                    BroadcastHandler.broadcastEmpty(9012);
                    connectState = 0;
                    // Reason 1004, passed by handlePacket's rejection paths, skips posting a
                    // LoginResult here.
                    if (reason != 1004) {
                        if (loginCode != 10002) {
                            AppSession.user.setPassword("");
                        }
                        // 登陆连接失败
                        AppUtils.postResult(new LoginResult(loginCode, 1008, "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
                    }
                }
            } else {
                // Reason 1005 is used when a device is no longer in deviceKeys, and suppresses the
                // disconnect broadcast.
                if (reason != 1005) {
                    // 设备连接断开
                    BroadcastHandler.broadcastWithObject(10003, conn.getServerType());
                }
            }
            // Handshake messages are left unreported here, matching closeAllConnections, before
            // the connection leaves the list.
            if (removeConnection) {
                List<SocketMessage> messages = conn.getMessages();
                if (messages != null) {
                    for (SocketMessage msg : messages) {
                        if (!(msg instanceof LoginMessage) && !(msg instanceof LongConnectMessage) && !(msg instanceof LocalLoginMessage)) {
                            msg.timeout();
                        }
                    }
                }
                synchronized (pendingConnects) {
                    connections.remove(conn);
                }
            }
        }
    }

    /**
     * 从Socket流读取一个完整的数据包
     */
    private boolean readFromChannel(SelectionKey key) {
        SocketChannel ch = (SocketChannel) key.channel();
        String host = (String) key.attachment();
        Connection conn = findConnection(host);
        // An event for a connection already removed is ignored.
        if (conn == null) {
            return false;
        }

        // 需要判断是否是删除的设备
        if (!"loginServer".equals(host) && !"server".equals(host) && !deviceKeys.containsKey(host)) {
            // Devices missing from deviceKeys have no decryption key, so their connection is
            // dropped quietly with reason 1005.
            Logger.error(TAG, "设备不存在" + host);
            closeConnection(conn, 1005, true);
            return false;
        }

        // Any readable event counts as activity for the heartbeat timeout, even if no full frame
        // follows.
        conn.setLastReceiveTime(System.currentTimeMillis());
        // Connections reporting isEncrypted are read line by line as JSON rather than as binary
        // frames.
        if (conn.isEncrypted()) {
            this.readLegacyPacket(conn, ch);
            return true;
        } else {
            try {
                // Frame layout: sync bytes 0xAA 0xBB, then type, verification-field length,
                // checksum and a 2-byte payload length, then the verification bytes, then the AES
                // payload; sync is searched one byte at a time.
                ByteBuffer buffer = ByteBuffer.allocate(1);
                buffer.clear();
                // Until sync is found, loop counts failed sync attempts; once the header is read
                // it is reused as the running checksum.
                int loop = 0, startIndex = 0;
                while (readFully(ch, buffer, 1, conn) > 0) {
                    if (startIndex == 0) {
                        // Bytes before an 0xAA are skipped without being counted.
                        if ((buffer.get(0) & 0xff) == 0xaa)
                            startIndex = 1;
                        buffer.clear();
                        continue;
                    }
                    if (startIndex == 1) {
                        // Only 0xBB directly after 0xAA completes sync; any other byte resets the
                        // search.
                        if ((buffer.get(0) & 0xff) == 0xbb) {
                            startIndex = 2;
                            buffer.clear();
                            // The array holds the 7 header bytes only for the debug dump.
                            byte[] protocol = new byte[7];
                            if (DEBUG) {
                                protocol[0] = (byte) 0xaa;
                                protocol[1] = (byte) 0xbb;
                            }
                            if (startIndex == 2) {
                                // Each read allocates a buffer of exactly the needed size, so
                                // readFully cannot read into the next frame.
                                buffer = ByteBuffer.allocate(5); // 读取包类型、验证域长度、校验和及2字节数据长度
                                // Zero or less means the peer closed or no data came after the
                                // retry budget; the frame is abandoned.
                                if (readFully(ch, buffer, 5, conn) <= 0) {
                                    return false;
                                }
                                // After reading, the position sits at the end; clear moves it back
                                // to 0 so the gets below start at the first header byte.
                                buffer.clear();
                                if (DEBUG) {
                                    buffer.get(protocol, 2, 5);
                                }
                                buffer.clear();
                                // The type is taken as a signed byte, so values above 127 become
                                // negative and fall to the default case in handlePacket.
                                int msgType = buffer.get();                                 //取第1个字节元素,命令类型
                                int encLength = buffer.get() & 0xff;                        //取第2个字节元素,验证域长度
                                int oldLen = buffer.get() & 0xff;                           //取第3个字节元素,数据校验和
                                // ByteBuffer reads big-endian by default: bytes 0x01 0x20 give
                                // 288.
                                int newLen = 0xffff & (buffer.getShort());                      // 取第4、5个字节元素,加密后的数据长度
                                // The checksum starts with the two length bytes: for a length of
                                // 288 it starts at 0x01 + 0x20 = 33.
                                loop = (newLen & 0xff) + ((newLen >> 8) & 0xff);            // 校验和从第4、5个字节之和开始累加
                                byte[] certCodes = null;

                                /**********验证域获取开始*********/
                                if (encLength > 0) {
                                    // Verification bytes are read in full and added unsigned to
                                    // the checksum.
                                    buffer = ByteBuffer.allocate(encLength);
                                    if (readFully(ch, buffer, encLength, conn) <= 0) {
                                        return false;
                                    }
                                    buffer.clear();
                                    certCodes = new byte[encLength];
                                    buffer.get(certCodes);

                                    for (int i = 0; i < encLength; i++) { // 累加验证域
                                        loop += (certCodes[i] & 0xff);
                                    }
                                }
                                /**********验证域获取结束*********/

                                byte[] netBuffer = null;
                                byte[] newEncodedData = null;
                                // A frame with zero payload length skips decryption and hands
                                // handlePacket a null payload.
                                if (newLen > 0) {
                                    buffer = ByteBuffer.allocate(newLen);
                                    if (readFully(ch, buffer, newLen, conn) <= 0) {
                                        return false;
                                    }
                                    buffer.clear();
                                    netBuffer = new byte[newLen];
                                    buffer.get(netBuffer);
                                    // 解密后的明文字节流
                                    if ("loginServer".equals(host)) {
                                        // Both server links use the user's password as the AES
                                        // key; devices use their entry in deviceKeys, and a
                                        // missing key leaves the result null.
                                        newEncodedData = AppUtils.decryptAes(netBuffer, AppSession.user.getPassword());
                                    } else if ("server".equals(host)) {
                                        newEncodedData = AppUtils.decryptAes(netBuffer, AppSession.user.getPassword());
                                    } else {
                                        String key1 = deviceKeys.get(host);
                                        if (key1 != null) {
                                            newEncodedData = AppUtils.decryptAes(netBuffer, key1);
                                        }
                                    }
                                    // A null result covers both decryption failure and a missing
                                    // device key; the frame is dropped.
                                    if (newEncodedData == null) { // 明文解密失败
                                        Logger.info(TAG, "数据解密错误");
                                        return false;
                                    }
                                    int len = newEncodedData.length;
                                    // The checksum covers the decrypted plaintext, not the bytes
                                    // on the wire.
                                    for (int i = 0; i < len; i++) {
                                        loop += (newEncodedData[i] & 0xff);                 // 累加解密后的明文
                                    }

                                    // The sequence number at the start of the plaintext is checked
                                    // by the connection, and a frame out of order is dropped.
                                    int seqId = AppUtils.readInt(newEncodedData, 0); // 获取序列号
                                    if (!conn.checkSequence(seqId)) { // 检查序列号是否错乱
                                        Logger.error(TAG, "数据包序号错误");
                                        return false;
                                    }
                                    // 有效数据块从第2字节开始
                                    if (newEncodedData.length > 2) {
                                        // The first two bytes are removed before dispatch; a
                                        // plaintext of two bytes or fewer leaves no payload.
                                        netBuffer = new byte[newEncodedData.length - 2];
                                        System.arraycopy(newEncodedData, 2, netBuffer, 0, newEncodedData.length - 2);
                                    } else {
                                        netBuffer = null;
                                    }
                                }
                                if (DEBUG) {
                                    // The dump length is 7 header bytes plus verification and
                                    // plaintext lengths, e.g. 7 + 4 + 20 = 31.
                                    int totalLength = 7 + (certCodes == null ? 0 : certCodes.length) + (newEncodedData == null ? 0 : newEncodedData.length);
                                    // 解密后的数据
                                    byte[] total = new byte[totalLength];
                                    // 拼接长度
                                    System.arraycopy(protocol, 0, total, 0, 7);
                                    if (certCodes != null) {
                                        System.arraycopy(certCodes, 0, total, 7, certCodes.length);
                                    }
                                    if (newEncodedData != null) {
                                        System.arraycopy(newEncodedData, 0, total, 7 + (certCodes == null ? 0 : certCodes.length), newEncodedData.length);
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("RECV(").append(conn.getServerType()).append("):");
                                    AppUtils.appendHex(total, sb);
                                }
                                // Only the low 8 bits are compared: lengths 33, verification sum
                                // 10 and plaintext sum 300 give 343, and 343 & 0xff = 87 must
                                // equal the checksum byte.
                                if ((loop & 0xff) != oldLen) {
                                    Logger.error(TAG, "数据校验和错误" + (loop & 0xff) + "  "+ oldLen);
                                    return false;
                                }
                                // Handed on are the verification bytes and the payload with its
                                // two leading bytes removed.
                                this.handlePacket(conn, msgType, certCodes, netBuffer);
                            }
                            // One frame per readable event; further buffered frames are read on
                            // later selector passes.
                            return true;
                        } else {
                            // Resetting here means a second 0xAA directly after the first is not
                            // treated as a new start.
                            startIndex = 0;
                            buffer.clear();
                        }
                    }
                    // Counts only 0xAA bytes not followed by 0xBB; the 101st such miss closes the
                    // connection with reason 1000.
                    if (++loop > 100) {
                        Logger.error(TAG, "无法读取到有效数据.");
                        closeConnection(conn, 1000, true);
                        return false;
                    }
                }
                // The stream ran dry before a full sync pair arrived; the bytes scanned so far are
                // not kept.
                return false;
            } catch (IOException e1) {
                // Any I/O error while reading drops the connection, which also ends login if it
                // was a server link.
                Logger.error(TAG, "读取时Socket连接异常，删除连接" + e1.getMessage());
                closeConnection(conn, 1000, true);
                return false;
            }
        }
    }

    /**
     * 从流中读取指定长度的数据
     */
    private int readFully(SocketChannel ch, ByteBuffer buffer, int limit, Connection conn) throws IOException {
        // Reads until limit bytes arrive, closing the connection and returning -1 at end of
        // stream; each run of empty reads is retried up to 1000 times with 1 ms sleeps before 0 is
        // returned.
        int total = 0;
        int loop = 0;
        while (total < limit) {
            // Callers size the buffer to exactly limit, so a read can never take more than the
            // requested bytes.
            int bytesRead = ch.read(buffer);
            if (bytesRead < 0) {
                Logger.warn(TAG, "读取时Socket错误，删除连接");
                closeConnection(conn, 1000, true);
                return bytesRead;
            } else if (bytesRead == 0) { // 防止半帧数据读取从而读不完整
                if (loop < 1000) {
                    loop++;
                    try {
                        // Sleeping briefly waits for the rest of a frame split across TCP
                        // segments; an interrupt is printed and the wait continues.
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                return 0;
            } else {
                // Any progress resets the counter, so the 1000-try budget applies to each stall
                // separately.
                if (loop > 0) {
                    loop = 0;
                }
                total += bytesRead;
            }
        }
        return total;
    }

    /**
     * 按行读取旧格式的局域网数据,遇到\n即处理,遇到\r忽略
     */
    private void readLegacyPacket(Connection conn, SocketChannel ch) {
        // Bytes collect in the connection's own buffer, which persists between calls, so a line
        // split across reads is completed on a later event; one line is handled per call.
        try {
            int bytesRead;
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.clear();
            ArrayList<Byte> localBuffer = conn.getBuffer();

            // A read of 0 means no more data for now; the partial line stays in the connection
            // buffer.
            while ((bytesRead = ch.read(buffer)) >= 0) {
                if (bytesRead == 0) { // 数据读取完成
                    break;
                } else if (bytesRead > 0) {
                    // A newline ends the message; the bytes collected so far are decoded as UTF-8.
                    if (buffer.get(0) == '\n') { //直到读取到一个\n换行符为止
                        byte[] target = new byte[localBuffer.size()];
                        for (int i = 0; i < localBuffer.size(); i++) {
                            target[i] = localBuffer.get(i);
                        }
                        String rawMessage = new String(target, "utf-8");
                        localBuffer.clear();
                        Logger.info(TAG, "RECV Old Local:" + rawMessage);

                        // 握手包，无需处理
                        if (!"{1}".equals(rawMessage)) {
                            // Text that is not valid JSON throws here, and the catch below closes
                            // the connection.
                            JSONObject json = new JSONObject(rawMessage);
                            // 新增from字段，标识是设备连接传来的
                            json.put("from", conn.getServerType());
                            SocketClient.getInstance().onMessageReceived(conn, json.toString());
                        }
                        return;
                    } else {
                        // Carriage returns are dropped, so lines ending in CRLF parse the same as
                        // LF.
                        if (buffer.get(0) != '\r') {
                            localBuffer.add(buffer.get(0));
                        }
                        buffer.clear();
                    }
                }
            }

            // End of stream closes and removes the connection.
            if (bytesRead < 0) {
                Logger.error(TAG, "读取时Socket错误，删除连接");
                closeConnection(conn, 1000, true);
            }
        } catch (Exception e) {
            // Any failure, parsing included, drops the connection with reason 1000.
            Logger.error(TAG, "读取时Socket连接异常，删除连接" + e.getMessage());
            closeConnection(conn, 1000, true);
        }
    }

    /**
     * 写一个新数据包到连接的Socket流中
     */
    private boolean writeToChannel(SelectionKey key) {
        // Writes every unsent queued message in order, plus a heartbeat when due.
        SocketChannel ch = (SocketChannel) key.channel();
        String host = (String) key.attachment();
        Connection conn = this.findConnection(host);
        // A connection not yet connected, or being closed, is skipped.
        if (conn == null || !conn.isWaiting()) {
            Logger.error(TAG, "发送消息时，连接为空或正在连接中");
            return false;
        }

        try {
            HeartbeatMessage message = null;     // 心跳包
            // The login connection never gets heartbeats; others get one when isSendTimedOut
            // reports true, and it is queued behind the messages already waiting.
            if (!conn.isLoginServer() && conn.isSendTimedOut()) {
                if (conn.isServer()) {
                    Logger.info(TAG, "向长连接服务器发送心跳包.");
                } else {
                    Logger.info(TAG, "向设备 "+ host +" 发送心跳包.");
                }
                message = new HeartbeatMessage();
            }
            List<SocketMessage> messages = conn.getMessages();
            if (message != null) {
                conn.addMessage(message);   // 加入到发送队列，随后一起发送
            }
            // Messages already sent but still awaiting a reply stay in the queue and are skipped
            // here.
            if (messages.size() != 0) {
                Iterator<SocketMessage> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    SocketMessage msg = iterator.next();
                    // 已发送的消息跳过
                    if (msg.isSend()) {
                        continue;
                    }
                    if (msg instanceof CommandMessage) {
                        Logger.info(TAG, "SEND(" + conn.getServerType() + "):" + ((CommandMessage) msg).getPayload());
                    }
                    // A frame cut short by a full socket buffer resumes from the saved position
                    // instead of being encoded again.
                    ByteBuffer buffer = msg.getUnsent();        // 上次只写出一部分的帧，从断点续写
                    byte[] encodedData = buffer != null ? buffer.array() : msg.encode(conn);      // 编码待发送的网络字节流
                    // A message that cannot be encoded is removed without calling timeout().
                    if (encodedData == null) {                  // 无效数据，直接丢弃
                        Logger.error(TAG, "数据异常." + msg.getClass());
                        iterator.remove();
                        continue;
                    }
                    if (DEBUG) {                                //调试模式下生成十六进制数据
                        StringBuilder sb = new StringBuilder();
                        sb.append("SEND(").append(conn.getServerType()).append("):");
                        AppUtils.appendHex(encodedData, sb);
                    }
                    // A fresh buffer starts at position 0 with the whole frame remaining.
                    if (buffer == null) {
                        buffer = ByteBuffer.wrap(encodedData); // 包装要发送的字节缓存
                        buffer.clear();
                    }
                    // A write of 0 means the socket send buffer is full; the buffer is saved on
                    // the message and the rest of the queue waits for the next writable event.
                    while (buffer.hasRemaining()) { // 直到全部写完才跳出循环
                        int written = ch.write(buffer);
                        if (written < 0) { // 写时发生通讯异常
                            this.closeConnection(conn, 1000, true);
                            Logger.error(TAG, "写入时Socket错误，删除连接");
                            return false;
                        } else if (written == 0) { // 已结束本次写操作，余下部分留待下次
                            msg.setUnsent(buffer);
                            Logger.error(TAG, "写缓冲区不可用,结束本次写操作");
                            return false;
                        }
                    }
                    // The time is restamped after the full write, so the 10 second reply timeout
                    // runs from the actual send.
                    msg.setUnsent(null);
                    msg.setTime(System.currentTimeMillis());
                    msg.setSend(true);
                    // Heartbeats are sent once, update the last send time that isSendTimedOut is
                    // measured from, and leave the queue.
                    if (msg instanceof HeartbeatMessage) { // 仅发送一次,随后移除发送队列
                        conn.setLastSendTime(System.currentTimeMillis());
                        iterator.remove(); // 仅发送一次，随后移除消息列表
                    }
                    // Messages expecting a reply stay queued, marked as sent, until handled or
                    // dropped by checkMessageTimeouts.
                    if (!msg.isNeedResponse()) {
                        iterator.remove(); // 不需要确认的包，发送完成后即移除
                    }
                }
            }
        } catch (IOException e1) {
            // An I/O error while writing drops the connection with reason 1000.
            Logger.error(TAG, "写入时Socket连接异常，删除连接" + e1.getMessage());
            this.closeConnection(conn, 1000, true);
            return false;
        }
        return true;
    }

    /**
     * 处理收到的消息，data为验证域数据,gzipData为解密后的数据内容
     */
    private void handlePacket(Connection conn, int type, byte[] data, byte[] gzipData) {
        // Dispatches on the frame type byte; data holds the verification bytes and gzipData the
        // decrypted payload.
        switch (type) {  //type为命令字段
            // A frame without payload leaves gzipData null, and the resulting exception is caught
            // and logged like bad text.
            case 17:
                try {
                    String content = new String(gzipData, "utf-8");
                    Logger.info(TAG, "RECV["+ conn.getServerType() +"]:" + content);
                    SocketClient.getInstance().onMessageReceived(conn, content);
                } catch (Exception ex) {
                    Logger.error(TAG, "接收数据格式错误：");
                    ex.printStackTrace();
                }
                break;

            // These types need no action.
            case 2:
            case 16: // 无需处理
                break;

            case 11:
                // Type 11 answers a handshake; from the servers it is handled only in states 2 and
                // 5 and ignored in any other state.
                if (conn.isServer() || conn.isLoginServer()) { // 与服务器的通讯部分
                    // In state 2 the reply must arrive on "loginServer" and is matched to the
                    // LoginMessage still in that connection's queue.
                    if (connectState == 2) {
                        // 回应登陆请求,验证是否登陆成功
                        if (!conn.getServerType().equals("loginServer")) {
                            // 登录失败
                            this.closeConnection(conn, 1004, true);
                            Logger.error(TAG, "收到登陆包，但当前连接不是登陆连接，系统异常.");
                            return;
                        }
                        // 恢复登陆包
                        List<SocketMessage> messages = conn.getMessages();
                        // The LoginMessage stays queued after sending because it needs a reply;
                        // without it the reply cannot be checked.
                        if (messages.size() == 0) {
                            // 登录失败
                            Logger.error(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            this.closeConnection(conn, 1004, true);
                            return;
                        }

                        LoginMessage message = null;
                        for (SocketMessage msg : messages) {
                            if (msg instanceof LoginMessage) {
                                message = (LoginMessage) msg;
                                break;
                            }
                        }
                        if (message == null) {
                            // 登录失败
                            Logger.error(TAG, "无法在消息发送缓冲区中发现登陆消息.");
                            this.closeConnection(conn, 1004, true);
                            return;
                        }
                        // handle decides acceptance from the verification bytes and payload and
                        // supplies the address and id used next.
                        if (message.handle(data, gzipData)) { // 登陆请求成功，然后连接长连接服务器
                            // State 3 must be set before closing, so closeConnection takes the
                            // quiet path for the login connection.
                            connectState = 3;
                            // 登录成功
                            this.closeConnection(conn, 1001, true);
                            // The long-connection server's address comes from the login reply, and
                            // the user id becomes the connect token.
                            this.connectToLongServer(message.getIp(), message.getPort(), message.getUserId());
                        } else {
                            // 登录失败
                            this.closeConnection(conn, 1004, true);
                        }
                    } else if (connectState == 5) {
                        // In state 5 the reply must come on "server" and is matched to the queued
                        // LongConnectMessage.
                        if (!conn.getServerType().equals("server")) {
                            // 登录失败
                            this.closeConnection(conn, 1004, true);
                            Logger.error(TAG, "收到连接包，但当前连接不是到长连接服务器的连接，系统异常.");
                            return;
                        }

                        // 恢复连接包
                        List<SocketMessage> messages = conn.getMessages();
                        if (messages.size() == 0) {
                            // 登录失败
                            Logger.error(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            this.closeConnection(conn, 1004, true);
                            return;
                        }

                        LongConnectMessage message = null;
                        for (SocketMessage msg : messages) {
                            if (msg instanceof LongConnectMessage) {
                                message = (LongConnectMessage) msg;
                                break;
                            }
                        }
                        if (message == null) {
                            // 登录失败
                            Logger.error(TAG, "无法在消息发送缓冲区中发现连接消息.");
                            this.closeConnection(conn, 1004, true);
                        } else {
                            // The connect message leaves the queue whatever the outcome.
                            boolean success = message.handle(data, gzipData);
                            messages.remove(message);
                            if (success) {
                                // State 6 and authentication let sendPendingMessages route
                                // messages through this connection.
                                connectState = 6;
                                conn.setAuthenticated(true);
                                BroadcastHandler.broadcastEmpty(9012);
                                // If the app went to the background during login, the slower
                                // interval and the 120 second unsubscribe timer start now.
                                if (!foreground) {
                                    intervalMs = BACKGROUND_INTERVAL;
                                    backgroundSince = System.currentTimeMillis();
                                }
                            } else {
                                // 登录失败
                                this.closeConnection(conn, 1004, true);
                            }
                        }
                    }
                } else { // 局域网认证
                    // 恢复认证包
                    List<SocketMessage> messages = conn.getMessages();
                    // LAN devices confirm their handshake by answering the queued
                    // LocalLoginMessage.
                    if (messages.size() == 0) {
                        Logger.error(TAG, "无法在消息发送缓冲区中发现连接消息.");
                        // 局域网登录,登录失败
                        this.closeConnection(conn, 1004, true);
                        return;
                    }

                    SocketMessage message = null;
                    for (SocketMessage msg : messages) {
                        if (msg instanceof LocalLoginMessage) {
                            message = msg;
                            break;
                        }
                    }
                    if (message == null) { // 认证包不存在,登录失败
                        Logger.error(TAG, "无法在消息发送缓冲区中发现局域网认证包.");
                        this.closeConnection(conn, 1004, true);
                        return;
                    }

                    // On success the device becomes authenticated and can take messages addressed
                    // to it directly.
                    boolean success = message.handle(data, gzipData);
                    messages.remove(message);
                    if (!success) {
                        /** 当前处理结果是失败的,需要断开连接 */
                        this.closeConnection(conn, 1004, true);
                        return;
                    } else {
                        /** App与设备之间设置为验证通过 */
                        conn.setAuthenticated(true);
                    }
                }
                break;

            // Type 3 requests a full reset: credentials cleared, every connection closed next
            // tick, and the first payload byte broadcast as an unsigned decimal string, e.g. 0xFF
            // becomes "255".
            case 3:
                this.clearCredentials();
                AppSession.user.setPassword("");

                BroadcastHandler.broadcastWithObject(10004, String.valueOf(gzipData[0] & 0xff));
                break;

            // Unknown types are logged and otherwise ignored.
            default:
                Logger.error(TAG, "未识别的包类型" + type);
                break;
        }
    }
}
