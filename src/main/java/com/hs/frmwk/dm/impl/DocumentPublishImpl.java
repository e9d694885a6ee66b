package com.hs.frmwk.dm.impl;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublish;
import com.hs.frmwk.dm.DocumentPublishException;
import com.hs.frmwk.dm.PublishManager;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.ProxyBase;

import java.io.File;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * This class implements the DocumentPublish interface. It accesses a naming
 * service interface for the name "publish-manager" to dispatch the requests to.
 * 
 */
public class DocumentPublishImpl extends ProxyBase implements DocumentPublish
{
    /**
     * The log4j logger of the DocumentPublishImpl class.
     */
    static Logger logger = Logger.getLogger(DocumentPublishImpl.class);

    /**
     * Perform the openSession command.
     * 
     * @param connectionInfo
     *            the connection info
     * @param rc
     *            the return code
     * @param sessionKey
     *            the session key returned
     */
    public void openSession(String connectionInfo, ReturnCode rc,
            StringHolder sessionKey)
    {
        try
        {
            // The manager is looked up under "publish-manager" in a fresh InitialContext on every
            // call. If the lookup or createSession fails, rc is set to 3000 and sessionKey keeps
            // its value.
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            String sk = pm.createSession(connectionInfo);
            sessionKey.setValue(sk);
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot open session!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot open session!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the publish command. The received HNetFile is saved to a temp
     * file, which is then published.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param checksum
     *            the publication checksum
     * @param document
     *            the document to publish
     * @param rc
     *            the return code
     * @param documentInfo
     *            the document info of the document
     */
    public void publish(String sessionKey, String publishName, long checksum,
            HNetFile document, ReturnCode rc, DocumentInfo documentInfo)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            // The upload is first received into a new temp file, which is then handed to the
            // manager. publishFile is given 0 and 0L rather than the checksum parameter.
            File file = File.createTempFile("_temp", ".tmp");
            document.setFileStore(new HNetFileStoreToFile(file));
            document.receive();
            DocumentInfo docInfo = pm.publishFile(sessionKey, publishName, file,
                    0, 0L);
            // On any failure nothing is copied; the error is logged and rc set to 3000.
            documentInfo.setPublishName(docInfo.getPublishName());
            documentInfo.setDocumentId(docInfo.getDocumentId());
            documentInfo.setLength(docInfo.getLength());
            documentInfo.setChecksum(docInfo.getChecksum());
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot publish document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot publish document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the republish command.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param documentId
     *            the document ID
     * @param options
     *            the republish options
     * @param offset
     *            the offset
     * @param checksum
     *            the publication checksum
     * @param document
     *            the document to replace.
     * @param rc
     *            the return code
     * @param updatedDocumentInfo
     *            the document info of the document
     */
    public void republish(String sessionKey, String publishName,
            String documentId, int options, long offset, long checksum,
            HNetFile document, ReturnCode rc, DocumentInfo updatedDocumentInfo)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            // As in publish, the bytes are first received into a temp file of the manager.
            File file = pm.getTempPublishFile(sessionKey, publishName);
            document.setFileStore(new HNetFileStoreToFile(file));
            document.receive();
            DocumentInfo docInfo = pm.republishFile(sessionKey, publishName,
                    documentId, file, options, offset, checksum);
            updatedDocumentInfo.setPublishName(docInfo.getPublishName());
            updatedDocumentInfo.setDocumentId(docInfo.getDocumentId());
            updatedDocumentInfo.setLength(docInfo.getLength());
            updatedDocumentInfo.setChecksum(docInfo.getChecksum());
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot republish document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot republish document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the getPublishNames command.
     * 
     * @param sessionKey
     *            the session key
     * @param rc
     *            the return code
     * @param publishNames
     *            the array to receive each publication name.
     */
    public void getPublishNames(String sessionKey, ReturnCode rc,
            HNetMarshalArrayList publishNames)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            String[] pubNames = pm.getPublishNames(sessionKey);
            // A null result from the manager is treated as an empty list. Names are appended to
            // whatever publishNames already holds.
            int pubCount = (null == pubNames ? 0 : pubNames.length);
            for (int i = 0; i < pubCount; i++)
            {
                publishNames.add(new StringHolder(pubNames[i]));
            }
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot query publication names!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot query publication names!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the getSubscriptionNames command.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param rc
     *            the return code
     * @param subscriptionNames
     *            the array to receive each subscription name.
     */
    public void getSubscriptionNames(String sessionKey, String publishName,
            ReturnCode rc, HNetMarshalArrayList subscriptionNames)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            String[] subNames = pm.getSubscriptionNames(sessionKey, publishName);
            // Null is handled the same way as in getPublishNames. Names are appended to whatever
            // subscriptionNames already holds.
            int subCount = (null == subNames ? 0 : subNames.length);
            for (int i = 0; i < subCount; i++)
            {
                subscriptionNames.add(new StringHolder(subNames[i]));
            }
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot query subscription names!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot query subscription names!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the getPublishedDocumentInfos command.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param rc
     *            the return code
     * @param documentInfos
     *            the documentInfos to receive the document info.
     */
    public void getPublishedDocumentInfos(String sessionKey,
            String publishName, ReturnCode rc,
            HNetMarshalArrayList documentInfos)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            DocumentInfo[] docInfos = pm.getPublishedDocuments(sessionKey, publishName);
            int docCount = (null == docInfos ? 0 : docInfos.length);
            for (int i = 0; i < docCount; i++)
            {
                documentInfos.add(docInfos[i]);
            }
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot query published documents!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot query published documents!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the subscribeDocument command.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param subscriptionName
     *            the subscription name
     * @param documentId
     *            the document ID
     * @param options
     *            the subscription options
     * @param offset
     *            the size offset
     * @param rc
     *            the return code
     * @param checksum
     *            the checksum of the published document
     * @param document
     *            the returned document
     */
    public void subscribeDocument(String sessionKey, String publishName,
            String subscriptionName, String documentId, int options,
            long offset, ReturnCode rc, LongHolder checksum, HNetFile document)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
                    .lookup("publish-manager");
            // The subscription file is not read here; it is attached as the document's file store.
            // Only an existing regular file is attached.
            File destFile = pm.getSubscriptionFile(sessionKey, publishName,
                    subscriptionName, documentId);
            if (null != destFile && destFile.exists() && destFile.isFile())
            {
                document.setFileStore(new HNetFileStoreToFile(destFile));
                checksum.setValue(pm.getDocumentChecksum(sessionKey, publishName, documentId));
            }
            else
            {
                // 3000 is the only code this class ever sets. A null, missing or non-regular path
                // gets it, as does an exception.
                rc.setValue(ReturnCode.FAILURE_FAILURE);
            }
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot subscribe document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot subscribe document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }

    /**
     * Perform the acknowledgeSubscription command.
     * 
     * @param sessionKey
     *            the session key
     * @param publishName
     *            the publication name
     * @param subscriptionName
     *            the subscription name
     * @param documentId
     *            the document ID
     * @param rc
     *            the return code
     */
    public void acknowledgeSubscription(String sessionKey, String publishName,
            String subscriptionName, String documentId, ReturnCode rc)
    {
        try
        {
            InitialContext context = new InitialContext();
            PublishManager pm = (PublishManager) context
            .lookup("publish-manager");
            // Any exception from the manager is logged and reported through rc.
            pm.acknowledgeSubscription(sessionKey, publishName,
                    subscriptionName, documentId);           
        }
        catch (DocumentPublishException e)
        {
            logger.error("Cannot acknowledge document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
        catch (Exception e)
        {
            logger.error("Cannot acknowledge document!", e);
            rc.setValue(ReturnCode.FAILURE_FAILURE);
        }
    }
}
