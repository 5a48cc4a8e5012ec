/* Stand-in for the eID card SDK's entry (see EidCard): a card over the tag's IsoDep, or null without one. */
package com.eidlink.sdk;

import android.nfc.tech.IsoDep;

public class EidCardFactory {
    public static EidCard getEidCardInstanceForNfc(IsoDep isoDep) throws EidCardException {
        return isoDep == null ? null : new EidCard(isoDep);
    }
}
