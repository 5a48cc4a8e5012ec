/*
 * Stand-in for the CA's certificate engine (com.alderel.javasafeengine), which no registry serves.
 * It parses X.509 certificates with the JDK and reads an extension's value as text.
 */
package com.alderel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class javasafeengine {

    /** The certificate in the DER or PEM buffer, or null when it is not one. */
    public Certificate getCertFromBuffer(byte[] buffer) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(buffer));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The value of the extension with this OID as text: the DER string inside the extension's
     * OCTET STRING, or null when the certificate has no such extension.
     */
    public String getCertExtInfo(String oid, X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(oid);
        if (ext == null) {
            return null;
        }
        byte[] inner = contents(ext);
        if (inner.length > 1 && inner[0] != 0x30) {
            inner = contents(inner);
        }
        return new String(inner, StandardCharsets.UTF_8);
    }

    /** The contents of one DER element (tag, length, contents). */
    private static byte[] contents(byte[] der) {
        int len = der[1] & 0xff;
        int start = 2;
        if (len > 0x7f) {
            int n = len & 0x7f;
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (der[2 + i] & 0xff);
            }
            start = 2 + n;
        }
        byte[] out = new byte[Math.min(len, der.length - start)];
        System.arraycopy(der, start, out, 0, out.length);
        return out;
    }
}
