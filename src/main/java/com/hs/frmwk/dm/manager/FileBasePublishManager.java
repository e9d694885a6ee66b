/*
 * Publishes files into per-publication directories and tracks which subscriptions still have to
 * fetch each published document. configure reads the repository, work and database paths and the
 * configured publications with their subscriptions, attaches a JDBM hashtable per publication and
 * binds the component into JNDI. initialize then creates the directories and binds the component
 * again, so configure must run first. A caller gets a temp file in the work directory, fills it
 * and passes it to publishFile, which moves it under a new id and records each configured
 * subscription as pending. acknowledgeSubscription clears one pending entry and deletes the
 * document once none remain.
 */
package com.hs.frmwk.dm.manager;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublishException;
import com.hs.frmwk.dm.PublishManager;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import jdbm.JDBMRecordManager;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

/**
 * 발행 관리 컴포넌트.
 * 
 */
public class FileBasePublishManager extends AbstractAvalonComponent implements PublishManager, Configurable, Startable, Initializable, Serviceable
{
	/**
	 * Temp files from getTempPublishFile are named with this prefix, a generated middle part and
	 * TEMP_SUFFIX, inside workDir.
	 */
	private static final String TEMP_PREFIX = "_fbpm";

	private static final String TEMP_SUFFIX = ".tmp";

	static Logger logger = Logger.getLogger(FileBasePublishManager.class);

	/**
	 * Directory for temp files handed to publishers; set in configure and created in initialize.
	 */
	private File workDir = null;

	/**
	 * Supplies one hashtable per publication name; stays null if the database cannot be opened,
	 * and then the configured publications fall back to marker files.
	 */
	private JDBMRecordManager repositoryData = null;

	/**
	 * Store the publications.
	 */
	private Map publications = null;

