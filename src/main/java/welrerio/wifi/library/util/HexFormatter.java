package welrerio.wifi.library.util;

/**
 * Hex text of bytes for the library's logs, e.g. {0x81, 0x0A} gives "81 0A".
 */
public class HexFormatter {
    public static String toHexString(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
