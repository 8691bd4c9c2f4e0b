/*
 * Hashes the string's bytes in the platform default charset with CRC-32 and returns the unsigned
 * value as a decimal string; any failure, including null input, is logged and yields an empty
 * string.
 */
package abbi.io.abbisdk;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class Crc32Util {
    public static String crc32(String input) {
        String result ="";
        try {
            byte bytes[] = input.getBytes();
            Checksum checksum = new CRC32();
            checksum.update(bytes, 0, bytes.length);
            long checksumValue = ((CRC32) checksum).getValue();
            result = String.valueOf(checksumValue);
        } catch (Exception ex) {
            Logger.error("Failed to Encrypt CRC32" + ex.getLocalizedMessage());
        }
        return result;
    }
}
