/*
 * Feeds a file's bytes, or a range of them, into the inherited Adler-32 checksum. The shorter
 * overloads pass offset 0 and length -1, which means read to the end. Any exception is ignored, so
 * a failing read leaves only the bytes read so far in the checksum.
 */
package com.hs.frmwk.hnet.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.Adler32;

public class Adler32DataChecksum extends Adler32 implements DataChecksum {

    private static final int BUFFER_LEN = 4096;

    public Adler32DataChecksum() {
    }

    public void update(File file) {
        update(file, 0, -1);
    }

    public void update(File file, long off) {
        update(file, off, -1);
    }

    public void update(File file, long off, long len) {
        byte[] bytes = new byte[BUFFER_LEN];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Offsets of zero or less start at the first byte.
            if (off > 0) {
                fis.skip(off);
            }
            BufferedInputStream bis = new BufferedInputStream(fis);
            // A negative length checksums everything after the offset.
            if (len < 0) {
                int readLen = bis.read(bytes, 0, BUFFER_LEN);
                while (-1 != readLen) {
                    super.update(bytes, 0, readLen);
                    readLen = bis.read(bytes, 0, BUFFER_LEN);
                }
            }
            else {
                long totalReadLen = 0;
                int readLen = bis.read(bytes, 0, BUFFER_LEN);
                totalReadLen += readLen;
                while (-1 != readLen) {
                    if (totalReadLen <= len) {
                        super.update(bytes, 0, readLen);
                    }
                    else {
                        // The read that passes len is trimmed. With len 5000 and full 4096-byte
                        // reads, the first read adds all 4096; the second brings the total to
                        // 8192, diff is 3192, and only 904 bytes are added, giving exactly 5000.
                        int diff = (int) (totalReadLen - len);
                        super.update(bytes, 0, (readLen - diff));
                    }
                    readLen = bis.read(bytes, 0, BUFFER_LEN);
                    totalReadLen += readLen;
                }
            }
            bis.close();
        }
        catch (Exception e) {
        }
        finally {
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e1) {
                }
            }
        }
    }

}
