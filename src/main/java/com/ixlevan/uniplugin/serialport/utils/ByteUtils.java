package com.ixlevan.uniplugin.serialport.utils;

public class ByteUtils {

    /**
     * Hex text such as "0A1bFF", two digits per byte, to bytes.
     */
    public static byte[] hexStrToByteArray(String hex) {
        // An odd length drops the last digit, so "ABC" gives the single byte 0xAB. A non-hex digit
        // throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Keeps the low 8 bits, so 255 gives -1 and 256 gives 0.
     */
    public static byte intToByte(int value) {
        return (byte) value;
    }
}
