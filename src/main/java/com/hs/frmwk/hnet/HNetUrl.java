/*
 * Carries one string value on the wire as a 4-byte length followed by the string's bytes in the
 * platform default charset, and can also hold an HNetFile reference that is never written or read.
 * marshal, unmarshal and getByteLength share this layout, so getByteLength matches the bytes
 * marshal writes. Two instances are equal when their values are equal or both null.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.security.SecurityUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetUrl implements HNetMarshal {

    static Logger logger = Logger.getLogger(HNetUrl.class);

    private String value = null;

    /**
     * Kept only in memory: not marshaled, not read and not part of equals.
     */
    private HNetFile file = null;

    public HNetUrl() {
    }

    public HNetUrl(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setFile(HNetFile file) {
        this.file = file;
    }

    public HNetFile getFile() {
        return file;
    }

    public boolean equals(Object o) {
        boolean same = false;

        if (o instanceof HNetUrl) {
            HNetUrl other = (HNetUrl)o;

            // A null value equals only another null value; file plays no part.
            same = (null == other.value) ? (null == this.value) : other.value.equals(this.value);
        }

        return same;
    }

    public void marshal(OutputStream out) {
        try {
            // A null value and an empty string both go out as length 0 and both come back from
            // unmarshal as an empty string.
            if (null != value) {
                // getBytes uses the default charset, so both ends must share it for lengths and
                // text to match.
                byte[] valueBytes = value.getBytes();
                int valueByteLen = valueBytes.length;

                // Step 1. Send the length of the value string
                byte[] lenBytes = NumberUtils.toBase256Number(valueByteLen, 4);
                out.write(lenBytes, 0, 4);

                // Step 2. Send the value string
                out.write(valueBytes, 0, valueByteLen);
            } else {
                // Step 1. Send 4 bytes to indicate the length of the value string

                byte[] lenBytes = NumberUtils.toBase256Number(0, 4);
                out.write(lenBytes, 0, 4);
            }
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot send hneturl parameter.");
        }
    }

    public void unmarshal(InputStream in) {
        if (logger.isDebugEnabled()) {
            logger.debug("HNetUrl unmarshal starts...");
        }
        try {
            // Step 1. Receive 4 bytes indicating the length of the value string

            byte[] lenBytes = new byte[4];
            // Any result other than exactly 4 bytes is rejected.
            int readLen = IOUtils.read(in, lenBytes, 0, 4);
            if (readLen != 4) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter.");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("readLen: " + readLen);
            }

            // Decode the value string length
            int valueByteLen = NumberUtils.toDecimalNumber(lenBytes);

            if (logger.isDebugEnabled()) {
                logger.debug("valueByteLen: " + valueByteLen);
            }

            if (valueByteLen < 0) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter.");
            }

            // Step 2. Receive the actual value string

            int chunkSize = Math.min(valueByteLen, 8192);
            ByteArrayOutputStream strOut = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = valueByteLen;
            while (remaining > 0) {
                int toRead = Math.min(remaining, chunk.length);
                readLen = IOUtils.read(in, chunk, 0, toRead);

                // Each chunk must arrive whole; fewer bytes end the read with an error.
                if (readLen != toRead) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive hneturl parameter.");
                }

                strOut.write(chunk, 0, readLen);
                remaining -= readLen;
            }

            byte[] strBytes = strOut.toByteArray();

            // Decoding uses the default charset, mirroring getBytes in marshal.
            this.value = new String(strBytes, 0, valueByteLen);

            if (logger.isDebugEnabled()) {
                logger.debug(SecurityUtil.removeCRLF("value: " + value));
            }
        } catch (IOException ioe) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hneturl parameter", ioe);
        }
    }

    /**
     * Example: "abc" gives 4 + 3 = 7; a null value gives 4.
     */
    public int getByteLength() {
        int len = 0;

        len += 4;
        if (null != value) {
            len += value.getBytes().length;
        }

        return len;
    }

    public void setCapacity(int capacity) {
        // nothing to do
    }

    public int getCapacity() {
        return -1;
    }

    /**
     * Object's default text with the value in brackets, e.g. [null] when no value is set.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString())
            .append(" [" + value + "]");

        return sb.toString();
    }

}
