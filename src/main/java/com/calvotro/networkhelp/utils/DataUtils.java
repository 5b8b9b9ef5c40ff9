/*
 * Converts between bytes, uppercase hex text and strings in UTF-8 or GBK. bytesToText takes its
 * decoding from the data_format key in AppDataCache: "hex", "gbk", or UTF-8 for any other value.
 */
package com.calvotro.networkhelp.utils;

import com.calvotro.networkhelp.cache.AppDataCache;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DataUtils {
    private static final String HEX_DIGITS = "0123456789ABCDEF";
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Hex digits to bytes; throws IllegalArgumentException when the text is not whole hex bytes.
     */
    public static byte[] HexStringtoBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // indexOf maps 0-9 and A-F to 0-15 and any other char to -1. For "d6" this gives 13
            // and 6, and 13 << 4 | 6 is 214, stored as byte 0xD6.
            int high = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i)));
            int low = HEX_DIGITS.indexOf(Character.toUpperCase(hex.charAt(2 * i + 1)));
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static String str2HexToUTF8(String s) {
        return bytesToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String str2HexToGBK(String s) {
        return bytesToHex(s.getBytes(GBK));
    }

    /**
     * Received bytes as the message list shows them, in the current data_format.
     */
    public static String bytesToText(byte[] bytes) {
        // data_format must have been put first, because switching on a null String throws
        // NullPointerException.
        switch (AppDataCache.getInstance().getString("data_format")) {
            case "hex":
                return bytesToHex(bytes);
            case "gbk":
                return new String(bytes, GBK);
            default:
                return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // b >> 4 sign-extends a negative byte, so & 0xF keeps only the high nibble. 0xD6 is
            // -42, -42 >> 4 is -3 and -3 & 0xF is 13, giving "D"; then -42 & 0xF is 6. An empty
            // array gives "".
            hex.append(HEX_DIGITS.charAt(b >> 4 & 0xF)).append(HEX_DIGITS.charAt(b & 0xF));
        }
        return hex.toString();
    }
}
