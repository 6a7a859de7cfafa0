/*
 * Reads ID cards from an NFC type B tag through Android foreground dispatch, as a single shared
 * instance built on KaerReadClient. enableDispatch routes tag intents to the current activity.
 * readCardWithIntent runs off the main thread, takes the tag from the intent, and calls
 * connectTag, which opens the tag, calls clientGetTerminalID and waits in the base class latch.
 * During that wait the base class calls doInBackground, which exchanges each command with the tag
 * and feeds the reply to handleDataWithCB; returnData closes the tag when a result comes.
 */
package com.cyrelio.sdk.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;

import com.cyrelio.sdk.IDCardItem;
import com.cyrelio.sdk.KaerReadClient;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.CardCode;
import com.cyrelio.sdk.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

/**
 * NFC字节读卡接口类
 *
 */
public class NfcReadClient extends KaerReadClient {

	private static NfcReadClient instance;
	private Tag tag;
	private NfcAdapter adapter;
	private PendingIntent dispatchIntent;//NFC
	private IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
	private IntentFilter[] techFilters = new IntentFilter[]{techFilter};
	private String[][] techLists = new String[][]{new String[]{NfcB.class.getName()}};

	NfcB nfcConnection;//NFC的B型连接对象
	/**
	 * True from the moment timeoutTask is posted until removeCallbacks runs or the next
	 * doInBackground starts.
	 */
	boolean waitingTimeout;//等待修改结果超时
	
	public static NfcReadClient getInstance() {
		if (instance == null) {
			instance = new NfcReadClient();
		}
		return instance;
	}

	private NfcReadClient() {
	}

	/**
	 * 获取新的Intent并进行数据处理，不能在主线程中运行
	 * 
	 * @param intent
	 *            从{@link Activity#onNewIntent(Intent)}中获取得到
	 * @return 证件信息
	 */
	public IDCardItem readCardWithIntent(Intent intent) {
		retIDCard = null;
		// A wrong action is returned without notifyResult. The tag branch notifies whatever
		// retIDCard holds after connectTag: its error, or the result that replaced the Timeout
		// preset.
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			retIDCard = new IDCardItem(CardCode.KT8000_NFC_TECH_NotDiscover);
		} else {
			tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (!Arrays.asList(tag.getTechList()).contains(NfcB.class.getName())) {
				retIDCard = new IDCardItem(CardCode.KT8000_NFC_NFCB_NotDiscover);
			} else {
				nfcConnection = NfcB.get(tag);
				int errorCode = connectTag();
				if (errorCode != 0) {
					retIDCard = new IDCardItem(errorCode);
				}
			}
			notifyResult(retIDCard);
		}
		return retIDCard;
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
	public int init(Context context, String serverIP, int port, String user, String appKey,boolean useSSL) {
		return super.init(instance, context, serverIP, port, user, appKey,useSSL);
	}

	/**
	 * 允许程序在没有{@link android.nfc.NfcAdapter#ACTION_TECH_DISCOVERED}
	 * intent过滤器的情况下接收Intent
	 * 
	 * @param context
	 *            传入的Activity
	 * @return true允许调度成功，否则反之
	 */
	public boolean enableDispatch(Context context) {
		boolean enable = checkNfcEnable(context);
		// The PendingIntent relaunches the same activity class with SINGLE_TOP, so the tag intent
		// reaches the running instance through onNewIntent. context must be an Activity because of
		// the cast below.
		dispatchIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		if (enable) {
			adapter.enableForegroundDispatch((Activity) context, dispatchIntent, techFilters, techLists);
		}
		return enable;
	}

	/**
	 * 禁用前台调度，请在{@link Activity#onPause()}中执行
	 * 
	 * @param context
	 *            传入的Activity
	 * @return true禁用成功，否则反之
	 */
	public boolean disableDispatch(Context context) {
		boolean enable = checkNfcEnable(context);
		if (enable) {
			adapter.disableForegroundDispatch((Activity) context);
		}
		// Cleared even when NFC is off, so a read interrupted by onPause does not leave readFlag
		// set.
		readFlag = false;
		return enable;
	}

	/**
	 * 判断手机是否支持并开启NFC
	 * 
	 * @param context
	 *            传入的上下文
	 * @return true支持，否则反之
	 */
	public boolean checkNfcEnable(Context context) {
		// Also refreshes adapter, which enableDispatch and disableDispatch use straight after this
		// call.
		adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();//means have it and open it
	}

