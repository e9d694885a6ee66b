package com.hs.frmwk.util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.oro.io.AwkFilenameFilter;
import org.apache.oro.io.GlobFilenameFilter;
import org.apache.oro.io.Perl5FilenameFilter;

/**
 * <code>FileSystemUtils</code> encapsulates several <code>static</code> functions to manipulate the
 * file system.
 */
public class FileSystemUtils
{
    /**
     * Java Utility convention - prevent the instantiate.
     */
    private FileSystemUtils()
    {
    }

    /**
     * Get a list of file urls by GNU-Glob file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param globExpr The GLOB filter expression.
     * @return <code>URL[]</code> - a list of file urls in this base dir.
     */
    public static URL[] getFileUrlArrayByGlob(final String dir, final boolean deep,
        final String globExpr)
    {
        // Full canonical paths are requested because a bare file name could not be located when
        // turned into a URL.
        final String[] fileNameArray = getFileNameArrayByGlob(dir, deep, globExpr, false);
        final URL[] urls = new URL[fileNameArray.length];

        try
        {
            for (int i = 0; i < fileNameArray.length; i++)
            {
                // If a conversion fails, that slot and all later ones stay null. The array length
                // always equals the number of names.
                urls[i] = new File(fileNameArray[i]).toURL();
            }
        }
        catch (Exception e)
        {
        }

        return urls;
    }

    /**
     * Get a list of file names by GNU-Glob file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param globExpr The GLOB filter expression.
     * @param fileNameOnly Whether file names only.
     * @return <code>String[]</code> - a list of file names in this base dir.
     */
    public static String[] getFileNameArrayByGlob(final String dir, final boolean deep,
        final String globExpr, final boolean fileNameOnly)
    {
        // The glob matches file names only; subdirectories are searched whatever their names.
        final FilenameFilter filter = new GlobFilenameFilter(globExpr);
        return getFileNameArrayByFilenameFilter(dir, deep, filter, fileNameOnly);
    }

    /**
     * Get a list of file urls by awk (GNU regex) file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param regExpr The reguler expression to filter the files.
     * @param options The GNU regex matchers options.
     * @return <code>URL[]</code> - a list of file urls in this base dir.
     */
    public static URL[] getFileUrlArrayByAwk(final String dir, final boolean deep,
        final String regExpr, final int options)
    {
        final String[] fileNameArray = getFileNameArrayByAwk(dir, deep, regExpr, options, false);
        final URL[] urls = new URL[fileNameArray.length];

        try
        {
            for (int i = 0; i < fileNameArray.length; i++)
            {
                urls[i] = new File(fileNameArray[i]).toURL();
            }
        }
        catch (Exception e)
        {
        }

        return urls;
    }

    /**
     * Get a list of file names by awk (GNU regex) file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param regExpr The reguler expression to filter the files.
     * @param options The GNU regex matchers options.
     * @param fileNameOnly Whether file names only.
     * @return <code>String[]</code> - a list of file names in this base dir.
     */
    public static String[] getFileNameArrayByAwk(final String dir, final boolean deep,
        final String regExpr, final int options, final boolean fileNameOnly)
    {
        // The options are handed to the ORO Awk compiler together with the expression.
        final FilenameFilter filter = new AwkFilenameFilter(regExpr, options);
        return getFileNameArrayByFilenameFilter(dir, deep, filter, fileNameOnly);
    }

    /**
     * Get a list of file Urls by perl5 (GNU regex) file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param regExpr The reguler expression to filter the files.
     * @param options The GNU regex matchers options.
     * @return <code>URL[]</code> - a list of file urls in this base dir.
     */
    public static URL[] getFileUrlArrayByPerl5(final String dir, final boolean deep,
        final String regExpr, final int options)
    {
        final String[] fileNameArray = getFileNameArrayByPerl5(dir, deep, regExpr, options, false);
        final URL[] urls = new URL[fileNameArray.length];

        try
        {
            for (int i = 0; i < fileNameArray.length; i++)
            {
                urls[i] = new File(fileNameArray[i]).toURL();
            }
        }
        catch (Exception e)
        {
        }

        return urls;
    }

    /**
     * Get a list of file names by perl5 (GNU regex) file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param regExpr The reguler expression to filter the files.
     * @param options The GNU regex matchers options.
     * @param fileNameOnly Whether file names only.
     * @return <code>String[]</code> - a list of file names in this base dir.
     */
    public static String[] getFileNameArrayByPerl5(final String dir, final boolean deep,
        final String regExpr, final int options, final boolean fileNameOnly)
    {
        // The options are handed to the ORO Perl5 compiler together with the expression.
        final FilenameFilter filter = new Perl5FilenameFilter(regExpr, options);
        return getFileNameArrayByFilenameFilter(dir, deep, filter, fileNameOnly);
    }

    /**
     * Get a list of file names by specific file name filter from the system file streams.
     *
     * @param dir The base directory, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param filter The file name filter.
     * @param fileNameOnly Whether file names only.
     * @exception RuntimeException Any exceptions happen.
     * @return <code>String[]</code> - a list of file names in this base dir.
     */
    public static String[] getFileNameArrayByFilenameFilter(final String dir, final boolean deep,
        final FilenameFilter filter, final boolean fileNameOnly)
    {
        String[] fileNameArray = null;

        try
        {
            final List list = new ArrayList();
            // dir must name an existing directory; otherwise listing it fails and the failure is
            // wrapped below.
            fillFileNameListByFilenameFilter(list, new File(dir), deep, filter, fileNameOnly);
            fileNameArray = new String[list.size()];

            for (int i = 0; i < fileNameArray.length; i++)
            {
                fileNameArray[i] = (String) list.get(i);
            }

            return fileNameArray;
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unchanged. Checked exceptions are wrapped so callers
            // need not declare them.
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to get file name array.", e);
        }
    }

    /**
     * Recursivly fill a list of file name list by specified filter.
     *
     * @param fileNameList The file name list, the files' name will be filled into.
     * @param dirFile The directory file, where to list the files.
     * @param deep Whether search all subdirectories under this dir.
     * @param filter The filter to filter the file names.
     * @param fileNameOnly Whether the entry name is file name only, or full path.
     * @exception RuntimeException Any exceptions happen.
     */
    public static void fillFileNameListByFilenameFilter(final List fileNameList, final File dirFile,
        final boolean deep, final FilenameFilter filter, final boolean fileNameOnly)
    {
        try
        {
            // The filter is applied only here, to the entries of this directory.
            final File[] files = dirFile.listFiles(filter);

            // dirFile must be a readable directory, since listFiles returns null otherwise.
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    if (fileNameOnly)
                    {
                        // Bare names can repeat when files in different subdirectories share a
                        // name. Duplicates are kept.
                        fileNameList.add(files[i].getName());
                    }
                    else
                    {
                        // getCanonicalPath can throw IOException, which is wrapped below.
                        fileNameList.add(files[i].getCanonicalPath());
                    }
                }
            }

            if (deep)
            {
                // This second listing is unfiltered, so every subdirectory is searched even when
                // its name does not match.
                final File[] dirFiles = dirFile.listFiles();

                // Files of a directory are listed before those of its subdirectories, depth first.
                for (int i = 0; i < dirFiles.length; i++)
                {
                    if (dirFiles[i].isDirectory() && dirFiles[i].canRead())
                    {
                        fillFileNameListByFilenameFilter(fileNameList, dirFiles[i], deep, filter,
                            fileNameOnly);
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to get file name array.", e);
        }
    }
}
