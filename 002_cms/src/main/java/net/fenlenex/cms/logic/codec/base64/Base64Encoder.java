package net.fenlenex.cms.logic.codec.base64;

import java.util.Base64;

/**
 * Base64 for backups and URL-safe tokens: encode gives one line without line breaks, decode
 * skips line breaks and other characters outside the Base64 alphabet.
 */
public class Base64Encoder {

    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
