/*
 * Drives an ID card reader over a Bluetooth socket as a single shared instance built on
 * KaerReadClient. connectBt starts a BtConnectTask, and its callback connectedBt stores the socket
 * and starts a BtCommThread that carries every write. Each command method first checks the busy
 * flag, the Bluetooth state and the socket. It then writes a framed command and blocks in
 * awaitResponse until signalResponse releases the latch or 5 seconds pass, and returns that
 * command's result field. Card reading goes through the base class: checkCardReady launches its
 * latch, and doInBackground sends the base class's data out through the same thread.
 */
package com.cyrelio.sdk.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.CardCode;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙byte读卡实现类
 * 
 */
public class BtReadClient extends KaerReadClient implements IBtConnectListener{

	String iccid = null;
	/**
	 * 65535 means no reply yet. ReadIMSI, WriteIMSI and WriteSMSC reset their own field to it
	 * before sending, so a call that times out returns 65535.
	 */
	int imsiReadResult = 65535;
	byte[] imsiData = null;
	int imsiWriteResult = 65535;
	int smscResult = 65535;
	OnBluetoothListener listener;
	private static BtReadClient instance;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	BtCommThread commThread;	
	/**
	 * Static, though the class has one instance. connectBt moves it from Disconnect to Connecting,
	 * connectedBt sets it to Connected or Disconnect, and disconnectBt returns it to Disconnect.
	 */
	static int btState;
	CountDownLatch latch;
	int signalIntensity;
	StringBuilder timeLog;	
	public static long TIME=0;
	long lastTimeMillis;
	/**
	 * checkCardReady clears it before each read. If it is set when a read ends still holding code
	 * 8, readCertWithBlocking reports 9 instead.
	 */
	boolean needRetry;
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
	public void setBluetoothListener(OnBluetoothListener listener) {
		this.listener = listener;
	}
	public int getBtState() {
		return btState;
	}
	/**
	 * 构造方法
	 */
	private BtReadClient() {
		btState = Disconnect;
	}

