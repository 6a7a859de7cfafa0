/*
 * Reads identity cards and drives a card reader on behalf of an abstract client. It keeps a
 * WebSocket link to a server and relays frames between the local reader and a remote SAMV bound
 * through that server. It also sends local reader commands: search, select, read, APDU, power,
 * ICCID, IMSI, SMSC and device info. Subclasses supply the transport through doInBackground;
 * handleData, handleDataWithCB and handleDataWithCA take reader replies, and handleServerMessage
 * takes server text. A caller blocks in launchLatch on one shared CountDownLatch until cancelLatch
 * releases it or a timeout passes, then reads the answer field that the reply handlers filled in.
 * readFlag marks the operation in progress, and several entry points refuse to start while it is
 * set.
 */
package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses pick the transport: doInBackground writes raw frames to the reader, checkConAvailable
 * returns 0 when the link is usable (otherwise a code that command methods return unchanged), and
 * getReaderType/getReaderMac fill the login request.
 */
public abstract class KaerReadClient {

    protected Context context = null;
    /**
     * Disconnect, Connecting and Connected are the values compared against STATE; only Connected
     * is tested in this class, by checkReadClientStatus and notifyResult.
     */
    public final int Disconnect = 0;
    public final int Connecting = 1;
    public final int Connected = 2;
    protected int STATE;
    /**
     * Socket used by sendText and disconnect; it is null before connectSocket and after
     * disconnect, and sendText only logs in that case.
     */
    protected WebSocketClient androidClient;
    /**
     * Created once by the first init and reused by later calls, so every Handler-posted task (such
     * as the select timeout) runs on the same read_card looper.
     */
    HandlerThread handlerThread;
    public OnClientCallback clientCallback;
    /**
     * Result slot for a card read: returnData, handleDataWithCA and the RESP_READRESULT branch
     * write it, and blocked callers read it after their latch wait ends.
     */
    public IDCardItem retIDCard = null;
    /**
     * Busy flag: it is true from the start of a read or reader command until that command's wait
     * ends, and entry points that check it return KT8000_READ_UNFINISHED (or "208") while it is
     * set.
     */
    public boolean readFlag;
    private Handler handler;
    /**
     * Replaced by every launchLatch call, so cancelLatch only releases the most recent waiter; a
     * countDown that lands before the new latch is created is spent on the old one, and the wait
     * then runs to its timeout.
     */
    private CountDownLatch latch;
    private String serverHost;
    /**
     * Concrete client instance; instanceof tests on it choose timeouts, retry counts, frame
     * wrapping and the device type byte.
     */
    private KaerReadClient parentClient;

    /**
     * Set from RESP_LOGIN; while empty, checkReadClientStatus reports KT8000_NeedLogin.
     */
    private String sessionToken;
    /**
     * Filled by RESP_GETSAMVSERVER, sent in every relay envelope and in SEND_READRESULT, and
     * cleared again when RESP_READRESULT arrives, so each read has to fetch a new one.
     */
    private String deviceToken;
    private String deviceMac;
    /**
     * Nonzero while a SAMV is bound: set by the BINDSAMV message, reset to 0 by UNBINDSAMV, and
     * sent with pre-read and data-frame messages.
     */
    private long samvBindId;
    /**
     * Last percentage handed to the callback, kept between 0 and 100 and only raised by
     * updateProgress.
     */
    private int progress;
    /**
     * Failed read attempts in the current session; resetReadState clears it, and a nonzero value
     * makes startRead skip search and select.
     */
    private int retryCount;
    /**
     * Position in the relayed exchange: 1 search, 2 select, 3 and up read steps; handleDataWithCB
     * advances it, and any value above nCmdArr.length + 7 ends the exchange.
     */
    private int step;
    /**
     * Timestamp of the current read phase, reset again when a relayed response tag starts the
     * reader exchange; notifyResult sends it to the server.
     */
    private long startTime;
    /**
     * Read phase: 1 search, 2 select, 3 read; handleDataWithCB uses it to decide what the next
     * reader reply means.
     */
    private int phase;
    /**
     * Reader responses of the current batch, keyed by step number as Base64 strings; clientPreRead
     * sends a batch at steps 4, 16, 30 and 44, after which a fresh object is started.
     */
    private JSONObject recordedData;
    /**
     * Batch saved at step 4; when it is set, a retry skips cmd_open and resends this batch
     * together with pendingCmd.
     */
    private JSONObject preReadMsg;
    /**
     * True makes the first attempt begin with the search phase; false begins with select and arms
     * the select timeout.
     */
    private boolean readTypeFlag;
    /**
     * True while a server frame is being passed to the reader; while it is set, onFrameReceived
     * forwards no further frame, and a retry request only sets retError.
     */
    protected boolean flag;
    /**
     * Records that a retry was requested while flag was set; the retry then starts when the relay
     * finishes or a PREREAD message arrives.
     */
    protected boolean retError;
    /**
     * Data part of the last server frame; an identical following frame is dropped by
     * onFrameReceived.
     */
    private byte[] lastFrame;
    int serverPort;
    String userName;
    String appKey;
    /**
     * Set to a random value from 0 to 9 when a device token arrives.
     */
    protected int seed;
    /**
     * Sequence byte written by getCommandA5A5 and post-incremented there; it is set to a random
     * 0..22 when a SAMV bind succeeds.
     */
    protected int number;
    String aesKey = "YOUR_AES_KEY_16B";
    private String cardDn;
    /**
     * Result of init: it starts at KT8000_ConnectServerError and is overwritten by RESP_LOGIN.
     */
    int resultCode;

    /**
     * Only the length is used: 37 entries, so nCmdArr.length + 7 = 44 is both the last batching
     * step and the threshold above which the relayed read ends.
     */
    public String[] nCmdArr = {"", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""};

    /**
     * Handler on the read_card looper, used to post and remove the select timeout.
     */
    protected Handler getHandler() {
        return handler;
    }

    protected int getIndex() {
        return step;
    }

    /**
     * @return 连接状态
     */
    public int getConnect() {
        // Returns STATE, which holds one of Disconnect, Connecting or Connected.
        return STATE;
    }

    public void setClientCallback(OnClientCallback clientCallback) {
        this.clientCallback = clientCallback;
    }

    protected void setInstance(KaerReadClient client) {
        parentClient = client;
    }

    /**
     * 异步读卡返回的卡信息
     *
     * @param idCard
     */
    protected void returnData(IDCardItem idCard) {
        // Stores the card and releases the caller waiting in launchLatch; a card built from a bare
        // code carries that error code as its result.
        LogUtils.i("return Data");
        retIDCard = idCard;
        cancelLatch();
    }

    /**
     * Clears readFlag, then reports only while Connected: it sends the result with startTime,
     * unbinds a bound SAMV, and waits up to 5 s for RESP_READRESULT, which adds dn, uuid,
     * signature and time tag to a successful retIDCard and releases the latch.
     */
    protected void notifyResult(IDCardItem ret) {
        LogUtils.i("notifyResult");
        readFlag = false;
        if (STATE == Connected) {
            sendReadResult(ret, startTime);
            if (samvBindId != 0) {
                sendUnbindSamv(samvBindId);
            }
            launchLatch(5);
        }
    }

    /**
     * 断开与服务器的连接
     */
    public void disconnect() {
        // The unbind goes out before the socket is closed, because sendText drops messages once
        // androidClient is null.
        if (samvBindId != 0) {
            sendUnbindSamv(samvBindId);
        }
        if (androidClient != null) {
            androidClient.close();
            androidClient = null;
        }
    }


    /**
     * Records host and port; serverPort also decides in sendText whether outgoing text is AES
     * encrypted.
     */
    private void setServer(String serverHost, int port) {
        this.serverHost = serverHost;
        this.serverPort = port;
    }

    /**
     * 初始化并连接服务器
     *
     * @param serverIP
     * @param port
     * @return 结果码
     */

    protected int init(
            KaerReadClient client,
            Context context,
            String serverIP,
            int port,
            String user,
            String app,
            boolean useSSL) {
        // Returns KT8000_ParamError at once for an empty host or port 0. Otherwise it starts the
        // connection on a new thread and blocks up to 10 s; the result is whatever resultCode
        // holds when the wait ends, and a RESP_LOGIN reply overwrites it and releases the latch
        // early.
        LogUtils.init();
        if (TextUtils.isEmpty(serverIP) || port == 0) {
            return CardCode.KT8000_ParamError;
        }


        // A later init keeps the read_card thread of the first one.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("read_card");
            handlerThread.start();
            handler = new ReadHandler(this, handlerThread.getLooper());
        }

