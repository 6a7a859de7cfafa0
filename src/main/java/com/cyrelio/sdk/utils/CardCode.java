/*
 * Defines integer result codes for card, SAM, SIM, Bluetooth, NFC, USB OTG, serial and APDU
 * operations, each with a Chinese meaning, and maps any code back to a Chinese text. Callers pass
 * a returned code to errorCodeDescription. It switches on the constants and falls back to a
 * generic text that embeds the number when the value has no case.
 */
package com.cyrelio.sdk.utils;

/**
 * Holds only static constants and one static method, so it is used without instances. Codes are
 * grouped by value range: for example 0x71 to 0x74 for SIM card states, 0xB1 to 0xB9 for login and
 * decoder states, and 0xD0 to 0xDD for read, NFC and OTG states.
 */
public class CardCode {

	/** 操作成功 */
	public static final int KT8000_Success = 0x00;

	/** 端口打开失败、端口尚未打开、端口号不合法 */
	public static final int KT8000_PortError = 0x01;

	/** 接收超时，在规定时间内未收到数据 */
	public static final int KT8000_Timeout = 0x02;

	/** 数据传输错误 */
	public static final int KT8000_TranslateError = 0x03;
	/** SAM_A 串口不可用，只 串口不可用，只 有 SDT_GetCOMBaud SDT_GetCOMBaud 函数 返 */
	public static final int KT8000_COMUseless = 0x05;

	/** 操作成功 **/
	public static final int KT8000_OperationSuccess = 0x90;

	/** 居民身份证中无此项内容 **/
	public static final int KT8000_NotContent = 0x91;

	/** 寻找居民身份证成功 **/
	public static final int KT8000_FindCardSuccess = 0x9F;

	/** 打开文件失败 */
	public static final int KT8000_OpenFileError = 0x09;

	/** 接收业务终端数据的校验和错 */
	public static final int KT8000_CheckSumError = 0x10;

	/** 接收业务终端数据的长度错 */
	public static final int KT8000_DataLengthError = 0x11;

	/** 接收业务终端的命令错误 */
	public static final int KT8000_CommandError = 0x21;

	/** 越权操作 */
	public static final int KT8000_UnauthorizedOperation = 0x23;

	/** 无法识别的错误 */
	public static final int KT8000_UnrecorgnizeError = 0x24;

	/** 寻找居民身份证失败 */
	public static final int KT8000_FindCardError = 0x80;

	/** 选取居民身份证失败 */
	public static final int KT8000_SelectCardError = 0x81;

	/** 居民身份证认证SAM_A失败 */
	public static final int KT8000_SAMVAuthFailed = 0x31;

	/** SAM_A认证居民身份证居民身份证失败 */
	public static final int KT8000_CardAuthFailed = 0x32;

	/** 信息验证失败 */
	public static final int KT8000_VerifyInfoFailed = 0x33;

	/** 指纹信息验证错误 */
	public static final int KT8000_FingerprintError = 0x37;

	/** 信息长度错误 */
	public static final int KT8000_InfoLenError = 0x3F;

	/** 错误的卡 */
	public static final int KT8000_WrongCard = 0x40;

	/** 读居民身份证操作失败 */
	public static final int KT8000_ReadCardFailed = 0x41;

	/** 取随机数失败 */
	public static final int KT8000_RandonNumFailed = 0x47;

	/** SAM_A 自检失败，不能接收命令 */
	public static final int KT8000_SAMVSelfCheckError = 0x60;

	/** SAM_A 没经过授权 ，无法使用 */
	public static final int KT8000_NoAuthSAMV = 0x66;

	/** 解析照片出错 */
	public static final int KT8000_WltUnpackError = 0x06;

	/** 服务器未连接 */
	public static final int KT8000_ConnectServerError = 0x07;

	/** 参数为空或错误 */
	public static final int KT8000_ParamError = 0x08;
	/** 远程samv设备错误 */
	public static final int KT8000_RemoteSAMVDeviceError = 0x67;

	/** 远程获取samv失败 */
	public static final int KT8000_ClaimRemoteSAMVError = 0x69;
	/**
	 * SIM卡返回码
	 */

