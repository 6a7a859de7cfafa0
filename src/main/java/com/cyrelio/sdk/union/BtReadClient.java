/*
 * Singleton Bluetooth ID card and SIM client. connectBt or connectedBt opens an RFCOMM socket and
 * starts a BtConnectThread, whose parsed frames come back into handleResponse or
 * handleUnicomFrame. Each request method sets connection.mode, writes a frame, then blocks in
 * launchLatch until a handler stores the reply in a field and the latch is cancelled. The reply
 * fields are mDeviceInfo, responseData, statusCode, iccid, imsiData, imsiResult, smscResult and
 * retIDCard. The method then reads that field and restores mode 3. Requests share these fields and
 * the single mode, so they must not overlap.
 */
package com.cyrelio.sdk.union;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build.VERSION;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.bt.BtUnicomProto;
import com.cyrelio.sdk.bt.IBtConnectListener;
import com.cyrelio.sdk.bt.OnBluetoothListener;
import com.cyrelio.sdk.union.Keys.BaseKey;
import com.cyrelio.sdk.union.Keys.KeyFactory;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.sdk.utils.ThreeDes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * 联通版手机蓝牙
 * 
 */
public class BtReadClient extends KaerReadClient implements IBtConnectListener {
	private static BtReadClient instance;

	/**
	 * 蓝牙状态
	 */
	static int btState;
	OnBluetoothListener listener;

	/**
	 * 阅读端socket
	 */
	private BluetoothSocket socket;
	private BluetoothDevice device;

	/**
	 * 蓝牙收发线程
	 */
	BtConnectThread connection;

	/**
	 * 读卡是否被中止
	 */
	boolean aborted;

	private String host = "";
	private int port = 7443;
	private String user = "admin";
	private String password = "";

	private String tag = getClass().getSimpleName();

	protected String mDeviceInfo;

	/**
	 * 3DES key for command 3 frames and for 0x13 replies. readCard derives it; getDeviceInfo may
	 * set it to defaultKey or clear it.
	 */
	private byte[] sessionKey;