	/**
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	@Override
	public void configure(Configuration configuration) throws ConfigurationException
	{
		// JNDI name under which the component is bound at the end of configure; defaults to
		// publish_resource.
		String resource = configuration.getAttribute("resource", "publish_resource");

		// Path of the JDBM database without extension; the existence check below looks for this
		// path plus .db.
		String dataPath = StringUtils.replaceByProperties(configuration.getChild("repositoryData").getValue("repository"));

		// try creating the DB's parent directory if any
		try
		{
			File dataFile = new File(new StringBuffer(dataPath).append(".db").toString());
			// Only the parent directory is created; any failure in this block is swallowed.
			if (!dataFile.exists())
			{
				File parent = dataFile.getParentFile();
				if (null != parent && !parent.exists())
				{
					parent.mkdirs();
				}
			}
		}
		catch (Exception ignore)
		{}

		try
		{
			this.repositoryData = new JDBMRecordManager(dataPath);
		}
		catch (Exception e)
		{
			// On failure repositoryData stays null; getHashtable below then throws for each
			// publication, which is only logged, so those publications keep no table.
			logger.error("Cannot initialize JDBM database: " + dataPath, e);
		}

		// Must be set before the loop, because setRootRepositoryDir hands it to each publication
		// to build and create its directory.
		this.repositoryDir = new File(StringUtils.replaceByProperties(configuration.getChild("repositoryDir").getValue("publish_repository")));
		this.workDir = new File(StringUtils.replaceByProperties(configuration.getChild("workDir").getValue("publish_work")));

		Configuration[] pubConfs = configuration.getChild("publications").getChildren();
		// A null children array is treated as zero entries, so the map ends up empty rather than
		// null.
		int pubsCount = (null == pubConfs) ? 0 : pubConfs.length;
		this.publications = new Hashtable();
		for (int i = 0; i < pubsCount; i++)
		{
			Configuration pubConf = pubConfs[i];
			String pubName = pubConf.getAttribute("name");

			// The name is set before the root, so the publication's directory root/name is created
			// inside setRootRepositoryDir.
			Publication pub = new Publication();
			pub.setName(pubName);

			Configuration[] subConfs = pubConf.getChild("subscriptions").getChildren();
			int subCount = (null == subConfs) ? 0 : subConfs.length;
			for (int j = 0; j < subCount; j++)
			{
				Configuration subConf = subConfs[j];
				String subName = subConf.getAttribute("name");
				// Configured subscriptions are the ones commitFile later records as pending for
				// every document published here.
				pub.addSubscription(subName);
			}

			try
			{
				// The table is named after the publication; it maps document ids to lists of
				// pending subscription names.
				pub.setSubscriptionHashtable(this.repositoryData.getHashtable(pubName));
			}
			catch (Exception e)
			{
				logger.error("Cannot set subscription table for " + pubName, e);
			}

			pub.setRootRepositoryDir(this.repositoryDir);
			this.publications.put(pubName, pub);
		}

		try
		{
			// A binding failure is only logged and configuration still completes.
			InitialContext context = new InitialContext();
			context.rebind(resource, this);
		}
		catch (Exception e)
		{
			logger.error("Cannot set initial context!", e);
		}
	}

	/**
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	@Override
	public void initialize() throws Exception
	{
		// Relies on configure having set both directories; a null field would throw here.
		if (!this.repositoryDir.exists() || !this.repositoryDir.isDirectory())
		{
			this.repositoryDir.mkdirs();
		}
		if (!this.workDir.exists() || !this.workDir.isDirectory())
		{
			this.workDir.mkdirs();
		}

		try
		{
			InitialContext context = new InitialContext();
			// Bound a second time under the interface name. Failures are only logged.
			context.rebind(PublishManager.class.getName(), this);
		}
		catch (Exception e)
		{
			logger.warn("Cannot bind " + PublishManager.class.getName() + "!", e);
		}
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception
	{
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception
	{
	}

	/**
	 * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
	 */
	@Override
	public void service(ServiceManager manager) throws ServiceException
	{
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#createSession(java.lang.String)
	 */
	@Override
	public String createSession(String connectionInfo) throws DocumentPublishException
	{
		// The connection info is returned unchanged as the session key; the methods here pass the
		// key along but never check it.
		return connectionInfo;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getTempPublishFile(java.lang.String, java.lang.String)
	 */
	@Override
	public File getTempPublishFile(String sessionKey, String publishName) throws DocumentPublishException
	{
		File tempFile = null;

		try
		{
			// Returns null when the file cannot be created; publishName plays no part in where the
			// file goes.
			tempFile = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, this.workDir);
		}
		catch (Exception e)
		{
			logger.error("Cannot create temporary file!", e);
		}

		return tempFile;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#publishFile(java.lang.String, java.lang.String, java.io.File, int, long)
	 */
	@Override
	public DocumentInfo publishFile(String sessionKey, String publishName, File file, int options, long chksum) throws DocumentPublishException
	{
		DocumentInfo docInfo = new DocumentInfo();

		// An unknown publication name returns a DocumentInfo with no fields set instead of
		// throwing.
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			// Bit value 1 of options sets the incremental flag and bit value 4 the checksum flag,
			// so options 5 sets both and 2 sets neither.
			boolean isIncremental = (1 == (1 & options));
			boolean useChecksum = (4 == (4 & options));

			// Ids are millis.sequence and never hold '_', which keeps them apart from subscription
			// marker names.
			String docId = createDocumentId();

			// writing to backing file:
			File destFile = pub.createFile(docId);

			// The temp file is consumed: it is renamed, or copied and then deleted, into the
			// publication directory.
			boolean succeeded = moveFile(file, destFile);
			if (!succeeded)
			{
				throw new DocumentPublishException("Cannot publish document: " + docId);
			}

			// Registration follows the move, so each configured subscription is recorded as
			// pending for the new id only once the file is in place.
			pub.commitFile(docId);

			// Name, id, length and checksum are filled in only when the move succeeded.
			if (succeeded)
			{
				docInfo.setPublishName(publishName);
				docInfo.setDocumentId(docId);
				docInfo.setLength(destFile.length());
				// The checksum is computed by reading the stored file again.
				docInfo.setChecksum(getDocumentChecksum(sessionKey, publishName, docId));
			}

		}

		return docInfo;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#republishFile(java.lang.String, java.lang.String, java.lang.String, java.io.File, int, long, long)
	 */
	@Override
	public DocumentInfo republishFile(String sessionKey, String publishName, String documentId, File file, int options, long offset, long chksum) throws DocumentPublishException
	{
		// Throws if the publication is unknown, the id resolves outside its directory or no such
		// file exists, so republishing never creates a document.
		File destFile = getDocumentFile(publishName, documentId);

		// From offset 0 the received file replaces the document; from a later offset it replaces
		// the bytes from there on.
		boolean succeeded = false;
		// Example: a 100-byte document, offset 40 and a 30-byte received file give a 70-byte
		// document whose first 40 bytes are kept. With offset 0 or less the old file is deleted
		// first; if that delete fails nothing is moved and the call throws.
		if (offset > 0)
		{
			succeeded = appendFile(file, destFile, offset);
		}
		else if (destFile.delete())
		{
			succeeded = moveFile(file, destFile);
		}
		if (!succeeded)
		{
			throw new DocumentPublishException("Cannot republish document: " + documentId);
		}

		DocumentInfo docInfo = new DocumentInfo();
		docInfo.setPublishName(publishName);
		docInfo.setDocumentId(documentId);
		docInfo.setLength(destFile.length());
		docInfo.setChecksum(getDocumentChecksum(sessionKey, publishName, documentId));
		return docInfo;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getPublishNames(java.lang.String)
	 */
	@Override
	public String[] getPublishNames(String sessionKey) throws DocumentPublishException
	{
		// Returns null before configure has filled the map; the order follows Hashtable key
		// iteration, not configuration order.
		String[] pubNames = null;
		if (null != this.publications)
		{
			int size = this.publications.size();
			pubNames = new String[size];
			Iterator it = this.publications.keySet().iterator();
			int i = 0;
			while (it.hasNext())
			{
				pubNames[i++] = (String) it.next();
			}
		}

		return pubNames;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getSubscriptionNames(java.lang.String, java.lang.String)
	 */
	@Override
	public String[] getSubscriptionNames(String sessionKey, String publishName) throws DocumentPublishException
	{
		String[] subNames = null;

		// Null for an unknown publication, and also for a known one that never had a subscription.
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			subNames = pub.getSubscriptionNames();
		}

		return subNames;
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#createPublish(java.lang.String, java.lang.String)
	 */
	@Override
	public void createPublish(String sessionKey, String publishName) throws DocumentPublishException
	{
		// A publication made here has no JDBM table and no subscriptions, so commitFile records
		// nothing for its documents until subscriptions are added; an entry with the same name is
		// replaced.
		Publication pub = new Publication();
		pub.setName(publishName);
		pub.setRootRepositoryDir(this.repositoryDir);
		this.publications.put(publishName, pub);
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#removePublish(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void removePublish(String sessionKey, String publishName, boolean cascade) throws DocumentPublishException
	{
		// Only the map entry is dropped; the directory, its documents and any subscription table
		// stay where they are.
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			this.publications.remove(publishName);
		}
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#createSubscription(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void createSubscription(String sessionKey, String publishName, String subscriptionName) throws DocumentPublishException
	{
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			// Only later commits see the new subscription; documents already published keep their
			// recorded entries.
			pub.addSubscription(subscriptionName);
		}
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#removeSubscription(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void removeSubscription(String sessionKey, String publishName, String subscriptionName, boolean cascade) throws DocumentPublishException
	{
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			// Removes the subscription from the configured set only; pending entries for documents
			// already published remain and still count in acknowledgeSubscription.
			pub.removeSubscription(subscriptionName);
		}
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getDocumentChecksum(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public long getDocumentChecksum(String sessionKey, String publishName, String documentId) throws DocumentPublishException
	{
		// Adler-32 over the whole stored file; getDocumentFile throws when the publication or the
		// file is missing.
		Adler32DataChecksum dc = new Adler32DataChecksum();
		dc.update(getDocumentFile(publishName, documentId));
		return dc.getValue();
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getPublishedDocuments(java.lang.String, java.lang.String)
	 */
	@Override
	public DocumentInfo[] getPublishedDocuments(String sessionKey, String publishName) throws DocumentPublishException
	{
		Publication pub = getPublication(publishName);
		// Document ids never hold '_', which marks the pending-subscription marker files.
		File[] files = pub.getRepositoryDir().listFiles();
		ArrayList docInfos = new ArrayList();
		// listFiles returns null if the directory is missing or unreadable; the loop then yields
		// an empty array.
		for (int i = 0; null != files && i < files.length; i++)
		{
			String documentId = files[i].getName();
			if (files[i].isFile() && documentId.indexOf('_') < 0)
			{
				DocumentInfo docInfo = new DocumentInfo();
				docInfo.setPublishName(publishName);
				docInfo.setDocumentId(documentId);
				docInfo.setLength(files[i].length());
				// Each listed document is read in full for its checksum, so the cost grows with
				// the total size of the directory.
				docInfo.setChecksum(getDocumentChecksum(sessionKey, publishName, documentId));
				docInfos.add(docInfo);
			}
		}
		return (DocumentInfo[]) docInfos.toArray(new DocumentInfo[docInfos.size()]);
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#removePublishedDocument(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void removePublishedDocument(String sessionKey, String publishName, String documentId, boolean cascade) throws DocumentPublishException
	{
		// The file is deleted first; if that fails the call throws and the pending subscriptions
		// are left untouched.
		File destFile = getDocumentFile(publishName, documentId);
		if (!destFile.delete())
		{
			throw new DocumentPublishException("Cannot delete published document: " + destFile);
		}
		if (cascade)
		{
			// With cascade, every pending subscription of the document is dropped as well.
			getPublication(publishName).removeSubscriptions(documentId);
		}
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#acknowledgeSubscription(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void acknowledgeSubscription(String sessionKey, String publishName, String subscriptionName, String documentId) throws DocumentPublishException
	{
		Publication pub = (Publication) this.publications.get(publishName);
		if (null != pub)
		{
			// getFile yields null for ids that resolve outside the publication directory; those
			// end in the warning below.
			File destFile = pub.getFile(documentId);
			if (null != destFile && destFile.isFile())
			{
				// Returns how many subscriptions are still pending after this one is cleared.
				// Example: pending A and B, acknowledging A gives 1 and keeps the file;
				// acknowledging B then gives 0 and deletes it. A document with nothing pending is
				// deleted on its first acknowledgement.
				int subCount = pub.removeSubscription(subscriptionName, documentId);

				if (0 == subCount)
				{
					if (logger.isDebugEnabled()) {
						logger.debug("subscription count is now zero!");
					}
					boolean deleted = destFile.delete();
					if (!deleted)
					{
						logger.error("Cannot delete published document: " + destFile);
					}
				}
				else
				{
					if (logger.isDebugEnabled()) {
						logger.debug("current subscription count is "+subCount);
					}
				}
			}
			else
			{
				logger.warn("Cannot find the file for " + documentId);
			}
		}
		else
		{
			logger.warn("Cannot find publication named " + publishName);
		}
	}

	/**
	 * @see com.hs.frmwk.dm.PublishManager#getSubscriptionFile(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public File getSubscriptionFile(String sessionKey, String publishName, String subscription, String documentId) throws DocumentPublishException
	{
		// An unknown publication makes pub null, and the exception that follows is caught, so the
		// call returns null; ids outside the directory also give null. The subscription argument
		// is not consulted.
		File destFile = null;
		try
		{
			Publication pub = (Publication) this.publications.get(publishName);
			destFile = pub.getFile(documentId);
		}
		catch (Exception e)
		{
			logger.error("Cannot get the subscription file!", e);
		}

		return destFile;
	}

	/**
	 * Throwing form of the map lookup, for methods that must fail on an unknown name.
	 */
	private Publication getPublication(String publishName) throws DocumentPublishException
	{
		Publication pub = (Publication) this.publications.get(publishName);
		if (null == pub)
		{
			throw new DocumentPublishException("Cannot find publication named " + publishName);
		}
		return pub;
	}

	/**
	 * A null from getFile, a missing path and a directory all end in the same exception.
	 */
	private File getDocumentFile(String publishName, String documentId) throws DocumentPublishException
	{
		File destFile = getPublication(publishName).getFile(documentId);
		if (null == destFile || !destFile.isFile())
		{
			throw new DocumentPublishException("Cannot find the file for " + documentId);
		}
		return destFile;
	}

	/**
	 * Cuts dest at offset, writes the bytes of source after it and deletes source.
	 */
	private static boolean appendFile(File source, File dest, long offset)
	{
		try
		{
			RandomAccessFile raf = new RandomAccessFile(dest, "rw");
			try
			{
				// setLength cuts the file at offset, or lengthens it when offset exceeds the
				// current size; the write then starts exactly at offset.
				raf.setLength(offset);
				raf.seek(offset);
				// The whole source is read into memory at once.
				raf.write(Files.readAllBytes(source.toPath()));
			}
			finally
			{
				raf.close();
			}
			// The result is that of deleting source, so a written dest whose source cannot be
			// deleted still reports false.
			return source.delete();
		}
		catch (Exception e)
		{
			logger.error("Cannot append to " + dest, e);
			return false;
		}
	}

	private static boolean moveFile(File source, File dest)
	{
		// A rename is tried first; the byte copy below runs only when it returns false.
		boolean succeeded = source.renameTo(dest);

		if (!succeeded)
		{
			// rename failed (e.g. across file systems): copy the content, then delete the source
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try
			{
				fis = new FileInputStream(source);
				bis = new BufferedInputStream(fis);
				fos = new FileOutputStream(dest);
				bos = new BufferedOutputStream(fos);
				// Copies in 4096-byte blocks until read returns -1 at end of stream.
				byte[] bytes = new byte[4096];
				int readLen = bis.read(bytes, 0, 4096);
				while (-1 != readLen)
				{
					bos.write(bytes, 0, readLen);
					readLen = bis.read(bytes, 0, 4096);
				}
				succeeded = true;
			}
			catch (Exception e)
			{
				logger.error("Cannot copy " + source + " to " + dest, e);
			} finally
			{
				try
				{
					// Closing the buffered stream flushes its last block, so a failure here turns
					// the result back to false.
					if (null != bos)
					{
						bos.close();
					}
				}
				catch (Exception e)
				{
					succeeded = false;
					logger.error("Cannot close " + dest, e);
				}

				try
				{
					if (null != fos)
					{
						fos.close();
					}
				}
				catch (Exception e)
				{}

				try
				{
					if (null != bis)
					{
						bis.close();
					}
				}
				catch (Exception e)
				{}

				try
				{
					if (null != fis)
					{
						fis.close();
					}
				}
				catch (Exception e)
				{}
			}

			// The source is removed only after a complete copy; a failed delete is logged, but the
			// move still counts as succeeded.
			if (succeeded && !source.delete())
			{
				logger.warn("Cannot delete file: " + source);
			}
		}

		return succeeded;
	}

	private String createDocumentId()
	{
		// Example: a millisecond count of 1234 and sequence 7 give the id 1234.7.
		StringBuffer sb = new StringBuffer(17);

		long t = System.currentTimeMillis();
		int seq = this.getNextSequence();

		sb.append(t).append('.').append(seq);

		return sb.toString();
	}

	/**
	 * Last sequence number handed out; 0 before the first call.
	 */
	int idIndex = 0;

	/**
	 * Synchronized so concurrent publishers get distinct numbers. Cycles 1 to 999: at 999 the test
	 * resets to 0 and 1 is returned next, so ids within one millisecond differ unless more than
	 * 999 are made.
	 */
	private synchronized int getNextSequence()
	{
		if (idIndex > 998)
		{
			idIndex = 0;
		}
		return ++idIndex;
	}

	/**
	 * Root directory holding one subdirectory per publication name.
	 */
	private File repositoryDir = null;
}
