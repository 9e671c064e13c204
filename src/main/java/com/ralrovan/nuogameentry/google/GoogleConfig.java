package com.ralrovan.nuogameentry.google;

/**
 * Fixed values for the Google Play libraries.
 */
public class GoogleConfig
{
    /**
     * Salt the expansion downloader service hands to Google Play licensing for obfuscating the
     * licence answers it caches. Twenty fixed bytes.
     */
    public static final byte[] SALT = new byte[] {
        46, -12, 73, 5, -98, 112, -33, 61, 8, -77, 24, -105, 90, 17, -64, 39, -3, 118, -51, 82
    };
}