	public static final int KT8000_SIMCardNotInsert = 0x71;

	/**
	 * This code has no doc text of its own; errorCodeDescription reports it as a SIM card that is
	 * inserted but not recognized.
	 */
	public static final int KT8000_SIMCardUnrecorgnize = 0x72;

	/**
	 * errorCodeDescription reports this as a SIM card that is inserted but not yet read
	 * successfully.
	 */
	public static final int KT8000_SIMCardNotRead = 0x73;

	/**
	 * errorCodeDescription reports this as a SIM card that is inserted but not yet initialized.
	 */
	public static final int KT8000_SIMCardNotInit = 0x74;

	/************************************************************************
	 * T8000 扩展错误码
	 ************************************************************************/

	/** 未知错误 */
	public static final int KT8000_UnknownError = 0xA0;

	/** 文件已打开，请不要重复操作 */
	public static final int KT8000_AlreadyOpened = 0xA1;

	/** 解密失败 */
	public static final int KT8000_DecryptError = 0xA2;

	/** 不支持的设备 */
	public static final int KT8000_DeviceNotSupport = 0xA3;

	/** 超过最大用户数量 */
	public static final int KT8000_UserQuota = 0xA4;

	/** 读取数据格式错误 */
	public static final int KT8000_PreReadError = 0xB1;
	/** 登录失败 */
	public static final int KT8000_LoginCMSError = 0xB2;
	/** 操作未完成 */
	public static final int KT8000_SemaphoreError = 0xB3;
	/** 状态错误 */
	public static final int KT8000_StateError = 0xB4;

	/** 未登录 */
	public static final int KT8000_NeedLogin = 0xB5;

	/** 用户名与密码不匹配 */
	public static final int KT8000_PwdError = 0xB6;
	/** 用户名不存在 */
	public static final int KT8000_UnKnownUser = 0xB7;
	/** 用户被限制登陆 */
	public static final int KT8000_LimitedUser = 0xB8;
	/** 无可用解码集群 */
	public static final int KT8000_NoAvailableDecoder = 0xB9;

	/** 蓝牙未连接 */
	public static final int KT8000_BTH_Unconnceted = 0xBA;

	/** 蓝牙连接异常断开 */
	public static final int KT8000_BTH_Broken = 0xBB;

	/** 数据接收长度不符合要求，是否距离蓝牙过远 */
	public static final int KT8000_BTH_BLOCK = 0xBC;

	/** 射频未打开 */
	public static final int KT8000_RadioFrequency_UnOpen = 0xC0;
	/** 射频未关闭 **/
	public static final int KT8000_RadioFrequency_UnClose = 0x01;

	/**
	 * errorCodeDescription reports this as a read that has not finished.
	 */
	public static final int KT8000_READ_UNFINISHED = 0xD0;

	/**
	 * errorCodeDescription reports this as the card having moved, so the read failed.
	 */
	public static final int KT8000_NFC_TagLost = 0xD1;
	/**
	 * errorCodeDescription reports this as a card that is not in Tech format.
	 */
	public static final int KT8000_NFC_TECH_NotDiscover = 0xD2;
	/**
	 * errorCodeDescription reports this as a card that is not in NfcB mode.
	 */
	public static final int KT8000_NFC_NFCB_NotDiscover = 0xD3;
	/**
	 * errorCodeDescription reports this as an empty tag. No constant holds 0xD4, so that value
	 * falls to the default text.
	 */
	public static final int KT8000_NFC_NULL_TAG = 0xD5;

	/** usb口没有插入设备，或插入不识别 */
	public static final int KT8000_OTG_Unconnected = 0xD9;
	/** OTG设备没有获取到许可 */
	public static final int KT8000_OTG_PermissionDenied = 0xDA;
	/** 设备vid或pid不满足要求 */
	public static final int KT8000_OTG_Unmatched = 0xDB;

	/** 数据丢失 */
	public static final int KT8000_OTG_PacketLost = 0xDC;

	/** 接口声明失败 */
	public static final int KT8000_OTG_ClaimInterfaceError = 0xDD;

