/*
 * Drives an ID-card and module reader over a serial port as a singleton subclass of the reader
 * client base class. openSerialPort opens the device and starts a SerialReadThread. Each operation
 * then writes a command through that thread, presets a result field, usually to KT8000_Timeout,
 * and blocks in launchLatch. The reader thread parses each reply and calls handleDataWithCA or
 * handleDataWithDM, which overwrite retIDCard, fingerResult, i2cWriteResult, i2cReadData or
 * updateResult before it calls cancelLatch, so a preset left in place is what the caller reports.
 * closeSerialPort interrupts the thread and closes the port.
 */
package com.cyrelio.sdk.serial;

import android.content.Context;
import android.os.Handler;
import android.serialport.SerialPort;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.serial.update.UpdateArmHelper;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class SerialReadClient extends KaerReadClient {
    /**
     * Created eagerly and returned by getInstance; the constructor is private, so all callers
     * share one port, one reader thread and one set of result fields.
     */
    private static SerialReadClient instance = new SerialReadClient();
    private SerialPort serialPort;
    /**
     * Streams of the open port: the reader thread reads inputStream and writeData writes
     * outputStream. closeSerialPort leaves both set, so checkConAvailable tests serialState before
     * them.
     */
    InputStream inputStream;
    OutputStream outputStream;

    // 读线程使用的接收缓冲、待读取的数据长度和报文头
    DataTransfer dataTransfer;
    /**
     * -1 while the reader thread waits for a 7-byte header; otherwise the body length taken from
     * bytes 5 and 6 of that header.
     */
    int expectedLength;
    /**
     * Keeps the last 7-byte header so that the body can be routed by its leading bytes and by byte
     * 4.
     */
    byte[] frameBuffer;

    private String portName;
    private int baudRate;

    /**
     * True only while readCertWithoutNet runs.
     */
    private boolean inNoNetRead;

    private SerialReadThread readThread;

    /**
     * Leading bytes of the module command built by fingerModuleOper; handleDataWithCA treats a
     * reply that starts with them as that command's result.
     */
    private final byte[] cmdPrefix = new byte[]{0x0A, 0x03};

    /**
     * Becomes Connected only after the port opens and the reader thread starts, and returns to
     * Disconnect in closeSerialPort.
     */
    private int serialState = Disconnect;

    /**
     *
     * @return
     *   2 串口已打开，0 串口未打开
     */
    public int getSerialState() {
        return serialState;
    }

    private SerialReadClient() {
    }

    public static SerialReadClient getInstance() {
        return instance;
    }

    /**
     * Defaults useSSL to true.
     */
    public int init(Context context, String ip, int port, String app_id, String app_key) {
        return this.init(context, ip, port, app_id, app_key, true);
    }

    public int init(Context context, String ip, int port, String app_id, String app_key, boolean useSSL) {
        // Hands the singleton to the base class init.
        return super.init(instance, context, ip, port, app_id, app_key, useSSL);
    }

    @Override
    protected int checkConAvailable() {
        // Returns 0 only when the port is Connected and has an input stream; the unconnected code
        // takes priority over code 9.
        int state = 0;
        if (serialState != Connected) {
            state = CardCode.KT8000_SERIAL_Unconnected;
        } else if (inputStream == null) {
            state = 9;
        }

        return state;
    }

    /**
     * 默认打开模块
     *
     * @return 错误信息 0 成功
     */
    public int openSerialPort() {
        return this.openSerialPort("/dev/ttyS3", 115200);
    }

    /**
     * 打开模块，指定串口
     *
     * @param portName
     * @param baudRate
     * @return 错误信息 0 成功
     */
    public int openSerialPort(String portName, int baudRate) {
        int ret = 0;
        // Reopening the same port at the same baud rate while connected does nothing and returns
        // 0.
        if (portName.equals(this.portName) && this.baudRate == baudRate && serialState == Connected) {
            return ret;
        }
        // Another port or baud rate closes the open port and stops its reader thread first.
        if (serialState == Connected) {
            closeSerialPort();
        }
        this.portName = portName;
        this.baudRate = baudRate ;
        File device = new File(portName);
        // If the device node lacks read or write access, a root shell is asked to chmod it to 666;
        // a nonzero shell exit or still-missing access sets KT8000_COMUseless, and opening is
        // still attempted.
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process su = Runtime.getRuntime().exec("/system/bin/su");
                String cmd = "chmod 666 " + device.getAbsolutePath() + "\n"
                        + "exit\n";
                su.getOutputStream().write(cmd.getBytes());
                if ((su.waitFor() != 0) || !device.canRead()
                        || !device.canWrite()) {
                    ret = CardCode.KT8000_COMUseless;
                }
            } catch (Exception e) {
            	LogUtils.e("su.waitFor " + e.getMessage());
                ret = CardCode.KT8000_COMUseless;
            }
        }

        try {
        	LogUtils.i("device:" + device.getAbsolutePath() + ", baudrate:" + baudRate);
            serialPort = new SerialPort(device.getAbsolutePath(), baudRate);
            if (serialPort == null) {
                ret = CardCode.KT8000_PortError;
            } else {
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
                // The constructor resets the shared parse state before the thread starts, and the
                // thread starts before serialState becomes Connected.
                readThread = new SerialReadThread(this);
                readThread.start();
                setInstance(this);
                serialState = Connected;
            }
        } catch (Exception t) {
            t.printStackTrace();
            // Any failure while opening leaves serialState at Disconnect and returns
            // KT8000_PortError.
            ret = CardCode.KT8000_PortError;
        }
        return ret;
    }

    @Override
    public int searchIDCardWithoutNet() {
        return super.searchIDCardWithoutNet();
    }

    /**
     * 离线读卡
     *
     * @return 不为空的只要判断state状态
     */
    public IDCardItem readCertWithoutNet() {
        // inNoNetRead and readFlag are cleared again on every path before the method returns.
        inNoNetRead = true;
        // Cleared so that an item stored by the reader thread during this call can be told apart
        // from one left by an earlier read.
        retIDCard = null;
        setInstance(this);

        int state = checkConAvailable();
        if (state != 0) {
            retIDCard = new IDCardItem(state);
        } else {
            readFlag = true;
            state = searchIDCardWithoutNet();
            LogUtils.i("searchIDCardWithoutNet " + state);
            // Each step goes on after success or after KT8000_Timeout; any other code stops the
            // chain and becomes the returned state.
            if (state == 0 || state == CardCode.KT8000_Timeout) {
                state = selectIDCardWithoutNet();
                LogUtils.i("selectIDCardWithoutNet " + state);
                if (state == 0 || state == CardCode.KT8000_Timeout) {
                    state = readIDCardWithoutNet();
                } else {
                    LogUtils.w("selectIDCardWithoutNet " + state + ", 描述:"
                            + CardCode.errorCodeDescription(state));
                }// selectIDCard
            } else {
                LogUtils.w("searchIDCardWithoutNet " + state + ", 描述:"
                        + CardCode.errorCodeDescription(state));
            }// searchIDCard
        }
        // A card reply handled by handleDataWithCA fills retIDCard; otherwise the last step's
        // state is wrapped, so the result is never null.
        if (retIDCard == null) {
            retIDCard = new IDCardItem(state);
        }
        readFlag = false;
        inNoNetRead = false;
        return retIDCard;
    }

    @Override
    protected String getReaderMac() {
        // Uses the phone's device ID as the reader identifier; needs the context set by init.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    @Override
    protected int getReaderType() {
        return 3;
    } 

    /**
     * 在线读卡
     *
     * @return
     */
    public IDCardItem readCertWithNet() {
        // checkCardReady leaves an IDCardItem(2) placeholder while it waits, and a card reply
        // replaces it.
        retIDCard = null;
        /**
         * 检查状态
         */
        int state = checkCardReady();
        // A nonzero state from checkCardReady, such as an unconnected port or a failed status
        // check, replaces retIDCard; with 0, the placeholder or the item from a reply is returned.
        if (state != 0) {
            retIDCard = new IDCardItem(state);
        }
        notifyResult(retIDCard);
        return retIDCard;
    }

    /**
     * 在线读卡
     *
     * @return
     */
    public IDCardItem readCardWithSync() {
        return readCertWithNet();
    }

    @Override
    protected void doInBackground(byte[] arg) {
        // Writes go through the reader thread so that its parse state is reset before the reply
        // arrives; without a thread, handleDataWithCB receives nulls.
        if (readThread != null) {
            readThread.writeData(arg);
        } else {
            this.handleDataWithCB(null, null);
        }
    }

    /**
     * 检查状态，唤醒模块并获取终端ID，然后等待读卡结果
     */
    private int checkCardReady() {
        int state = CardCode.KT8000_SERIAL_Unconnected;
        if (serialState == Connected) {
            LogUtils.i("连接设备成功");
            state = checkReadClientStatus();
            if (state == 0) {
                // 唤醒模块
                for (int i = 0; i < 5; ++i) {
                    // Five wake-up writes go out back to back, each one resetting the receive
                    // buffer, before the terminal ID is requested.
                    readThread.writeData(cmd_wakeup);
                }
                clientGetTerminalID();
                // Reported if no card reply replaces it before launchLatch returns.
                retIDCard = new IDCardItem(CardCode.KT8000_Timeout);

                launchLatch();
            }
        }
        return state;
    }

    /**
     * 模块相关功能性的方法操作
     *
     * @param oper 指定操作码，只支持 0 和 1，其他返回 240
     * @return 操作成功与否
     */
    public int fingerModuleOper(int oper) {
        int state = checkConAvailable();
        if (state == 0) {
            /**
             * 唤醒模块
             */
            for (int i = 0; i < 5; ++i) {
                readThread.writeData(cmd_wakeup);
            }

            // The command is cmdPrefix plus one operation byte, e.g. oper 1 gives {0x0A, 0x03,
            // 0x01}. The wake-up writes above are sent even when oper is then rejected.
            byte[] data = new byte[3];
            System.arraycopy(cmdPrefix, 0, data, 0, cmdPrefix.length);
            if (oper == 1) {
                data[2] = 0x01;
            } else if (oper == 0) {
                data[2] = 0x00;
            } else {
                return CardCode.KT8000_Unsupport_Operation;
            }
            // Kept if no reply arrives; a reply starting with cmdPrefix overwrites it with its
            // third byte, and 0x90 is mapped to 0.
            this.fingerResult = CardCode.KT8000_Timeout;

            this.doInBackground(this.getCommandA(data));

            launchLatch();
            // After a successful operation 1, the caller is held for another 500 ms.
            if (oper == 1 && fingerResult == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return fingerResult;
        } else {
            return state;
        }
    }

    private int fingerResult;

    /**
     * 读卡器加密
     *
     * @param data
     * @param len
     * @return
     */
    public int I2C_WriteCrypt(byte[] data, int len) {
        int state = checkConAvailable();
        if (state == 0) {
            this.i2cWriteResult = CardCode.KT8000_Timeout;

            // The payload is cmd_i2c_writecrypt followed by the first len bytes of data;
            // Arrays.copyOf pads with zeros when len exceeds data.length.
            ByteBuffer buf = ByteBuffer.allocate(len
                    + this.cmd_i2c_writecrypt.length);
            buf.put(this.cmd_i2c_writecrypt);
            buf.put(Arrays.copyOf(data, len));

            // The 0x40 marker routes the reply to handleDataWithDM, which sets i2cWriteResult to 0
            // on status 0x90 or to the status byte otherwise.
            this.doInBackground(this.getCommandA_pre(buf.array(), (byte) 0x40));
            launchLatch(5);
        } else {
            this.i2cWriteResult = state;
        }
        return i2cWriteResult;
    }

    private byte[] i2cReadData;

    public int I2C_ReadCrypt(byte[] bEncryptedData, int offset) {
        int ret = checkConAvailable();
        if (ret == 0) {
            ret = CardCode.KT8000_Timeout;
            // Cleared so that only data from this call's reply is copied out.
            this.i2cReadData = null;
            // Three bytes hold cmd_i2c_readcrypt plus one offset byte, so that command must be two
            // bytes long; offset is cut to its low 8 bits.
            ByteBuffer buf = ByteBuffer.allocate(3);
            buf.put(this.cmd_i2c_readcrypt);
            buf.put((byte) offset);
            this.doInBackground(this.getCommandA_pre(buf.array(), (byte) 0x40));
            launchLatch(5);
            if (i2cReadData != null) {
                ret = 0;
                // bEncryptedData must hold at least i2cReadData.length bytes from index 0.
                System.arraycopy(i2cReadData, 0, bEncryptedData, 0,
                        i2cReadData.length);
            }
        }
        return ret;
    }

    private int i2cWriteResult;

    // ----------------- 升级------------------

    private int updateResult;

    private Handler updateHandler = new ReadHandler(this);
    Handler callbackHandler;

    /**
     * 升级
     *
     * @param ctx
     * @param callbackHandler
     */
    public void checkUpdate(Context ctx, Handler callbackHandler) {
        this.checkUpdate(ctx, callbackHandler, "https://203.0.113.1:8089/plugin/kt8005/kt8005_arm.xml");
    }


    public void checkUpdate(Context ctx, Handler callbackHandler, String path) {
        this.callbackHandler = callbackHandler;
        DeviceInfo info = this.getDeviceInfo();
        // A failed device-info query is reported to callbackHandler as message 0x1004, and no
        // update check runs.
        if (info.retCode != 0) {
            this.callbackHandler.obtainMessage(0x1004, "本地版本获取超时")
                    .sendToTarget();
        } else {
            String softVersion = info.softVersion;
            if (!TextUtils.isEmpty(softVersion)) {
                // Drops everything up to and including the first V, e.g. "V2.50" becomes "2.50"
                // and the helper gets 250.0; with no V, the whole string is kept.
                softVersion = softVersion.substring(softVersion.indexOf("V") + 1);
            }
            LogUtils.i("checkUpdate DeviceInfo " + info.toString() + " , softVer = "
                    + softVersion);

            UpdateArmHelper helper = new UpdateArmHelper(ctx,
                    Float.parseFloat(softVersion) * 100, this.updateHandler);
            helper.checkUpdate(true, path);
        }
    }

    final List readUpdateFile(String filename) {
        LogUtils.i("readUpdateFile path = " + filename);
        // Splits the file into 1024-byte chunks, each in its own array; a read returning fewer
        // bytes gives a chunk of exactly that length, so a 2500-byte file normally yields 1024,
        // 1024 and 452.
        List list = new ArrayList();
        try {
            BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(filename));
            byte[] data = new byte[1024];
            int len = 0;
            while ((len = in.read(data, 0, data.length)) > 0) {
                if (len != 1024) {
                    byte[] temp = Arrays.copyOfRange(data, 0, len);
                    list.add(temp);
                } else {
                    list.add(data);
                }
                data = new byte[1024];
            }
            in.close();
        } catch (FileNotFoundException e) {
            // A missing or unreadable file is only logged, and the caller gets an empty or partial
            // list.
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        return list;
    }

    final int sendUpdateFrame(int frameIndex, int commandCount, byte[] data) {

        byte[] updateFrame = buildUpdateFrame(frameIndex, commandCount, data);
        int ret = CardCode.KT8000_Timeout;

        // Up to three attempts, each presetting updateResult and waiting in launchLatch(5). A
        // device error code is never returned: a failure after the third attempt yields
        // KT8000_Timeout.
        for (int i = 0; i < 3; i++) {
            this.updateResult = ret;
            this.doInBackground(updateFrame);
            // 拿到操作结果
            launchLatch(5);
            if (this.updateResult == 0) {
                ret = 0;
                break;
            }
        }
        return ret;
    }

    private byte[] buildUpdateFrame(int frameIndex, int commandCount, byte[] updateCode) {
        // Frame order: A, the encoded length, cmd_update, frame index, command count and payload,
        // followed by a sum byte and an XOR byte.
        ByteArrayBuffer buffer = new ByteArrayBuffer(1038);
        buffer.append(this.A, 0, this.A.length);

        // The length is 6 plus the payload length, e.g. 1030 for a 1024-byte chunk.
        int dataLen = 2 + 1 + 1 + 1 + 1 + updateCode.length;
        byte[] temp = this.getBytes(dataLen);

        buffer.append(temp, 0, temp.length);

        buffer.append(this.cmd_update, 0, this.cmd_update.length);
        buffer.append((byte) frameIndex);
        buffer.append((byte) commandCount);
        buffer.append(updateCode, 0, updateCode.length);

        byte[] commandData = buffer.toByteArray();

        int sum = 0;
        byte check = 0x00;
        // The XOR covers index 5 to the end and the sum only index 9 onward; bytes are added as
        // signed values, yet the stored byte is still the low 8 bits of the sum.
        for (int i = 5; i < commandData.length; i++) {
            if (i > 8) {
                sum += commandData[i];
            }
            check ^= commandData[i];
        }

        LogUtils.i("check =" + check);

        byte[] data = new byte[commandData.length + 2];

        System.arraycopy(commandData, 0, data, 0, commandData.length);

        data[data.length - 2] = (byte) (sum % 256);

        // The XOR byte also covers the sum byte just written, so the sum must be stored first.
        check ^= data[data.length - 2];
        data[data.length - 1] = check;

        LogUtils.i("sum =" + (sum % 256) + " ,check =" + check);
        return data;
    }

    @Override
    public boolean handleDataWithCA(byte[] data, int dataLen) {
        // Only replies the base class did not handle are examined here, and every reply is
        // reported as handled.
        if (!super.handleDataWithCA(data, dataLen)) {
            // A reply starting with cmd_update stores its status signed, e.g. 0x6A gives 106, with
            // 0x90 mapped to 0.
            if (Arrays.equals(this.cmd_update,
                    Arrays.copyOf(data, 2))) {
                // 这里拿到的是第3个byte
                this.updateResult = data[2];
                if (data[2] == (byte) 0x90) {
                    this.updateResult = 0;
                }
            } else if (Arrays
                    .equals(this.cmdPrefix, Arrays.copyOf(data, cmdPrefix.length))) {
                this.fingerResult = data[2];
                if (data[2] == (byte) 0x90) {
                    this.fingerResult = 0;
                }
            } else if (dataLen >= 3) {
                // Replies over 1000 bytes are parsed as a full card record; shorter ones carry
                // only a status in byte 2, read unsigned, e.g. 0x90 gives 144.
                if (dataLen > 1000) {
                    retIDCard = new IDCardItem(data);
                } else {
                    retIDCard = new IDCardItem(data[2] & 0xFF);
                }
            }
        }
        return true;
    }

    protected void handleDataWithDM(byte[] data, int dataLen) {
        LogUtils.i(dataLen + " handleDataWithDM " + ByteUtils.formatData(data, 64));
        try {
            // Status 0x90 means success. For replies longer than 4 bytes, bytes 3 to dataLen-2 are
            // kept as read data and the last byte is dropped, e.g. dataLen 20 keeps 16 bytes.
            if (data[2] == (byte) 0x90) {
                // I2C_ReadCrypt
                this.i2cWriteResult = 0;
                if (dataLen > 4) {
                    i2cReadData = Arrays.copyOfRange(data, 3, dataLen - 1);
                }
            } else {
                i2cWriteResult = data[2];
            }
        } catch (Exception e) {
            // A reply too short to have byte 2 is only logged, leaving the results unchanged.
            e.printStackTrace();
        }
    }

    /**
     * 关闭串口
     *
     * @return
     */
    public boolean closeSerialPort() {
        // The reader thread is only interrupted, not waited for.
        if (readThread != null) {
            readThread.interrupt();
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        readFlag = false;
        serialState = Disconnect;
        LogUtils.i("closeSerialPort");
        return true;
    }
}
