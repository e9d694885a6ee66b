package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.ReturnCode;

/**
 * Publishes and fetches the files that travel beside a message.
 */
public interface DocumentPublishAgent {

	/**
	 * @param hnf the file to publish
	 * @return the published document's information
	 */
	public DocumentInfo publish(HNetFile hnf);

	/**
	 * @param documentId the document's id
	 * @param hnfDoc receives the document
	 * @return the return code of the call
	 */
	public ReturnCode subscribe(String documentId, HNetFile hnfDoc);

	/**
	 * @param docInfo a published document's information
	 * @return the URL that names the document
	 */
	public HNetUrl toHNetUrl(DocumentInfo docInfo);
}
