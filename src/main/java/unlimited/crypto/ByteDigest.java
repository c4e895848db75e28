package unlimited.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a run of bytes.
 */
public class ByteDigest {

    private final MessageDigest md5;

    public ByteDigest() throws NoSuchAlgorithmException {
        md5 = MessageDigest.getInstance("MD5");
    }

    public void update(byte[] input, int offset, int length) {
        md5.update(input, offset, length);
    }

    /**
     * @return the 16-byte digest of all bytes given so far
     */
    public byte[] digest() {
        return md5.digest();
    }

    /**
     * @param bytes
     * @return the bytes in lower-case hex
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
