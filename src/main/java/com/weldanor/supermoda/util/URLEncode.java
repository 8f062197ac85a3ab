package com.weldanor.supermoda.util;

import java.nio.charset.Charset;

/**
 * Percent-encodes what a url can't carry (spaces, accents and other characters outside the url
 * syntax), leaving its structure and any existing escapes as they are.
 */
public class URLEncode {

    private static final String URL_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    public static String encodingURL(String url) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(Charset.forName("UTF-8"))) {
            if (b >= 0 && URL_CHARACTERS.indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                encoded.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return encoded.toString();
    }
}
