/*
 * Parses a publish URL of the form shown below into host, port, publish name and subscription
 * name, and builds a DefaultDocumentPublishAgent from the parts it finds. Both getAgent overloads
 * parse the same way; the second also takes a fallback subscription name. A setter is called only
 * for a part that was found, so the agent keeps its own defaults for the others.
 */
package com.hs.frmwk.dm;

import com.hs.frmwk.dm.agent.DefaultDocumentPublishAgent;
import com.hs.frmwk.util.StringUtils;

/**
 * Creates an instance of DefaultDocumentPublishAgent hooking to the hosting
 * PublishManager.
 */
public class DefaultDocumentPublishAgentFactory
    implements DocumentPublishAgentFactory
{
    public DocumentPublishAgent getAgent(String pubUrl)
    {
        String host = null;
        int port = 0;
        String pubName = null;
        String subName = null;

        // Pattern: hrmi:[jdms://][host:port]/publishName/subscriptionName
        int offset = pubUrl.indexOf("//");
        // Without "//" nothing is parsed, and the agent is returned with none of its setters
        // called.
        if (-1 != offset)
        {
            String temp = pubUrl.substring(offset + 2);
            // If the split yields ["srv:9040", "pub", "sub"], the result is host "srv", port 9040,
            // publish name "pub" and subscription name "sub".
            String[] arr = StringUtils.split(temp, "/");
            int arrLen = (null == arr ? 0 : arr.length);

            if (arrLen > 0)
            {
                String serverInfo = arr[0];
                int offset2 = serverInfo.indexOf(':');
                // A first element without ':' sets neither host nor port, though later elements
                // are still read.
                if (-1 != offset2)
                {
                    host = serverInfo.substring(0, offset2);
                    try
                    {
                        // A non-numeric port, such as "srv:abc", is ignored and port stays 0, but
                        // host is still set.
                        port = Integer.parseInt(serverInfo.substring(offset2 + 1));
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (arrLen > 1)
            {
                pubName = arr[1];
            }

            if (arrLen > 2)
            {
                subName = arr[2];
            }
        }

        DefaultDocumentPublishAgent defAgent = new DefaultDocumentPublishAgent();
        if (null != host)
        {
            defAgent.setHost(host);
        }
        // Port 0 means no valid port was parsed, so setPort is skipped.
        if (0 != port)
        {
            defAgent.setPort(port);
        }
        if (null != pubName)
        {
            defAgent.setPublishName(pubName);
        }
        if (null != subName)
        {
            defAgent.setSubscriptionName(subName);
        }
        return defAgent;
    }

    public DocumentPublishAgent getAgent(String pubUrl, String subscriptionName)
    {
        String host = null;
        int port = 0;
        String pubName = null;
        String subName = null;

        // Pattern: hrmi:[jdms://][host:port]/publishName/subscriptionName
        int offset = pubUrl.indexOf("//");
        if (-1 != offset)
        {
            String temp = pubUrl.substring(offset + 2);
            String[] arr = StringUtils.split(temp, "/");
            int arrLen = (null == arr ? 0 : arr.length);

            if (arrLen > 0)
            {
                String serverInfo = arr[0];
                int offset2 = serverInfo.indexOf(':');
                if (-1 != offset2)
                {
                    host = serverInfo.substring(0, offset2);
                    try
                    {
                        port = Integer.parseInt(serverInfo.substring(offset2 + 1));
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (arrLen > 1)
            {
                pubName = arr[1];
            }

            if (arrLen > 2)
            {
                subName = arr[2];
            }

            // The fallback is applied only inside the "//" branch, so a URL without "//" ignores
            // subscriptionName as well.
            if (null == subName)
                subName = subscriptionName;
        }

        DefaultDocumentPublishAgent defAgent = new DefaultDocumentPublishAgent();
        if (null != host)
        {
            defAgent.setHost(host);
        }
        if (0 != port)
        {
            defAgent.setPort(port);
        }
        if (null != pubName)
        {
            defAgent.setPublishName(pubName);
        }
        if (null != subName)
        {
            defAgent.setSubscriptionName(subName);
        }
        return defAgent;
    }
}
