package com.cyrelio.sim;

import com.cyrelio.sdk.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simulated ID-card reader: a stand-in for the device, apart from any transport. Feed it the bytes
 * the library writes ({@link #receive}); it answers each complete request with reply frames.
 *
 * Requests: [type 0x69/0x40/0x60, length (2), command..., xor] frames, [length (2), body] frames
 * (a wrapped request frame, or an update frame 05 01 index count code... sum xor), and A5 A5
 * frames [A5 A5, sequence, command, data length (2), data, check].
 * Replies: a 7-byte header (byte 4 the request's type, bytes 5-6 the body length) and a body
 * [command (2), status, data..., xor]; A5 A5 replies [A5 A5, sequence, command, 7 + n (2), data (n), xor].
 * Status 0x90 is success; search and select answer 0x00 (0x80 and 0x81 without a card).
 */
public class SimulatedReader {

    /** The card's fields in card order (name ... valid to); null when no card is on the reader. */
    public volatile String[] card;
    public volatile String iccid = "89860123456789012345";
    /** IMSIs as WriteIMSI packs them, 9 bytes each; all 0xFF when the SIM holds none. */
    public volatile byte[] imsi = filled(18, 0xFF);
    /** The SMSC record as the reader reads it back: 08 91 68, six BCD bytes, FF FF FF. */
    public volatile byte[] smsc = filled(12, 0xFF);
    /** Version first: the library reads the soft version from the text before the first "_". */
    public volatile String deviceInfo = "READERV1.20_H1.00_12345678";
    public volatile byte[] dn;
    public volatile byte[] i2c = new byte[0];
    public volatile byte[] m1;
    public volatile int signal = 80;
    /** The SIM's answers by APDU (lower-case hex); any other APDU is answered 6D 00. */
    public final Map<String, byte[]> apdus = new HashMap<String, byte[]>();
    public volatile boolean powered;
    /** Every command received (a request frame's command bytes, or an A5 A5 frame's command). */
    public final List<byte[]> commands = new ArrayList<byte[]>();
    /** Update frames received: index, count, code. */
    public final List<byte[]> updateFrames = new ArrayList<byte[]>();

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public static String[] card(String name, String gender, String nation, String birth, String address,
                                String number, String authority, String from, String to) {
        return new String[]{name, gender, nation, birth, address, number, authority, from, to};
    }

    /** Takes written bytes; returns the replies to every request they complete. */
    public synchronized List<byte[]> receive(byte[] data, int len) {
        pending.write(data, 0, len);
        byte[] buf = pending.toByteArray();
        List<byte[]> replies = new ArrayList<byte[]>();
        int off = 0;
        while (buf.length - off >= 3) {
            int total = frameLength(buf, off);
            if (total < 0 || buf.length - off < total) {
                break;
            }
            byte[] reply = handle(Arrays.copyOfRange(buf, off, off + total));
            if (reply != null) {
                replies.add(reply);
            }
            off += total;
        }
        pending.reset();
        pending.write(buf, off, buf.length - off);
        return replies;
    }

    private static int frameLength(byte[] b, int off) {
        int first = b[off] & 0xFF;
        if (first == 0xA5) {
            return b.length - off < 6 ? -1 : 7 + length(b, off + 4);
        }
        return isType(first) ? 3 + length(b, off + 1) : 2 + length(b, off);
    }

    private static boolean isType(int b) {
        return b == 0x69 || b == 0x40 || b == 0x60;
    }

    private static int length(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    private byte[] handle(byte[] frame) {
        int first = frame[0] & 0xFF;
        if (first == 0xA5) {
            commands.add(new byte[]{frame[3]});
            if (frame[3] != 0x10) {
                return null;
            }
            byte[] reply = {(byte) 0xA5, (byte) 0xA5, frame[2], 0x10, 0x00, 0x08, (byte) signal, 0};
            reply[7] = xor(reply, 2, 7);
            return reply;
        }
        if (isType(first)) {
            return request(frame[0], Arrays.copyOfRange(frame, 3, frame.length - 1));
        }
        byte[] body = Arrays.copyOfRange(frame, 2, frame.length);
        if (body.length > 3 && isType(body[0] & 0xFF)) {
            return handle(Arrays.copyOf(body, body.length - 1));
        }
        if (body.length > 4 && body[0] == 0x05 && body[1] == 0x01) {
            updateFrames.add(Arrays.copyOfRange(body, 2, body.length - 2));
            return reply((byte) 0x69, body, 0x90, new byte[0]);
        }
        return null;
    }

    private byte[] request(byte type, byte[] cmd) {
        commands.add(cmd);
        int code = ((cmd[0] & 0xFF) << 8) | (cmd[1] & 0xFF);
        byte[] arg = Arrays.copyOfRange(cmd, 2, cmd.length);
        String[] card = this.card;
        switch (code) {
            case 0x2001:
                return reply(type, cmd, card != null ? 0x00 : 0x80, new byte[0]);
            case 0x2002:
                return reply(type, cmd, card != null ? 0x00 : 0x81, new byte[0]);
            case 0x3010:
                return card != null ? reply(type, cmd, 0x90, cardData(card)) : reply(type, cmd, 0x41, new byte[0]);
            case 0x0801:
                return reply(type, cmd, 0x90, iccid.getBytes(StandardCharsets.US_ASCII));
            case 0x0861:
                return reply(type, cmd, 0x90, Arrays.copyOf(imsi, arg.length > 0 && arg[0] == 3 ? 18 : 9));
            case 0x0862:
                imsi = Arrays.copyOf(arg, 18);
                if (arg.length < 18) {
                    Arrays.fill(imsi, arg.length, 18, (byte) 0xFF);
                }
                return reply(type, cmd, 0x90, new byte[0]);
            case 0x0863:
                smsc = Arrays.copyOfRange(arg, 1, arg.length);
                return reply(type, cmd, 0x90, new byte[0]);
            case 0x0864:
                return reply(type, cmd, 0x90, smsc);
            case 0x0901:
                return reply(type, cmd, 0x90, deviceInfo.getBytes(StandardCharsets.US_ASCII));
            case 0x0802:
            case 0x0803:
                powered = code == 0x0802;
                return reply(type, cmd, 0x90, new byte[0]);
            case 0x0810:
                if (!powered) {
                    return reply(type, cmd, 0x74, new byte[0]);
                }
                byte[] answer = apdus.get(ByteUtils.byteToHexString(arg));
                return reply(type, cmd, 0x90, answer != null ? answer : new byte[]{0x6D, 0x00});
            case 0x0601:
            case 0x0605:
                if (dn == null) {
                    return reply(type, cmd, 0x80, new byte[0]);
                }
                byte[] data = new byte[dn.length + 1];
                data[0] = (byte) dn.length;
                System.arraycopy(dn, 0, data, 1, dn.length);
                return reply(type, cmd, 0x90, data);
            case 0x0A03:
            case 0x090A:
                return reply(type, cmd, 0x90, new byte[0]);
            case 0x1100:
                i2c = arg;
                return reply(type, cmd, 0x90, new byte[0]);
            case 0x1200:
                int from = arg.length > 0 ? arg[0] & 0xFF : 0;
                return reply(type, cmd, 0x90, Arrays.copyOfRange(i2c, Math.min(from, i2c.length), i2c.length));
            case 0x0100:
                return m1 != null ? reply(type, cmd, 0x90, m1) : reply(type, cmd, 0x80, new byte[0]);
            default:
                return reply(type, cmd, 0x21, new byte[0]);
        }
    }

    /** [text length, photo length, fingerprint length (2 each)], text (UCS-2 LE), photo, fingerprint. */
    static byte[] cardData(String[] card) {
        int[] widths = {15, 1, 2, 8, 35, 18, 15, 8, 8};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            StringBuilder field = new StringBuilder(card[i]);
            while (field.length() < widths[i]) {
                field.append(' ');
            }
            text.append(field);
        }
        while (text.length() < 128) {
            text.append(' ');
        }
        byte[] textBytes = text.toString().getBytes(StandardCharsets.UTF_16LE);
        byte[] data = new byte[6 + 256 + 1024 + 1024];
        data[0] = 0x01;
        data[2] = 0x04;
        data[4] = 0x04;
        System.arraycopy(textBytes, 0, data, 6, 256);
        for (int i = 6 + 256; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private static byte[] reply(byte type, byte[] cmd, int status, byte[] data) {
        int length = 3 + data.length + 1;
        byte[] reply = new byte[7 + length];
        reply[4] = type;
        reply[5] = (byte) (length >> 8);
        reply[6] = (byte) length;
        reply[7] = cmd[0];
        reply[8] = cmd[1];
        reply[9] = (byte) status;
        System.arraycopy(data, 0, reply, 10, data.length);
        reply[reply.length - 1] = xor(reply, 7, reply.length - 1);
        return reply;
    }

    private static byte xor(byte[] b, int from, int to) {
        byte x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return x;
    }

    private static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) value);
        return b;
    }
}
