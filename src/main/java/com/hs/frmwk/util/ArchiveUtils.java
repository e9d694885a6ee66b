package com.hs.frmwk.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * <code>ArchiveUtils</code> provides the several <code>static</code> methods to make archive
 * (compress) and extract (decompress) the files.
 *
 * <ul>
 * <li><b>JAR</b> format is used as the archive format the compression format.
 * </ul>
 */
public class ArchiveUtils
{
    /* Size of byte buffer. */
    private static final int BUFFER_LEN = 4096;

    /**
     * Java Utility convention - prevent the instantiate.
     */
    private ArchiveUtils()
    {
    }

    /**
     * Archive the list of input files into the archive file.
     *
     * @param jarFile The jar file, where the files are archived.
     * @param entries The names of the entries/files in archive file.
     * @param files The files in file system, where the files are retrieved from.
     * @exception IOException
     */
    public static void archiveFiles(final File jarFile, final List entries, final List files)
        throws IOException
    {
        // Entries and files are paired by position. The first name names the first file inside the
        // archive, and so on.
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        JarOutputStream jos = null;

        try
        {
            // The archive is created, or truncated if it already exists, before any input file is
            // opened.
            fos = new FileOutputStream(jarFile);
            bos = new BufferedOutputStream(fos);
            jos = new JarOutputStream(bos);
            final Iterator entryIt = entries.iterator();
            final Iterator fileIt = files.iterator();
            String entryName = null;
            File file = null;

            // The loop stops at the end of the shorter list, so extra names or extra files are
            // left out of the archive.
            while (entryIt.hasNext() && fileIt.hasNext())
            {
                entryName = (String) entryIt.next();
                file = (File) fileIt.next();
                archiveFile(jos, entryName, file);
            }
        }
        catch (IOException e)
        {
            // The exception is passed on unchanged; the finally block still closes the streams
            // first.
            throw e;
        }
        finally
        {
            // The jar stream is closed first so the end of the archive is written through the
            // buffer before the file is closed. Each close ignores its own failure so the later
            // closes still run.
            if (null != jos)
            {
                try
                {
                    jos.close();
                }
                catch (Exception e)
                {
                }
            }

            if (null != bos)
            {
                try
                {
                    bos.close();
                }
                catch (Exception e)
                {
                }
            }

            if (null != fos)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Archive a file, represented by the specified <code>File</code> object, to the Jar archive
     * file.
     *
     * @param jos The jar ouput stream object that represents the output archive (JAR) file.
     * @param entryName The name of the entry/file in archive file.
     * @param file The file, where the file is retrieved from.
     * @exception IOException
     */
    public static void archiveFile(final JarOutputStream jos, final String entryName,
        final File file) throws IOException
    {
        // The jar stream belongs to the caller and is left open here. The next putNextEntry or
        // close of the jar stream ends this entry.
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try
        {
            final byte[] bytes = new byte[BUFFER_LEN];
            int readLen;
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            // The entry is added only after the file opens, so a missing file throws before an
            // empty entry reaches the archive.
            jos.putNextEntry(new ZipEntry(entryName));

            // read returns -1 at end of file, and otherwise up to BUFFER_LEN bytes. Only readLen
            // bytes of the buffer are written.
            for (readLen = bis.read(bytes, 0, BUFFER_LEN); -1 != readLen;
                readLen = bis.read(bytes, 0, BUFFER_LEN))
            {
                jos.write(bytes, 0, readLen);
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // Only the input streams are closed here.
            if (null != bis)
            {
                try
                {
                    bis.close();
                }
                catch (Exception e)
                {
                }
            }

            if (null != fis)
            {
                try
                {
                    fis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * List all files in the file system to the file name list and archive them to jar file.
     *
     * @param jarFile The file, to archive file to.
     * @param baseDir The base dir, where files are listed.
     * @param includeSubDirs Whether include sub-directories.
     * @exception IOException
     */
    public static void archiveAllFiles(final File jarFile, final File baseDir,
        final boolean includeSubDirs) throws IOException
    {
        final List fileNames = new ArrayList();
        // listFiles returns null when baseDir is not a readable directory. That case counts as an
        // empty listing, and an empty archive is still written.
        final File[] curDirFiles = baseDir.listFiles();
        final int curDirFileCount = null == curDirFiles ? 0 : curDirFiles.length;
        File file = null;

        for (int i = 0; i < curDirFileCount; i++)
        {
            file = curDirFiles[i];

            if (file.isFile())
            {
                // Top level files are named by their bare name, such as "a.txt".
                fileNames.add(file.getName());
            }
            else if (includeSubDirs && file.isDirectory())
            {
                // Directories get no entry of their own, so an empty subdirectory does not appear
                // in the archive.
                fillSubDirFiles(fileNames, file, file.getName());
            }
        }

        final List files = new ArrayList();
        File fileParam = null;
        String entryName = null;
        final Iterator it = fileNames.iterator();

        while (it.hasNext())
        {
            entryName = (String) it.next();
            // The entry name is resolved against baseDir, so "sub/a.txt" maps to
            // baseDir/sub/a.txt; File accepts '/' on every platform.
            fileParam = new File(baseDir, entryName);
            files.add(fileParam);
        }

        // Both lists have the same length and order, so every name pairs with its own file.
        archiveFiles(jarFile, fileNames, files);
    }

    /**
     * Extract the list of input files from the archive file to the base directory.
     *
     * @param jarFile The jar file, where the files are extracted.
     * @param entryNames The names of the entries/files in archive file.
     * @param baseDir The base directory, where the files are extracted to.
     * @exception IOException
     */
    public static void extractFiles(final File jarFile, final List entryNames, final File baseDir)
        throws IOException
    {
        // The archive is opened before the try block, so a failed open leaves nothing to close.
        final JarFile jf = new JarFile(jarFile);
        String entryName = null;
        final Iterator it = entryNames.iterator();

        try
        {
            // A trailing separator is added so the prefix test rejects siblings. With base
            // "/data/out/", the path "/data/out2/x" does not match.
            String basePath = baseDir.getCanonicalPath();

            if (!basePath.endsWith(File.separator))
            {
                basePath = basePath + File.separator;
            }

            while (it.hasNext())
            {
                entryName = (String) it.next();
                InputStream is = null;
                BufferedInputStream bis = null;
                FileOutputStream fos = null;
                BufferedOutputStream bos = null;

                try
                {
                    // Each name must be an entry of the archive. getEntry returns null for any
                    // other name.
                    final ZipEntry entry = jf.getEntry(entryName);

                    if (null == entry)
                    {
                        throw new IOException("Entry is not in the archive: " + entryName);
                    }

                    final File extracted = new File(baseDir, entryName);

                    // Reject entries that would be written outside of the base directory.
                    if (!extracted.getCanonicalPath().startsWith(basePath))
                    {
                        // The throw stops the whole extraction. Entries extracted before this one
                        // stay on disk.
                        throw new IOException("Entry is outside of the target directory: "
                            + entryName);
                    }

                    // A directory entry only creates the directory; no stream is opened.
                    if (entry.isDirectory())
                    {
                        if (!extracted.isDirectory())
                        {
                            extracted.mkdirs();
                        }
                    }
                    else
                    {
                        // Parent directories are created because an archive may list files without
                        // directory entries, as archiveAllFiles produces.
                        if (!extracted.getParentFile().isDirectory())
                        {
                            extracted.getParentFile().mkdirs();
                        }

                        is = jf.getInputStream(entry);
                        bis = new BufferedInputStream(is);
                        // An existing file at this path is overwritten.
                        fos = new FileOutputStream(extracted);
                        bos = new BufferedOutputStream(fos);
                        final byte[] bytes = new byte[BUFFER_LEN];
                        int readLen;

                        for (readLen = bis.read(bytes, 0, BUFFER_LEN); -1 != readLen;
                            readLen = bis.read(bytes, 0, BUFFER_LEN))
                        {
                            bos.write(bytes, 0, readLen);
                        }
                    }
                }
                catch (IOException e)
                {
                    throw e;
                }
                finally
                {
                    // The buffered stream is closed before the file so its remaining bytes are
                    // flushed.
                    if (null != bos)
                    {
                        try
                        {
                            bos.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    if (null != fos)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    if (null != bis)
                    {
                        try
                        {
                            bis.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    if (null != is)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
        }
        finally
        {
            // The archive closes only after all per-entry streams are closed, on success or
            // failure.
            try
            {
                jf.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Extract a file from the archive file to the base directory.
     *
     * @param jarFile The jar file, where the file is extracted.
     * @param entryName The name of the entry/file in archive file.
     * @param baseDir The base directory, where the file is extracted to.
     * @exception IOException
     */
    public static void extractFile(final File jarFile, final String entryName, final File baseDir)
        throws IOException
    {
        final List entryNames = new ArrayList();
        // This is a one-element list, so the behaviour of extractFiles applies unchanged.
        entryNames.add(entryName);
        extractFiles(jarFile, entryNames, baseDir);
    }

    /**
     * Get a list of names of the entries/files in the archive file.
     *
     * @param jarFile The jar file to list the entry names.
     * @exception IOException
     * @return <code>List</code> - a list of names of the entries/files in the archive file.
     */
    public static List getEntryNames(final File jarFile) throws IOException
    {
        // The names come in archive order and include directory entries.
        final JarFile jf = new JarFile(jarFile);
        final List entryNames = new ArrayList();
        ZipEntry entry = null;
        String entryName = null;
        final Enumeration entries = jf.entries();

        try
        {
            while (entries.hasMoreElements())
            {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();
                entryNames.add(entryName);
            }
        }
        finally
        {
            try
            {
                jf.close();
            }
            catch (Exception e)
            {
            }
        }

        // The list is complete before the archive is closed, so it does not depend on the open
        // file.
        return entryNames;
    }

    /**
     * Extract all files from the archive file to the base directory.
     *
     * @param jarFile The jar file, where the files are extracted.
     * @param baseDir The base directory, where the files are extracted to.
     * @exception IOException
     */
    public static void extractAllFiles(final File jarFile, final File baseDir) throws IOException
    {
        // The archive is opened twice, once to list the names and once to extract them.
        final List entryNames = getEntryNames(jarFile);
        extractFiles(jarFile, entryNames, baseDir);
    }

    /* ============================================================================ */
    /* Help Methods */
    /* ============================================================================ */

    /**
     * Recursivly fill a list of file names with the files under the base directory.
     *
     * @param fileNames The file name list, the files' name will be filled into.
     * @param baseDir The base directory, where to list the files.
     * @param baseName The name of the base directory.
     */
    private static void fillSubDirFiles(final List fileNames, final File baseDir,
        final String baseName)
    {
        // A directory that cannot be listed adds nothing.
        final File[] files = baseDir.listFiles();
        final int fileCount = null == files ? 0 : files.length;
        File file = null;

        for (int i = 0; i < fileCount; i++)
        {
            file = files[i];

            if (file.isDirectory())
            {
                // Names are always joined with '/', whatever the platform separator, for example
                // "a/b/c.txt".
                fillSubDirFiles(fileNames, file, baseName + "/" + file.getName());
            }
            else
            {
                // Anything that is not a directory is added, not only regular files.
                fileNames.add(baseName + "/" + file.getName());
            }
        }
    }
}
