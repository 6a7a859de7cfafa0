/*
 * Relays commands between a server socket and a local NFC-B tag on one thread. run() reads frames
 * made of six hex digits of length followed by that many payload bytes, and passes each payload to
 * analyseData. A reply with the select preamble leads to the read command while commandFlag is 2,
 * and is otherwise posted to the handler. A transceive payload is sent to the tag, and the tag's
 * answer is framed back with a length and an XOR check. beginReadCard sets the tag and resets the
 * duplicate filter and progress count, so it comes before transceive payloads are handled. The
 * handler gets code 1048579 for errors and select results, and 1048578 for progress.
 */
package com.cyrelio.sdk.nfc;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class ConnectedThread extends Thread {
    private Socket socket;
    /***
     * tag 对象
     */
    private NfcB mTag;
    private Handler mHandler;
    /**
     * TagLost and IOEXCEPTION go in both argument fields of message 1048579, so the handler can
     * tell a lost tag from a stream error.
     */
    private final int TagLost = 2;
    private final int IOEXCEPTION = 3;
    /**
     * Total bytes of tag responses since beginReadCard, used only for the progress percentage.
     */
    private int sumsize;
    private DataInputStream dataInputStream;
    private DataOutputStream dataOutputStream;
    private static final byte[] PREAMBLE_SELECT = { (byte) 0xAA, (byte) 0xAA,
            (byte) 0xAA, (byte) 0x96, (byte) 0x69 };
    private static final byte[] PREAMBLE_TRANSCEIVE = { (byte) 0xAA,
            (byte) 0xAA, (byte) 0xAA, (byte) 0x5A, (byte) 0xA5 };
    /**
     * Checksum example: the last byte is the XOR of the bytes after the preamble,
     * 0x00^0x03^0x30^0x01 = 0x32, and the length 0x0003 counts the two command bytes plus the
     * check byte. The select command below follows the same rule and gives 0x21.
     */
    private byte[] cmd_read = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, 0x00,
            0x03, 0x30, (byte) 0x01, 0x32 };
    private byte[] cmd_sel = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
            (byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x20, (byte) 0x02, 0x21 };
    /**
     * The data part of the last handled payload, kept so that an identical payload arriving again
     * is ignored.
     */
    private byte[] precmd;

    /**
     * Cleared by cancel so the loop stops and the exception from the closed stream is not
     * reported.
     */
    private boolean running = true;
    SimpleDateFormat format = new SimpleDateFormat("mm:ss:SSS", Locale.CHINA);
    /**
     * Set to 2 when select is sent and to 3 when read is sent, and checked by analyseData when a
     * select-preamble reply arrives.
     */
    int commandFlag;

    // 连接建立,开始接收数据,发送数据
    public ConnectedThread(Context context, Socket socket, Handler h) {
        this.socket = socket;
        this.mHandler = h;
        try {
            this.dataInputStream = new DataInputStream(
                    new BufferedInputStream(socket.getInputStream()));
            this.dataOutputStream = new DataOutputStream(
                    socket.getOutputStream());
        } catch (IOException e) {
            dataInputStream = null;
            dataOutputStream = null;
            e.printStackTrace();
        }

    }

    @Override
    public void run() {
        super.run();
        try {
            // 开始监听端口，持续接收数据
            while (running) {
                // Waits for the first byte of the next frame, so running is rechecked between frames;
                // end of stream throws EOFException, which ends run().
                dataInputStream.mark(1);
                if (dataInputStream.read() < 0) {
                    throw new EOFException();
                }
                dataInputStream.reset();
                if (dataInputStream.available() > 0) {
                    // 读取数据
                    byte[] temp = new byte[6];// 读取即将收到的长度信息。
                    read(temp, 0, temp.length);
                    String command = new String(temp, "UTF-8");
                    // 长度信息为十六进制文本
                    int totallength;
                    try {
                        // For example, the header "0001f4" gives a payload length of 500 bytes.
                        totallength = Integer.parseInt(command, 16);
                    } catch (NumberFormatException e) {
                        throw new IOException("invalid length: " + command);
                    }
                    if (totallength < 0) {
                        throw new IOException("invalid length: " + command);
                    }
                    // readFully blocks until the whole payload has arrived; a stream that ends
                    // mid-frame throws and ends the loop.
                    byte[] b = new byte[totallength];
                    read(b, 0, b.length);
                    ByteArrayBuffer buffer = new ByteArrayBuffer(6 + b.length);
                    buffer.append(temp, 0, temp.length);
                    buffer.append(b, 0, b.length);
                    LogUtils.i(ByteUtils.formatData(buffer.toByteArray()));
                    analyseData(b);
                }
            }
        } catch (IOException e) {
            // Any read failure ends the loop for good and, unless cancel closed the streams, posts
            // 1048579 with IOEXCEPTION in both arguments.
            if (running) {
                mHandler.obtainMessage(1048579, IOEXCEPTION,
                        IOEXCEPTION, null).sendToTarget();
            }
        }
    }

    /**
     * 从远程 socket读取数据,读满 len 个字节后返回
     *
     * @param b
     *            用来存储读取到的数据
     * @param off
     *            从此偏移量开始向b中存数据
     * @param len
     *            总共要读到b中的字节数
     * @throws IOException
     */
    private void read(byte[] b, int off, int len) throws IOException {
        // Either fills all len bytes or throws EOFException, so callers never see a partly filled
        // buffer.
        dataInputStream.readFully(b, off, len);
    }

    /**
     * 向远程端发送数据
     *
     * @param data
     *            要发送的数据
     */
    private synchronized void write(byte[] data) {
        try {
            this.dataOutputStream.write(data);
            this.dataOutputStream.flush();
        } catch (IOException e) {
            LogUtils.e("socket 数据写入错误:" + e.toString());
            // A write failure is reported but leaves the read loop running.
            mHandler.obtainMessage(1048579, IOEXCEPTION,
                    IOEXCEPTION, null).sendToTarget();
        }
    }

    /************
     * 公开方法
     *******************************************/
    public void clearPrecmd() {
        // With precmd null, the next payload can never equal it, so it is always processed.
        precmd = null;
    }

    public void beginReadCard(NfcB tag) {
        LogUtils.e("开始读取");
        commandFlag = 2;
        this.mTag = tag;
        clearPrecmd();
        sumsize = 0;
        // The select is sent with commandFlag at 2, so its reply triggers readIDCard.
        sendMsg(cmd_sel);
    }

    public void selectIDCard() {
        commandFlag = 2;
        sendMsg(cmd_sel);
    }

    public void readIDCard() {
        commandFlag = 3;
        sendMsg(cmd_read);
    }

    /**
     * 关闭通道
     */
    public void cancel() {
        try {
            // running goes false before the streams close, so the IOException this causes in run()
            // posts no error.
            running = false;
            if (dataOutputStream != null) {
                dataOutputStream.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**************
     * 方法 receive
     ****************************/
    private synchronized void analyseData(byte[] payload) {
        // The first 7 bytes are the 5-byte preamble and a 2-byte length; shorter payloads are
        // ignored.
        if (payload.length < 7) {
            return;
        }
        byte[] data = Arrays.copyOfRange(payload, 7, payload.length);
        // A payload whose data repeats the previous one is dropped.
        if (!Arrays.equals(precmd, data)) {
            precmd = data;
            // 读取指令类型
            byte[] preamble = Arrays.copyOfRange(payload, 0, 5);
            if (Arrays.equals(preamble, PREAMBLE_SELECT)) {
                if (commandFlag == 2) {
                    readIDCard();
                } else {
                    mHandler.obtainMessage(1048579, 0, 0, data)
                            .sendToTarget();
                }
            } else if (Arrays.equals(preamble, PREAMBLE_TRANSCEIVE)) {
                if (data.length < 1) {
                    return;
                }
                // The last byte is the check byte and is not sent to the tag; 4 data bytes give a
                // 3-byte tag command.
                byte[] cmd = new byte[data.length - 1];
                System.arraycopy(data, 0, cmd, 0, cmd.length);
                byte[] ret = doInBackground(cmd);
                onPostExecute(ret);
            }
        }
    }

    /**
     * 读卡
     *
     * @param cmd
     *            发送给卡的指令
     * @return 卡的应答，失败时为null
     */
    private byte[] doInBackground(byte[] cmd) {
        byte[] result = null;
        try {
            result = mTag.transceive(cmd);
        } catch (TagLostException e) {
            e.printStackTrace();
            mHandler.obtainMessage(1048579, TagLost,
                    TagLost, null).sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            mHandler.obtainMessage(1048579, IOEXCEPTION,
                    IOEXCEPTION, null).sendToTarget();
        } catch (NullPointerException e) {
            e.printStackTrace();
            mHandler.obtainMessage(1048579, TagLost,
                    TagLost, null).sendToTarget();
        }
        return result;

    }

    /**
     * 读卡后回传服务器
     *
     * @param result
     *            卡的应答
     */
    public synchronized void onPostExecute(byte[] result) {
        if (result == null) {

            return;
        }
        sumsize += result.length;
        // The percentage is 100 * sumsize / 2800 in integer math, so 1400 bytes gives 50, and
        // values above 2800 bytes give more than 100.
        mHandler.obtainMessage(1048578,
                100 * sumsize / 2800, 100 * sumsize / 2800, null).sendToTarget();
        ByteArrayBuffer bab = new ByteArrayBuffer(10);
        bab.append(PREAMBLE_TRANSCEIVE, 0, PREAMBLE_TRANSCEIVE.length);
        // The length field counts the response plus the check byte appended below.
        byte[] sLength = getBytes(result.length + 1);
        bab.append(sLength, 0, sLength.length);
        bab.append(result, 0, result.length);
        byte[] cmd = bab.toByteArray();
        // 前导码之后所有字节的异或校验
        byte check = 0;
        // Example: a response {0x90, 0x00} gives length 0x0003 and check 0x00^0x03^0x90^0x00 =
        // 0x93.
        for (int i = 5; i < cmd.length; i++)
            check ^= cmd[i];
        bab = new ByteArrayBuffer(cmd.length + 1);
        bab.append(cmd, 0, cmd.length);
        bab.append(check);
        cmd = bab.toByteArray();
        sendMsg(cmd);
    }

    /**
     * Keeps only the low 16 bits, in big-endian order; 259 gives {0x01, 0x03}.
     */
    public byte[] getBytes(int a) {
        byte[] b = new byte[2];
        b[0] = (byte) ((a >> 8) & 0xFF);
        b[1] = (byte) (a & 0xFF);
        return b;
    }

    /***
     * 向服务器发送指令和数据的方法
     *
     * @param cmd
     *            数据信息
     */
    public synchronized void sendMsg(byte[] cmd) {
        // Commands are dropped silently unless the client reports state 2.
        if (NfcReadClient.getInstance().getConnect() != 2) {
            return;
        }
        // The header is lowercase hex padded to six digits, so 10 bytes become "00000a"; only the
        // last six digits are kept.
        String msg = "000000"
                + Integer.toHexString(cmd.length);
        msg = msg.substring(msg.length() - 6, msg.length());
        ByteArrayBuffer bab = new ByteArrayBuffer(40);
        bab.append(msg.getBytes(), 0, msg.getBytes().length);
        bab.append(cmd, 0, cmd.length);
        write(bab.toByteArray());
    }

}
