/*
 * Drives a USB OTG card reader as a single shared client built on KaerReadClient. connectDevice
 * finds the device by vendor and product id, picks its endpoints, opens and claims the interface,
 * then starts a CommandThread and registers a detach receiver. Each command is queued through
 * doInBackground to that thread, and the caller blocks in launchLatch while reply handlers such as
 * handleDataWithCA and handleDataWithDM overwrite status fields that were preset to a timeout
 * code. Offline ID reads run search, select and read in turn. On failure they reconnect or fetch
 * missing numbered packets again.
 */
package com.cyrelio.sdk.otg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cyrelio.sdk.DataTransfer;
import com.cyrelio.sdk.DeviceInfo;
import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.FileUtils;
import com.cyrelio.sdk.utils.LogUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class OtgReadClient extends KaerReadClient {

	private UsbDevice usbDevice = null;
	private boolean receiverRegistered = false;
	private static OtgReadClient instance;
	/**
	 * Holds Disconnect or Connected. Only connectDevice sets Connected and only disconnectOtg
	 * clears it, and every command path checks it first.
	 */
	private int otgState = Disconnect;// 0未连接，2已连接

	/**
	 * connectDevice matches these exact ids, so setVidPid must be called before connecting to use
	 * another reader.
	 */
	private int vendorId = 0x5000;
	private int productId = 0x0500;

	DeviceInfo deviceInfo;
	DataTransfer dataTransfer;
	UsbInterface[] usbInterfaces = null;
	UsbInterface usbInterface = null;
	UsbDeviceConnection usbConnection = null;
	UsbEndpoint inEndpoint;
	UsbEndpoint outEndpoint;
	UsbManager usbManager;
	byte[] responseBuffer;
	byte[] headerBuffer;
	byte[] dataBuffer;
	boolean inReadWithoutNet;
	private BroadcastReceiver usbDetachReceiver = new UsbDetachReceiver(this);

	/**
	 * Packet bookkeeping for readCertWithBD: totalPackets of 0 means no count is known yet, and
	 * receivedPackets holds packet numbers counted from 1.
	 */
	int totalPackets;
	int packetCount;
	byte[] receivedData;
	ArrayList receivedPackets;
	private ArrayList missedPackets;
	byte[] m1CardData;
	private int fpPowerStatus;

	private int i2cWriteStatus;
	private byte[] i2cReadData;
	int lostPackStatus;

	private final byte[] cmdReadSbk = { 0x12, 0x00 };
	private final byte[] cmdM1Read = { 0x01, 0x00 };

	/**
	 * Private, so the object only comes from getInstance, which creates it on its first call and
	 * returns the same object afterwards.
	 */
	private OtgReadClient() {
		dataTransfer = new DataTransfer(3072);
		headerBuffer = new byte[7];
		responseBuffer = new byte[5];
		dataBuffer = new byte[64];
	}

	public int getOtgState() {
		return otgState;
	}

	public static OtgReadClient getInstance() {
		if (instance == null) {
			instance = new OtgReadClient();
		}
		return instance;
	}

	public int init(Context context, String ip, int port, String user,
			String appKey) {
		return this.init(context, ip, port, user, appKey, true);
	}

	public int init(Context context, String ip, int port, String user,
			String appKey, boolean useSSL) {
		// Passes the static singleton rather than this. The two are the same object when the
		// caller got it from getInstance.
		return super.init(OtgReadClient.instance, context, ip, port, user, appKey,
				useSSL);
	}

	public int checkLCDStatus() {
		// Only queues the command and returns 0 without waiting for a reply.
		if (otgState != Connected) {
			return CardCode.KT8000_OTG_Unconnected;
		}
		byte[] lcdCmd = { (byte) 0xA5, (byte) 0xA5, 0x00, 0x5F, 0x00, 0x01,
				0x01, 0x2D };
		doInBackground(lcdCmd);
		return 0;
	}

	public void readSBKWith8310() {
		if (checkConAvailable() == 0) {
			byte[] cmd = getCommandA(cmdReadSbk);
			cmd[4] = 0x50;
			doInBackground(cmd);
			launchLatch(5);
		}
	}

	public byte[] readM1Card() {
		// m1CardData is cleared before sending, so a null result after the wait means no reply
		// arrived. When not connected, the earlier value is returned unchanged.
		if (checkConAvailable() == 0) {
			byte[] cmd = getCommandA_pre(cmdM1Read, (byte) 0x60);
			m1CardData = null;
			doInBackground(cmd);
			launchLatch(5);
		}

		return m1CardData;
	}

	public int fpPowerControl(int ctrl) {
		fpPowerStatus = checkConAvailable();
		if (fpPowerStatus == 0) {
			// Preset to a timeout code so that, if no reply arrives during the wait, the method
			// returns that code. handleDataWithCA replaces it with 0 or the reader's status byte.
			fpPowerStatus = CardCode.KT8000_Timeout;
			ByteBuffer param = ByteBuffer.allocate(3);
			param.put(cmd_fp_power);
			param.put((byte) ctrl);
			doInBackground(getCommandA(param.array()));
			launchLatch(5);
		}
		return fpPowerStatus;
	}

	public IDCardItem readCertWithNet() {
		// checkCardReady sets retIDCard to a timeout item before waiting, and a reply during the
		// wait can replace it. An error code from the check is wrapped as a new item instead.
		retIDCard = null;

		int conAvailable = checkCardReady();
		if (conAvailable != 0) {
			retIDCard = new IDCardItem(conAvailable);
		}
		notifyResult(retIDCard);
		return retIDCard;
	}

	private int checkCardReady() {
		if (otgState != Connected) {
			return CardCode.KT8000_OTG_Unconnected;
		}
		LogUtils.i("连接设备成功");
		int conAvailable = checkReadClientStatus();
		if (conAvailable == 0) {
			clientGetTerminalID();
			retIDCard = new IDCardItem(CardCode.KT8000_Timeout);

			launchLatch(15);
		}

		return conAvailable;
	}

	public void setVidPid(int vid, int pid) {
		this.vendorId = vid;
		this.productId = pid;
	}

	/**
	 * 连接 USB 设备
	 * 
	 * @param context
	 * @return 0 成功，其它为错误码
	 */
	public int connectDevice(Context context) {
		// The loop exits with usbDevice on the last listed device when none matches, which is why
		// the ids are checked again after it.
		this.context = context;
		int conErrCode = 0;
		this.usbDevice = null;

		LogUtils.i("搜寻设备");
		usbManager = (UsbManager) context
				.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if (deviceList.size() <= 0) {
			return CardCode.KT8000_OTG_Unconnected;
		}
		LogUtils.i("get device  list  = " + deviceList.size());

		Iterator<UsbDevice> iterator = deviceList.values().iterator();
		while (iterator.hasNext()) {
			this.usbDevice = iterator.next();
			LogUtils.i("get device  list  = " + usbDevice.getVendorId() + "，"
					+ usbDevice.getProductId() + ", "
					+ usbDevice.getInterfaceCount());
			if (usbDevice.getVendorId() == vendorId
					&& usbDevice.getProductId() == productId) {
				break;
			}
		}

		// 检测设备
		if (usbDevice == null || usbDevice.getVendorId() != vendorId
				|| usbDevice.getProductId() != productId) {
			return CardCode.KT8000_OTG_Unmatched;
		}

		int count = usbDevice.getInterfaceCount();
		LogUtils.i("interfaceCount:" + count);
		this.usbInterfaces = new UsbInterface[count];
		for (int j = 0; j < count; j++) {
			usbInterfaces[j] = usbDevice.getInterface(j);
			// usbInterface and both endpoints are overwritten on every pass, so the last interface
			// and the last IN and non-IN endpoints seen are the ones used.
			this.usbInterface = usbInterfaces[j];

			LogUtils.i("usbinterface[" + j + "].getEndpointCount() = "
					+ usbInterface.getEndpointCount());
			for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
				UsbEndpoint point = usbInterface.getEndpoint(i);
				LogUtils.i("endpoint[" + j + "][" + i
						+ "].getDirection() = " + point.getDirection()
						+ ",point.getType =" + point.getType());
				if (point.getDirection() == UsbConstants.USB_DIR_IN) {
					this.inEndpoint = point;
				} else {
					this.outEndpoint = point;
				}
			}
		}

		String action = "com.android.example.USB_PERMISSION";
		PendingIntent permissionIntent = PendingIntent.getBroadcast(
				this.context, 0, new Intent(action), 0);

		// requestPermission answers asynchronously by broadcast, so the second check succeeds only
		// if permission was already granted. On a first connect the call otherwise returns
		// PermissionDenied.
		if (!usbManager.hasPermission(usbDevice)) {
			usbManager.requestPermission(usbDevice, permissionIntent);
		}
		if (usbManager.hasPermission(usbDevice)) {
			// The connection of an earlier connect, or of one whose claim failed, is closed first.
			if (usbConnection != null) {
				usbConnection.close();
			}
			usbConnection = usbManager.openDevice(usbDevice);

			// The true argument forces the claim, detaching any kernel driver bound to the
			// interface.
			if (usbConnection != null && usbInterface != null
					&& usbConnection.claimInterface(usbInterface, true)) {

			} else {
				conErrCode = CardCode.KT8000_OTG_ClaimInterfaceError;
			}
		} else {
			conErrCode = CardCode.KT8000_OTG_PermissionDenied;
		}

		if (conErrCode == 0) {
			// Only the first successful connect registers the detach receiver. A repeat connect while
			// state is 2 reuses it and starts the command thread again on the new connection.
			if (this.otgState == Disconnect) {
				this.otgState = Connected;
				setInstance(this);
				commandThread = new CommandThread(this);
				commandThread.start();

				receiverRegistered = true;
				IntentFilter filter = new IntentFilter(
						UsbManager.ACTION_USB_DEVICE_DETACHED);
				context.registerReceiver(this.usbDetachReceiver, filter);
			} else {
				commandThread.interrupt();
				commandThread.cancel();
				commandThread = new CommandThread(this);
				commandThread.start();
			}
		}

		return conErrCode;
	}

	@Override
	public void disconnect() {
		super.disconnect();

		// The flag prevents a second unregisterReceiver call, which Android rejects with
		// IllegalArgumentException. disconnectOtg checks the same flag.
		if (receiverRegistered) {
			receiverRegistered = false;
			context.unregisterReceiver(usbDetachReceiver);
		}

		disconnectOtg();
	}

	public boolean disconnectOtg() {

		if (receiverRegistered) {
			receiverRegistered = false;
			context.unregisterReceiver(usbDetachReceiver);
		}
		// Returns true only when an open connection was torn down. The USB connection itself stays
		// open until the next connectDevice closes it.
		if (otgState == Connected) {
			if (commandThread != null) {
				commandThread.interrupt();
				commandThread.cancel();
				commandThread = null;
			}

			otgState = Disconnect;
			return true;
		}
		return false;
	}

	/**
	 * 检查数据包是否收全，未收到的包号记入 missedPackets
	 */
	private boolean checkPackets() {
		// Example: totalPackets 5 and received {1,2,4} give missedPackets [3,5] and false. A count
		// of 5 returns true without scanning.
		missedPackets = new ArrayList();
		if (totalPackets == 0) {
			return false;
		} else if (receivedPackets.size() == totalPackets) {
			// 接收成功且完全
			LogUtils.i("checkPack success ");
			return true;
		} else {
			for (int i = 1; i <= totalPackets; i++) {
				if (!receivedPackets.contains(i)) {
					missedPackets.add(i);
					LogUtils.w("checkPack missedPack " + i);
				}
			}
		}

		return false;
	}

	public IDCardItem readCertWithoutNet() {
		this.setInstance(this);

		IDCardItem iDCardItem = null;
		// Three attempts at most. A retCode of 1 is success; any other code is logged and written
		// to file, and the reader is reconnected before the next try, even after the last one.
		for (int i = 0; i <= 2; i++) {
			iDCardItem = readOnceWithoutNet();
			if (iDCardItem == null) {
				iDCardItem = new IDCardItem(CardCode.KT8000_ReadCardFailed);

			}
			if (iDCardItem.retCode == 1) {

				break;
			} else {
				FileUtils.writeFile("readCertWithoutNet 第 " + (i + 1) + "次 ret "
						+ iDCardItem.retCode + ", 描述:"
						+ CardCode.errorCodeDescription(iDCardItem.retCode));
				LogUtils.e(
						"readCertWithoutNet 第 " + (i + 1) + "次 ret " + iDCardItem.retCode);
				// 重新连接后再次读卡
				disconnectOtg();
				connectDevice(context);
			}
		}

		return iDCardItem;
	}

	/**
	 * 读卡 search + select + read，并补取丢失的数据包
	 * 
	 * @return
	 */
	public IDCardItem readCertWithBD() {
		this.setInstance(this);
		IDCardItem iDCardItem = null;

		int repeat = 2;
		// Each attempt resets the packet state, because replies from an earlier attempt must not
		// count towards this one.
		for (int i = 0; i <= repeat; i++) {
			this.totalPackets = 0;
			this.packetCount = 0;
			receivedData = null;
			receivedPackets = new ArrayList();
			missedPackets = null;
			iDCardItem = readOnceWithoutNet();
			if (iDCardItem.retCode == CardCode.KT8000_FindCardError
					|| iDCardItem.retCode == CardCode.KT8000_SelectCardError) {
				break;
			}
			// The first 7 bytes of receivedData are dropped before the rest becomes the card item.
			if (checkPackets()) {
				iDCardItem = new IDCardItem(
						Arrays.copyOfRange(receivedData, 7, receivedData.length));
				break;
			}

			// Recovery is tried only when between 1 and 4 packets are missing; larger losses go
			// straight to a fresh attempt.
			if (iDCardItem.retCode != 1 && missedPackets.size() > 0
					&& missedPackets.size() <= 4) {
				// Up to three recovery rounds. checkPackets recomputes missedPackets after each
				// round, so later rounds request only packets still missing, and a round stops at
				// the first request whose status is not 0.
				for (int j = 0; j <= repeat; j++) {
					for (int j2 = 0; j2 < missedPackets.size(); j2++) {
						int ret = getLostPacket((int) missedPackets.get(j2));
						LogUtils.w("lostPackets ret " + ret);
						if (ret != 0) {
							break;
						}
					}
					if (checkPackets()) {
						iDCardItem = new IDCardItem(Arrays.copyOfRange(receivedData, 7,
								receivedData.length));
						return iDCardItem;
					} else {
						iDCardItem = new IDCardItem(CardCode.KT8000_OTG_PacketLost);
					}
				}

			}
		}

		return iDCardItem;
	}

	public int I2C_WriteCrypt(byte[] data, int n) {
		int ret = checkConAvailable();
		if (ret == 0) {
			i2cWriteStatus = CardCode.KT8000_Timeout;
			ByteBuffer param = ByteBuffer
					.allocate(n + cmd_i2c_writecrypt.length);
			param.put(cmd_i2c_writecrypt);
			param.put(Arrays.copyOf(data, n));
			doInBackground(getCommandA_pre(param.array(), (byte) 0x40));
			launchLatch(5);
		} else {
			i2cWriteStatus = ret;
		}

		return i2cWriteStatus;
	}

	public int I2C_ReadCrypt(byte[] data, int n) {
		int ret = checkConAvailable();
		if (ret == 0) {
			ret = CardCode.KT8000_Timeout;
			i2cReadData = null;
			ByteBuffer param = ByteBuffer.allocate(3);
			param.put(cmd_i2c_readcrypt);
			// The cast keeps only the low 8 bits, so an n of 300 is sent as 44.
			param.put((byte) n);
			doInBackground(getCommandA_pre(param.array(), (byte) 0x40));
			launchLatch(5);

			if (i2cReadData != null) {
				ret = 0;
				// The whole reply is copied, so data must be at least as long as the reply or
				// arraycopy throws.
				System.arraycopy(i2cReadData, 0, data, 0, i2cReadData.length);
			}
		}

		return ret;

	}

	/**
	 * 无网读卡
	 */

	private IDCardItem readOnceWithoutNet() {
		// 先置空，再初始化
		retIDCard = null;
		int ret = checkConAvailable();
		if (ret != 0) {
			retIDCard = new IDCardItem(ret);
		} else {
			readFlag = true;
			ret = searchIDCardWithoutNet();
			LogUtils.i("searchIDCardWithoutNet " + ret);
			// A timeout from search or select does not stop the sequence; only other nonzero codes
			// end the read.
			if (ret == 0 || ret == CardCode.KT8000_Timeout) {

				ret = selectIDCardWithoutNet();
				LogUtils.i("selectIDCardWithoutNet " + ret);
				if (ret == 0 || ret == CardCode.KT8000_Timeout) {

					inReadWithoutNet = true;
					ret = readIDCardWithoutNet();
					inReadWithoutNet = false;

				} else {
					LogUtils.w("selectIDCardWithoutNet " + ret + ", 描述:"
							+ CardCode.errorCodeDescription(ret));
				}

			} else {
				LogUtils.w("searchIDCardWithoutNet " + ret + ", 描述:"
						+ CardCode.errorCodeDescription(ret));

			}

		}
		// Reply handlers may have set retIDCard during the read. Otherwise the last step's code
		// becomes the result.
		if (retIDCard == null) {
			retIDCard = new IDCardItem(ret);
		}

		readFlag = false;
		return retIDCard;
	}

	private int getLostPacket(int packetNo) {
		if (checkConAvailable() == 0) {
			// Preset so that, with no reply within the short wait, 2 is returned. Any nonzero
			// value makes readCertWithBD abandon the current round.
			lostPackStatus = 2;
			ByteBuffer param = ByteBuffer.allocate(3);
			param.put(cmd_lost_pack);
			param.put((byte) packetNo);
			byte[] data = getCommandA(param.array());

			LogUtils.i("getLostPackets " + packetNo);
			doInBackground(data);
			LogUtils.i("getLostPackets doInBackground ");
			launchLatch(1);
		}
		return lostPackStatus;
	}

	public IDCardItem readCardWithSync() {

		return readCertWithNet();
	}

	@Override
	public boolean handleDataWithCA(byte[] apduByte, int length) {
		// Only fingerprint-power replies are handled here; everything else goes to the superclass.
		// A status byte other than 0x90 is stored sign-extended, so 0xE0 becomes -32.
		if (Arrays.equals(Arrays.copyOf(apduByte, 2), cmd_fp_power)) {
			if (apduByte[2] == (byte) 0x90) {
				fpPowerStatus = 0;
			} else {
				fpPowerStatus = apduByte[2];
			}
			return true;
		}

		return super.handleDataWithCA(apduByte, length);

	}

	protected void handleDataWithDM(byte[] resp, int resL) {
		LogUtils.i(resL + " handleDataWithDM " + ByteUtils.formatData(resp, 64));

		try {
			// On success, a reply longer than 4 bytes yields bytes 3 up to the second-to-last. For
			// example, a length of 8 gives bytes 3 to 6. A reply shorter than 3 bytes throws and
			// is caught below.
			if (resp[2] == (byte) 0x90) {
				i2cWriteStatus = 0;

				if (resL > 4) {
					i2cReadData = Arrays.copyOfRange(resp, 3, resL - 1);
				}
			} else {
				i2cWriteStatus = resp[2];
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getReaderMac() {
		return "";
	}

	@Override
	protected int getReaderType() {
		return 1;
	}

	Runnable timeoutTask2 = new TimeoutTask(this);

	final void cancelTimeout() {
		// Removes the pending timeout task from the superclass handler so it cannot fire after a
		// reply has arrived.
		try {
			getHandler().removeCallbacks(timeoutTask2);
			inReadWithoutNet = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static, so it is shared by the one instance. It is null before the first connect and after
	 * disconnectOtg.
	 */
	private static CommandThread commandThread;

	@Override
	protected synchronized void doInBackground(byte[] data) {
		try {
			// If the thread is null, the exception is caught and logged and the command is
			// dropped, so the caller waits out its full latch.
			commandThread.write(data);
		} catch (Exception e) {
			LogUtils.e("doInBackground " + e.getMessage());
		}
	}

	@Override
	protected int checkConAvailable() {
		// Reports only the connection flag, not whether the device is still physically attached.
		if (otgState != Connected)
			return CardCode.KT8000_OTG_Unconnected;
		return 0;
	}

}