	private byte[] defaultKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF };

	/**
	 * Per-model key from lookupDeviceKey, used to decrypt the 0x12 session reply.
	 */
	private byte[] deviceKey;

	public static long TIME = 0;

	/**
	 * The previous handleDataWithCB result, which decides whether the next 0x13 reply gets a
	 * trailing zero byte.
	 */
	private int lastResult;

	int spare;

	public void setBluetoothListener(OnBluetoothListener listener) {
		this.listener = listener;
	}

	/**
	 * 蓝牙状态 0-未连接 2-已连接
	 * 
	 * @return
	 */
	public int getBtState() {
		return btState;
	}

	private BtReadClient() {
		btState = Disconnect;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Created lazily on the first call; the init overloads hand this same instance to the base
	 * class.
	 */
	public static BtReadClient getInstance() {
		if (null == instance) {
			instance = new BtReadClient();
		}
		return instance;
	}

	public int init(Context context, String host, int port, String user,
			String password) {
		return init(context, host, port, user, password, true);
	}

	public int init(Context context) {
		return init(context, this.host, this.port, this.user, this.password,
				true);
	}

	public int init(Context context, String host, int port) {
		return init(context, host, port, this.user, this.password, true);
	}

	public int init(Context context, String user, String password) {
		return init(context, this.host, this.port, user, password, true);
	}

	/**
	 * Every other init overload ends here with useSSL true, taking any argument it lacks from the
	 * host, port, user and password fields.
	 */
	public int init(Context context, String host, int port, String user,
			String password, boolean useSSL) {
		return super.init(instance, context, host, port, user, password, useSSL);
	}

	/**
	 * 获取设备信息
	 * 
	 * @return
	 */
	@Override
	public DeviceInfo getDeviceInfo() {
		// Cleared first so that a reply that never arrives yields null instead of an earlier
		// reply's info.
		mDeviceInfo = null;
		if (checkConAvailable() == 0) {
			LogUtils.d(tag, "", 100);

			// This branch sets mode 7 and uses defaultKey as the session key. It builds the info
			// from the device name without querying the reader.
			if (device.getName().contains("")) {// 判断是否为联通设备
				connection.mode = 7;
				DeviceInfo info = new DeviceInfo((byte) 1);
				info.deviceType = device.getName();
				sessionKey = defaultKey;
				return info;
			}
			sessionKey = null;
			connection.mode = 3;

			// Command 1 with no data is sent as BB 01 00 01. handleResponse stores the 0x11 reply
			// text in mDeviceInfo and releases the latch.
			byte[] b_cmd = buildFrame((byte) 1, new byte[] {});
			connection.write(b_cmd);
			launchLatch(2);
		}
		if (mDeviceInfo != null) {
			return parseDeviceInfo(mDeviceInfo);
		}
		return null;
	}

	@Override
	public String readICCID() {
		int retVal = checkConAvailable();
		if (retVal == 0) {
			iccid = null;

			if (device.getName().contains("")) {// 判断是否为联通设备
				connection.mode = 7;
				iccid = super.readICCID();
				connection.mode = 3;
			} else {
				// Preset to the timeout code; handleUnicomFrame replaces it when the 0x03 0x0F
				// reply arrives.
				iccid = String.valueOf(CardCode.KT8000_Timeout);

				byte[] u_cmd = BtUnicomProto.FormatDownLinkData((byte) 0x03,
						(byte) 0x0f, null);
				connection.mode = 11; // 切换为联通版验证
				doInBackground(u_cmd);
				launchLatch(5);
				connection.mode = 3; // 切换回加密验证
			}
		} else {
			iccid = String.valueOf(retVal);
		}
		return iccid;
	}

	private String iccid;
	private byte[] imsiData = null;
	private int imsiResult;
	
	@Override
	public int ReadIMSI(byte flag, byte[] active, byte[] imsi, byte[] imsi_len,
			byte[] dev_sn, byte[] dev_sn_len) {
		int retVal = checkConAvailable();
		if (retVal == 0) {
			imsiData = null;

			if (device.getName().contains("")) {// 判断是否为联通设备
				connection.mode = 7;
				retVal = super.ReadIMSI(flag, active, imsi, imsi_len,
						dev_sn, dev_sn_len);
				connection.mode = 3;
			} else {
				retVal = CardCode.KT8000_Timeout;
				// Flags 2 and 3 are sent as 0 and 1; other values pass through unchanged.
				if (flag == 2) {
					flag = 0;
				} else if (flag == 3) {
					flag = 1;
				}
				byte[] u_cmd = BtUnicomProto.FormatDownLinkData((byte) 0x03,
						(byte) 0x0a, new byte[] { flag });
				connection.mode = 11; // 切换为联通版验证
				doInBackground(u_cmd);
				launchLatch(5);
				connection.mode = 3; // 切换回加密验证

				if (imsiData != null) {
					// A one-byte reply is a status code from the reader.
					if (imsiData.length == 1) {
						retVal = imsiData[0] & 0xFF;
					} else {
						// The reply holds the active flag, IMSI length, IMSI, serial length and
						// serial. With IMSI length 15, the IMSI is copied from offset 2, the
						// serial length is read at 17 and the serial is copied from 18. Length 18
						// copies 15 bytes from offset 5. An index past the reply throws and leaves
						// the timeout code.
						try {
							active[0] = imsiData[0];
							if (imsiData[0] == 1) {
								imsi_len[0] = imsiData[1];
								if (imsi_len[0] > 0) {
									System.arraycopy(imsiData, imsi_len[0] == 18 ? 5
											: 2, imsi, 0, 15);
								}
								dev_sn_len[0] = imsiData[1 + imsi_len[0] + 1];
								if (dev_sn_len[0] > 0) {
									System.arraycopy(imsiData, imsi_len[0] + 3,
											dev_sn, 0, dev_sn_len[0]);
								}
							}
							// 1 means the reply was parsed, whether or not the card was active.
							retVal = 1;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}

		return retVal;
	}

	private int smscResult;

	@Override
	public int WriteIMSI(byte[] flag, byte[] sms_center_number) {
		imsiResult = checkConAvailable();
		if (imsiResult == 0) {

			if (device.getName().contains("")) {// 判断是否为联通设备
				connection.mode = 7;
				imsiResult = super.WriteIMSI(flag, sms_center_number);
				connection.mode = 3;
			} else {
				imsiResult = CardCode.KT8000_Timeout;

				// The payload is flag length, flag, centre-number length and centre number,
				// zero-filled to 40 bytes. All 40 bytes are sent, and more than 38 input bytes
				// overflow the buffer.
				ByteBuffer bb = ByteBuffer.allocate(40);
				bb.put((byte) flag.length);
				bb.put(flag);
				if (sms_center_number != null) {
					bb.put((byte) sms_center_number.length);
					bb.put(sms_center_number);
				} else {
					bb.put((byte) 0);
				}

				byte[] u_cmd = BtUnicomProto.FormatDownLinkData((byte) 0x03,
						(byte) 0x0b, bb.array());
				LogUtils.i("WriteIMSI " + ByteUtils.formatData(u_cmd, 100));
				connection.mode = 11; // 切换为联通版验证
				doInBackground(u_cmd);
				launchLatch(5);
				connection.mode = 3; // 切换回加密验证
			}
		}

		return imsiResult;
	}

	@Override
	public int WriteSMSC(String info, byte infoLen) {
		smscResult = checkConAvailable();
		if (smscResult == 0) {// 判断蓝牙是否连接

			if (device.getName().contains("")) {// 判断是否为联通设备
				connection.mode = 7;
				smscResult = super.WriteSMSC(info, infoLen);
				connection.mode = 3;
			} else {
				smscResult = CardCode.KT8000_Timeout;
				// An empty number is not sent, and the timeout code is returned.
				if (TextUtils.isEmpty(info)) {
					return smscResult;
				}
				String smsc = "+86" + info;
				// Two length bytes, then the low byte of each character, zero-filled to 20 bytes.
				// A number longer than 15 characters after the +86 prefix overflows the buffer.
				ByteBuffer bb = ByteBuffer.allocate(20);
				bb.put((byte) (smsc.length() & 0xff));
				bb.put((byte) ((smsc.length() >> 16) & 0xff));

				char[] array = smsc.toCharArray();
				LogUtils.i("WriteSMSC array.length" + array.length);
				for (int i = 0; i < array.length; i++) {
					bb.put((byte) array[i]);
				}
				byte[] u_cmd = BtUnicomProto.FormatDownLinkData((byte) 0x03,
						(byte) 0x0c, bb.array());
				LogUtils.i("" + ByteUtils.formatData(u_cmd, 100));
				connection.mode = 11; // 切换为联通版验证
				doInBackground(u_cmd);
				launchLatch(5);
				connection.mode = 3; // 切换回加密验证
			}
		}
		return smscResult;
	}

	protected DeviceInfo parseDeviceInfo(String source) {
		if (null == source) {
			return null;
		}
		DeviceInfo info = new DeviceInfo((byte) 1);
		LogUtils.i("" + source);
		// Expected form is type_version_id; a missing part leaves that field unset here.
		String[] infos = source.split("_");
		// 设备型号
		info.deviceType = infos[0];
		// 硬件版本号/软件版本号
		if (infos.length > 1) {
			info.hardwareVersion = info.softVersion = infos[1];
		}
		info.retCode = 0;
		if (infos.length > 2) {
			// Left-pads with zeros and keeps the last 16 characters: id 123 becomes
			// 0000000000000123, and longer ids keep their last 16.
			String idstr = "0000000000000000" + infos[2];
			info.id = ByteUtils.getBytes(
					idstr.substring(idstr.length() - 16, idstr.length()),
					"UTF-8");
		}
		return info;
	}

	private byte[] responseData;

	/**
	 * 查询key，发送2
	 * 
	 * @return
	 */
	private byte[] fetchSessionData() {
		// Cleared so a timeout returns null. handleResponse stores the 0x12 reply here after
		// decrypting it with deviceKey.
		responseData = null;
		if (checkConAvailable() == 0) {
			byte[] b_cmd = buildFrame((byte) 2, new byte[] {});
			LogUtils.d(tag, "", 100);
			connection.write(b_cmd);
			launchLatch(5);
		}
		return responseData;
	}

	private int statusCode;

	private int sendStatusQuery(byte action) {
		// -1 remains if no reply arrives; any 0x14 reply sets 0 whatever its content.
		statusCode = -1;
		if (checkConAvailable() == 0) {
			byte[] b_cmd = buildFrame((byte) 4, new byte[] { action });
			LogUtils.d(tag, "", 100);
			connection.write(b_cmd);
			launchLatch(5);
		}
		return statusCode;
	}

	private byte[] lookupDeviceKey(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		// A null BaseKey maps to null, which readCard reports as an unsupported device.
		KeyFactory factory = new KeyFactory();
		BaseKey bk = factory.getKey(name);
		return bk == null ? null : bk.getKey();
	}

	/**
	 * 报文格式：
	 * 
	 * <pre>
	 * { 
	 *   BB,   --命令头    1byte
	 *   00,   --命令码    1byte
	 *   01,   --报文长度  报文数据域的长度 1byte
	 * ...,  --报文数据  N byte
	 *   00,   --校验和    1byte
	 * }
	 * </pre>
	 * 
	 * 校验和的计算： 从命令码到chk前1byte累加后%256
	 * 命令码为3时，报文数据先补位再用会话密钥3DES加密
	 * 
	 * @param command
	 * @param data
	 * @return
	 */
	private byte[] buildFrame(byte command, byte[] data) {
		// Pads to a multiple of 8 with bytes equal to the pad count. 13 bytes get three 03 bytes,
		// and 16 bytes get a full extra block of eight 08 bytes, so the padding can always be
		// stripped.
		if (command == 3) {
			int res = data.length % 8;
			byte[] padded = new byte[data.length + (8 - res)];
			System.arraycopy(data, 0, padded, 0, data.length);
			for (int i = data.length; i < padded.length; i++) {
				padded[i] = (byte) (8 - res);
			}
			LogUtils.i("" + ByteUtils.formatData(padded));

			data = ThreeDes.encryptMode(sessionKey, padded);
			LogUtils.i("" + ByteUtils.formatData(data));
		}
		ByteArrayBuffer baf = new ByteArrayBuffer(3 + data.length + 1);
		baf.append(0xBB);
		baf.append(command);
		baf.append((byte) data.length);
		baf.append(data, 0, data.length);
		// byteAt is signed, so bytes of 0x80 and up add negative values. The low 8 bits kept by
		// the byte cast still equal the unsigned sum mod 256. Command 1 with no data gives BB 01
		// 00 01.
		int chk = 0;
		for (int i = 1; i < baf.length(); i++) {
			chk += baf.byteAt(i);
		}
		baf.append((byte) (chk % 256));
		return baf.toByteArray();
	}

	/**
	 * 同步读取第二代身份证
	 * 
	 * @return
	 */
	public IDCardItem readCard() {
		// The device info also picks the mode: mode 3 needs the key exchange below, and other
		// modes skip it.
		DeviceInfo info = getDeviceInfo();
		if (info == null || TextUtils.isEmpty(info.deviceType)) {
			LogUtils.e("未获取到设备信息");
			return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
		}
		if (connection.mode == 3) {
			deviceKey = lookupDeviceKey(info.deviceType);
			if (null == deviceKey) {
				LogUtils.e("未获取到对应的设备秘钥");
				return new IDCardItem(CardCode.KT8000_DeviceNotSupport);
			}

			// At least 24 bytes are required because the XOR below indexes sessionData for every
			// deviceKey byte.
			byte[] sessionData = fetchSessionData();
			if (null == sessionData || sessionData.length < 24) {
				return new IDCardItem(CardCode.KT8000_RandonNumFailed);
			}

			// 会话密钥 = 设备密钥 XOR 设备返回的数据
			sessionKey = new byte[deviceKey.length];
			try {
				for (int i = 0; i < deviceKey.length; i++) {
					sessionKey[i] = (byte) (deviceKey[i] ^ sessionData[i]);
				}
				LogUtils.i("" + ByteUtils.formatData(sessionKey));
			} catch (Exception e) {
			}

			// Action 1 must be answered before the read. Action 2 is sent only after the result is
			// delivered.
			int status = sendStatusQuery((byte) 1);
			if (status != 0) {
				return new IDCardItem(CardCode.KT8000_RadioFrequency_UnOpen);
			}
		}

		// prepareCard sets retIDCard to the timeout code before waiting, and the frame handlers
		// replace it with the card or an error. If prepareCard fails, its own code is used
		// instead.
		retIDCard = null;

		int retVal = prepareCard();
		LogUtils.i("" + retVal);
		if (retVal != 0) {
			retIDCard = new IDCardItem(retVal);
		}

		// On timeout the half-read frame is dropped so the next exchange starts clean. An abort
		// during the wait is reported as BTH_BLOCK.
		if (retIDCard.retCode == CardCode.KT8000_Timeout) {
			if (btState == Connected) {
				connection.reset();
			}
			if (aborted) {
				retIDCard = new IDCardItem(CardCode.KT8000_BTH_BLOCK);
			}
		}

		notifyResult(retIDCard);

		if (connection.mode == 3) {
			sendStatusQuery((byte) 2);
		}

		return retIDCard;
	}

	@Override
	protected int checkConAvailable() {
		// 0 only when btState is Connected and a socket exists.
		int retVal = 0;
		if (btState != Connected) {
			retVal = CardCode.KT8000_BTH_Unconnceted;
		} else {
			if (null == socket) {
				retVal = CardCode.KT8000_BTH_Broken;
			}
		}
		return retVal;
	}

	@Override
	protected String getReaderMac() {
		// Returns the phone's device identifier from TelephonyManager, not a Bluetooth address.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	@Override
	protected int getReaderType() {
		return 2;
	}

	/**
	 * 打开读卡阅读器
	 * 
	 * @return
	 */
	private int prepareCard() {
		int retVal = checkReadClientStatus();
		if (retVal == 0) {

			if (btState != Connected) {
				retVal = CardCode.KT8000_BTH_Unconnceted;
			} else {
				if (null == socket) {
					retVal = CardCode.KT8000_BTH_Broken;
				} else {
					// Cleared so an abort from an earlier read doesn't mark this one; readCard
					// checks it after the wait.
					aborted = false;
					setReadTypeFlag(connection.mode == 3);
					clientGetTerminalID();

					// Holds the timeout code until a reply replaces it during launchLatch.
					retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
					launchLatch();
				}
			}
		}
		return retVal;
	}

	/**
	 * 连接蓝牙设备
	 * 
	 * @param device
	 * @return
	 */
	public boolean connectBt(BluetoothDevice device) {
		// 未匹配过
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			// createBond is invoked by reflection and only starts pairing. The check below may
			// still see the device unbonded and return false; a later call after pairing completes
			// proceeds.
			try {
				LogUtils.i("", 100);
				Method bond_method = BluetoothDevice.class
						.getMethod("createBond");
				bond_method.invoke(device);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.e("createBond " + e.getMessage());
				return false;
			}
		}

		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			return false;
		}
		if (btState == Disconnect) {

			this.device = device;

			// API 10 and below use the secure RFCOMM call; newer versions connect without
			// requiring an authenticated link.
			int sdkVersion = Integer.valueOf(VERSION.SDK);
			try {
				if (sdkVersion <= 10) {
					socket = device.createRfcommSocketToServiceRecord(UUID
							.fromString(""));
				} else {
					socket = device
							.createInsecureRfcommSocketToServiceRecord(UUID
									.fromString(""));
				}
				socket.connect();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.i("exception " + e.getMessage(), 100);
				// On failure the socket is closed and nulled, and btState stays disconnected.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				socket = null;
				LogUtils.e("", 100);
				return false;
			}
			btState = Connected;

			// Any earlier receive thread is cancelled before a new one is bound to the fresh
			// socket.
			if (null != connection) {
				connection.cancel();
				connection = null;
			}
			connection = new BtConnectThread(this, socket);
			connection.start();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (null != listener) {
				listener.connectResult(true);
			}
		} else {
			// An existing connection is kept, even when a different device is passed.
			LogUtils.i("蓝牙已连接，不需要再次操作");
			return true;
		}

		return true;
	}

	/**
	 * 断开蓝牙设备
	 * 
	 * @return
	 */
	public boolean disconnectBt() {
		// Returns false when not connected or when no receive thread exists.
		if (btState == Connected) {
			if (null != connection) {
				btState = Disconnect;

				connection.cancel();
				connection = null;
				return true;
			}
		}
		return false;
	}

	@Override
	public void connectedBt(BluetoothSocket sock) {
		// Callback for a socket established elsewhere. Null reports failure; otherwise it runs the
		// same thread setup as connectBt, using the socket's remote device.
		if (null == sock) {
			btState = Disconnect;
			if (listener != null)
				listener.connectResult(false);
		} else {
			btState = Connected;

			socket = sock;
			device = sock.getRemoteDevice();

			if (null != connection) {
				connection.cancel();
				connection = null;
			}
			connection = new BtConnectThread(this, socket);
			connection.start();

			if (null != listener) {
				listener.connectResult(true);
			}
		}
	}

	void handleResponse(byte[] b, byte[] b_dat) {
		// Reply codes are 0x10 plus the request command: 17 is device info, 18 session data, 19
		// encrypted read data and 20 status.
		switch (b[1]) {
		case 17:
			if (null != b_dat) {
				LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(b_dat));
				mDeviceInfo = new String(b_dat);
			}
			cancelLatch();
			break;
		case 18:
			LogUtils.i("bt receive 0x12 " + ByteUtils.formatData(b_dat));
			// The body still ends with the frame checksum, which is cut before decrypting.
			b_dat = Arrays.copyOf(b_dat, b_dat.length - 1);
			byte[] dec = ThreeDes.decryptMode(deviceKey, b_dat);
			LogUtils.i("bt receive 0x12 decrypt " + ByteUtils.formatData(dec));

			responseData = dec;
			cancelLatch();
			break;
		case 19:
			b_dat = Arrays.copyOf(b_dat, b_dat.length - 1);
			if (sessionKey != null) {
				LogUtils.i("" + ByteUtils.formatData(b_dat));
				byte[] unpadding = ThreeDes.decryptMode(sessionKey, b_dat);
				// Strips padding by its last byte's value, so a last byte of 03 removes three
				// bytes.
				unpadding = Arrays.copyOf(unpadding, unpadding.length
						- unpadding[unpadding.length - 1]);

				LogUtils.i("" + ByteUtils.formatData(unpadding));

				boolean hasPadding = !(seed > 6 && lastResult + 1 == number);
				byte[] data = new byte[unpadding.length + (hasPadding ? 1 : 0)];
				System.arraycopy(unpadding, 0, data, 0, unpadding.length);

				int result = handleDataWithCB(getCommandB(data), data);

				lastResult = result;

				LogUtils.i("bt receive 0x13 " + result + " "
						+ ByteUtils.formatData(unpadding));

				// No cancelLatch here. The result picks the next command to send: 3 or 5 sends an
				// empty one, and 7 upward sends entry result - 7 of nCmdArr, Base64 decoded.
				if (result == 3) {// 0x03
					doInBackground(new byte[] {});
				} else if (result == 5) {// 0x05
					doInBackground(new byte[] {});
				} else if (result >= 7) {
					try {
						if (result - 7 < nCmdArr.length) {
							doInBackground(Base64
									.decode(nCmdArr[result - 7]));
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Without a session key the data goes to handleDataWithCB undecrypted.
				handleDataWithCB(null, b_dat);
			}
			break;
		case 20:
			LogUtils.i("bt receive 0x14 " + ByteUtils.formatData(b_dat));
			// Any 0x14 reply counts as success.
			statusCode = 0;
			cancelLatch();
			break;
		default:
			LogUtils.e("" + ByteUtils.formatData(b_dat));
			// Unknown codes still release the wait, so the caller doesn't block until timeout.
			cancelLatch();
			break;
		}
	}

	/**
	 * 联通蓝牙帧处理
	 * */
	final void handleUnicomFrame(byte[] head_data, byte[] data, int data_len) {
		// The checksum covers header plus body. Results land in the fields the waiting request
		// methods read, and BtConnectThread cancels the latch after this returns.
		byte[] b_data = new byte[head_data.length + data.length];
		System.arraycopy(head_data, 0, b_data, 0, head_data.length);
		System.arraycopy(data, 0, b_data, head_data.length, data.length);

		LogUtils.i("handleDataWithUnicom is_checksum_ok "
				+ BtUnicomProto.is_checksum_ok(b_data));

		if (!BtUnicomProto.is_checksum_ok(b_data)) {
			retIDCard = new IDCardItem(CardCode.KT8000_CheckSumError);
		} else {
			byte[] cmd = Arrays.copyOfRange(data, 1, 3);
			if (Arrays.equals(cmd, new byte[] {})) {
				if (data[3] == 0x00) {
					if (data[13] == (byte) 0x90) {
						b_data = Arrays.copyOfRange(data, 11, data.length);
						retIDCard = new IDCardItem(b_data);
					} else {
						retIDCard = new IDCardItem(data[13]);
					}
				} else {
					retIDCard = new IDCardItem(data[3]);
				}
			} else if (Arrays.equals(cmd, new byte[] { (byte) 0x03,
					(byte) 0x0f })) {
				if (data[3] == 0x00) {
					try {
						// Status byte data[3] is 0 on success; the ICCID length is data[4], and
						// its text follows from data[5].
						int len = data[4] & 0xff;
						iccid = new String(data, 5, len, "UTF-8");
						LogUtils.i("readICCIDString " + iccid);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					iccid = String.valueOf(data[3]);
				}
			} else if (Arrays.equals(cmd, new byte[] { (byte) 0x03,
					(byte) 0x0a })) {
				if (data[3] == 0x00) {
					imsiData = Arrays.copyOfRange(data, 4, data.length);
				} else {
					imsiData = new byte[] { data[3] };
				}
			} else if (Arrays.equals(cmd, new byte[] { (byte) 0x03,
					(byte) 0x0b })) {
				// Success maps to 1; any other status is kept as an unsigned code.
				if (data[3] == 0x00) {
					imsiResult = 1;
				} else {
					imsiResult = data[3] & 0xff;
				}
			} else if (Arrays.equals(cmd, new byte[] { (byte) 0x03,
					(byte) 0x0c })) {
				if (data[3] == 0x00) {
					smscResult = 1;
				} else {
					smscResult = data[3] & 0xff;
				}
			}
		}
	}

	@Override
	protected synchronized void doInBackground(byte[] cmd) {
		// Commands starting with A, and any command in mode 11, are written as they are. Mode 3
		// wraps the command in an encrypted command 3 frame, and other modes wrap it with
		// getCommandB. The method is synchronized so concurrent writes don't interleave.
		if ((cmd.length > 5 && Arrays.equals(A, Arrays.copyOf(cmd, 5)))
				|| connection.mode == 11) {
			connection.write(cmd);
		} else if (connection.mode == 3) {
			byte[] b_cmd = buildFrame((byte) 3, cmd);
			connection.write(b_cmd);
		} else {
			cmd = getCommandB(cmd);
			connection.write(cmd);
		}
	}
}