	// 串口错误码
	/** 串口未打开 */
	public static final int KT8000_SERIAL_Unconnected = 0xE1;

	// APDU错误
	public static final int KT8000_Unsupport_Operation = 0xF0;
	/**
	 * errorCodeDescription reports this as an APDU response error. The 0xF0 code beside it reads
	 * back as an unsupported operation.
	 */
	public static final int KT8000_APDUResponse_Error = 0xF1;


	/**
	 * 根据错误码返回描述
	 */
	public static String errorCodeDescription(int errorCode) {

		// Each case appends one fixed text to this empty buffer, so the returned string is exactly
		// that text.
		StringBuffer sb = new StringBuffer();

		// The constants can serve as case labels because each is a compile-time constant. Two
		// constants that share a value cannot both appear as labels.
		switch (errorCode) {
		// Both 0x00 here and KT8000_OperationSuccess (0x90) further down map to the same success
		// text, so the text alone does not show which code was returned.
		case KT8000_Success:
			sb.append("操作成功");
			break;
		// 0x01 is also the value of KT8000_RadioFrequency_UnClose, which has no case of its own,
		// so that code is described with this port text.
		case KT8000_PortError:
			sb.append("端口打开失败、端口尚未打开、端口号不合法");
			break;
		case KT8000_Timeout:
			sb.append("接收超时，在规定时间内未收到数据");
			break;
		case KT8000_TranslateError:
			sb.append("数据传输错误");
			break;
		// Returns the constant's doc text with an English suffix appended.
		case KT8000_COMUseless:
			sb.append("SAM_A 串口不可用，只 串口不可用，只 有 SDT_GetCOMBaud SDT_GetCOMBaud 函数 返,not useful");
			break;
		case KT8000_WltUnpackError:
			sb.append("解析照片出错");
			break;
		case KT8000_ConnectServerError:
			sb.append("服务器未连接");
			break;
		case KT8000_ParamError:
			sb.append("参数为空或错误");
			break;
		case KT8000_OpenFileError:
			sb.append("打开文件失败");
			break;
		case KT8000_CheckSumError:
			sb.append("接收业务终端数据的校验和错");
			break;
		case KT8000_DataLengthError:
			sb.append("接收业务终端数据的长度错");
			break;
		case KT8000_CommandError:
			sb.append("接收业务终端的命令错误");
			break;
		case KT8000_UnauthorizedOperation:
			sb.append("越权操作");
			break;
		case KT8000_UnrecorgnizeError:
			sb.append("无法识别的错误");
			break;
		case KT8000_SAMVAuthFailed:
			sb.append("居民身份证认证SAM_A失败");
			break;
		case KT8000_CardAuthFailed:
			sb.append("SAM_A认证居民身份证居民身份证失败");
			break;
		case KT8000_VerifyInfoFailed:
			sb.append("信息验证失败");
			break;
		case KT8000_FingerprintError:
			sb.append("指纹信息验证错误");
			break;
		case KT8000_InfoLenError:
			sb.append("信息长度错误");
			break;
		case KT8000_WrongCard:
			sb.append("错误的卡");
			break;
		case KT8000_ReadCardFailed:
			sb.append("读居民身份证操作失败");
			break;
		case KT8000_RandonNumFailed:
			sb.append("取随机数失败");
			break;
		case KT8000_SAMVSelfCheckError:
			sb.append("SAM_A 自检失败，不能接收命令");
			break;
		case KT8000_NoAuthSAMV:
			sb.append("SAM_A 没经过授权 ，无法使用");
			break;
		case KT8000_FindCardError:
			sb.append("寻找居民身份证失败");
			break;
		case KT8000_SelectCardError:
			sb.append("选取居民身份证失败");
			break;

		// 0x90, 0x91 and 0x9F report card-level status: success, an item missing from the card,
		// and a card found.
		case KT8000_OperationSuccess:
			sb.append("操作成功");
			break;
		case KT8000_NotContent:
			sb.append("居民身份证中无此项内容");
			break;
		case KT8000_FindCardSuccess:
			sb.append("寻找居民身份证成功");
			break;
		case KT8000_RemoteSAMVDeviceError:
			sb.append("远程samv设备错误");
			break;
		case KT8000_ClaimRemoteSAMVError:
			sb.append("远程获取samv失败");
			break;

		// The SIM texts exist only in these cases, because the SIM constants carry no doc comments
		// of their own.
		case KT8000_SIMCardNotInsert:
			sb.append("sim卡未插入");
			break;

		case KT8000_SIMCardUnrecorgnize:
			sb.append("sim卡插入但不识别");
			break;

		case KT8000_SIMCardNotRead:
			sb.append("sim卡插入但还未成功读取");
			break;

		case KT8000_SIMCardNotInit:
			sb.append("sim卡插入但还未初始化");
			break;

		// Values 0xA0 to 0xB9 cover device support, user limits, login and decoder state.
		case KT8000_UnknownError:
			sb.append("未知错误");
			break;
		case KT8000_AlreadyOpened:
			sb.append("文件已打开，请不要重复操作");
			break;
		case KT8000_DecryptError:
			sb.append("解密失败");
			break;
		case KT8000_DeviceNotSupport:
			sb.append("不支持的设备");
			break;
		case KT8000_UserQuota:
			sb.append("超过最大用户数量");
			break;
		case KT8000_PreReadError:
			sb.append("读取数据格式错误");
			break;
		case KT8000_LoginCMSError:
			sb.append("登录失败");
			break;
		case KT8000_SemaphoreError:
			sb.append("操作未完成");
			break;
		case KT8000_StateError:
			sb.append("状态错误");
			break;
		case KT8000_NeedLogin:
			sb.append("未登录");
			break;
		case KT8000_PwdError:
			sb.append("用户名与密码不匹配");
			break;
		case KT8000_UnKnownUser:
			sb.append("用户名不存在");
			break;
		case KT8000_LimitedUser:
			sb.append("用户被限制登陆");
			break;
		case KT8000_NoAvailableDecoder:
			sb.append("无可用解码集群");
			break;
		case KT8000_BTH_Unconnceted:
			sb.append("蓝牙未连接");
			break;
		case KT8000_BTH_Broken:
			sb.append("蓝牙连接异常断开");
			break;
		case KT8000_BTH_BLOCK:
			sb.append("数据接收长度不符合要求，是否距离蓝牙过远");
			break;
		case KT8000_RadioFrequency_UnOpen:
			sb.append("射频未打开");
			break;
		case KT8000_READ_UNFINISHED:
			sb.append("读取未完成");
			break;
		case KT8000_NFC_TagLost:
			sb.append("身份证移动，读取失败");
			break;
		case KT8000_NFC_TECH_NotDiscover:
			sb.append("不是Tech格式的卡");
			break;
		case KT8000_NFC_NFCB_NotDiscover:
			sb.append("不是NfcB模式卡");
			break;
		case KT8000_NFC_NULL_TAG:
			sb.append("获取到tag为空");
			break;
		// Values 0xD9 to 0xDD describe USB OTG states: no device, permission, vid/pid match, lost
		// data and interface claim.
		case KT8000_OTG_Unconnected:
			sb.append("usb口没有插入设备，或插入不识别");
			break;
		case KT8000_OTG_PermissionDenied:
			sb.append("OTG设备没有获取到许可");
			break;
		case KT8000_OTG_Unmatched:
			sb.append("设备vid或pid不满足要求");
			break;
		case KT8000_OTG_PacketLost:
			sb.append("数据丢失");
			break;
		case KT8000_OTG_ClaimInterfaceError:
			sb.append("接口声明失败");
			break;
		case KT8000_SERIAL_Unconnected:
			sb.append("串口未打开");
			break;
		case KT8000_Unsupport_Operation:
			sb.append("不支持该操作");
			break;
		case KT8000_APDUResponse_Error:
			sb.append("APDU响应错误");
			break;
		// Any value without a case ends up here. The int is printed in decimal, so 0x04 gives
		// 错误码4无法解析 and 0xE2 gives 错误码226无法解析.
		default:
			sb.append("错误码" + errorCode + "无法解析");
			break;
		}

		// Never returns null, because every path appends a text, including the default.
		return sb.toString();
	}

}
