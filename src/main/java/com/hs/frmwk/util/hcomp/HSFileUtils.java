package com.hs.frmwk.util.hcomp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * hcomp.exe fileUtils<br>
 * magic処理、解除
 *
 */
public class HSFileUtils {

  public static final String HEADER_MAGIC = "Handysoft Approval Document File";
  public static final String HWP97_MAGIC = "HWP Document File V3.00";
  public static final String HWN_MAGIC = "HWN Document File V3.00";
  public static final int HWN_MAGIC_LEN = 260;
  public static final int MAGICTYPE_UNKNOWN = 0;
  public static final int MAGICTYPE_HWN = 1;
  public static final int MAGICTYPE_HWP97 = 2;
  public static final int BUFFER_LEN = 4096;

  /**
   * skip header<br>
   *
   * @param in input stream
   *
   */
  private static void skipHeader(InputStream in) throws IOException {
    int magicLen = HEADER_MAGIC.getBytes().length;
    byte[] bytes = new byte[magicLen];

    // The header is optional. mark lets the stream rewind to the start when the magic is absent or
    // the stream is shorter than it, so the stream must support mark.
    in.mark(magicLen);

    int readLen = in.read(bytes, 0, magicLen);
    int curRead = 0;

    while (0 <= readLen && readLen < magicLen) {
      curRead = in.read(bytes, readLen, magicLen - readLen);

      if (-1 == curRead) {
        break;
      } else {
        readLen += curRead;
      }
    }

    if (readLen < 0 || !HEADER_MAGIC.equals(new String(bytes, 0, readLen))) {
      in.reset();
    } else {
      int smallSize = in.read();
      int largeSize = in.read();
      // The size is a two-byte little-endian value counted from the size field itself, so length -
      // 2 bytes remain once both bytes are read. For example, 0x10 0x01 gives 16 + 256 = 272, and
      // 270 bytes are skipped.
      int length = smallSize + (largeSize * 256);

      in.skipNBytes(length - 2);
    }
  }

  /**
   * read magic from input stream<br>
   *
   * @param in input stream
   * @param bytes output bytes
   *
   * @return read length
   *
   * @throws IOException excepts IOException
   */
  private static int readMagic(InputStream in, byte[] bytes)
    throws IOException {
    // One read may return fewer bytes than asked, so the loop fills up to 260 bytes. The result is
    // -1 only for an empty stream, and below 260 only at end of stream.
    int readLen = in.read(bytes, 0, HWN_MAGIC_LEN);
    int curRead = 0;

    while (0 <= readLen && readLen < HWN_MAGIC_LEN) {
      curRead = in.read(bytes, readLen, HWN_MAGIC_LEN - readLen);

      if (-1 == curRead) {
        break;
      } else {
        readLen += curRead;
      }
    }

    return readLen;
  }

  /**
   * check magic type<br>
   *
   * @param bytes magic bytes
   *
   * @return magic type
   */
  private static int checkMagic(byte[] bytes) {
    try {
      // Both magics are 23 bytes and differ in their third character, so the order of checks does
      // not matter. Bytes past a short read stay zero and simply fail to match.
      if (HWP97_MAGIC.equals(new String(bytes, 0, HWP97_MAGIC.getBytes().length))) {
        return MAGICTYPE_HWP97;
      } else if (HWN_MAGIC.equals(new String(bytes, 0, HWN_MAGIC.getBytes().length))) {
        return MAGICTYPE_HWN;
      } else {
        return MAGICTYPE_UNKNOWN;
      }
    } catch (Exception e) {
      return MAGICTYPE_UNKNOWN;
    }
  }

  /**
   * unmagic bytes<br>
   *
   *
   * @param bytes input data bytes is needed to unmagic process.
   *
   * @return unmagic data in same as param bytes
   */
  private static byte[] unmagic(byte[] bytes) {
    int magicLen = HWP97_MAGIC.getBytes().length;

    // Overwrites the HWN magic in place with the HWP97 one, which has the same length. The two
    // bytes after it are left as they are.
    System.arraycopy(HWP97_MAGIC.getBytes(), 0, bytes, 0, magicLen);

    for (int idx = magicLen + 2; idx < HWN_MAGIC_LEN; idx++) {
      // XOR with all ones inverts each byte, so 0x5A becomes 0xA5. This covers the rest of the
      // 260-byte block.
      bytes[idx] ^= 0xFFFFFFFF;
    }

    return bytes;
  }

  /**
   * unmagic the file header<br>
   * HWN -> HWP<br>
   * skip the approval document header.
   *
   * @param src src files
   * @param dest dest file
   */
  public static void unmagic(File src, File dest) throws IOException {
    FileInputStream fis = null;
    BufferedInputStream bis = null;
    FileOutputStream fos = null;
    BufferedOutputStream bos = null;

    try {
      fis = new FileInputStream(src);
      bis = new BufferedInputStream(fis, BUFFER_LEN);

      fos = new FileOutputStream(dest);
      bos = new BufferedOutputStream(fos, BUFFER_LEN);

      // skip header
      skipHeader(bis);

      byte[] bytes = new byte[BUFFER_LEN];

      int readLen = readMagic(bis, bytes);

      // Only HWN input is converted. Anything else is copied unchanged after the header.
      if (MAGICTYPE_HWN == checkMagic(bytes)) {
        unmagic(bytes);
      }

      // write all rest contents
      while (-1 != readLen) {
        bos.write(bytes, 0, readLen);
        readLen = bis.read(bytes, 0, BUFFER_LEN);
      }
    } catch (IOException e) {
      throw e;
    } finally {
      // bos is closed first so its buffered data is flushed before fos closes.
      if (null != bos) {
        try {
          bos.close();
        } catch (Exception e) {
        }
      }

      if (null != fos) {
        try {
          fos.close();
        } catch (Exception e) {
        }
      }

      if (null != bis) {
        try {
          bis.close();
        } catch (Exception e) {
        }
      }

      if (null != fis) {
        try {
          fis.close();
        } catch (Exception e) {
        }
      }
    }
  }
}
