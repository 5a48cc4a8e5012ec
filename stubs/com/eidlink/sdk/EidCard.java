/*
 * Stand-in for the eID card SDK (com.eidlink.sdk), a device that no registry serves: the card is
 * read over IsoDep with plain APDUs (a made-up card protocol of this stand-in): 0x01 activation
 * state, 0x02 certificate id (JSON), 0x03 PIN (UTF-8) and data to sign; status 90 00 ends an answer.
 */
package com.eidlink.sdk;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EidCard {
    private final IsoDep isoDep;

    EidCard(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    public boolean isActivated() throws EidCardException {
        byte[] answer = send((byte) 0x01, new byte[0]);
        return answer.length > 0 && answer[0] == 1;
    }

    public String getEidCertId() throws EidCardException {
        return new String(send((byte) 0x02, new byte[0]), StandardCharsets.UTF_8);
    }

    /** The card's signature of data (alg: the card's algorithm number), after the PIN. */
    public byte[] sign(String pin, byte[] data, int alg) throws EidCardException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
        body.write(pinBytes.length);
        body.write(pinBytes, 0, pinBytes.length);
        body.write(alg);
        body.write(data, 0, data.length);
        return send((byte) 0x03, body.toByteArray());
    }

    private byte[] send(byte ins, byte[] body) throws EidCardException {
        try {
            byte[] apdu = new byte[body.length + 5];
            apdu[1] = ins;
            apdu[4] = (byte) body.length;
            System.arraycopy(body, 0, apdu, 5, body.length);
            byte[] answer = isoDep.transceive(apdu);
            int n = answer == null ? 0 : answer.length;
            if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0) {
                throw new EidCardException("card error");
            }
            return Arrays.copyOf(answer, n - 2);
        } catch (java.io.IOException e) {
            throw new EidCardException(e.getMessage());
        }
    }
}
