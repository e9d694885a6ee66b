/*
 * Client-side proxy that turns each SystemService call into one request on an HNetTransport and,
 * over TCP, reads the reply back into the caller's holder objects. Every method follows the same
 * sequence: get a transport from the StubBase helpers, check it against
 * ServerConstants.VALID_SERVER_MARKS, set a numeric command id, add the input values wrapped in
 * holders, and call sendAll(true). Only when the connection source reports TCP does it then
 * register the output holders and call receiveAll. Results therefore come back by changing the
 * ReturnCode and holder arguments in place, not through return values. Any exception goes to
 * handleException, and releaseTransport runs in finally on every exit path.
 */
package com.hs.frmwk.server.services.stub;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ObjectHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.ServerConstants;
import com.hs.frmwk.server.services.SystemService;

import org.apache.log4j.Logger;

/**
 * Stub for SystemService built on StubBase, which supplies the transport, the connection source
 * and the exception and release handling used by each method below.
 */
public class SystemServiceStub extends StubBase implements SystemService
{
    static Logger logger = Logger.getLogger(SystemServiceStub.class);

    public SystemServiceStub()
    {
    }

    /**
     * Sends language, then script, under command 1. On a TCP connection rc, out and err are filled
     * from the reply in that order; otherwise this method leaves the caller's holders as they
     * were.
     */
    public void eval(
        String language, String script,
        com.hs.frmwk.hnet.ReturnCode rc, com.hs.frmwk.hnet.StringHolder out,
        com.hs.frmwk.hnet.StringHolder err)
    {
        try
        {
            // The transport comes from StubBase and is handed back by releaseTransport in the
            // finally block, which Java runs even on the early return below.
            HNetTransport trans = createTransport();
            // If the transport fails the check against VALID_SERVER_MARKS, the method returns with
            // nothing sent and no output written, and the finally block still releases the
            // transport.
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            // Each method in this class uses a different id (1 to 6, 11 to 15, 21, 23, 24 and 31
            // to 33), so reusing one would make two different requests carry the same id.
            trans.setCommandId(1);
            trans.add(new StringHolder(language));
            trans.add(new StringHolder(script));
            // Everything added before this call is what gets sent; holders added after it are the
            // ones receiveAll fills.
            trans.sendAll(true);

            // Replies are read only over TCP. On any other connection source the call is one-way,
            // and this method never touches rc or the output holders.
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(out);
                trans.add(err);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            // Exceptions from creating, sending or receiving are all routed to StubBase's
            // handleException instead of propagating straight out of this method.
            handleException(e);
        }
        finally
        {
            // Runs on normal completion, on the early return and after an exception, so this
            // method calls releaseTransport once per call.
            releaseTransport();
        }
    }

    /**
     * Sends nothing beyond command 2, so over TCP the only reply value is rc; this is the simplest
     * round trip in the class.
     */
    public void ping(com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(2);
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }
	
	/**
	 * Command 3 sends the sender id as an IntHolder, then the message id, then messageFile as
	 * given; over TCP only rc is filled.
	 */
	public void sendMulticastMsg(int senderId, String messageId, com.hs.frmwk.hnet.HNetFile messageFile, com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(3);
            trans.add(new IntHolder(senderId));
            trans.add(new StringHolder(messageId));
            trans.add(messageFile);
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }
	
	/**
	 * Command 4 sends five values in order: sender id, message id, attachment index, offset and
	 * file. For example, attachIndex 2 and offset 4096 go out as an IntHolder and then a
	 * LongHolder, after the two ids and ahead of attachFile.
	 */
	public void sendMulticastAttachment(int senderId, String messageId, int attachIndex, long offset, com.hs.frmwk.hnet.HNetFile attachFile, com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(4);
            trans.add(new IntHolder(senderId));
            trans.add(new StringHolder(messageId));
            trans.add(new IntHolder(attachIndex));
            // The offset is wrapped in a LongHolder, so values beyond the int range are passed
            // through without narrowing.
            trans.add(new LongHolder(offset));
            trans.add(attachFile);
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }
	
	/**
	 * Command 5 sends the same three identifying values as sendMulticastAttachment, without offset
	 * or file. Over TCP it fills rc, then cacheSizeHolder, then checkSumHolder from the reply.
	 */
	public void getCachedAttachmentInfo(int senderId, String messageId, int attachIndex, com.hs.frmwk.hnet.ReturnCode rc, com.hs.frmwk.hnet.LongHolder cacheSizeHolder, com.hs.frmwk.hnet.LongHolder checkSumHolder)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(5);
            trans.add(new IntHolder(senderId));
            trans.add(new StringHolder(messageId));
            trans.add(new IntHolder(attachIndex));
            trans.sendAll(true);

