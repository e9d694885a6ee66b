package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Stores the properties of a publishing document.
 * 
 */
public class DocumentInfo implements HNetMarshal
{
    /**
     * The log4j logger of the DocumentInfo class.
     */
    static Logger logger = Logger.getLogger(DocumentInfo.class);

    /**
     * The publish name.
     */
    private String publishName = null;

    /**
     * The document ID.
     */
    private String documentId = null;

    /**
     * The length of the document.
     */
    private long length = 0;

    /**
     * The checksum of the document.
     */
    private long checksum = 0;

    /**
     * The server where this document is published.
     */
    private transient String server = "";

    /**
     * The port of the server listening.
     */
    private transient int port = 9040;

    /**
     * The subscription name passed in
     */
    private transient String subscriptionName = "";

    /**
     * Default constructor.
     */
    public DocumentInfo()
    {
    }

    /**
     * Constructor. Initializes document URI.
     * 
     * @param docUri
     *            document URI
     */
    public DocumentInfo(String docUri)
    {
        this();
        setDocumentUri(docUri);
    }

    /**
     * Sets the document's URI in a HRMI:JDMS format. The format is
     * 'hrmi:jdms://[servername]:[port]/[publishName]/[subscriptionName]/[documentId]'.
     * 
     * @param docUri
     *            document URI
     */
    public void setDocumentUri(String docUri)
    {
        // Fields are taken counting back from the end, so anything before the server segment, such
        // as the scheme, is ignored. With fewer than five parts, all fields stay unchanged.
        String[] parts = StringUtils.split(docUri, "/");
        int partLen = (null == parts ? 0 : parts.length);
        if (partLen > 4)
        {
            // An exception at any step keeps the assignments made before it and leaves later
            // fields at their previous values. A server segment without a colon throws before
            // anything is assigned.
            try
            {
                String temp = parts[partLen - 4];
                int offset = temp.indexOf(':');
                server = temp.substring(0, offset);
                port = Integer.parseInt(temp.substring(offset + 1));
                publishName = parts[partLen - 3];
                subscriptionName = parts[partLen - 2];
                documentId = parts[partLen - 1];
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns the hostname or IP address of the document's server.
     * 
     * @return the server's name
     */
    public String getServer()
    {
        return server;
    }

    /**
     * Returns the listening port # of the document's server.
     * 
     * @return the server's port
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Returns the subscription name.
     * 
     * @return the subscription name
     */
    public String getSubscriptionName()
    {
        return subscriptionName;
    }

    /**
     * Sets the publish key that this document is published under.
     * 
     * @param publishKey
     *            publish key
     */
    public void setPublishName(String publishKey)
    {
        publishName = publishKey;
    }

    /**
     * Returns the publish key that this document is published under.
     * 
     * @return publish key
     */
    public String getPublishName()
    {
        return publishName;
    }

    /**
     * Sets the document ID.
     * 
     * @param documentId
     *            document ID
     */
    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    /**
     * Returns the document ID.
     * 
     * @return document ID
     */
    public String getDocumentId()
    {
        return documentId;
    }

    /**
     * Sets the document length.
     * 
     * @param length
     *            document length
     */
    public void setLength(long length)
    {
        this.length = length;
    }

    /**
     * Returns the document length.
     * 
     * @return document length
     */
    public long getLength()
    {
        return length;
    }

    /**
     * Sets the document checksum.
     * 
     * @param checksum
     *            checksum of the document
     */
    public void setChecksum(long checksum)
    {
        this.checksum = checksum;
    }

    /**
     * Gets the document checksum.
     * 
     * @return the checksum value
     */
    public long getChecksum()
    {
        return checksum;
    }

    // HNetMarshal
    public void marshal(java.io.OutputStream out)
    {
        // Only these four fields go on the wire, in this order. Server, port and subscription name
        // are transient and never marshalled. Null strings are sent as empty strings.
        StringHolder shPublishName = new StringHolder(null == publishName ? ""
                : publishName);
        StringHolder shDocumentId = new StringHolder(null == documentId ? ""
                : documentId);
        LongHolder lhLength = new LongHolder(length);
        LongHolder lhChksum = new LongHolder(checksum);
        try
        {
            shPublishName.marshal(out);
            shDocumentId.marshal(out);
            lhLength.marshal(out);
            lhChksum.marshal(out);
        }
        catch (Exception e)
        {
            logger.error("Cannot marshal DocumentInfo!", e);
        }
    }

    public void unmarshal(java.io.InputStream in)
    {
        // Reads must follow the same order that marshal writes. Fields are assigned only after all
        // four reads succeed, so a failed read leaves this object unchanged.
        StringHolder shPublishName = new StringHolder();
        StringHolder shDocumentId = new StringHolder();
        LongHolder lhLength = new LongHolder();
        LongHolder lhChksum = new LongHolder();
        try
        {
            shPublishName.unmarshal(in);
            shDocumentId.unmarshal(in);
            lhLength.unmarshal(in);
            lhChksum.unmarshal(in);

            publishName = shPublishName.getValue();
            documentId = shDocumentId.getValue();
            length = lhLength.getValue();
            checksum = lhChksum.getValue();
        }
        catch (Exception e)
        {
            logger.error("Cannot unmarshal DocumentInfo!", e);
        }
    }

    public void setCapacity(int capacity)
    {
    }

    public int getCapacity()
    {
        return -1;
    }

    public int getByteLength()
    {
        // The fixed part is 24 (two string lengths and two longs), plus one per character of each
        // string. For example, publish name "pub" and document ID "d1" give 24 + 3 + 2 = 29. The
        // count uses String.length(), so it is characters, not encoded bytes.
        int len = 4 + 4 + 8 + 8;
        len += (null == publishName ? 0 : publishName.length());
        len += (null == documentId ? 0 : documentId.length());
        return len;
    }
}
