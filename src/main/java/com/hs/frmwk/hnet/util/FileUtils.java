package com.hs.frmwk.hnet.util;

import com.hs.frmwk.util.hcomp.HC20InputStream;
import com.hs.frmwk.util.hcomp.HC20OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FileUtils {

    public static final int BUFFER_LEN = 4096;

    // ======================================================================
    // Temporary file methods.
    // ======================================================================

    private static File temporaryDir = null;

    /**
     * The directory is created if missing, but it is stored even when creation fails.
     */
    public static void setTemporaryDirectory(File tempDir) throws IOException {
        if (!tempDir.isDirectory()) {
            tempDir.mkdirs();
        }
        temporaryDir = tempDir;
    }

    public static File getTemporaryDirectory() {
        return temporaryDir;
    }

    /**
     * Ensures the java.io.tmpdir lookup happens at most once, so a failed lookup is not retried on
     * later calls.
     */
    private static boolean triedToCreateTempDir = false;

    public static File createTempFile() throws IOException {
        File tempFile = null;

        // Only used when no directory was set explicitly. A later setTemporaryDirectory call still
        // replaces whatever was chosen here.
        if (!triedToCreateTempDir && null == temporaryDir) {
            triedToCreateTempDir = true;

            String tempDirPath = System.getProperty("java.io.tmpdir");
            if (null != tempDirPath) {
                File tempDir = new File(tempDirPath);
                if (!tempDir.isDirectory()) {
                    tempDir.mkdirs();
                    // The directory is kept even if mkdirs did not succeed.
                    temporaryDir = tempDir;
                }
                else {
                    temporaryDir = tempDir;
                }
            }
        }

        // With no directory known, the platform default temporary location is used.
        if (null == temporaryDir) {
            tempFile = File.createTempFile("_hnet", ".tmp");
        }
        else {
            tempFile = File.createTempFile("_hnet", ".tmp", temporaryDir);
        }

        return tempFile;
    }

    // ======================================================================
    // File utilities.
    // ======================================================================

    /**
     * Check if the start of the byte array matches with specified header byte array.
     * 
     * @param bytes
     * @param magic
     * @return Return true if the start of the byte array matches with specified header byte array,
     *         false otherwise.
     * @throws IOException
     */
    public static boolean startsWith(byte[] bytes, byte[] magic) throws IOException {
        // An empty magic array matches anything. A bytes array shorter than magic, or a null
        // argument, ends in the catch and yields false.
        boolean valid = true;
        try {
            int magicLen = magic.length;
            for (int i = 0; i < magicLen; ++i) {
                if (bytes[i] != magic[i]) {
                    valid = false;
                    break;
                }
            }
        }
        catch (Exception e) {
            valid = false;
        }
        return valid;
    }

    /**
     * Check if the header of the file matches with specified header byte array.
     * 
     * @param src
     * @param magic
     * @return Return true if the header of the file matches with specified header byte array,
     *         false otherwise.
     * @throws IOException
     */
    public static boolean startsWith(File src, byte[] magic) throws IOException {
        boolean valid = true;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            int magicLen = magic.length;
            byte[] bytes = new byte[magicLen];
            fis = new FileInputStream(src);
            // If checking header of too long length is required, use buffered input stream.
            if (magicLen > 512) {
                bis = new BufferedInputStream(fis, magicLen);
                IOUtils.read(bis, bytes, 0, magicLen);
            } else {
                IOUtils.read(fis, bytes, 0, magicLen);
            }
            for (int i = 0; i < magicLen; ++i) {
                if (bytes[i] != magic[i]) {
                    valid = false;
                    break;
                }
            }
        }
        catch (IOException e) {
            // Read failures are propagated rather than reported as a mismatch.
            valid = false;
            throw e;
        }
        finally {
            // The buffered wrapper is closed before the file stream it wraps.
            if (null != bis) {
                try {
                    bis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
        return valid;
    }

    /**
     * Read 32 bit or 4 byte unsigned int value from file.
     * 
     * @param file
     * @return 32 bit unsigned int value.
     * @throws IOException
     */
    public static long readUInt(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads from the start of the file. The stream is always closed, and read errors are
            // rethrown unchanged.
            return IOUtils.readUInt(in);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Read 16 bit or 2 byte unsigned short value from file.
     * 
     * @param file
     * @return 16 bit or 2 byte unsigned short value.
     * @throws IOException
     */
    public static int readUShort(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads from the start of the file. The stream is always closed, and read errors are
            // rethrown unchanged.
            return IOUtils.readUShort(in);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Read 8 bit or 1 byte unsigned byte value from file.
     * 
     * @param file
     * @return 8 bit or 1 byte unsigned byte value.
     * @throws IOException
     */
    public static int readUByte(File file) throws IOException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // Reads from the start of the file. The stream is always closed, and read errors are
            // rethrown unchanged.
            return IOUtils.readUByte(in);
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (null != in) {
                try {
                    in.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Rename a file.
     * 
     * @param source
     * @param dest
     * @return Rename result.
     * @throws IOException
     */
    public static boolean renameTo(File source, File dest) throws IOException {
        // A plain rename may refuse to replace an existing target, so the target is deleted and
        // the rename tried once more.
        boolean justRenamed = source.renameTo(dest);

        if (!justRenamed && dest.exists()) {
            dest.delete();
            justRenamed = source.renameTo(dest);
        }

        // Last resort: copy then delete the source. The method still returns false after a
        // successful copy, so false without an exception means the data was moved by copying.
        if (!justRenamed) {
            // Rename failed, so copy the file and delete the source.
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {
                fis = new FileInputStream(source);
                bis = new BufferedInputStream(fis);

                fos = new FileOutputStream(dest);
                bos = new BufferedOutputStream(fos);

                byte[] bytes = new byte[BUFFER_LEN];
                int readLen = bis.read(bytes, 0, BUFFER_LEN);
                while (-1 != readLen) {
                    bos.write(bytes, 0, readLen);
                    readLen = bis.read(bytes, 0, BUFFER_LEN);
                }

                // Output streams are closed first so all buffered bytes reach dest before the
                // source is deleted. Each stream is set to null so the finally block does not
                // close it again.
                if (null != bos) {
                    try {
                        bos.close();
                        bos = null;
                    }
                    catch (IOException e) {
                        throw e;
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                        fos = null;
                    }
                    catch (IOException e) {
                        throw e;
                    }
                }
                if (null != bis) {
                    try {
                        bis.close();
                        bis = null;
                    }
                    catch (IOException e) {
                        throw e;
                    }
                }
                if (null != fis) {
                    try {
                        fis.close();
                        fis = null;
                    }
                    catch (IOException e) {
                        throw e;
                    }
                }

                // If the source cannot be deleted, the full copy stays at dest and the source
                // remains too.
                if (!source.delete()) {
                    throw new IOException("Cannot delete source file: " + source);
                }
            }
            catch (IOException e) {
                throw e;
            }
            finally {
                if (null != bos) {
                    try {
                        bos.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (null != bis) {
                    try {
                        bis.close();
                    }
                    catch (Exception e) {
                    }
                }
                if (null != fis) {
                    try {
                        fis.close();
                    }
                    catch (Exception e) {
                    }
                }
            }
        }

        return justRenamed;
    }

    /**
     * Compress specified file to GZIP file. This method creates a temp file, compress source to new
     * file, delete the source file, and renames the temp file to the source file.
     * 
     * @param src
     * @throws IOException
     */
    public static void compressToGZIPFile(File src) throws IOException {
        // Writes to a sibling path ending in ".tmp", overwriting any file already there. If
        // compression throws, src is left unchanged.
        File temp = new File(src.getCanonicalPath() + ".tmp");
        compressToGZIPFile(src, temp);
        // src is replaced only after the compressed copy is complete.
        src.delete();
        temp.renameTo(src);
        src = temp;
    }

    /**
     * Compress specified file to GZIP file.
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void compressToGZIPFile(File src, File dest) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gzos = null;

        try {
            fis = new FileInputStream(src);
            bis = new BufferedInputStream(fis, BUFFER_LEN);
            fos = new FileOutputStream(dest);
            gzos = new GZIPOutputStream(fos, BUFFER_LEN);

            byte[] bytes = new byte[BUFFER_LEN];
            int readLen = bis.read(bytes, 0, BUFFER_LEN);
            while (-1 != readLen) {
                gzos.write(bytes, 0, readLen);
                readLen = bis.read(bytes, 0, BUFFER_LEN);
            }
            // Writes the remaining compressed data and the GZIP trailer before the streams are
            // closed.
            gzos.finish();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Streams are closed outermost first, and close errors are ignored so the first
            // IOException is the one reported.
            if (null != gzos) {
                try {
                    gzos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uncompress from specified GZIP file. This method creates a temp file, uncompress source to
     * new file, delete the source file, and renames the temp file to the source file.
     * 
     * @param src
     * @throws IOException
     */
    public static void uncompressFromGZIPFile(File src) throws IOException {
        // Writes to a sibling path ending in ".tmp", overwriting any file already there. If
        // decompression throws, src is left unchanged.
        File temp = new File(src.getCanonicalPath() + ".tmp");
        uncompressFromGZIPFile(src, temp);
        // src is replaced only after the decompressed copy is complete.
        src.delete();
        temp.renameTo(src);
        src = temp;
    }

    /**
     * Uncompress from specified GZIP file.
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void uncompressFromGZIPFile(File src, File dest) throws IOException {
        FileInputStream fis = null;
        GZIPInputStream gzis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fis = new FileInputStream(src);
            gzis = new GZIPInputStream(fis, BUFFER_LEN);
            fos = new FileOutputStream(dest);
            bos = new BufferedOutputStream(fos, BUFFER_LEN);

            byte[] bytes = new byte[BUFFER_LEN];
            int readLen = gzis.read(bytes, 0, BUFFER_LEN);
            while (-1 != readLen) {
                bos.write(bytes, 0, readLen);
                readLen = gzis.read(bytes, 0, BUFFER_LEN);
            }
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Closing the buffered output flushes the last partial buffer into dest.
            if (null != bos) {
                try {
                    bos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != gzis) {
                try {
                    gzis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Compress specified file to HC20 file. This method creates a temp file, compress source to new
     * file, delete the source file, and renames the temp file to the source file.
     * 
     * @param src
     * @throws IOException
     */
    public static void compressToHC20File(File src) throws IOException {
        // Writes to a sibling path ending in ".tmp", overwriting any file already there. If
        // compression throws, src is left unchanged.
        File temp = new File(src.getCanonicalPath() + ".tmp");
        compressToHC20File(src, temp);
        // src is replaced only after the compressed copy is complete.
        src.delete();
        temp.renameTo(src);
        src = temp;
    }

    /**
     * Compress specified file to HC20 file.
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void compressToHC20File(File src, File dest) throws IOException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        HC20OutputStream hcos = null;

        try {
            fis = new FileInputStream(src);
            bis = new BufferedInputStream(fis, BUFFER_LEN);
            fos = new FileOutputStream(dest);
            hcos = new HC20OutputStream(fos, BUFFER_LEN);

            byte[] bytes = new byte[BUFFER_LEN];
            int readLen = bis.read(bytes, 0, BUFFER_LEN);
            while (-1 != readLen) {
                hcos.write(bytes, 0, readLen);
                readLen = bis.read(bytes, 0, BUFFER_LEN);
            }
            // Completes the HC20 output before the streams are closed.
            hcos.finish();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Streams are closed outermost first, and close errors are ignored so the first
            // IOException is the one reported.
            if (null != hcos) {
                try {
                    hcos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != bis) {
                try {
                    bis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * Uncompress from specified HC20 file. This method creates a temp file, uncompress
     * source to new file, delete the source file, and renames the temp file to the source file.
     * 
     * @param src
     * @throws IOException
     */
    public static void uncompressFromHC20File(File src) throws IOException {
        // Writes to a sibling path ending in ".tmp", overwriting any file already there. If
        // decompression throws, src is left unchanged.
        File temp = new File(src.getCanonicalPath() + ".tmp");
        uncompressFromHC20File(src, temp);
        // src is replaced only after the decompressed copy is complete.
        src.delete();
        temp.renameTo(src);
        src = temp;
    }

    /**
     * Uncompress from specified HC20 file.
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void uncompressFromHC20File(File src, File dest) throws IOException {
        FileInputStream fis = null;
        HC20InputStream hcis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            fis = new FileInputStream(src);
            hcis = new HC20InputStream(fis, BUFFER_LEN);
            fos = new FileOutputStream(dest);
            bos = new BufferedOutputStream(fos, BUFFER_LEN);

            byte[] bytes = new byte[BUFFER_LEN];
            int readLen = hcis.read(bytes, 0, BUFFER_LEN);
            while (-1 != readLen) {
                bos.write(bytes, 0, readLen);
                readLen = hcis.read(bytes, 0, BUFFER_LEN);
            }
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            // Closing the buffered output flushes the last partial buffer into dest.
            if (null != bos) {
                try {
                    bos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != hcis) {
                try {
                    hcis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * <p>Uncompress from specified HC20 file into a byte array.</p>
     * 
     * @param src
     * @param len
     * @throws IOException
     */
    public static byte[] uncompressFromHC20File(File src, int len) throws IOException {
        // Decompresses into memory instead of a file. len sizes both the input buffer and the
        // output buffer and is passed on as the amount to copy.
        byte[] bytes = null;
        FileInputStream fis = null;
        HC20InputStream hcis = null;
        ByteArrayOutputStream baos = null;

        try {
            fis = new FileInputStream(src);
            // The input buffer is the smaller of len and 4096. For example len 100 gives a
            // 100-byte buffer, while len 10000 gives 4096.
            hcis = new HC20InputStream(fis, (BUFFER_LEN > len ? len : BUFFER_LEN));
            baos = new ByteArrayOutputStream(len);

            IOUtils.writeOutFromInput(baos, hcis, len, false);
            bytes = baos.toByteArray();
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (null != baos) {
                try {
                    baos.close();
                }
                catch (Exception e) {
                }
            }
            if (null != hcis) {
                try {
                    hcis.close();
                }
                catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        }
        return bytes;
    }

}
