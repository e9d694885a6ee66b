/*
 * Builds a type signature for a transport's parameters, one letter per parameter in list order.
 * For a list holding an IntHolder, an HNetFile with a store and a plain string, the result is
 * "UYS". A null list gives an empty string. ID_TYPE_FILE is never produced here.
 */
package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.HNetFileStore;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;

import java.util.Iterator;
import java.util.List;

public class BfProtocolUtils {

    /**
     * Each constant is one letter of the signature returned by getProtocolString.
     */
    public static final char ID_TYPE_STRING        = 'S';        // regular string

    public static final char ID_TYPE_BYTE_ARRAY    = 'B';        // byte array

    public static final char ID_TYPE_ULONG         = 'U';        // uint or ulong

    public static final char ID_TYPE_ULONG_ARRAY   = 'A';        // uint or ulong array

    public static final char ID_TYPE_FILE_ARRAY    = 'L';        // file array

    public static final char ID_TYPE_FILE          = 'F';        // file but not used in the protocol

    public static final char ID_TYPE_FILE_EXIST    = 'Y';        // file and actually exists

    public static final char ID_TYPE_FILE_NON_EXIST = 'N';        // file and not exist yet

    private BfProtocolUtils() {
    }

    @SuppressWarnings("unchecked")
    public static String getProtocolString(HNetTransport trans) {
        StringBuffer sb = new StringBuffer();
        List params = trans.getParamList();
        if (null != params) {
            Iterator it = params.iterator();
            while (it.hasNext()) {
                HNetMarshal hnm = (HNetMarshal) it.next();

                // Checks run in order and the first match picks the letter. Anything unmatched,
                // including a null element, falls through to ID_TYPE_STRING.
                if (hnm instanceof HNetFile) {
                    HNetFileStore hfs = ((HNetFile) hnm).getFileStore();
                    // A file with a file store is marked as existing ('Y'); one without a store is
                    // marked as not existing yet ('N').
                    if (null != hfs) {
                        sb.append(ID_TYPE_FILE_EXIST);
                    }
                    else {
                        sb.append(ID_TYPE_FILE_NON_EXIST);
                    }
                }
                else if (hnm instanceof HNetFileArrayList) {
                    sb.append(ID_TYPE_FILE_ARRAY);
                }
                else if (hnm instanceof HNetMarshalArrayList) {
                    sb.append(ID_TYPE_ULONG_ARRAY);
                }
                else if (hnm instanceof IntHolder) {
                    sb.append(ID_TYPE_ULONG);
                }
                else if (hnm instanceof ByteArrayHolder) {
                    sb.append(ID_TYPE_BYTE_ARRAY);
                }
                else {
                    sb.append(ID_TYPE_STRING);
                }
            }
        }
        return sb.toString();
    }
}