	/**
	 * 连接NFC标签并开始读卡
	 * @return 0为连接成功，否则为错误码
	 */
	private int connectTag() {
		int errorCode = checkReadClientStatus();
		if (errorCode == 0) {
			if (nfcConnection == null) {
				errorCode = CardCode.KT8000_NFC_NULL_TAG;
			} else {
				try {
					nfcConnection.connect();
					if (!nfcConnection.isConnected()) {
						errorCode = CardCode.KT8000_NFC_NULL_TAG;
					} else {							
						clientGetTerminalID();		
						retIDCard = new IDCardItem(CardCode.KT8000_Timeout);
						launchLatch();
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = CardCode.KT8000_NFC_NULL_TAG;
				}
			}
		} else {		
			// Dropping the connection makes checkConAvailable report NULL_TAG from then on.
			nfcConnection = null;
		}
		return errorCode;
	}

	/**
	 * 等待结果超时的任务
	 */
	Runnable timeoutTask=new NfcTimeoutTask(this);

	@Override
	protected void returnData(IDCardItem item) {
		// Every result closes the tag. Any code other than 1 also drops the reference.
		if(nfcConnection != null && nfcConnection.isConnected()){
			try {
				nfcConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(item.retCode!=1){
			nfcConnection = null;
		}
		super.returnData(item);
	}

	@Override
	protected void doInBackground(byte[] data) {//nfc发送指令到nC板等待回复
		try {
			waitingTimeout = false;
			byte[] result = nfcConnection.transceive(data);
			if(result != null){
				int returnA = handleDataWithCB(getCommandB(result),result);//A->B
				byte[] cmd;
				byte[] response;
				// The return value of handleDataWithCB picks the next step. Codes 3 and 5 each
				// send one fixed command and pass its reply on, and 5 also posts timeoutTask to
				// run after 60 ms.
				if (returnA == 3) {
					cmd = new byte[] {(byte) 0x80, (byte) 0xB0, 0x00, 0x00, (byte) 0x20};
					response = nfcConnection.transceive(cmd);
					handleDataWithCB(getCommandB(response), response);
				}else if(returnA == 5){
					cmd = new byte[] {(byte) 0x80, (byte) 0x84, 0x00, 0x00, 0x08};
					response = nfcConnection.transceive(cmd);
					handleDataWithCB(getCommandB(response), response);
					waitingTimeout = true;
					getHandler().postDelayed(timeoutTask, 60L);
				}else{
					if(returnA == 7){
						// Only a reply equal to cmd_correct cancels the timeout and runs the
						// Base64 commands in nCmdArr in order.
						if(Arrays.equals(cmd_correct, result)){
							removeCallbacks();
							for (int i = 0; i < nCmdArr.length; i++) {
								result = nfcConnection.transceive(Base64.decode(nCmdArr[i]));
								byte[] nCmd = Base64.decode(nCmdArr[i]);
								// 读数据命令的返回长度不符时重发一次
								if(nCmd[0] == (byte)0x80 && nCmd[1] == (byte)0xB0 && nCmd[nCmd.length-1]+3 != result.length ){
									result = nfcConnection.transceive(nCmd);
									LogUtils.e("重复一次命令");
								}
								returnA = handleDataWithCB(getCommandB(result), result);
								// Stops the list early once handleDataWithCB returns
								// nCmdArr.length + 7.
								if(returnA == nCmdArr.length + 7){
									break;
								}
							}
						}
					}	
				}
			}
		} catch (TagLostException e1) {
			// TagLostException is caught before its superclass IOException, so a removed tag
			// reports TagLost rather than TranslateError. Null pointers and any other exception
			// are also reported as a lost tag.
			e1.printStackTrace();
			LogUtils.e("lost tag");
			readResult(CardCode.KT8000_NFC_TagLost, null);	
		} catch (IOException e) {
			e.printStackTrace();
			readResult(CardCode.KT8000_TranslateError, null);
		}catch(NullPointerException e1){
			e1.printStackTrace();
			readResult(CardCode.KT8000_NFC_TagLost, null);
		}catch(Exception e2){
			e2.printStackTrace();
			readResult(CardCode.KT8000_NFC_TagLost, null);
		}
	}
	@Override
	protected int checkConAvailable() {
		return nfcConnection == null ? CardCode.KT8000_NFC_NULL_TAG : 0;
	}

	@Override
	protected String getReaderMac() {
		return "";
	}

	@Override
	protected int getReaderType() {
		return 4;
	}

	/**
	 * 删除Runnable
	 */
	public void removeCallbacks(){
		try {
			// Cancels a pending timeoutTask; if this fails, the exception is only printed.
			getHandler().removeCallbacks(timeoutTask);
			waitingTimeout = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