	public static BtReadClient getInstance() {
		if (null == instance) {
			instance = new BtReadClient();
		}
		return instance;
	}
	/**
	 * 设置Context
	 * 
	 * @param context
	 *            ，一般是指Activity的上下文
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	/**
	 * Blocks for at most 5 seconds. A timeout returns quietly, so callers return whatever their
	 * result field then holds. BtCommThread.write creates the latch before it sends, so a
	 * signalResponse that comes before this call still releases it.
	 */
	private void awaitResponse() {
		// Copied to a local because signalResponse sets the field to null. Reading the field twice
		// could pass the null check and then await on null.
		CountDownLatch latch = this.latch;
		try {
			if (latch != null) {
				latch.await(5, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	final void signalResponse() {
		// Releases the waiting call and clears the field, so a repeated or late response finds no
		// latch and does nothing.
		if (latch != null) {
			latch.countDown();
			latch = null;
		}
	}
	/**
	 * 初始化
	 * 
	 * @param context
	 *            可以是Application的上下文，若是Activity的上下文，当Activity调用finish方法后将会获取不到正确的处理结果
	 * @param serverIP
	 *            服务器地址
	 * @param port
	 *            服务器端口
	 * @param user
	 *            用户名
	 * @param appKey
	 *            应用密钥
	 * @param useSSL
	 *            是否使用安全连接
	 * @return 0为初始化成功
	 */
	public int init(Context context, String serverIP, int port,
			String user, String appKey, boolean useSSL) {
		// Hands the shared instance, not a new object, to the base class, so getInstance must have
		// run before this call.
		return super.init(instance, context, serverIP, port, user,
				appKey, useSSL);
	}


	/**
	 * 蓝牙新增接口--查询当前终端状态
	 * 
	 * @return 0为指令已发送，-1为未连接
	 */
	public int checkLCDStatus() {
		// Only sends the command and does not wait for a reply, so 0 means the command went out,
		// not that a status came back.
		byte[] lcdCmdStr = new byte[] { (byte)0xa5,(byte)0xa5,0x00,0x5f,00,0x01,0x01 ,(byte)0x2d};
		if(socket!=null&&btState==Connected){
			commThread.write(lcdCmdStr);
			return 0;
		}else{
			return -1;
		}
	}
	public int checkSignalIntensity() {
		if(readFlag){
			return 102;
		}
		if(timeLog==null){
			timeLog=new StringBuilder();
		}else{
			timeLog.setLength(0);
		}
		// Preset so that a timeout returns 100. This method uses 101 for no connection and 102 for
		// busy.
		signalIntensity=100;
		byte[] com = new byte[] { (byte)0xa5,(byte)0xa5,0x7f,0x10,00,0x0e,'2','0','1','5','1','0','2','7','0','9','4','8','0','0','f' };
		if(socket!=null&&btState==Connected){
			lastTimeMillis=System.currentTimeMillis();
			commThread.write(com);
			long nowTime=System.currentTimeMillis();
			// Appends the milliseconds the write took, for example "3毫秒,"; lastTimeMillis then
			// holds the moment the write returned.
			timeLog.append(nowTime-lastTimeMillis+"毫秒,");
			lastTimeMillis=nowTime;
			awaitResponse();
			return signalIntensity;
		}else{
			return 101;
		}
	}
	/**
	 * 读取USIM卡ICCID
	 * 
	 * @return <br>
	 *         ICCID 成功<br>
	 *         102 读卡器正在工作<br>
	 *         6 蓝牙未连接<br>
	 *         -1 socket为空<br>
	 */
	public String readICCID() {
		// Cleared first so that a timeout returns an empty string. The error codes "102", "6" and
		// "-1" come back as strings in place of an ICCID.
		iccid = "";
		if(readFlag){
			iccid = "102";
			return iccid;
		}
		if(btState!=Connected){
			iccid = "6";
			return iccid;
		}
		if(socket==null){
			iccid = "-1";
			return iccid;
		}
		byte[] com=getCommandA(cmd_read_iccid);
		commThread.write(com);
		awaitResponse();
		return iccid;
	}
	
	/**
	 * Turns up to 9 bytes into 18 ASCII digits, low nibble first, and turns a 0xFF byte into "FF".
	 * For example, 0x21 gives '1','2' and 0x09 gives '9','0'.
	 */
	private byte[] toAsciiHex(byte[] bs){
		byte[] ascii=new byte[18];
		for (int i = 0; i < bs.length; i++)
		{
			if (bs[i] == -1)
			{
				ascii[i * 2] = (byte) ('F');
				ascii[i * 2 + 1] = (byte) ('F');
			}
			else
			{
				ascii[i * 2 + 1] = (byte) (((bs[i] + 256) % 256) / 16 + '0');
				ascii[i * 2] = (byte) (((bs[i] + 256) % 256) % 16 + '0');
			}
		}
		return ascii;
	}
	
	
	/**
	 * 读取IMSI
	 * 
	 * @param flag
	 *            IMSI个数，1表示读取IMSI1；3表示同时读取IMSI1及IMSI2
	 * @param status
	 *            [0]为0x00表示没有IMSI数据，0x01表示有
	 * @param IMSI1
	 *            IMSI1的18字节字符
	 * @param flag1
	 *            [0]置为0x0f
	 * @param IMSI2
	 *            flag为3时写入IMSI2的18字节字符
	 * @param flag2
	 *            flag为3时[0]置为0x0f
	 * @return 1为成功，102读卡器正在工作，6蓝牙未连接，-1 socket为空，否则为返回结果
	 */
	public int ReadIMSI(byte flag, byte[] status, byte[] IMSI1, byte[] flag1,byte[] IMSI2, byte[] flag2) {
		imsiReadResult = 65535;
		imsiData = null;
		if(readFlag){
			imsiReadResult = 102;
			return imsiReadResult;
		}
		if(btState!=Connected){
			imsiReadResult = 6;
			return imsiReadResult;
		}
		if(socket==null){
			imsiReadResult = -1;
			return imsiReadResult;
		}
		byte[] com=getCommandA(new byte[]{8,97,flag});
		commThread.write(com);
		awaitResponse();
		if (imsiData != null) {
			// If every byte is 0xFF the card holds no IMSI: status[0] becomes 0 and the call still
			// returns 1, leaving the output arrays untouched.
			for (int i = 0; i < imsiData.length; i++) {
				if (imsiData[i] != -1) {
					status[0] = 1;
					break;
				} else {
					if (i == imsiData.length - 1) {
						status[0] = 0;
						return 1;
					}
				}
			}
			// Bytes 0-8 hold IMSI1 and, when flag is 3, bytes 9-17 hold IMSI2. Each group of 9
			// bytes becomes 18 characters, so the caller's arrays need room for 18 bytes.
			byte[] oneImsi = new byte[9];
			System.arraycopy(imsiData, 0, oneImsi, 0, 9);
			byte[] ascii = toAsciiHex(oneImsi);
			flag1[0]=0x0f;
			System.arraycopy(ascii, 0, IMSI1, 0, 18);
			if (flag == 3) {
				System.arraycopy(imsiData, 9, oneImsi, 0, 9);
				ascii = toAsciiHex(oneImsi);
				flag2[0]=0x0f;
				System.arraycopy(ascii, 0, IMSI2, 0, 18);
			}
			return 1;
		} else {
			// No data arrived, so this returns 65535 after a timeout, or any code that was stored
			// in imsiReadResult meanwhile.
			return imsiReadResult;
		}
	}
	/**
	 * Maps ASCII digits to the values 0-9, so '4' becomes 4; other characters are not checked.
	 */
	private byte[] digitsToBytes(byte[] str){
		byte[] bs=new byte[str.length];
		for (int i = 0; i < str.length; i++) {
			bs[i]=(byte) (str[i]-'0');
		}
		return bs;
	}
	/**
	 * Builds 18 nibbles, the fixed 8, 0, 9 followed by the first 15 digits, and packs each pair
	 * with the odd-indexed nibble on top. For example, digits 4,6,0 give 0x08, then 0x49, then
	 * 0x06. Fewer than 15 digits makes the copy below throw.
	 */
	private byte[] packImsi(byte[] arr){
		byte[] packed = new byte[9];
		byte[] digits = digitsToBytes(arr);
		byte[] nibbles = new byte[18];
		nibbles[0] = 0x08;
		nibbles[1] = 0x00;
		nibbles[2] = 0x09;
		System.arraycopy(digits, 0, nibbles, 3, 15);
		for (int i = 0; i < packed.length; i++) {
			packed[i] = (byte) (nibbles[i * 2 + 1] * 16 + nibbles[2 * i]);
		}
		return packed;
	}
	/**
	 * 写入IMSI
	 * 
	 * @param IMSI1
	 *            IMSI1长度必须是15位<br>
	 * @param IMSI2
	 *            IMSI2长度必须是15位<br>
	 *            若只写入一个IMSI，则IMSI2可写入null
	 * @return 102读卡器正在工作，6蓝牙未连接，-1 socket为空，否则为写入结果<br>
	 */
	public int WriteIMSI(byte[] IMSI1, byte[] IMSI2) {
		imsiWriteResult = 65535;
		if(readFlag){
			imsiWriteResult = 102;
			return imsiWriteResult;
		}
		if(btState!=Connected){
			imsiWriteResult = 6;
			return imsiWriteResult;
		}
		if(socket==null){
			imsiWriteResult = -1;
			return imsiWriteResult;
		}
		byte[] imsi;

		byte[] first = packImsi(IMSI1);
		if (IMSI2 != null) {
			byte[] second = packImsi(IMSI2);
			imsi = new byte[first.length + second.length];
			System.arraycopy(first, 0, imsi, 0, first.length);
			System.arraycopy(second, 0, imsi, first.length,
					second.length);
		}else{
			imsi = new byte[first.length];
			System.arraycopy(first, 0, imsi, 0, first.length);
		}
		// The payload is the 2-byte opcode from cmd_write_imsi followed by 9 or 18 packed bytes;
		// getCommandA then frames it.
		byte[] command = new byte[2 + imsi.length];
		System.arraycopy(cmd_write_imsi, 0, command, 0, 2);
		System.arraycopy(imsi, 0, command, 2, imsi.length);
		byte[] com=getCommandA(command);
		commThread.write(com);
		awaitResponse();
		return imsiWriteResult;
	}
	/**
	 * Packs 12 characters into 6 bytes, putting the first character of each pair in the high
	 * nibble. The last byte uses 0xF as its high nibble and takes only the 12th character. For
	 * example, "2143658709f1" gives 21 43 65 87 09 F1.
	 */
	private static byte[] packBcd(byte[] bs) {
		byte[] a = new byte[6];
		for (int i = 0; i < a.length; i++) {
			if (i == 5) {
				a[i] = (byte) (0xf0 + bs[2 * i + 1] - '0');
			} else {
				a[i] = (byte) ((bs[2 * i] - '0') * 16 + bs[2 * i + 1] - '0');
			}
		}
		return a;
	}
	/**
	 * 写短信中心号码
	 * 
	 * @param SMSC
	 *            中心号码
	 * @param pin
	 *            1字节PIN码
	 * @return 102读卡器正在工作，6蓝牙未连接，-1 socket为空，否则为写入结果<br>
	 */
	public int WriteSMSC(String SMSC, byte pin) {
		smscResult = 65535;
		if(readFlag){
			smscResult = 102;
			return smscResult;
		}
		if(btState!=Connected){
			smscResult = 6;
			return smscResult;
		}
		if(socket==null){
			smscResult = -1;
			return smscResult;
		}
		// The "f" pad must give an even length for the pair swap below. That means SMSC needs an
		// odd number of characters, and at least 11 so that packBcd has 12 bytes to read.
		String padded = SMSC + "f";
		try {
			byte[] digits = padded.getBytes("UTF-8");
			byte[] swapped = new byte[digits.length];
			// Swaps each pair of characters so the digits end up in semi-octet order; for example,
			// "12345678901f" becomes "2143658709f1".
			for (int i = 0; i < digits.length; i += 2) {
				swapped[i] = digits[i + 1];
				swapped[i + 1] = digits[i];
			}
			byte[] packed = packBcd(swapped);
			// 然后将传过来的ZXHM进行包装
			byte[] messageCentreNumber = { pin, 0x08, (byte) 0x91, 0x68, 0x10,
					0x32, 0x54, 0x76, (byte) 0x98, (byte) 0xf8, (byte) 0xff,
					(byte) 0xff, (byte) 0xff };
			// 将zxhm中心号单独拿出来进行处理
			System.arraycopy(packed, 0, messageCentreNumber, 4,
					packed.length);
			// The packed number has now replaced bytes 4-9 of the 13-byte template, keeping pin,
			// bytes 1-3 and the trailing 0xff bytes. The command is the 2-byte cmd_write_smsc
			// opcode followed by those 13 bytes.
			byte[] command = new byte[2 + messageCentreNumber.length];
			System.arraycopy(cmd_write_smsc, 0, command, 0, 2);
			System.arraycopy(messageCentreNumber, 0, command, 2,
					messageCentreNumber.length);
			byte[] com=getCommandA(command);
			commThread.write(com);
			awaitResponse();
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run; if it
			// did, smscResult would stay 65535.
			e.printStackTrace();
		}
		return smscResult;
	}
	/**
	 
	 * 读取证件信息的方法调用，但读取的终点是等到listener中获得到数据或者错误代码才会返回
	 * 
	 * @return IDCardItem 证件信息
	 */
	public IDCardItem readCertWithBlocking() {
		retIDCard = null;
		int errorCode = checkCardReady();
		if (errorCode != 0) {
			retIDCard = new IDCardItem(errorCode);
		}
		// Code 8 is the preset from checkCardReady, so still seeing it means no result replaced
		// it. In that case any read on the comm thread is stopped, and needRetry turns the code
		// into 9.
		if (retIDCard.retCode == 8) {
			if(btState==Connected){
				commThread.stopRead();
			}
			if(needRetry){
				retIDCard = new IDCardItem(9);
			}
		}
		notifyResult(retIDCard);
		return retIDCard;
	}
	/**
	 * 检查读卡条件，满足时开始读卡
	 * @return 0为开始读卡，否则为错误码
	 */
	private int checkCardReady() {
		// Checks run in this order, and the first failure decides the code: base-class STATE gives
		// 4, the Bluetooth link gives 6, the busy flag gives -3 and the socket gives -1.
		if (STATE != Connected) {
			return 4;
		}
		if(btState!=Connected){
			return 6;
		}else if(readFlag){
			return -3;
		}else if(socket==null||btState!=Connected){
			return -1;
		}
		needRetry=false;
		clientGetTerminalID();	
		// Preset result that a real result replaces; readCertWithBlocking takes code 8 to mean
		// that none arrived.
		retIDCard = new IDCardItem(8);
		launchLatch();		
		return 0;
	}
	@Override
	protected synchronized void doInBackground(byte[] data) {
		// synchronized, so sends from the base class reach the comm thread one at a time, each
		// framed by getCommandB.
		commThread.write(getCommandB(data));
	}
	public boolean connectBt(BluetoothDevice device){
		// Works only from Disconnect: a call while Connecting or Connected returns false and
		// starts no second task. The task reports back through connectedBt.
		if(btState==Disconnect){
			btState=Connecting;
			this.device=device;
			BtConnectTask task=new BtConnectTask(this,device);
			task.execute();
			return true;
		}
		return false;
	}
	public boolean disconnectBt(){
		if(btState==Connected&&commThread!=null){
			commThread.cancel();
			commThread=null;
			btState=Disconnect;
			return true;
		}
		return false;
	}
	@Override
	protected int checkConAvailable() {
		int retVal = 0;
		if (btState != Connected) {
			retVal = CardCode.KT8000_BTH_Unconnceted;
		} else if (null == socket) {
			retVal = CardCode.KT8000_BTH_Broken;
		}
		return retVal;
	}

	@Override
	protected String getReaderMac() {
		// Returns the phone's TelephonyManager device ID, not a reader address, so context must be
		// set before this runs.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDeviceId();
	}

	@Override
	protected int getReaderType() {
		return 2;
	}

	@Override
	public void connectedBt(BluetoothSocket socket){
		// A null socket is how a failed connection is reported. The state goes back to Disconnect
		// so that connectBt can be tried again.
		if(socket==null){
			btState=Disconnect;
			if(listener!=null){
				listener.connectResult(false);
			}
		}else {
			btState=Connected;
			setInstance(this);
			this.socket=socket;
			// Any previous comm thread is cancelled first, so only one thread uses the new socket.
			if(commThread!=null){
				commThread.cancel();
				commThread=null;
			}
			commThread=new BtCommThread(this,this.socket);
			commThread.start();
			if(listener!=null){
				listener.connectResult(true);
			}
		}
	}


}