            // The output holders are registered in the order rc, cache size, checksum, and
            // receiveAll reads the reply into this list.
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(cacheSizeHolder);
                trans.add(checkSumHolder);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 6 takes no inputs; only rc comes back, and only over TCP.
     */
    public void resetLoggerConfiguration(com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(6);
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * First of two getDocumentProperties overloads. Command 11 sends the path string, the
     * includeSubDir flag as a BooleanHolder and the delimiter, and over TCP fills rc and then the
     * docProps list.
     */
    public void getDocumentProperties(String docPaths,
        boolean includeSubDir, String delimiter, com.hs.frmwk.hnet.ReturnCode rc,
        HNetMarshalArrayList docProps)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(11);
            trans.add(new StringHolder(docPaths));
            trans.add(new BooleanHolder(includeSubDir));
            trans.add(new StringHolder(delimiter));
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(docProps);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Second overload, chosen by its three leading String parameters. Command 15 sends extIds,
     * delimiter and filterRegex, and over TCP fills rc and docProps like the first.
     */
    public void getDocumentProperties(String extIds, String delimiter,
        String filterRegex, com.hs.frmwk.hnet.ReturnCode rc, HNetMarshalArrayList docProps)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                    return;

            trans.setCommandId(15);
            trans.add(new StringHolder(extIds));
            trans.add(new StringHolder(delimiter));
            trans.add(new StringHolder(filterRegex));
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(docProps);
                trans.receiveAll();

                trans.getParamList();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 12 sends the target path, the offset as a long and the document file; only rc is
     * read back.
     */
    public void uploadDocument(String docPath, long offset,
        com.hs.frmwk.hnet.HNetFile doc, com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(12);
            trans.add(new StringHolder(docPath));
            trans.add(new LongHolder(offset));
            // doc is added here as an input, whereas downloadDocument adds its HNetFile after
            // sendAll so that the reply fills it.
            trans.add(doc);
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 13 sends the path and offset; over TCP, rc and then doc are filled in place from the
     * reply rather than returned.
     */
    public void downloadDocument(String docPath, long offset,
        com.hs.frmwk.hnet.ReturnCode rc, com.hs.frmwk.hnet.HNetFile doc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(13);
            trans.add(new StringHolder(docPath));
            trans.add(new LongHolder(offset));
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(doc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 14 sends docPath and then subscriptionName; rc is the only output.
     */
    public void removeDocument(String docPath, String subscriptionName,
        com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(14);
            trans.add(new StringHolder(docPath));
            trans.add(new StringHolder(subscriptionName));
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 21 sends the data source name and SQL text, followed by the caller's own params
     * holder. Over TCP it reads rc and the result file into fileHolder.
     */
    public void getXmlRowSetFile(String dataSource, String sql,
        ObjectHolder params, com.hs.frmwk.hnet.ReturnCode rc, com.hs.frmwk.hnet.HNetFile fileHolder)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(21);
            trans.add(new StringHolder(dataSource));
            trans.add(new StringHolder(sql));
            // params is added as is, not rewrapped, so whatever the holder carries at this moment
            // is what goes out.
            trans.add(params);

            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(fileHolder);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }
	
	/**
	 * Takes the same inputs as getXmlRowSetFile but uses command 24, and reads the result into
	 * rowsetHolder as an object instead of a file.
	 */
	public void getRowSet(String dataSource, String sql,
        ObjectHolder params, com.hs.frmwk.hnet.ReturnCode rc, ObjectHolder rowsetHolder)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(24);
            trans.add(new StringHolder(dataSource));
            trans.add(new StringHolder(sql));
            trans.add(params);

            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(rowsetHolder);

                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 23 sends a single message string; over TCP only rc is returned.
     */
    public void dispatchMulticastMessage(String message,
        com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                    return;

            trans.setCommandId(23);
            trans.add(new StringHolder(message));
            trans.sendAll(true);

            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 31 sends the name and the caller's objHolder as inputs; rc is the only output.
     */
    public void bindNamingObject(String objName, ObjectHolder objHolder,
        com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(31);
            trans.add(new StringHolder(objName));
            trans.add(objHolder);
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 32 sends only the name, then registers objHolder after rc so that the reply fills it
     * over TCP, the reverse of bindNamingObject where the holder is sent.
     */
    public void lookupNamingObject(String objName, com.hs.frmwk.hnet.ReturnCode rc,
        ObjectHolder objHolder)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(32);
            trans.add(new StringHolder(objName));
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.add(objHolder);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

    /**
     * Command 33 sends just the name and reads back rc over TCP.
     */
    public void removeNamingObject(String objName, com.hs.frmwk.hnet.ReturnCode rc)
    {
        try
        {
            HNetTransport trans = createTransport();
            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS))
                return;

            trans.setCommandId(33);
            trans.add(new StringHolder(objName));
            trans.sendAll(true);
            if (getConnectionSource().isViaTcp())
            {
                trans.add(rc);
                trans.receiveAll();
            }
        }
        catch (Exception e)
        {
            handleException(e);
        }
        finally
        {
            releaseTransport();
        }
    }

}
