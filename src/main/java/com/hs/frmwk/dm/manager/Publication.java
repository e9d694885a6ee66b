/*
 * Keeps one publication's directory, named after the publication under the root repository
 * directory, and the pending subscriptions of each document stored there. On commit each
 * configured subscription is recorded as pending, either in a JDBM hashtable mapping the document
 * id to a list of subscription names or, without a table, as empty marker files named
 * subscription_documentId beside the documents. removeSubscription with a document id clears one
 * entry and returns how many remain, which the manager uses to decide when to delete the document.
 * The directory is built once both name and root are known, by whichever setter runs last.
 */
package com.hs.frmwk.dm.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import jdbm.JDBMHashtable;

import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;

/* package */class Publication
{
	static Logger logger = Logger.getLogger(Publication.class);

	/**
	 * 발행명.
	 */
	private String name = null;

	/**
	 * Pending subscriptions per document id; a null table selects the marker-file mode in each
	 * method that reads it.
	 */
	private JDBMHashtable subTable = null;

	/**
	 * 발행에 대한 구독 정보를 저장하는 name-subscription pair.
	 */
	private Map subscriptions = null;

	private File rootRepositoryDir = null;

	/**
	 * Directory of stored documents and marker files; fixed once derived from root and name.
	 */
	private File repositoryDir = null;

	public Publication()
	{}

	/**
	 * Builds the path without the containment check of getFile; the manager passes it only ids
	 * from createDocumentId.
	 */
	public File createFile(String documentId)
	{
		return new File(this.repositoryDir, documentId);
	}

	public File getFile(String documentId)
	{
		File file = new File(this.repositoryDir, documentId);
		if (!isInsideRepository(file))
		{
			logger.warn("Document id resolves outside the repository: " + documentId);
			return null;
		}
		return file;
	}

	/**
	 * Canonical paths resolve .. and symbolic links, so an id such as ../other/x is rejected. The
	 * trailing separator keeps a sibling such as /r/pub2 from matching the base /r/pub. With no
	 * repository directory the current working directory is the base; an IOException counts as
	 * outside.
	 */
	private boolean isInsideRepository(File file)
	{
		try
		{
			File base = (null == this.repositoryDir) ? new File("") : this.repositoryDir;
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
			{
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public void commitFile(String documentId)
	{
		if (null == this.subscriptions)
		{
			return;
		}
		// With subscriptions A and B, document d ends with the list [A, B] under d in the table,
		// or with the files A_d and B_d.
		Iterator it = this.subscriptions.keySet().iterator();
		while (it.hasNext())
		{
			String subName = (String) it.next();
			if (null != this.subTable)
			{
				try
				{
					// Starts a new list when the document has none yet; the updated list is put
					// back on every pass.
					ArrayList subList = (ArrayList) this.subTable.get(documentId);
					if (null == subList)
					{
						subList = new ArrayList();
					}
					subList.add(subName);

					this.subTable.put(documentId, subList);

				}
				catch (Exception e)
				{
					logger.error("Cannot register subscription!", e);
				}
			}
			else
			{
				// without a table, each pending subscription is marked by an empty file
				createEmptyFile(subName + '_' + documentId);
			}
		}
	}

	public int removeSubscription(String subscriptionName, String documentId)
	{
		int subCount = 0;

		try
		{
			if (null == this.subTable)
			{
				// Counts every marker for this document, then subtracts one if this subscription's
				// marker is found and deleted. Example: markers A_d and B_d, removing A gives 1.
				String pattern = ".+_" + documentId + "$";
				FilenameFilter ff = new AwkFilenameFilter(pattern);
				File[] subFiles = this.repositoryDir.listFiles(ff);

				subCount = (null == subFiles) ? 0 : subFiles.length;

				if (logger.isDebugEnabled()) {
					logger.debug("subCount: " + subCount);
				}
				
				for (int i = 0; i < subCount; i++)
				{
					// Only the marker of this subscription and document is deleted.
					if (subFiles[i].getName().equals(subscriptionName + '_' + documentId))
					{
						subFiles[i].delete();
						subCount--;
						break;
					}
				}

			}
			else
			{
				ArrayList subList = (ArrayList) this.subTable.get(documentId);
				if (null != subList)
				{
					subCount = subList.size();
					// Scans from the end and removes one occurrence only. Example: [A, B, A] minus
					// A becomes [A, B] and returns 2; a document with no list returns 0.
					for (int i = subCount - 1; i >= 0; i--)
					{
						String subName = (String) subList.get(i);
						if (subName.equals(subscriptionName))
						{
							subList.remove(i);
							subCount--;
							break;
						}
					}

					this.subTable.put(documentId, subList);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Cannot remove subscription!", e);
		}

		// On an exception the count reached so far is returned.
		return subCount;
	}

	/**
	 * Drops every pending subscription of the document.
	 */
	public void removeSubscriptions(String documentId)
	{
		try
		{
			if (null == this.subTable)
			{
				File[] subFiles = this.repositoryDir.listFiles((FilenameFilter) new AwkFilenameFilter(".+_" + documentId + "$"));
				for (int i = 0; null != subFiles && i < subFiles.length; i++)
				{
					subFiles[i].delete();
				}
			}
			else
			{
				this.subTable.remove(documentId);
			}
		}
		catch (Exception e)
		{
			logger.error("Cannot remove subscriptions!", e);
		}
	}

	public void setName(String name)
	{
		this.name = name;

		// The directory is derived only once: setName after it exists changes the name but not the
		// path.
		if (null == this.repositoryDir && null != this.rootRepositoryDir)
		{
			// getting ready for the case when root is set first, then name
			this.repositoryDir = new File(this.rootRepositoryDir, this.name);
			if (!this.repositoryDir.exists() && !this.repositoryDir.isDirectory())
			{
				this.repositoryDir.mkdirs();
			}
		}
	}

	public String getName()
	{
		return this.name;
	}

	public void setSubscriptionHashtable(JDBMHashtable subTable)
	{
		this.subTable = subTable;
	}

	public void setRootRepositoryDir(File rootRepositoryDir)
	{
		this.rootRepositoryDir = rootRepositoryDir;

		// Same derivation as in setName, for the order where the root is set after the name.
		if (null == this.repositoryDir && null != this.name)
		{
			this.repositoryDir = new File(this.rootRepositoryDir, this.name);
			if (!this.repositoryDir.exists() && !this.repositoryDir.isDirectory())
			{
				this.repositoryDir.mkdirs();
			}
		}
	}

	public File getRootRepositoryDir()
	{
		return this.rootRepositoryDir;
	}

	/**
	 * @param repositoryDir
	 *           The repository directory to set.
	 */
	public void setRepositoryDir(File repositoryDir)
	{
		// Replaces the derived directory without creating it on disk.
		this.repositoryDir = repositoryDir;
	}

	/**
	 * @return Returns the repository directory.
	 */
	public File getRepositoryDir()
	{
		return this.repositoryDir;
	}

	public Subscription addSubscription(String subName)
	{
		Subscription sub = new Subscription();

		if (null == this.subscriptions)
		{
			this.subscriptions = new Hashtable();
		}

		// A second call with the same name replaces the earlier entry; the Subscription gets no
		// name here, the map key holds it.
		this.subscriptions.put(subName, sub);

		return sub;
	}

	public Subscription getSubscription(String subName)
	{
		Subscription sub = null;
		if (null != this.subscriptions)
		{
			sub = (Subscription) this.subscriptions.get(subName);
		}
		return sub;
	}

	public String[] getSubscriptionNames()
	{
		// Null when no subscription was ever added; an empty array once all were removed.
		String[] subNames = null;
		if (null != this.subscriptions)
		{
			int size = this.subscriptions.size();
			subNames = new String[size];
			Iterator it = this.subscriptions.keySet().iterator();
			int i = 0;
			while (it.hasNext())
			{
				subNames[i++] = (String) it.next();
			}
		}

		return subNames;
	}

	/**
	 * Affects only later commits; entries already recorded per document stay.
	 */
	public Subscription removeSubscription(String subName)
	{
		Subscription sub = null;
		if (null != this.subscriptions)
		{
			sub = (Subscription) this.subscriptions.remove(subName);
		}
		return sub;
	}

	private void createEmptyFile(String fileName)
	{
		FileOutputStream fos = null;
		try
		{
			File file = new File(this.repositoryDir, fileName);
			// Opening the stream creates the file, or empties an existing one. Failures are
			// logged.
			fos = new FileOutputStream(file);
		}
		catch (Exception e)
		{
			logger.error("Cannot register subscription!", e);
		}
		finally
		{
			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (Exception ignore)
				{}
			}
		}
	}

}
