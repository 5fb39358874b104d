package com.IXRENO.Util;

import java.nio.charset.Charset;

/**
 * Hex, bit and address helpers for the AR2415 frames. Hex text is lower case, and multi-byte
 * values are big-endian.
 */
public class HexUtil {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String encodeHexStr(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * An odd-length text is right-aligned, so "4d2" gives 04 D2; "" gives an empty array.
     */
    public static byte[] hexStringToBytes(String hexString) {
        return Utils.hexStr2Bytes(hexString.length() % 2 == 0 ? hexString : "0" + hexString);
    }

    public static byte[] stringToBytes(String str) {
        return str.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Two bytes, high byte first, so 8080 gives 1F 90.
     */
    public static byte[] intToPortBytes(int port) {
        return new byte[]{(byte) (port >> 8), (byte) port};
    }

    /**
     * Eight characters, most significant bit first, so 0x0A gives "00001010".
     */
    public static String byteToBit(byte b) {
        String bits = Integer.toBinaryString(b & 0xFF);
        return "00000000".substring(bits.length()) + bits;
    }

    /**
     * Four bytes, each read unsigned, so C0 A8 01 06 gives "192.168.1.6".
     */
    public static String binaryArray2Ipv4Address(byte[] address) {
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }
}
