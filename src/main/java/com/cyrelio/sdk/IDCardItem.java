/*
 * Holds a card-read result. The int constructor stores only a code, and the reply constructor
 * decodes the fixed-width UCS-2 text block of a reader reply into nine identity fields.
 */
package com.cyrelio.sdk;

import java.io.UnsupportedEncodingException;

/**
 * 读卡结果：retCode 为 1 时是读到的身份证信息，否则为结果码
 */
public class IDCardItem {

    public int retCode;
    public String partyName;
    public String gender;
    public String nation;
    public String bornDay;
    public String certAddress;
    public String certNumber;
    public String certOrg;
    public String effDate;
    public String expDate;
    public String dn;
    public String uuid;
    public String nfcSignature;
    public String timeTag;

    public IDCardItem(int retCode) {
        this.retCode = retCode;
    }

    /**
     * @param reply 读卡器应答 [命令(2), 状态, 文字长度(2), 照片长度(2), 指纹长度(2), 文字, 照片, 指纹...]，
     *              文字为 UCS-2 小端，按卡内顺序：姓名 30 字节、性别 2、民族 4、出生 16、住址 70、
     *              身份证号 36、签发机关 30、有效期起 16、有效期止 16
     */
    public IDCardItem(byte[] reply) {
        // Any status other than 0x90 leaves retCode as the unsigned status byte, for example 0x41
        // gives 65, and every field stays null.
        retCode = reply[2] & 0xFF;
        if (reply[2] != (byte) 0x90) {
            return;
        }
        // The text length in bytes is big-endian in bytes 3 and 4. The text starts at byte 9,
        // after the three length pairs.
        int textLen = ((reply[3] & 0xFF) << 8) | (reply[4] & 0xFF);
        String text;
        try {
            text = new String(reply, 9, textLen, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // Offsets count UTF-16 chars, which is half the byte widths. For example, the 30-byte name
        // is chars 0 to 14 and the sex char is 15, and the fields end at char 110.
        partyName = field(text, 0, 15);
        gender = field(text, 15, 1);
        nation = field(text, 16, 2);
        bornDay = field(text, 18, 8);
        certAddress = field(text, 26, 35);
        certNumber = field(text, 61, 18);
        certOrg = field(text, 79, 15);
        effDate = field(text, 94, 8);
        expDate = field(text, 102, 8);
        // retCode becomes 1 only after all nine fields are cut. substring throws if the text holds
        // fewer than 110 chars.
        retCode = 1;
    }

    private static String field(String text, int start, int length) {
        return text.substring(start, start + length).trim();
    }
}
