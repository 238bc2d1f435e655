package com.norberen.ud;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the type of a key store file from its first bytes.
 */
public class DetectType {

    private DetectType() {
    }

    /**
     * JKS and JCEKS files start with their magic numbers FEEDFEED and CECECECE. PKCS12 and BCFKS
     * are both DER sequences: PKCS12 opens with its version INTEGER 3, BCFKS with an
     * AlgorithmIdentifier SEQUENCE. Returns null for anything else. The stream is closed.
     */
    public static String detectKeyStoreType(InputStream in) throws IOException {
        try {
            byte[] head = new byte[16];
            int n = in.readNBytes(head, 0, head.length);
            if (n >= 4) {
                int magic = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
                if (magic == 0xFEEDFEED) {
                    return "JKS";
                }
                if (magic == 0xCECECECE) {
                    return "JCEKS";
                }
            }
            if (n < 4 || head[0] != 0x30) {
                return null;
            }
            int pos = 2;
            int lengthByte = head[1] & 0xff;
            if (lengthByte > 0x80) {
                pos += lengthByte - 0x80;
            }
            if (pos + 2 < n && head[pos] == 0x02 && head[pos + 1] == 0x01 && head[pos + 2] == 0x03) {
                return "PKCS12";
            }
            if (pos < n && head[pos] == 0x30) {
                return "BCFKS";
            }
            return null;
        } finally {
            in.close();
        }
    }

    public static String detectKeyStoreProvider(String keyStoreType) {
        return "BCFKS".equals(keyStoreType) ? "BCFIPS" : null;
    }
}