        parentClient = client;
        this.context = context;
        this.userName = user;
        this.appKey = app;
        setServer(serverIP, port);
        // Preset so that a wait that times out without a login response reports a connection
        // error.
        resultCode = CardCode.KT8000_ConnectServerError;
        new Thread(new ConnectRunnable(this, serverIP, port, useSSL)).start();
        // 等待连接服务器完成
        launchLatch(10);
        // Logs the code that init is about to return.
        LogUtils.i("" + resultCode);
        return resultCode;
    }

    void connectSocket(String serverIP, int port, boolean useSSL) {
        String scheme = useSSL ? "" : "";

        androidClient =
                new WebSocketClient(
                        URI.create(scheme + "://" + serverIP + ":" + port), handler, null);
        androidClient.setTrustManagers(trustManagers);
        androidClient.connect();
        LogUtils.i("clientSocket.connect()");
    }

    static final HostnameVerifier hostnameVerifier = new TrustAllHostnameVerifier();
    /**
     * Trust manager array built in the field initializer with a ClientTrustManager tied to this
     * client; connectSocket installs it on every new socket.
     */
    private TrustManager[] trustManagers =
            new TrustManager[]{new ClientTrustManager(KaerReadClient.this)};

    protected void launchLatch(int timeout, TimeUnit unit) {
        // A new one-count latch for each wait; interruption is only logged, so the caller carries
        // on as if the wait had timed out.
        latch = new CountDownLatch(1);
        try {
            LogUtils.i("launchLatch start " + timeout);
            latch.await(timeout, unit);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits the given number of seconds.
     */
    protected void launchLatch(int timeout) {
        // default Time Unit is seconds
        launchLatch(timeout, TimeUnit.SECONDS);
    }

    /**
     * Waits 10 seconds.
     */
    protected void launchLatch() {
        // default timeout is 10 seconds
        launchLatch(10);
    }

    /**
     * Counting down a latch that is already at zero does nothing, so extra calls are harmless;
     * with no latch yet, it only logs.
     */
    public void cancelLatch() {
        LogUtils.i("cancelLatch " + (latch == null));
        try {
            if (latch != null) {
                latch.countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK版本信息
     *
     * @return VersionInfo
     */
    public static VersionInfo getVersionInfo() {
        // Returns fixed version name, code and an empty detail string.
        VersionInfo versionInfo = new VersionInfo();
        versionInfo.setVersionName("5.7.6");
        versionInfo.setVersionCode(43);
        versionInfo.setVersionDetail("");
        return versionInfo;
    }

    public void enableLog(boolean enable) {
        LogUtils.setDebug(enable);
    }

    /**
     * Checks in a fixed order and returns the first failure: not connected, then no session token,
     * then a read already running; 0 means a read may start.
     */
    protected int checkReadClientStatus() {
        int result = 0;
        if (STATE != Connected) {
            result = CardCode.KT8000_ConnectServerError;
            // 不是可以读卡状态
        } else if (TextUtils.isEmpty(sessionToken)) {
            result = CardCode.KT8000_NeedLogin;
        } else if (readFlag) {
            /*
             * 正在读卡
             */
            result = CardCode.KT8000_READ_UNFINISHED;
        }
        return result;
    }

    /**
     * Raises progress only: a rate at or below the current value, or above 100, is ignored. Each
     * integer in between goes to the callback, so going from 40 to 43 reports 41, 42 and 43.
     */
    private synchronized void updateProgress(int rate) {
        if (progress >= rate || rate > 100) {
            return;
        }
        int view = progress;
        for (int i = view; i < rate; i++) {
            if (clientCallback != null) {
                clientCallback.updateProgress(++view);
            }
        }
        progress = rate;
    }

    private void notifyPreExecute() {
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
    }

    /**
     * Passes the rate to updateProgress, which ignores it unless it is higher than the current
     * progress.
     */
    private void advanceProgress(int rate) {
        updateProgress(rate);
    }

    /**
     * A nonzero step is treated as an error code and ends the read with it; a null frame is
     * ignored. Status byte 0x90 at index 2 means success. Any other status is retried up to 3
     * times, or 2 for BtReadClient. With count 3, retryCount goes 0 to 3 over three retries, and
     * the fourth failure returns a card built from the status byte.
     */
    protected void readResult(int step, byte[] result) {
        int count;
        if (step != 0) {
            returnData(new IDCardItem(step));
            return;
        }
        if (result == null) {
            return;
        }
        if (result[2] == (byte) 0x90) {
            IDCardItem ret = new IDCardItem(result);
            if (progress != 100) {
                updateProgress(100);
            }
            returnData(ret);
        } else {
            LogUtils.w(ByteUtils.formatData(result));
            count = 3;
            if (parentClient instanceof BtReadClient) {
                count = 2;
            }
            if (retryCount < count) {
                retryCount++;
                // While a relay is in progress the retry cannot start, so it is only marked and
                // later started from handleDataWithCB or a PREREAD message.
                if (!flag) {
                    startRead();
                } else {
                    retError = true;
                }
            } else {
                IDCardItem ret = new IDCardItem(result[2]);
                returnData(ret);
            }
        }
    }

    private void sendJson(JSONObject request) {
        sendText(request.toString());
    }

    /**
     * Messages are dropped with a warning when there is no socket or it is not open; nothing is
     * queued for later.
     */
    private void sendText(String request) {
        if (androidClient != null) {
            // Text for port 6891 is AES encrypted with aesKey before sending; other ports get
            // plain JSON.
            if (serverPort == 6891 && request != null) {
                request = AESSecurity.encrypt(request, aesKey);
            }
            LogUtils.i("send data " + request);
            if (androidClient.isOpen()) {
                androidClient.send(request);
            } else {
                LogUtils.w("clientSendMsg androidClient.isOpen() false ");
            }
        } else {
            LogUtils.w("androidClient==null");
        }
    }

    /**
     * Login request carrying user, password, and the reader type and MAC supplied by the subclass;
     * the reply is handled in the RESP_LOGIN branch.
     */
    void sendLogin(String user, String pass) {
        JSONObject request = new JSONObject();

        try {
            request.put("cmd", "SEND_LOGIN");
            request.put("transNum", 4626);
            request.put("role", "client");
            request.put("name", user);
            request.put("", pass);
            request.put("readerType", getReaderType());
            request.put("readerMac", getReaderMac());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(request);
    }

    protected abstract int getReaderType();

    protected abstract String getReaderMac();

    /**
     * Returns 0 when the reader link can take a command; any other value is passed straight back
     * by the command methods.
     */
    protected abstract int checkConAvailable();

    /**
     * Reply to the server's PING.
     */
    private void sendPong() {
        JSONObject request = new JSONObject();

        try {
            request.put("cmd", "PONG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(request);
    }

    /**
     * First request of a networked read; the RESP_GETSAMVSERVER reply starts the bind step in
     * handleServerMessage.
     */
    protected void clientGetTerminalID() {
        JSONObject request = new JSONObject();

        try {
            request.put("cmd", "SEND_GETSAMVSERVER");
            request.put("transNum", 1212);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(request);
    }

    /**
     * retCode 1 is treated as success and sends the card fields with result 144; any other code is
     * sent as the result alone. The period joins effDate and the trimmed expDate with a hyphen,
     * and the DN is included only once it has been read.
     */
    private void sendReadResult(IDCardItem result, long t) {
        JSONObject request = new JSONObject();

        try {
            request.put("cmd", "SEND_READRESULT");
            request.put("transNum", 1212);
            request.put("deviceToken", deviceToken);
            request.put("deviceMac", deviceMac);

            request.put("", t);
            if (result.retCode == 1) {
                request.put("result", 144);
                request.put("cardName", result.partyName);
                request.put("cardNum", result.certNumber);
                request.put("cardAddress", result.certAddress);
                request.put("", result.gender);
                String period = result.effDate + "-" + result.expDate.trim();
                request.put("period", period);
                request.put("authority", result.certOrg);
                request.put("birth", result.bornDay);
                request.put("ethnicity", result.nation);
                if (!TextUtils.isEmpty(cardDn)) {
                    request.put("", cardDn);
                }
            } else {
                request.put("result", result.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(request);
    }

    /**
     * Common envelope for SEND_MESSAGE relays: device token and the session token as sender;
     * callers add their own msg object.
     */
    private JSONObject buildBaseMessage() throws JSONException {
        JSONObject request = new JSONObject();

        request.put("cmd", "SEND_MESSAGE");
        request.put("", deviceToken);
        request.put("from", sessionToken);
        return request;
    }

    /**
     * Asks the server to bind a SAMV for userName; the answer arrives as a BINDSAMV message and
     * starts reading.
     */
    private void sendBindSamv(String sessionToken) {
        try {
            JSONObject jObject = buildBaseMessage();
            JSONObject content = new JSONObject();
            content.put("type", "BINDSAMV");
            content.put("userName", userName);
            jObject.put("msg", content);
            sendJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The server answers with an UNBINDSAMV message, which resets samvBindId to 0.
     */
    private void sendUnbindSamv(long bindId) {
        try {
            JSONObject jObject = buildBaseMessage();
            JSONObject content = new JSONObject();
            content.put("type", "UNBINDSAMV");
            content.put("", bindId);
            jObject.put("msg", content);
            sendJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the type and bind id to the given object itself and sends it, so a saved preReadMsg
     * already carries these keys and resending it writes the same values again.
     */
    protected void clientPreRead(JSONObject msg) {
        try {
            JSONObject jObject = buildBaseMessage();
            msg.put("type", "PREREAD");
            msg.put("", samvBindId);
            jObject.put("msg", msg);
            sendJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one Base64 reader frame as a data message to the bound SAMV.
     */
    private void sendDataFrame(String data) {
        try {
            JSONObject jObject = buildBaseMessage();
            JSONObject content = new JSONObject();
            content.put("type", "");
            content.put("", samvBindId);
            content.put("data", data);
            jObject.put("msg", content);
            sendJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches server text by cmd. A message that does not parse, or has no cmd, is logged and
     * dropped.
     */
    void handleServerMessage(String data) {
        try {
            JSONObject jObject = new JSONObject(data);
            String cmd = jObject.getString("cmd");
            if ("PING".equals(cmd)) {
                sendPong();
            } else if ("RESP_LOGIN".equals(cmd)) {
                // Login result: the session token is stored, a missing resultCode becomes
                // KT8000_LoginCMSError, and the waiting init is released.
                sessionToken = CommonUtil.GetJsonStringValue(jObject, "sessionToken");
                resultCode =
                        CommonUtil.GetJsonIntValue(jObject, "resultCode", CardCode.KT8000_LoginCMSError);
                cancelLatch();
            } else if ("RESP_GETSAMVSERVER".equals(cmd)) {
                // With a device token, the read moves on to binding a SAMV. Without one, the read
                // ends with the server's code, or KT8000_ClaimRemoteSAMVError when the code is
                // absent.
                deviceToken = CommonUtil.GetJsonStringValue(jObject, "deviceToken");
                deviceMac = CommonUtil.GetJsonStringValue(jObject, "deviceMac");
                if (!TextUtils.isEmpty(deviceToken)) {
                    // 随机数
                    seed = (int) (Math.random() * 10);
                    sendBindSamv(sessionToken);
                } else {
                    returnData(
                            new IDCardItem(
                                    CommonUtil.GetJsonIntValue(
                                            jObject, "resultCode", CardCode.KT8000_ClaimRemoteSAMVError)));
                }
            } else if ("RESP_READRESULT".equals(cmd)) {
                // The tokens are cleared before the result extras are applied, so the next read
                // must request a new terminal; the extras are added only to a successful card.
                this.deviceToken = null;
                this.deviceMac = null;
                String uuid = CommonUtil.GetJsonStringValue(jObject, "uuid");
                String signature = CommonUtil.GetJsonStringValue(jObject, "nfcSignature");
                String timeTag = CommonUtil.GetJsonStringValue(jObject, "timeTag");
                if (retIDCard != null && retIDCard.retCode == 1) {
                    retIDCard.dn = cardDn;
                    retIDCard.uuid = uuid;
                    retIDCard.nfcSignature = signature;
                    retIDCard.timeTag = timeTag;
                }
                LogUtils.i("resp_readresult");
                cancelLatch();
            } else if ("RESP_MESSAGE".equals(cmd)) {
                // 无需处理
            } else if ("SEND_MESSAGE".equals(cmd)) {
                // Relayed messages carry their payload in msg, and its type selects the action.
                JSONObject content = jObject.getJSONObject("msg");
                String type = CommonUtil.GetJsonStringValue(content, "type");
                if ("BINDSAMV".equals(type)) {
                    samvBindId = CommonUtil.GetJsonLongValue(content, "", 0L);
                    // A nonzero bind id resets the read state and starts the first attempt; 0 ends
                    // the read with a claim error.
                    if (samvBindId != 0) {
                        // 一旦绑定了SAMV终端之后就可以开始读卡模块的动作了
                        number = (int) (Math.random() * 23);
                        resetReadState();
                        startRead();
                    } else {
                        returnData(
                                new IDCardItem(
                                        CommonUtil.GetJsonIntValue(
                                                jObject, "resultCode", CardCode.KT8000_ClaimRemoteSAMVError)));
                    }
                } else if ("UNBINDSAMV".equals(type)) {
                    // Marks the SAMV as unbound, so disconnect and notifyResult will not send a
                    // second unbind.
                    LogUtils.i("resp_unbind");
                    samvBindId = 0;
                } else if ("".equals(type)) {
                    // Data frames carry Base64 text that is decoded and passed to onFrameReceived;
                    // an empty data field is ignored.
                    String frame = CommonUtil.GetJsonStringValue(content, "data");
                    if (!TextUtils.isEmpty(frame)) {
                        onFrameReceived(Base64.decode(frame));
                    }
                } else if ("PREREAD".equals(type)) {
                    // Starts a retry that was deferred while a relay was running, once the relay
                    // has finished.
                    if (!flag && retError) {
                        startRead();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per bound read, before the first attempt: it reports preExcute, zeroes progress,
     * marks the read busy, and clears retries, the saved batch and the DN.
     */
    private void resetReadState() {
        notifyPreExecute();
        progress = 0;
        readFlag = true;
        retryCount = 0;
        preReadMsg = null;
        cardDn = null;
    }

    protected void setReadTypeFlag(boolean readTypeFlag) {
        this.readTypeFlag = readTypeFlag;
    }

    private void clearLastFrame() {
        lastFrame = null;
    }

    /**
     * Per-attempt reset. Only the first attempt goes through search or select; a retry, with
     * retryCount above 0, goes straight to the read phase.
     */
    private void startRead() {
        LogUtils.i("begin read card");
        retError = false;
        flag = false;
        clearLastFrame();
        bytesReceived = 0;
        if (retryCount == 0) {
            if (readTypeFlag) {
                startSearchPhase();
            } else {
                startSelectPhase();
            }
        } else {
            startReadPhase();
        }
    }

    /**
     * Phase 1 sends the antenna command; the reader's reply moves handleDataWithCB on to select.
     */
    private void startSearchPhase() {
        phase = 1;
        step = 1;
        sendCommand(antennaCmd);
    }

    /**
     * Phase 2 sends the select command. When select is the first phase, a ReadTimeoutTask is
     * posted and is removed by handleDataWithCB once a select reply arrives.
     */
    private void startSelectPhase() {
        phase = 2;
        step = 2;
        if (!readTypeFlag) {
            // 设置超时
            timeoutTask = new ReadTimeoutTask(this);
            // The timeout is 1500 ms, or 2500 ms for OTG and serial clients.
            long timeDelay = 1500L;
            if (parentClient instanceof OtgReadClient || parentClient instanceof SerialReadClient) {
                timeDelay = 2500L;
            }
            handler.postDelayed(timeoutTask, timeDelay);
        }
        sendCommand(selectCmd);
    }

    /**
     * Phase 3 starts a new batch and timestamp. Without a saved batch it opens at step 3; with one
     * it resumes at step 5 by resending the batch and pendingCmd.
     */
    private void startReadPhase() {
        phase = 3;
        recordedData = new JSONObject();
        startTime = System.currentTimeMillis();
        if (preReadMsg == null) {
            step = 3;
            sendCommand(cmd_open);
        } else {
            step = 5;
            clientPreRead(preReadMsg);
            sendMsg(pendingCmd);
        }
    }

    /**
     * BtReadClient receives the command as it is; other transports receive it wrapped by
     * getCommandB.
     */
    private void sendCommand(byte[] command) {
        if (parentClient instanceof BtReadClient) {
            doInBackground(command);
        } else {
            doInBackground(getCommandB(command));
        }
    }

    // 处理服务器转发回来的数据帧
    private synchronized void onFrameReceived(byte[] frame) {
        // Bytes 5 and 6 of the 7-byte head give the data length, high byte first; for example 0x01
        // 0x02 selects 258 bytes starting at offset 7, and copyOfRange pads with zeros if the
        // frame is shorter.
        byte[] head = Arrays.copyOf(frame, 7);
        byte[] data = Arrays.copyOfRange(frame, 7, 7 + (head[5] & 0xFF) * 256 + (head[6] & 0xFF));
        LogUtils.i(ByteUtils.formatData(data));
        // A frame whose data equals the previous frame's data is dropped, so a repeated delivery
        // is not handled twice.
        if (Arrays.equals(lastFrame, data)) {
            return;
        }
        lastFrame = data;
        byte[] header = Arrays.copyOfRange(frame, 0, 5);
        // A frames carry a final reader result for readResult; B frames carry a command for the
        // reader.
        if (Arrays.equals(header, A)) {
            readResult(0, data);
        } else if (Arrays.equals(header, B)) {
            // The last data byte is removed before forwarding, and the byte at index 1 is the tag
            // that is checked.
            byte[] frameData = new byte[data.length - 1];
            System.arraycopy(data, 0, frameData, 0, frameData.length);

            try {


                // Only one frame is forwarded at a time: flag stays set until handleDataWithCB
                // clears it at the end of the exchange, and only tags respTag1 or respTag3 start
                // one.
                if (!flag) {
                    byte tag = frameData[1];
                    if (respTag1 == tag || respTag3 == tag) {
                        startTime = System.currentTimeMillis();
                        flag = true;
                        sendCommand(frameData);
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Marks which local command (1 search, 2 select, 3 read) is waiting, so handleDataWithCA can
     * route a reply that has no recognised command head.
     */
    private int commandFlag;
    /**
     * Bytes seen in the current attempt, used for progress; startRead resets it to 0.
     */
    private int bytesReceived;
    private final byte[] cmdSearchIdCard = {(byte) 0x20, 0x01};
    private final byte[] cmdSelectIdCard = {(byte) 0x20, 0x02};
    // 查找 选择
    private byte[] searchResult;
    private byte[] selectResult;

    /**
     * Only frames whose first five head bytes match B are processed: head and data are joined into
     * the full frame, the last data byte is removed, and both go to handleDataWithCB. Anything
     * else returns 0. head must hold at least 5 bytes.
     */
    public synchronized int handleData(byte[] head, byte[] data) {
        byte[] bHead = new byte[5];
        System.arraycopy(head, 0, bHead, 0, bHead.length);
        LogUtils.i("" + ByteUtils.formatData(data));
        if (Arrays.equals(B, bHead)) {
            ByteArrayBuffer tmpCmdBuffer = new ByteArrayBuffer(head.length + data.length);
            tmpCmdBuffer.append(head, 0, head.length);
            tmpCmdBuffer.append(data, 0, data.length);
            byte[] cmdArr = tmpCmdBuffer.toByteArray();
            byte[] stripCmd = Arrays.copyOf(data, data.length - 1);
            return handleDataWithCB(cmdArr, stripCmd);
        }
        return 0;
    }

    /**
     * 处理读卡器透传的数据
     *
     * @param cmdArr
     * @param b
     * @return 当前步骤序号
     */
    public int handleDataWithCB(byte[] cmdArr, byte[] b) {
        // A null frame means the reader link produced nothing: flag is cleared, and a serial
        // client still in search or select reports an empty result. The method returns -1.
        if (cmdArr == null) {
            flag = false;
            if (phase < 3 && parentClient instanceof SerialReadClient) {
                byte[] frame = new byte[]{};
                readResult(0, frame);
            }
            return -1;
        }
        // A null payload, or a two-byte payload starting with 0xFF, ends the read with code 0x80
        // and returns 44, the final step index.
        if (b == null || (b.length == 2 && b[0] == (byte) 0xFF)) {
            readResult(0x80, null);
            return nCmdArr.length + 7;
        }
        // Search and select replies are not relayed: phase 1 moves to select, and phase 2 cancels
        // the select timeout and starts the read phase.
        if (phase == 1) {
            LogUtils.i("search card " + ByteUtils.formatData(cmdArr));
            startSelectPhase();
            return step - 1;
        } else if (phase == 2 || step == 2) {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            LogUtils.i("select card " + ByteUtils.formatData(cmdArr));
            startReadPhase();
            return step - 1;
        }
        // From here on the phase is read, and every reply is stored under its step number before
        // step advances.
        try {
            recordedData.put(String.valueOf(step), Base64.encodeBytes(cmdArr));
            // Steps 4, 16, 30 and 44 send the collected batch as a pre-read and start a new batch.
            if (step == 4 || step == 16 || step == 30 || step == 44) {
                clientPreRead(recordedData);
                if (step == 4) {
                    // At step 4 the first 16 bytes become the DN in hex, but only when the payload
                    // is longer than 16 bytes. The batch is kept as preReadMsg so that retries can
                    // resume from it.
                    if (b.length > 16) {
                        cardDn = ByteUtils.byteToHexString(Arrays.copyOf(b, 16));
                    }
                    sendMsg(pendingCmd);
                    preReadMsg = recordedData;
                }
                recordedData = new JSONObject();
            } else if (step == 5 || step == 6) {
                sendMsg(cmdArr);
            } else if (step == 7 && !Arrays.equals(cmd_correct, b)) {
                recordedData = new JSONObject();
                sendMsg(cmdArr);
            } else if (step == 31 && Arrays.equals(cmdArr, new byte[]{})) {
                step = nCmdArr.length + 7;
            } else if (step == 32 && b.length == 83 && Arrays.equals(new byte[]{}, Arrays.copyOf(b, 5))) {
                step = nCmdArr.length + 7;
            }
            step = step + 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (b != null) {
            bytesReceived += b.length;
        }
        // Progress is updated every third step, using 2200 bytes as 100 percent; for example, 1100
        // bytes received gives 50.
        if (step % 3 == 0) {
            updateProgress(100 * bytesReceived / 2200);
        }

        // The relay ends at step 7, beyond 44, or at step 8 with a reply that is not cmd_correct;
        // flag is cleared so onFrameReceived accepts frames again, and a deferred retry starts
        // now.
        if (step == 7 || step > nCmdArr.length + 7 || (step == 8 && !Arrays.equals(cmd_correct, b))) {
            flag = false;
            if (retError) {
                startRead();
            }
        }
        return step - 1;
    }

    /**
     * @return 查找卡片结果码
     */
    protected int searchIDCardWithoutNet() {
        // Local search without the server: the wait is 1200 ms for OTG and 3 s otherwise. No reply
        // gives KT8000_Timeout, and a reply gives its status byte as 0..255. commandFlag is reset
        // after the wait so that a late reply is not routed here.
        commandFlag = 1;
        searchResult = null;
        doInBackground(getCommandA(cmdSearchIdCard));
        if (parentClient instanceof OtgReadClient) {
            launchLatch(1200, TimeUnit.MILLISECONDS);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, searchResult)) {
            return 0;
        }
        return searchResult == null ? CardCode.KT8000_Timeout : searchResult[2] & 0xFF;
    }

    protected int selectIDCardWithoutNet() {
        // Same pattern as search, with a 1 s wait for OTG and 3 s otherwise.
        commandFlag = 2;
        selectResult = null;
        doInBackground(getCommandA(cmdSelectIdCard));
        if (parentClient instanceof OtgReadClient) {
            launchLatch(1);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[]{}, selectResult)) {
            return 0;
        }
        return selectResult == null ? CardCode.KT8000_Timeout : selectResult[2] & 0xFF;
    }

    protected int readIDCardWithoutNet() {
        // retIDCard is preset to a timeout card, so its code is returned if no reply arrives
        // within 2 s (OTG) or 5 s. A reply may arrive under the cmd_read_with_fp head or through
        // the commandFlag 3 branch of handleDataWithCA.
        commandFlag = 3;
        retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
        doInBackground(getCommandA(cmd_read_with_fp));
        if (parentClient instanceof OtgReadClient) {
            launchLatch(2);
        } else {
            launchLatch(5);
        }
        commandFlag = 0;
        return retIDCard.retCode;
    }

    /**
     * Writes a complete frame to the reader over the subclass's transport.
     */
    protected abstract void doInBackground(byte[] data);

    /**
     * A reader reply counts toward progress and is then relayed to the server as a data frame;
     * null is logged and ignored.
     */
    protected synchronized void onPostExecute(byte[] result) {
        if (result == null) {
            LogUtils.w("");
            return;
        }
        reportBytes(result);
        sendMsg(result);
    }

    /**
     * Counts bytes toward progress with 2115 as the total; for example, 1000 bytes gives 47.
     */
    private synchronized void reportBytes(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        bytesReceived = bytesReceived + bytes.length;
        int total = 2115;
        int rate = 100 * bytesReceived / total;
        advanceProgress(rate);
    }

    /**
     * Frame layout: B, a two-byte length equal to the command length plus one (the trailing check
     * byte), the command, and an XOR of every byte from index 5 to the end.
     */
    protected synchronized byte[] getCommandB(byte[] command) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(10);
        buffer.append(B, 0, B.length);
        byte[] data = getBytes(command.length + 1);
        buffer.append(data, 0, data.length);
        buffer.append(command, 0, command.length);
        byte[] bs = buffer.toByteArray();
        byte xor = 0x00;
        for (int i = 5; i < bs.length; i++) {
            xor = (byte) (xor ^ bs[i]);
        }
        // Tail
        buffer = new ByteArrayBuffer((bs.length + 1));
        buffer.append(bs, 0, bs.length);
        buffer.append(xor);
        return buffer.toByteArray();
    }

    /**
     * Wraps the command with the fixed key byte 0x69.
     */
    protected synchronized byte[] getCommandA(byte[] command) {
        return getCommandA_pre(command, (byte) 0x69);
    }

    /**
     * Layout: A_pre, the key byte, a two-byte length equal to command length plus one, the
     * command, then an XOR check byte computed from index 5 to the end.
     */
    protected synchronized byte[] getCommandA_pre(byte[] command, byte key) {
        ByteArrayBuffer buffer = new ByteArrayBuffer(10);
        buffer.append(A_pre, 0, A_pre.length);
        buffer.append(key);
        byte[] data = getBytes(command.length + 1);
        buffer.append(data, 0, data.length);
        buffer.append(command, 0, command.length);
        byte[] bs = buffer.toByteArray();
        byte xor = 0x00;
        for (int i = 5; i < bs.length; i++) {
            xor = (byte) (xor ^ bs[i]);
        }
        // Tail
        buffer = new ByteArrayBuffer((bs.length + 1));
        buffer.append(bs, 0, bs.length);
        buffer.append(xor);
        return buffer.toByteArray();
    }

    /**
     * Layout: 0xA5 0xA5, sequence byte, command, a two-byte length equal to the full frame size (7
     * plus data), data, and an XOR of everything after the two 0xA5 bytes. For example, sequence
     * 3, command 0x10 and no data gives A5 A5 03 10 00 07 14.
     */
    protected synchronized byte[] getCommandA5A5(byte cmd, byte[] data) {
        int cmdLen = data != null ? data.length : 0;
        ByteArrayBuffer buffer = new ByteArrayBuffer(10);
        buffer.append((byte) 0xA5);
        buffer.append((byte) 0xA5);
        // The sequence number increases on every call and wraps to a single byte when cast.
        buffer.append((byte) number++);
        buffer.append(cmd);
        byte[] length = getBytes(7 + cmdLen);
        buffer.append(length, 0, length.length);
        if (cmdLen > 0) {
            buffer.append(data, 0, data.length);
        }
        byte xor = 0x00;
        for (int i = 2; i < buffer.length(); i++) {
            xor = (byte) (xor ^ buffer.byteAt(i));
        }
        buffer.append(xor);
        return buffer.toByteArray();
    }

    // 将int数值转换为两个字节的byte数组（高位在前，低位在后）
    protected byte[] getBytes(int value) {
        // For example, 300 becomes 0x01 0x2C; bits above 16 are dropped.
        byte[] src = new byte[2];
        src[0] = (byte) ((value >> 8) & 0xFF);
        src[1] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * All reader-to-server traffic leaves as a Base64 data frame to the bound SAMV.
     */
    protected synchronized void sendMsg(byte[] sData) {
        // 这里封装下json
        sendDataFrame(Base64.encodeBytes(sData));
    }

    protected final byte[] cmd_correct = {};
    public final byte[] A = {};
    public final byte[] B = {};
    public final byte[] C = {};
    public final byte[] D = {};
    protected final byte[] DM = {};
    public final byte[] head_unicom = {
            (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55, (byte) 0x55
    };
    public final byte[] A_pre = {};
    /**
     * Tags at index 1 of a relayed frame that let onFrameReceived forward it to the reader.
     */
    private byte respTag1 = (byte) 0x88;
    private byte respTag2 = (byte) 0x84;
    private byte respTag3 = (byte) 0x82;
    protected final byte[] cmd_wakeup = {};
    protected final int wakeup_time = 1000;
    protected byte[] cmd_open = {};
    protected final byte[] cmd_i2c_writecrypt = {(byte) 0x11, (byte) 0x00};
    protected final byte[] cmd_i2c_readcrypt = {(byte) 0x12, (byte) 0x00};
    protected byte[] cmd_read_iccid = {(byte) 0x08, (byte) 0x01};
    protected byte[] cmd_read_health_no = {(byte) 0x08, (byte) 0x20};
    protected byte[] cmd_read_imsi = {(byte) 0x08, (byte) 0x61};
    protected byte[] cmd_write_imsi = {(byte) 0x08, (byte) 0x62};
    protected byte[] cmd_write_smsc = {(byte) 0x08, (byte) 0x63};
    protected byte[] cmd_read_smsc = {(byte) 0x08, (byte) 0x64};
    protected byte[] cmd_read_dinfo = {(byte) 0x09, (byte) 0x01};
    protected byte[] cmd_close_ble = {(byte) 0x09, (byte) 0x05};
    protected byte[] cmd_device_sleep = {(byte) 0x09, (byte) 0x07};
    protected byte[] cmd_update = {(byte) 0x05, (byte) 0x01};
    protected byte[] cmd_read_samno = {(byte) 0x12, (byte) 0xFF};
    protected byte[] cmd_read_chipnumber = {(byte) 0x07, (byte) 0x06};
    protected byte[] cmd_read_s1 = {(byte) 0x07, (byte) 0x10};
    protected byte[] cmd_read_h1 = {(byte) 0x07, (byte) 0x11};
    protected byte[] cmd_read_c1 = {(byte) 0x07, (byte) 0x22};
    protected byte[] cmd_read_with_fp_test = {(byte) 0x30, (byte) 0x33};
    protected byte[] cmd_read_with_fp = {(byte) 0x30, (byte) 0x10};
    protected byte[] cmd_apdu = {(byte) 0x08, (byte) 0x10};
    protected byte[] cmd_power_on = {(byte) 0x08, (byte) 0x02};
    protected byte[] cmd_power_off = {(byte) 0x08, (byte) 0x03};
    protected byte[] cmd_fp_power = {(byte) 0x09, (byte) 0x0A};
    protected byte[] cmd_lost_pack = {(byte) 0x09, (byte) 0x12};

    protected byte[] cmd_read_dn_8002 = {(byte) 0x06, (byte) 0x05};
    protected byte[] cmd_read_dn = {(byte) 0x06, (byte) 0x01};

    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);

    /**
     * Select timeout posted on the read_card handler; it is null when none is pending.
     */
    Runnable timeoutTask;

    /**
     * Command sent after the step 4 batch, and again when a retry resumes from preReadMsg.
     */
    private byte[] pendingCmd = {};
    private byte[] antennaCmd = {};
    private byte[] selectCmd = {};

    // 读取iccid
    private String iccidResult = null;
    private byte[] apduResult;
    private int powerOnResult;
    private int powerOffResult;
    private byte[] dnResult;

    protected byte[] deviceInfoData = null;

    private int imsiReadResult = 0xffff;
    private byte[] imsiData = null;
    private int imsiWriteResult = 0xffff;
    private int smscWriteResult = 0xffff;
    private byte[] smscReadFrame;

    protected DeviceInfo mDeviceInfo;

    /**
     * Runs cmd_apdu followed by the APDU and waits up to 10 s. A one-byte reply is an error
     * status, returned as a signed byte (0x91 gives -111). A longer reply is copied into response,
     * which must be large enough, its length goes into responseLen[0], and the result is 0. With
     * no reply the result is KT8000_Timeout.
     */
    public int sendApduCommand(byte[] apdu, byte[] response, short[] responseLen) {
        LogUtils.i("sendApduCommand begin");
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        if (apdu == null || response == null || responseLen == null) {
            return -1;
        }
        // readFlag is set without first checking it, so this method also runs when cardPowerOn has
        // just cleared it.
        readFlag = true;
        byte result = CardCode.KT8000_Timeout;
        byte[] command = new byte[apdu.length + cmd_apdu.length];
        System.arraycopy(cmd_apdu, 0, command, 0, cmd_apdu.length);
        System.arraycopy(apdu, 0, command, cmd_apdu.length, apdu.length);
        apduResult = null;
        doInBackground(getCommandA(command));
        launchLatch(10);
        readFlag = false;
        if (apduResult != null) {
            if (apduResult.length == 1) {
                result = apduResult[0];
            } else {
                System.arraycopy(apduResult, 0, response, 0, apduResult.length);
                System.arraycopy(new short[]{(short) apduResult.length}, 0, responseLen, 0, 1);
                result = 0;
            }
        }
        LogUtils.i("sendApduCommand end " + result);
        return result;
    }

    /**
     * Sends three fixed APDUs, each only if the previous one returned 0, then copies the first 10
     * bytes of the last reply from apduResult into sn.
     */
    protected int getCardSN(byte[] sn, short[] snLen) {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        if (sn == null || snLen == null) {
            return -1;
        }
        byte[] apdu1 = {};
        byte[] apdu2 = {};
        byte[] apdu3 = {};
        byte[] response = new byte[100];
        short[] responseLen = new short[1];
        int result = sendApduCommand(apdu1, response, responseLen);
        if (result == 0) {
            result = sendApduCommand(apdu2, response, responseLen);
        }
        if (result == 0) {
            result = sendApduCommand(apdu3, response, responseLen);
        }
        if (result == 0) {
            System.arraycopy(apduResult, 0, sn, 0, 10);
            System.arraycopy(new short[]{10}, 0, snLen, 0, 1);
        }
        return result;
    }

    /**
     * Same three-step APDU sequence as getCardSN; the first 10 bytes of the final reply go into
     * iccid.
     */
    protected int getICCIDData(byte[] iccid, short[] iccidLen) {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        if (iccid == null || iccidLen == null) {
            return -1;
        }
        byte[] apdu1 = {};
        byte[] apdu2 = {};
        byte[] apdu3 = {};
        byte[] response = new byte[100];
        short[] responseLen = new short[1];
        int result = sendApduCommand(apdu1, response, responseLen);
        if (result == 0) {
            result = sendApduCommand(apdu2, response, responseLen);
        }
        if (result == 0) {
            result = sendApduCommand(apdu3, response, responseLen);
        }
        if (result == 0) {
            System.arraycopy(apduResult, 0, iccid, 0, 10);
            System.arraycopy(new short[]{10}, 0, iccidLen, 0, 1);
        }
        return result;
    }

    /**
     * Refuses to start while busy, sends power-on and waits 5 s (10 s for OTG). It then sends an
     * APDU and returns that APDU's result, not powerOnResult.
     */
    public int cardPowerOn() {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }
        readFlag = true;
        powerOnResult = CardCode.KT8000_Timeout;
        byte[] commandA = getCommandA(cmd_power_on);
        LogUtils.i(ByteUtils.formatData(commandA, 100));
        doInBackground(commandA);
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        int result = sendApduCommand(new byte[]{}, new byte[64], new short[1]);
        LogUtils.i("" + result);
        return result;
    }

    /**
     * Returns powerOffResult, which stays KT8000_Timeout if no reply arrives in 5 s (10 s for
     * OTG).
     */
    public int cardPowerOff() {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        if (readFlag) {
            return CardCode.KT8000_READ_UNFINISHED;
        }
        readFlag = true;
        powerOffResult = CardCode.KT8000_Timeout;
        byte[] commandA = getCommandA(cmd_power_off);
        LogUtils.i(ByteUtils.formatData(commandA, 100));
        doInBackground(commandA);
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        return powerOffResult;
    }

    /**
     * There is no busy check here. The wait is 2 s (5 s for OTG); a one-byte reply is returned as
     * its status, a longer reply as 0, and no reply as KT8000_Timeout.
     */
    public int searchCardByDn() {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        dnResult = null;
        byte result = CardCode.KT8000_Timeout;
        doInBackground(getCommandA(cmd_read_dn_8002));
        int launchLatchSec = 2;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 5;
        }
        launchLatch(launchLatchSec);
        if (dnResult != null) {
            if (dnResult.length == 1) {
                result = dnResult[0];
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns the DN bytes from index 4 of the reply; any failure comes back as a one-byte array
     * holding the code cut to a byte.
     */
    public byte[] getDnCode() {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return new byte[]{(byte) checkResult};
        }
        dnResult = null;
        int result = CardCode.KT8000_Timeout;
        doInBackground(getCommandA(cmd_read_dn));
        int launchLatchSec = 2;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 5;
        }
        launchLatch(launchLatchSec);
        if (dnResult != null) {
            return dnResult;
        }
        return new byte[]{(byte) result};
    }

    /**
     * Results are strings: the check code as text, "208" when busy, "2" when no reply arrives,
     * otherwise the ICCID text or the decimal status byte set by handleDataWithCA.
     */
    public String readICCID() {
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return String.valueOf(checkResult);
        }
        iccidResult = "2";
        if (readFlag) {
            iccidResult = "208";
            return iccidResult;
        }
        readFlag = true;
        doInBackground(getCommandA(cmd_read_iccid));
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        return iccidResult;
    }

    /**
     * Turns up to 9 bytes into 18 ASCII digits, low nibble first; 0x21 becomes "12" and 0xFF
     * becomes "FF".
     */
    private byte[] toAsciiHex(byte[] bytes) {
        byte[] ascii = new byte[18];
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xFF) {
                ascii[i * 2] = 0x46;
                ascii[i * 2 + 1] = 0x46;
            } else {
                ascii[i * 2 + 1] = (byte) ((bytes[i] + 256) % 256 / 16 + 0x30);
                ascii[i * 2] = (byte) ((bytes[i] + 256) % 256 % 16 + 0x30);
            }
        }
        return ascii;
    }

    /**
     * 读取IMSI
     *
     * @param type       读取类型，0x03 时同时读取第二个IMSI
     * @param hasData    hasData[0] 为 1 表示有数据，0 表示没有数据
     * @param firstImsi  第一个IMSI
     * @param firstLen   第一个IMSI的长度
     * @param secondImsi 第二个IMSI
     * @param secondLen  第二个IMSI的长度
     * @return 结果码
     */
    public int ReadIMSI(byte type, byte[] hasData, byte[] firstImsi, byte[] firstLen, byte[] secondImsi,
                        byte[] secondLen) {
        // Reads one IMSI record, or two when type is 0x03. It returns 1 after a reply has been
        // decoded; a failure code or timeout is returned as imsiReadResult.
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        imsiReadResult = CardCode.KT8000_Timeout;
        imsiData = null;

        if (readFlag) {
            // 读卡忙
            imsiReadResult = CardCode.KT8000_READ_UNFINISHED;
            return imsiReadResult;
        }
        readFlag = true;
        byte[] cmdRead = new byte[3];
        System.arraycopy(cmd_read_imsi, 0, cmdRead, 0, cmd_read_imsi.length);
        cmdRead[2] = type;
        doInBackground(getCommandA(cmdRead));
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        if (imsiData == null) {
            return imsiReadResult;
        }
        // A reply made only of 0xFF bytes means no IMSI is stored: hasData[0] becomes 0 and 1 is
        // returned. Otherwise hasData[0] becomes 1.
        for (int i = 0; i < imsiData.length; i++) {
            if (imsiData[i] != (byte) 0xFF) {
                hasData[0] = 0x01;
                break;
            } else if (i == imsiData.length - 1) {
                hasData[0] = 0x00;
                return 1;
            }
        }
        // Bytes 0..8 become 18 digits, and the first 3 are skipped, leaving the 15 IMSI digits
        // that are copied into firstImsi.
        byte[] oneImsi = new byte[9];
        System.arraycopy(imsiData, 0, oneImsi, 0, 9);
        byte[] imsiASCIIBytes = toAsciiHex(oneImsi);
        //长度15个字节
        firstLen[0] = 0x0F;
        System.arraycopy(imsiASCIIBytes, 3, firstImsi, 0, firstImsi.length);
        if (type == 0x03) {

            // The second IMSI is read from bytes 9..17 in the same way.
            System.arraycopy(imsiData, 9, oneImsi, 0, 9);
            imsiASCIIBytes = toAsciiHex(oneImsi);
            secondLen[0] = 0x0F;
            System.arraycopy(imsiASCIIBytes, 3, secondImsi, 0, secondImsi.length);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    //从ascii转换为字节数组
    private byte[] digitsToBytes(byte[] imsi) {
        // Turns ASCII digits into their values, '0'..'9' becoming 0..9.
        byte[] result = new byte[imsi.length];
        for (int i = 0; i < imsi.length; i++) {
            result[i] = (byte) (imsi[i] - 0x30);
        }
        return result;
    }

    /**
     * Inverse of the ReadIMSI decoding: the nibbles 8, 0, 9 are placed before 15 digits and packed
     * low nibble first into 9 bytes. src needs at least 15 digits.
     */
    private byte[] packImsi(byte[] src) {
        byte[] digits = digitsToBytes(src);

        byte[] nibbles = new byte[18];
        nibbles[0] = 0x08;
        nibbles[1] = 0x00;
        nibbles[2] = 0x09;
        System.arraycopy(digits, 0, nibbles, 3, 15);

        byte[] packed = new byte[9];
        for (int i = 0; i < packed.length; i++) {
            // For example, nibbles 8 and 0 give 0x08, and nibble 9 followed by digit d gives
            // d*16+9.
            packed[i] = (byte) ((nibbles[i * 2 + 1]) * 16 + nibbles[i * 2]);
        }
        return packed;
    }

    /**
     * 写入IMSI
     *
     * @param imsi  第一个IMSI
     * @param imsi2 第二个IMSI，可为null
     * @return 结果码
     */
    public int WriteIMSI(byte[] imsi, byte[] imsi2) {
        // Sends one packed IMSI (9 bytes) or two (18 bytes) after cmd_write_imsi, returns 1 on
        // success, and sleeps 500 ms after the wait.
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        imsiWriteResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            // 读卡忙
            imsiWriteResult = CardCode.KT8000_READ_UNFINISHED;
            return imsiWriteResult;
        }
        readFlag = true;
        byte[] first = packImsi(imsi);
        byte[] data;
        if (imsi2 != null) {
            byte[] second = packImsi(imsi2);
            data = new byte[first.length + second.length];
            System.arraycopy(first, 0, data, 0, first.length);
            System.arraycopy(second, 0, data, first.length, second.length);
        } else {
            data = new byte[first.length];
            System.arraycopy(first, 0, data, 0, first.length);
        }
        byte[] command = new byte[2 + data.length];
        System.arraycopy(cmd_write_imsi, 0, command, 0, 2);
        System.arraycopy(data, 0, command, 2, data.length);
        doInBackground(getCommandA(command));

        // 写IMSI
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return imsiWriteResult;
    }

    //两个数字放一个字节里面
    private static byte[] packBcd(byte[] src) {
        // Packs 12 ASCII digits into 6 bytes, two per byte with the first digit in the high
        // nibble. The last byte is 0xF0 plus the digit at index 11, and index 10 does not go into
        // it.
        byte[] result = new byte[6];
        for (int i = 0; i < result.length; i++) {
            if (i != result.length - 1) {
                result[i] = (byte) ((src[i * 2] - 0x30) * 16 + (src[i * 2 + 1] - 0x30));
            } else {
                result[i] = (byte) (0xF0 + (src[i * 2 + 1] - 0x30));
            }
        }
        return result;
    }

    //一个字节拆成两个数字
    private static byte[] unpackBcd(byte[] src) {
        // Unpacks up to 6 bytes into 12 digit values, low nibble first, so 0x21 gives 1 then 2.
        byte[] result = new byte[12];
        for (int i = 0; i < src.length; i++) {
            result[i * 2] = (byte) (src[i] & 0x0F);
            result[i * 2 + 1] = (byte) ((src[i] & 0xF0) >> 4);
        }
        return result;
    }


    /**
     * 写SMSC号码
     *
     * @param num
     * @return
     */
    public int WriteSMSC(String num, byte flag) {
        // The UTF-8 digits are swapped in pairs before packing, so that after packBcd each byte
        // holds the first digit in its low nibble: "12" is swapped to "21" and packed as 0x21. The
        // packed bytes are written at offset 4 of the payload behind cmd_write_smsc.
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult;
        }
        smscWriteResult = CardCode.KT8000_Timeout;
        if (readFlag) {
            smscWriteResult = CardCode.KT8000_READ_UNFINISHED;
            return smscWriteResult;
        }
        readFlag = true;
        num = num + "";
        try {
            byte[] apduData = num.getBytes("UTF-8");
            byte[] asciiByte = new byte[apduData.length];
            // The swap works in pairs and reads index i+1, so the digit string needs an even
            // length.
            for (int i = 0; i < apduData.length; i += 2) {
                asciiByte[i] = apduData[i + 1];
                asciiByte[i + 1] = apduData[i];
            }
            byte[] packBytes = packBcd(asciiByte);
            byte[] imsiNumData = {};
            byte cnt = 6;
            System.arraycopy(packBytes, 0, imsiNumData, 4, cnt);
            byte[] command = new byte[2 + imsiNumData.length];
            System.arraycopy(cmd_write_smsc, 0, command, 0, 2);
            System.arraycopy(imsiNumData, 0, command, 2, imsiNumData.length);
            doInBackground(getCommandA(command));
            // 写sdsc
            int launchLatchSec = 5;

            if (parentClient instanceof OtgReadClient) {
                launchLatchSec = 10;
            }
            launchLatch(launchLatchSec);
            readFlag = false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // The 500 ms pause runs even when the wait ended by timeout.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return smscWriteResult;
    }

    /**
     * 读取SMSC的数字
     * 0x90 表示成功
     *
     * @return
     */
    public String readSMSC() {
        // Returns "208" when busy and "2" when no reply arrives. On status 0x90, bytes 6..11
        // unpack to 12 digits, of which the last is dropped to give 11. Any other status is
        // returned as a signed decimal, 0x91 giving "-111".
        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            return checkResult + "";
        }
        String smsc = "2";
        if (readFlag) {
            return "208";
        }

        readFlag = true;
        smscReadFrame = null;

        doInBackground(getCommandA(cmd_read_smsc));
        // 读sdsc
        int launchLatchSec = 5;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 10;
        }
        launchLatch(launchLatchSec);
        readFlag = false;
        LogUtils.i("readSMSC readSMSCResult" + ByteUtils.formatData(smscReadFrame, 100));
        if (smscReadFrame == null) {
            return smsc;
        }
        if (smscReadFrame[2] == (byte) 0x90) {
            try {
                byte[] imsiNumData = new byte[6];
                System.arraycopy(smscReadFrame, 6, imsiNumData, 0, imsiNumData.length);
                byte[] packBytes = unpackBcd(imsiNumData);
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < packBytes.length - 1; i++) {
                    builder.append(packBytes[i]);
                }
                smsc = builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            smsc = smscReadFrame[2] + "";
        }
        return smsc;
    }


    /**
     * 读取设备的信息
     *
     * @return 设备信息
     */
    public DeviceInfo getDeviceInfo() {

        // The device type byte is 1 for com.cyrelio.sdk.bt.BtReadClient, 3 for OTG, 4 for serial
        // and 5 for any other client.
        mDeviceInfo = new DeviceInfo(parentClient instanceof com.cyrelio.sdk.bt.BtReadClient ? (byte) 1
                : parentClient instanceof OtgReadClient ? (byte) 3
                : parentClient instanceof SerialReadClient ? (byte) 4 : (byte) 5);

        int checkResult = checkConAvailable();
        if (checkResult != 0) {
            mDeviceInfo.retCode = checkResult;
            return mDeviceInfo;
        }
        // The code stays KT8000_Timeout unless a reply arrives within 2000 ms (5000 ms for OTG)
        // and parseDeviceInfo sets it to 0.
        mDeviceInfo.retCode = CardCode.KT8000_Timeout;
        if (readFlag) {
            mDeviceInfo.retCode = CardCode.KT8000_READ_UNFINISHED;
            return mDeviceInfo;
        }
        readFlag = true;
        deviceInfoData = null;
        doInBackground(getCommandA(cmd_read_dinfo));
        int launchLatchSec = 2000;
        if (parentClient instanceof OtgReadClient) {
            launchLatchSec = 5000;
        }
        launchLatch(launchLatchSec, TimeUnit.MILLISECONDS);

        if (deviceInfoData != null) {
            LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(deviceInfoData));
            parseDeviceInfo(deviceInfoData);
        }
        readFlag = false;
        return mDeviceInfo;

    }

    /**
     * Parses text of the form type_version_id. Field 0 is the device type, field 1 is used as both
     * hardware and software version, and field 2 is left-padded with zeros to 16 characters,
     * keeping the last 16, so "ABC" becomes "0000000000000ABC".
     */
    protected void parseDeviceInfo(byte[] apduByte) {
        try {
            if (apduByte != null) {
                LogUtils.i("" + new String(apduByte));
                String info = new String(apduByte);
                mDeviceInfo.data = info;
                String[] args = info.split("_");
                mDeviceInfo.deviceType = args[0];

                if (args.length > 1) {
                    mDeviceInfo.hardwareVersion = args[1];
                    mDeviceInfo.softVersion = args[1];
                }
                // Success is recorded once the type field has been read, whether or not the later
                // fields are present.
                mDeviceInfo.retCode = 0;
                if (args.length > 2) {
                    String deviceId = "0000000000000000";
                    deviceId += args[2];
                    deviceId = deviceId.substring(deviceId.length() - 16, deviceId.length());
                    mDeviceInfo.id = ByteUtils.getBytes(deviceId, "UTF-8");
                }

                int index = info.indexOf("");
                if (index != -1) {
                    if (info.indexOf("_", index) != -1) {
                        mDeviceInfo.softVersion = info.substring(index, info.indexOf("_", index));
                    } else {
                        mDeviceInfo.softVersion = info.substring(index);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes a reader reply by its first two bytes, the command. Byte 2 is the status, and 0x90
     * means success. A successful payload runs from index 3 for length-4 bytes (for length 20,
     * indexes 3..18); the DN payload starts at index 4 instead. It only fills the answer fields
     * and returns false when the reply is not recognised.
     */
    public boolean handleDataWithCA(byte[] apduByte, int length) {
        boolean ret = true;
        byte[] head = Arrays.copyOf(apduByte, 2);
        if (Arrays.equals(cmd_read_iccid, head)) {
            if (apduByte[2] == (byte) 0x90) {
                try {
                    iccidResult = new String(apduByte, 3, length - 4, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                iccidResult = apduByte[2] + "";
            }
        } else if (Arrays.equals(cmd_read_imsi, head)) {
            if (apduByte[2] == (byte) 0x90) {
                imsiData = new byte[length - 4];
                System.arraycopy(apduByte, 3, imsiData, 0, length - 4);
            } else {
                imsiReadResult = apduByte[2];
            }
        } else if (Arrays.equals(cmd_write_imsi, head)) {
            if (apduByte[2] == (byte) 0x90) {
                imsiWriteResult = 1;
            } else {
                imsiWriteResult = apduByte[2];
            }
        } else if (Arrays.equals(cmd_write_smsc, head)) {
            if (apduByte[2] == (byte) 0x90) {
                smscWriteResult = 1;
            } else {
                smscWriteResult = apduByte[2];
            }
        } else if (Arrays.equals(cmd_read_smsc, head)) {
            // The whole SMSC frame is kept, because readSMSC decodes both the status and the
            // digits from it.
            smscReadFrame = apduByte;
        } else if (Arrays.equals(cmd_read_dinfo, head)) {
            if (apduByte[2] == (byte) 0x90) {
                deviceInfoData = new byte[length - 4];
                System.arraycopy(apduByte, 3, deviceInfoData, 0, deviceInfoData.length);
            } else {
                deviceInfoData = null;
            }
        } else if (Arrays.equals(cmd_apdu, head)) {
            LogUtils.i("" + ByteUtils.formatData(apduByte, 100));
            if (apduByte[2] == (byte) 0x90) {
                apduResult = new byte[length - 4];
                System.arraycopy(apduByte, 3, apduResult, 0, length - 4);
            } else {
                apduResult = new byte[]{apduByte[2]};
            }
        } else if (Arrays.equals(cmd_power_on, head)) {
            LogUtils.i("cmd_power_on " + ByteUtils.formatData(apduByte, 100));
            if (apduByte[2] == (byte) 0x90) {
                powerOnResult = 0;
            } else {
                powerOnResult = apduByte[2];
            }
        } else if (Arrays.equals(cmd_power_off, head)) {
            LogUtils.i("cmd_power_off " + ByteUtils.formatData(apduByte, 100));
            if (apduByte[2] == (byte) 0x90) {
                powerOffResult = 0;
            } else {
                powerOffResult = apduByte[2];
            }
        } else if (Arrays.equals(cmd_read_with_fp, head)) {
            if (apduByte[2] == (byte) 0x90) {
                // The trailing check byte is removed before the card is built.
                retIDCard = new IDCardItem(Arrays.copyOf(apduByte, apduByte.length - 1));
            } else {
                retIDCard = new IDCardItem(apduByte[2]);
            }

        } else if (Arrays.equals(cmd_read_with_fp_test, head)) {
            if (apduByte[2] == (byte) 0x90) {
                retIDCard = new IDCardItem(1);
            } else {
                retIDCard = new IDCardItem(apduByte[2]);
            }

        } else if (Arrays.equals(cmd_read_dn, head) || Arrays.equals(cmd_read_dn_8002, head)) {

            if (apduByte[2] == (byte) 0x90) {
                dnResult = Arrays.copyOfRange(apduByte, 4, apduByte.length - 1);
            } else {
                dnResult = new byte[]{apduByte[2]};
            }

        } else if (commandFlag == 1) {
            // Replies with an unrecognised head go to the pending local command. Each of these
            // branches clears commandFlag, so it handles only one reply.
            LogUtils.i(" commandFlag 1 " + length);
            searchResult = Arrays.copyOf(apduByte, 3);
            commandFlag = 0;
        } else if (commandFlag == 2) {
            LogUtils.i(" commandFlag 2 " + length);
            selectResult = Arrays.copyOf(apduByte, 3);
            commandFlag = 0;
        } else if (commandFlag == 3) {
            LogUtils.i(" commandFlag 3 " + length);
            // A reply longer than 1000 bytes is treated as a full card record; a shorter one is
            // treated as a status.
            if (length > 1000) {
                retIDCard = new IDCardItem(apduByte);
            } else {
                retIDCard = new IDCardItem(apduByte[2]);
            }
            commandFlag = 0;
        } else if (head[0] == 0 && head[1] == 0) {
            // A head of 00 00 is accepted only with status 0x21; any other status makes the method
            // return false.
            if (apduByte[2] == (byte) 0x21) {
                LogUtils.i("");
            } else {
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }
}
