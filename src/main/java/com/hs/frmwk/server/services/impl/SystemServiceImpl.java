package com.hs.frmwk.server.services.impl;

import com.hs.frmwk.datasource.DataSourceProvider;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hnet.util.DataChecksum;
import com.hs.frmwk.hnet.util.FileUtils;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.DefaultServerInitializer;
import com.hs.frmwk.server.ServerInitializer;
import com.hs.frmwk.server.multicast.MulticastUtils;
import com.hs.frmwk.server.services.SystemService;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.sql.CachedRowSet;
import com.hs.frmwk.sql.RowSetRow;
import com.hs.frmwk.sql.XmlRowSet;
import com.hs.frmwk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.jms.Session;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The server side of {@link SystemService}: the system commands (ids 1 to 33) that
 * {@link com.hs.frmwk.server.services.stub.SystemServiceStub} sends. A failure is reported in the
 * {@link ReturnCode} as {@link ReturnCode#FAILURE_FAILURE}.
 */
public class SystemServiceImpl extends ProxyBase implements SystemService
{
    static Logger logger = Logger.getLogger(SystemServiceImpl.class);

    /**
     * Command 1: runs a script with the server's shell (JNDI "shell"); out receives what it
     * printed and its result, err what it printed on the error stream. A script that throws
     * fails the return code.
     */
    public void eval(String language, String script, ReturnCode rc, StringHolder out,
            StringHolder err)
    {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try
        {
            Shell shell = (Shell) new InitialContext().lookup("shell");
            synchronized (shell)
            {
                PrintStream oldOut = shell.getOut();
                PrintStream oldErr = shell.getErr();
                shell.setOut(new PrintStream(outBytes, true));
                shell.setErr(new PrintStream(errBytes, true));
                try
                {
                    Object result = shell.eval(script);
                    if (null != result)
                    {
                        shell.getOut().print(result);
                    }
                }
                catch (Exception e)
                {
                    shell.getErr().print(e.getMessage());
                    rc.setValue(ReturnCode.FAILURE_FAILURE);
                }
                finally
                {
                    shell.setOut(oldOut);
                    shell.setErr(oldErr);
                }
            }
        }
        catch (Exception e)
        {
            fail(rc, "Cannot evaluate script!", e);
        }
        out.setValue(outBytes.toString());
        err.setValue(errBytes.toString());
    }

    /**
     * Command 2: answers success.
     */
    public void ping(ReturnCode rc)
    {
        rc.init(true);
    }

    /**
     * Command 6: reads the log4j properties file of the server initializer again.
     */
    public void resetLoggerConfiguration(ReturnCode rc)
    {
        try
        {
            DefaultServerInitializer initializer = (DefaultServerInitializer) new InitialContext()
                    .lookup(ServerInitializer.class.getName());
            PropertyConfigurator.configure(initializer.getLog4jPropPath());
        }
        catch (Exception e)
        {
            fail(rc, "Cannot reset logger configuration!", e);
        }
    }

    /**
     * Command 11: lists the files of each path (paths joined by the delimiter): a folder gives its
     * files, and with includeSubDir those of its subfolders (names relative to the folder); a file
     * gives itself. Each entry holds name, length, lastModified and checksum.
     */
    public void getDocumentProperties(String docPaths, boolean includeSubDir, String delimiter,
            ReturnCode rc, HNetMarshalArrayList docProps)
    {
        listDocuments(docPaths, delimiter, includeSubDir, null, rc, docProps);
    }

    /**
     * Command 15: as command 11 without subfolders, keeping the names that match filterRegex
     * (all when it is empty).
     */
    public void getDocumentProperties(String extIds, String delimiter, String filterRegex,
            ReturnCode rc, HNetMarshalArrayList docProps)
    {
        try
        {
            listDocuments(extIds, delimiter, false, filterRegex, rc, docProps);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot list documents: " + extIds, e);
        }
    }

    /**
     * Command 12: stores the received file at docPath; an offset above 0 appends to the bytes
     * already there.
     */
    public void uploadDocument(String docPath, long offset, HNetFile doc, ReturnCode rc)
    {
        try
        {
            receiveFile(doc, toFile(docPath), offset > 0);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot upload document: " + docPath, e);
        }
    }

    /**
     * Command 13: sends the file at docPath from the offset.
     */
    public void downloadDocument(String docPath, long offset, ReturnCode rc, HNetFile doc)
    {
        File file = toFile(docPath);
        if (file.isFile())
        {
            doc.setFileStore(new HNetFileStoreToFile(file, offset));
        }
        else
        {
            fail(rc, "No document: " + docPath, null);
        }
    }

    /**
     * Command 14: deletes the file at docPath.
     */
    public void removeDocument(String docPath, String subscriptionName, ReturnCode rc)
    {
        File file = toFile(docPath);
        if (!file.isFile() || !file.delete())
        {
            fail(rc, "Cannot remove document: " + docPath, null);
        }
    }

    /**
     * Command 21: runs the query with the parameters (a List in the holder) on the named data
     * source and sends the rows as rowset XML.
     */
    public void getXmlRowSetFile(String dataSource, String sql, ObjectHolder params,
            ReturnCode rc, HNetFile fileHolder)
    {
        Connection conn = null;
        try
        {
            conn = getConnection(dataSource);
            ResultSet rs = query(conn, sql, params);
            File file = FileUtils.createTempFile();
            OutputStream out = new FileOutputStream(file);
            try
            {
                XmlRowSet.writeXml(out, rs, sql, null, 0, RowSetRow.ROW_ALL, null);
            }
            finally
            {
                out.close();
            }
            fileHolder.setFileStore(new HNetFileStoreToFile(file));
            fileHolder.setDeleteAfterMarshal(true);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot make rowset file: " + sql, e);
        }
        finally
        {
            close(conn);
        }
    }

    /**
     * Command 24: runs the query with the parameters (a List in the holder) on the named data
     * source and sends the rows as a {@link CachedRowSet}.
     */
    public void getRowSet(String dataSource, String sql, ObjectHolder params, ReturnCode rc,
            ObjectHolder rowSet)
    {
        Connection conn = null;
        try
        {
            conn = getConnection(dataSource);
            CachedRowSet crs = new CachedRowSet();
            crs.populate(query(conn, sql, params));
            rowSet.setValue(crs);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot make rowset: " + sql, e);
        }
        finally
        {
            close(conn);
        }
    }

    /**
     * Command 3: stores a multicast message under in/&lt;sender&gt;/ and posts it to the in queue.
     */
    public void sendMulticastMsg(int senderId, String messageId, HNetFile message, ReturnCode rc)
    {
        try
        {
            receiveFile(message, new File(MulticastUtils.getMessageFilePath(senderId, messageId,
                    false)), false);
            QueueSource inQueue = getInQueue();
            if (null != inQueue)
            {
                postMessage(inQueue, new StringBuffer("hnm://").append(senderId).append('/')
                        .append(messageId).toString());
            }
        }
        catch (Exception e)
        {
            fail(rc, "Cannot store multicast message: " + messageId, e);
        }
    }

    /**
     * Command 4: stores an attachment of a multicast message in the message's attachment folder;
     * an offset above 0 appends to the part already received.
     */
    public void sendMulticastAttachment(int senderId, String messageId, int attachIndex,
            long fileOffset, HNetFile message, ReturnCode rc)
    {
        try
        {
            receiveFile(message, getAttachmentFile(senderId, messageId, attachIndex),
                    fileOffset > 0);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot store multicast attachment: " + messageId, e);
        }
    }

    /**
     * Command 5: the size and Adler32 checksum of the part of an attachment received so far (0
     * and 0 when none).
     */
    public void getCachedAttachmentInfo(int senderId, String messageId, int attachIndex,
            ReturnCode rc, LongHolder cachedAttachSize, LongHolder cachedAttachChecksum)
    {
        File file = getAttachmentFile(senderId, messageId, attachIndex);
        if (file.isFile())
        {
            Adler32DataChecksum dc = new Adler32DataChecksum();
            dc.update(file);
            cachedAttachSize.setValue(file.length());
            cachedAttachChecksum.setValue(dc.getValue());
        }
    }

    /**
     * Command 23: posts a stored message (hnm://&lt;sender&gt;/&lt;message&gt;) to the in queue
     * for dispatch.
     */
    public void dispatchMulticastMessage(String messageId, ReturnCode rc)
    {
        try
        {
            postMessage(getInQueue(), messageId);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot dispatch multicast message: " + messageId, e);
        }
    }

    /**
     * Command 31: binds the object in the server's naming context.
     */
    public void bindNamingObject(String key, ObjectHolder value, ReturnCode rc)
    {
        try
        {
            new InitialContext().rebind(key, value.getValue());
        }
        catch (Exception e)
        {
            fail(rc, "Cannot bind: " + key, e);
        }
    }

    /**
     * Command 32: looks the object up in the server's naming context.
     */
    public void lookupNamingObject(String key, ReturnCode rc, ObjectHolder value)
    {
        try
        {
            value.setValue(new InitialContext().lookup(key));
            // an object that cannot be serialized fails here, before the reply is written
            value.getByteLength();
        }
        catch (Exception e)
        {
            fail(rc, "Cannot look up: " + key, e);
        }
    }

    /**
     * Command 33: removes the object from the server's naming context.
     */
    public void removeNamingObject(String key, ReturnCode rc)
    {
        try
        {
            InitialContext context = new InitialContext();
            context.lookup(key);
            context.unbind(key);
        }
        catch (Exception e)
        {
            fail(rc, "Cannot remove: " + key, e);
        }
    }

    private static void fail(ReturnCode rc, String message, Exception e)
    {
        logger.error(message, e);
        rc.setValue(ReturnCode.FAILURE_FAILURE);
    }

    private static File toFile(String path)
    {
        return new File(StringUtils.replaceByProperties(path));
    }

    private static void receiveFile(HNetFile hnf, File file, boolean append)
    {
        file.getAbsoluteFile().getParentFile().mkdirs();
        HNetFileStoreToFile store = new HNetFileStoreToFile(file);
        store.setAppendMode(append);
        hnf.setFileStore(store);
        hnf.receive();
    }

    private void listDocuments(String docPaths, String delimiter, boolean includeSubDir,
            String filterRegex, ReturnCode rc, HNetMarshalArrayList docProps)
    {
        String[] paths = "".equals(delimiter) ? new String[] {docPaths}
                : StringUtils.split(docPaths, delimiter);
        for (int i = 0; i < paths.length; i++)
        {
            File file = toFile(paths[i]);
            if (file.isDirectory())
            {
                addDocuments(file, "", includeSubDir, filterRegex, docProps);
            }
            else if (file.isFile())
            {
                docProps.add(getProperties(file, file.getName()));
            }
            else
            {
                fail(rc, "No document: " + paths[i], null);
                return;
            }
        }
    }

    private void addDocuments(File dir, String prefix, boolean includeSubDir, String filterRegex,
            HNetMarshalArrayList docProps)
    {
        File[] files = dir.listFiles();
        for (int i = 0; null != files && i < files.length; i++)
        {
            String name = prefix + files[i].getName();
            if (files[i].isDirectory())
            {
                if (includeSubDir)
                {
                    addDocuments(files[i], name + "/", true, filterRegex, docProps);
                }
            }
            else if (null == filterRegex || "".equals(filterRegex) || name.matches(filterRegex))
            {
                docProps.add(getProperties(files[i], name));
            }
        }
    }

    private static Prop getProperties(File file, String name)
    {
        Prop p = new Prop();
        p.set("name", name);
        p.set("length", Long.toString(file.length()));
        p.set("lastModified", Long.toString(file.lastModified()));
        p.set("checksum", Long.toString(getChecksum(file)));
        return p;
    }

    /**
     * The checksum by the configured default DataChecksum (JNDI "datachecksums"), else Adler32.
     */
    private static long getChecksum(File file)
    {
        DataChecksum dc = new Adler32DataChecksum();
        try
        {
            Map map = (Map) new InitialContext().lookup("datachecksums");
            dc = (DataChecksum) ((Class) map.get("default.checksum")).newInstance();
        }
        catch (Exception e)
        {
            logger.debug("No configured data checksum: " + e.getMessage());
        }
        dc.update(file);
        return dc.getValue();
    }

    private static Connection getConnection(String dataSource) throws Exception
    {
        DataSourceProvider provider = (DataSourceProvider) new InitialContext()
                .lookup(DataSourceProvider.class.getName());
        DataSource ds = provider.getDataSource(dataSource);
        if (null == ds)
        {
            throw new Exception("Unknown data source: " + dataSource);
        }
        return ds.getConnection();
    }

    private static ResultSet query(Connection conn, String sql, ObjectHolder params) throws Exception
    {
        PreparedStatement ps = conn.prepareStatement(sql);
        List values = (List) params.getValue();
        for (int i = 0; null != values && i < values.size(); i++)
        {
            ps.setObject(i + 1, values.get(i));
        }
        return ps.executeQuery();
    }

    private static void close(Connection conn)
    {
        if (null != conn)
        {
            try
            {
                conn.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static File getAttachmentFile(int senderId, String messageId, int attachIndex)
    {
        return new File(MulticastUtils.getAttachmentFilePath(MulticastUtils.getAttachmentDirPath(
                senderId, messageId, false), messageId, attachIndex));
    }

    private static QueueSource getInQueue()
    {
        try
        {
            return (QueueSource) new InitialContext().lookup("multicast.in.queue");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Posts a text message to the queue source, as the file connections post to the out queue.
     */
    private static void postMessage(QueueSource qs, String text) throws Exception
    {
        javax.jms.Connection conn = qs.getP2pMode() ? (javax.jms.Connection) qs.getQueueConnection()
                : qs.getTopicConnection();
        try
        {
            Session session = conn.createSession(false, qs.getAckMode());
            session.createProducer(qs.getP2pMode() ? session.createQueue(qs.getQueueName())
                    : session.createTopic(qs.getQueueName())).send(session.createTextMessage(text),
                    qs.getDeliveryMode(), qs.getPriority(), 0L);
        }
        finally
        {
            conn.close();
        }
    }
}
