package com.hs.frmwk.dm.agent;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.stub.DocumentPublishStub;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;

/**
 * Default implementation of the DocumentPublishAgent interface. This agent
 * connects to and operates with the HRMI server by using the DocumentPublish
 * stub.
 */
public class DefaultDocumentPublishAgent implements DocumentPublishAgent
{
    /**
     * The DocumentPublish server's hostname or IP address. Must be set prior to
     * calls to any methods.
     */
    private String host = null;

    /**
     * The DocumentPublish server's port. Must be set prior to calls to any
     * methods.
     */
    private int port = 0;

    /**
     * The name in which the document should be published. Must be set prior to
     * the publish(HNetFile) call.
     */
    private String publishName = null;

    /**
     * The name in which documents are subscribed.
     */
    private String subscriptionName = null;

    /**
     * Sets the DocumentPublish server's hostname or IP address.
     * 
     * @param host
     *            hostname/IP of server
     */
    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * Returns the DocumentPublish server's hostname or IP address.
     * 
     * @return hostname/IP of server
     */
    public String getHost()
    {
        return host;
    }

    /**
     * Sets the DocumentPublish server's port.
     * 
     * @param port
     *            port #
     */
    public void setPort(int port)
    {
        this.port = port;
    }

    /**
     * Returns the DocumentPublish server's port.
     * 
     * @return port #
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Sets the publish name.
     * 
     * @param pubName
     *            publish name
     */
    public void setPublishName(String pubName)
    {
        this.publishName = pubName;
    }

    /**
     * Returns the publish name.
     * 
     * @return publish name
     */
    public String getPublishName()
    {
        return this.publishName;
    }

    /**
     * Sets the publish's subscription name.
     * 
     * @param subName
     *            publish's subscription name
     */
    public void setSubscriptionName(String subName)
    {
        this.subscriptionName = subName;
    }

    /**
     * Returns the subscription name.
     * 
     * @return subscription name
     */
    public String getSubscriptionName()
    {
        return this.subscriptionName;
    }

    /**
     * Publishes the input document using the DocumentPublish stub.
     * 
     * @param hnf
     *            document to publish
     * @return DocumentInfo of the published document
     */
    public DocumentInfo publish(HNetFile hnf)
    {
        // Create DocumentInfo to contain DocumentPublish stub call result
        DocumentInfo docInfo = new DocumentInfo();

        // Create and set target server of the publish
        DocumentPublishStub stub = new DocumentPublishStub();
        // A new stub and TCP connection source are created on every call, so host and port changes
        // take effect on the next call. Both must be set before calling.
        stub.setConnectionSource(new TcpConnectionSource(host, port));

        // Create and initialize ReturnCode to contain DocumentPublish stub call result
        ReturnCode rc = new ReturnCode();
        rc.init(false);

        // Make the DocumentPublish stub call
        stub.publish("", publishName, 0, hnf, rc, docInfo);

        // Return the documentInfo only if everything checks out
        if (rc.isSucceeded())
            return docInfo;
        // Null means the stub did not report success. The DocumentInfo it may have partly filled
        // is discarded.
        return null;
    }

    /**
     * Subscribes the document whose id is user specified.
     * 
     * @param documentId
     *            ID of document to subscribe
     * @param hnfDoc
     *            HNetFile to contain subscription document
     * @return the return code of the subscription
     */
    public ReturnCode subscribe(String documentId, HNetFile hnfDoc)
    {
        // Create and set target server of the publish
        DocumentPublishStub stub = new DocumentPublishStub();
        stub.setConnectionSource(new TcpConnectionSource(host, port));

        // Create and initialize ReturnCode to contain DocumentPublish stub call result
        ReturnCode rc = new ReturnCode();
        rc.init(false);

        // Make the DocumentPublish stub call
        LongHolder checksum = new LongHolder();
        // The session key is always empty, and options and offset are always zero.
        stub.subscribeDocument("", publishName, subscriptionName, documentId, 0,
                0, rc, checksum, hnfDoc);

        // Acknowledge the subscribed document only if it is successfully subscribed.
        if (rc.isSucceeded())
        {
            // The same ReturnCode is reset and reused. The returned code therefore reflects the
            // acknowledgement when the subscription succeeded, and the subscription itself when it
            // did not. No acknowledgement is sent for an unsuccessful subscription.
            rc.init(false);
            stub.acknowledgeSubscription("", publishName, subscriptionName,
                    documentId, rc);
        }

        return rc;
    }

    /**
     * Returns the HNetUrl of the input document using the current connection
     * information and publish name.
     * 
     * @param docInfo
     *            DocumentInfo of the subscribed document
     * @return full HNetUrl with HRMI scheme
     */
    public HNetUrl toFullHNetUrl(DocumentInfo docInfo)
    {
        HNetUrl hnu = new HNetUrl();
        StringBuffer sb = new StringBuffer(40).append("hrmi:jmds://").append(
                host).append(':').append(port).append('/').append(publishName)
                .append('/').append(docInfo.getDocumentId());
        hnu.setValue(sb.toString());
        return hnu;
    }

    /**
     * Returns the HNetUrl of the input document using the current publish
     * name: "[publish name]/[document ID]".
     * 
     * @param docInfo
     *            DocumentInfo of the subscribed document
     * @return relative HNetUrl without scheme
     */
    public HNetUrl toHNetUrl(DocumentInfo docInfo)
    {
        HNetUrl hnu = new HNetUrl();
        // For example, publish name "pub" and document ID "d1" give "pub/d1". A null publish name
        // yields "null/d1".
        StringBuffer sb = new StringBuffer(20).append(publishName).append('/')
                .append(docInfo.getDocumentId());
        hnu.setValue(sb.toString());
        return hnu;
    }
}
