/*
 * Moves documents from a source to a target, where each side is either a remote system service
 * reached over TCP or a local directory chosen by its local-mode flag. The setters configure a
 * job, and doIt then runs it once. doIt creates the working directory and service stubs if needed
 * and checks both sides. After an optional BeanShell precondition, it lists the source documents
 * and handles them one at a time: it fetches each into the working directory, removing it from the
 * source, then looks up the target's copy and uploads or copies it there. A failure on one
 * document is logged and the loop moves on to the next.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hnet.util.DataChecksum;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ServerConstants;
import com.hs.frmwk.server.services.SystemService;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

class ReplicationJob {
	static Logger logger = Logger.getLogger(ReplicationJob.class);

	private long interval = 60*1000;
	private String replicationName = null;
	/**
	 * workDir and workingDir are kept in step by setWorkDir; if it is never called, workingDir
	 * stays null and doIt falls back to java.io.tmpdir.
	 */
	private String workDir="";
	private File workingDir=null;
	private String sourceServer = null;
	private int sourcePort = 9030;
	private String sourceDir=null;
	private String targetServer = null;
	private int targetPort = 9030;
	private String targetDir=null;
	/**
	 * Created on the first doIt call and reused afterwards, so changing server or port after that
	 * call does not reach these stubs; they must be StubBase instances because of the casts below.
	 */
	private SystemService sourceSys=null;
	private SystemService targetSys=null;
	/**
	 * When true, that side's path is read from the local file system after
	 * StringUtils.replaceByProperties expands it, and the connection check for that side is
	 * skipped.
	 */
	private boolean sourceLocalMode=false;
	private boolean targetLocalMode=false;
	/**
	 * The pre- and post-condition scripts only run when both the interpreter and the matching
	 * source string are set.
	 */
	private Interpreter interpreter=null;
	private String preConditionSource=null;
	private String postConditionSource=null;
	

	public ReplicationJob() {
	}

	/**
	 * @param interval The interval to set.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}
	/**
	 * @return Returns the interval.
	 */
	public long getInterval() {
		return interval;
	}
	/**
	 * @param replicationName The replicationName to set.
	 */
	public void setReplicationName(String replicationName) {
		this.replicationName = replicationName;
	}
	/**
	 * @return Returns the replicationName.
	 */
	public String getReplicationName() {
		return replicationName;
	}
	/**
	 * @param workDir The workDir to set.
	 */
	public void setWorkDir(String workDir) {
		this.workDir = workDir;
		// Outside doIt's fallback, this is the only place that sets workingDir.
		this.workingDir = new File(this.workDir);
	}
	/**
	 * @return Returns the workDir.
	 */
	public String getWorkDir() {
		return workDir;
	}
	/**
	 * @param sourceServer The sourceServer to set.
	 */
	public void setSourceServer(String sourceServer) {
		this.sourceServer = sourceServer;
	}
	/**
	 * @return Returns the sourceServer.
	 */
	public String getSourceServer() {
		return sourceServer;
	}
	/**
	 * @param sourcePort The sourcePort to set.
	 */
	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}
	/**
	 * @return Returns the sourcePort.
	 */
	public int getSourcePort() {
		return sourcePort;
	}
	/**
	 * @param sourceDir The sourceDir to set.
	 */
	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}
	/**
	 * @return Returns the sourceDir.
	 */
	public String getSourceDir() {
		return sourceDir;
	}
	/**
	 * @param targetServer The targetServer to set.
	 */
	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}
	/**
	 * @return Returns the targetServer.
	 */
	public String getTargetServer() {
		return targetServer;
	}
	/**
	 * @param targetPort The targetPort to set.
	 */
	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}
	/**
	 * @return Returns the targetPort.
	 */
	public int getTargetPort() {
		return targetPort;
	}
	/**
	 * @param targetDir The targetDir to set.
	 */
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}
	/**
	 * @return Returns the targetDir.
	 */
	public String getTargetDir() {
		return targetDir;
	}
	/**
	 * @param sourceLocalMode The sourceLocalMode to set.
	 */
	public void setSourceLocalMode(boolean sourceLocalMode) {
		this.sourceLocalMode = sourceLocalMode;
	}
	/**
	 * @return Returns the sourceLocalMode.
	 */
	public boolean getSourceLocalMode() {
		return sourceLocalMode;
	}
	/**
	 * @param targetLocalMode The targetLocalMode to set.
	 */
	public void setTargetLocalMode(boolean targetLocalMode) {
		this.targetLocalMode = targetLocalMode;
	}
	/**
	 * @return Returns the targetLocalMode.
	 */
	public boolean getTargetLocalMode() {
		return targetLocalMode;
	}

	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}
	
	/**
	 * @param preConditionSource The preConditionSource to set.
	 */
	public void setPreConditionSource(String preConditionSource) {
		this.preConditionSource = preConditionSource;
	}
	/**
	 * @return Returns the preConditionSource.
	 */
	public String getPreConditionSource() {
		return preConditionSource;
	}
	/**
	 * @param postConditionSource The postConditionSource to set.
	 */
	public void setPostConditionSource(String postConditionSource) {
		this.postConditionSource = postConditionSource;
	}
	/**
	 * @return Returns the postConditionSource.
	 */
	public String getPostConditionSource() {
		return postConditionSource;
	}

	public void doIt() {
		if(null == workingDir) {
			workingDir = new File(System.getProperty("java.io.tmpdir"));
		}
		// mkdirs creates any missing parent directories as well; a path that exists as a plain
		// file also enters this branch.
		if(!workingDir.exists() || !workingDir.isDirectory()) {
			workingDir.mkdirs();
		}
		if(null == sourceSys) {
			sourceSys = new SystemServiceStub();
			((StubBase)sourceSys).setConnectionSource(
					new TcpConnectionSource(sourceServer, sourcePort));
		}
		if(null == targetSys) {
			targetSys = new SystemServiceStub();
			((StubBase)targetSys).setConnectionSource(
					new TcpConnectionSource(targetServer, targetPort));
		}

		// Returns without logging when either side cannot be reached.
		if(!validateSourceAndTargetConnection()) {
			return;
		}
		
		// Defaults to true, so a script that returns a non-Boolean or throws lets the run
		// continue; only an explicit false stops it.
		boolean preConditionValid=true;
		
		if(null != interpreter && null != preConditionSource) {
			try {
				Object retObj = interpreter.source(preConditionSource);
				if(retObj instanceof Boolean) {
					Boolean retValue = (Boolean)retObj;
					preConditionValid = retValue.booleanValue();
				}
			}
			catch(Exception e) {
				logger.warn("Cannot validate precondition: " + preConditionSource, e);
			}
		}
		
		if(!preConditionValid) {
			logger.warn("Cannot validate pre-condition!");
			return;
		}

		// One ReturnCode is shared by the listing, download, target lookup and upload, and is
		// reset with init(false) before each step so an earlier success is not read as the next
		// step's result.
		ReturnCode rc = new ReturnCode();
		HNetMarshalArrayList hmalProps = new HNetMarshalArrayList();
		hmalProps.setItemFactory(new DefaultHNetMarshalFactory(Prop.class));
		
		try {
			// A failed listing is logged and the loop still handles whatever entries were added to
			// hmalProps, possibly none.
			fillSourceDocuments(hmalProps, rc);
		}
		catch(Exception e){ 
			logger.warn("Cannot fill document informations!", e);
		}

		for(Iterator it=hmalProps.iterator(); it.hasNext(); ) {
			Prop dp = (Prop)it.next();
			rc.init(false);
			File temp = null;
			
			try {
				temp = downloadSourceDocument(dp, 0, rc);

				if(rc.isSucceeded()) {
					logger.info("Downloaded document: " + dp);
				}
			}
			catch(Exception e) { 
				logger.warn("Cannot download document: " + e.toString());
			}

			// In remote source mode an unchanged cached file counts as success, so it goes on to
			// the upload without being downloaded again.
			if(!rc.isSucceeded() || null == temp || !temp.exists()) {
				if(logger.isDebugEnabled()) {
					logger.debug("download incomplete!");
					logger.debug("rc: " + rc.getValue());
					logger.debug("temp: " + temp);
				}
				continue;
			}

			// downloaded.
			if (logger.isDebugEnabled()) {
				logger.debug("download succeeded!");
			}
			
			rc.init(false);
			// A fresh list is made for each document so that one document's target entries are
			// never matched against another's.
			HNetMarshalArrayList hmalTargetProps = new HNetMarshalArrayList();
			hmalTargetProps.setItemFactory(new DefaultHNetMarshalFactory(Prop.class));
			try {
				fillTargetDocuments(dp, hmalTargetProps, rc);
			}
			catch(Exception e) {
				logger.warn("Cannot fill target document information!", e);
			}
			Prop udp = null;
			// Only the first target entry is used; with none, udp stays null, which forces an
			// upload in remote target mode.
			if(hmalTargetProps.size() > 0) {
				udp = (Prop)hmalTargetProps.get(0);
			}
			
			rc.init(false);
			
			// Wraps the working file for the remote upload; the local-target path copies temp
			// directly instead.
			HNetFile hnfUpload = new HNetFile();
			hnfUpload.setFileStore(new HNetFileStoreToFile(temp));
			try {
				uploadDocumentToTarget(dp, udp, 0, rc, hnfUpload, temp);

				if(rc.isSucceeded()) {
					logger.info("Uploaded document: " + dp);
				}
			}
			catch(Exception e) {
				logger.warn("Cannot upload document.", e);
			}
		}
		
		// Runs once after every document has been handled; a script exception is only logged.
		if(null != interpreter && null != postConditionSource) {
			try {
				Object retObj = interpreter.source(postConditionSource);
				if(retObj instanceof Boolean) {
					Boolean b = (Boolean)retObj;
				}
			}
			catch(Exception e) {
				logger.warn("Cannot validate post condition: " + postConditionSource, e);
			}
		}
	}

	private void fillSourceDocuments(HNetMarshalArrayList hmalProps, ReturnCode rc) {
		// The remote call fills hmalProps and rc directly; the arguments true and ":" are passed
		// through to the service as they stand.
		if (!sourceLocalMode) {
			sourceSys.getDocumentProperties(sourceDir, true, ":", rc, hmalProps);
		} else {
			// Lists only regular files directly inside the directory, skipping subdirectories,
			// with no checksum; a missing directory leaves the list empty, and a null listFiles
			// result counts as zero files.
			File dir = new File(StringUtils.replaceByProperties(sourceDir));
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				int fileCount = null == files ? 0 : files.length;
				for (int i = 0; i < fileCount; i++) {
					if (files[i].isFile()) {
						Prop p = new Prop();
						p.set("name", files[i].getName());
						p.set("length", Long.toString(files[i].length()));
						p.set("lastModified", Long.toString(files[i]
								.lastModified()));
						hmalProps.add(p);
					}
				}
			}
		}
	}
	
	private void fillTargetDocuments(Prop dp, HNetMarshalArrayList hmalProps, ReturnCode rc) {
		String docName = dp.get("name");
		// Looks up the single path targetDir/docName, so the target listing concerns the document
		// being replicated, not the whole directory.
		if (!targetLocalMode) {
			String docPath = new StringBuffer(targetDir).append('/').append(
					docName).toString();
			targetSys.getDocumentProperties(docPath, true, ":",
					rc, hmalProps);
		} else {
			File dir = new File(StringUtils.replaceByProperties(new StringBuffer(
					targetDir).append('/').append(docName).toString()));
			if (dir.exists()) {
				// Unlike the source listing, each entry here carries a checksum, computed by
				// reading the whole file.
				if (dir.isDirectory()) {
					File[] files = dir.listFiles();
					int fileCount = null == files ? 0 : files.length;
					for (int i = 0; i < fileCount; i++) {
						if (files[i].isFile()) {
							Prop p = new Prop();
							p.set("name", files[i].getName());
							p.set("length", Long.toString(files[i].length()));
							p.set("lastModified", Long.toString(files[i]
									.lastModified()));
							p.set("checksum", Long.toString(
									getFileChecksum(files[i])));
							hmalProps.add(p);
						}
					}
				} else {
					Prop p = new Prop();
					p.set("name", dir.getName());
					p.set("length", Long.toString(dir.length()));
					p.set("lastModified", Long.toString(dir.lastModified()));
					p.set("checksum", Long.toString(getFileChecksum(dir)));
					hmalProps.add(p);
				}
			}
		}
	}

	private File downloadSourceDocument(Prop dp, long offset, ReturnCode rc) {
		File temp=null;
		
		String docName = dp.get("name");
		// Rejects names such as "../x" whose canonical path leaves the working directory; rc is
		// untouched and null is returned, so doIt skips the document.
		if (!isWithinDirectory(workingDir, new File(workingDir, docName))) {
			logger.warn("Document name resolves outside the working directory: " + docName);
			return null;
		}
		if (!sourceLocalMode) {
			temp = new File(workingDir, docName);
			boolean needToDownload = true;
			// An existing working copy is reused when its length and checksum both match the
			// source properties; for example, 1024 bytes and equal checksums give needToDownload
			// false, while any length mismatch forces a download.
			if(temp.exists() && temp.isFile()) {
				long tempLength = temp.length();
				long docLength = dp.getLong("length");
				long tempChecksum = getFileChecksum(temp);
				long docChecksum = dp.getLong("checksum");
				if(tempLength == docLength) {
					needToDownload = tempChecksum != docChecksum;
					if(logger.isDebugEnabled()) {
						logger.debug("need to download ? " + needToDownload);
					}
				}
			}
			if (needToDownload) {
				HNetFile hnfTemp=new HNetFile();
				hnfTemp.setFileStore(new HNetFileStoreToFile(temp));
				if(logger.isDebugEnabled()) {
					logger.debug("dn.temp: " + temp);
					logger.debug("this.workingDir: " + workingDir);
				}
				// The remote path is joined with '/' and is not expanded by replaceByProperties,
				// unlike the local paths.
				sourceSys.downloadDocument(new StringBuffer(sourceDir).append(
						'/').append(docName).toString(), 0, rc,
						hnfTemp);
				if (rc.isSucceeded()) {
					// This call overwrites rc, so if removal from the source fails, rc reports
					// failure and doIt skips the upload although the file is already in the
					// working directory.
					removeSourceDocumentSubscription(dp, rc);
					if (logger.isDebugEnabled()) {
						if (rc.isSucceeded()) {
							logger.debug("succeeded in removing document!");
						} else {
							logger.debug("failed to remove document!");
						}
					}

				}
			} else {
				// A skipped download is reported as success so that doIt goes on to the upload.
				rc.init(true);
			}
		}
		else {
			// The file is moved into the working directory (rename, or copy and delete); if the
			// source is missing, rc keeps the caller's false and null is returned.
			File source = new File(StringUtils.replaceByProperties(
					new StringBuffer(sourceDir).append('/').append(docName).toString()));
			if(source.exists() && source.isFile()) {
				// get temp file.
				temp = new File(workingDir, docName);
				
				// copy file.
				copyFile(source, temp, true);
				
				rc.init(true);
			}
		}

		return temp;
	}
	
	private void uploadDocumentToTarget(Prop dp, Prop udp, long offset, ReturnCode rc, HNetFile hnfTemp, File temp) {
		String docName = dp.get("name");
		
		if(logger.isDebugEnabled()) {
			logger.debug("this.targetLocalMode: " + targetLocalMode);
		}
		
		if(!targetLocalMode) {
			boolean needToUpload=true;
			// Only skips when a target entry exists and both checksums are positive and equal; for
			// example, 5 and 5 skips, 5 and 7 uploads, and a checksum of 0 (what getFileChecksum
			// returns on failure) always uploads.
			if(null!= udp && dp.getLong("checksum") > 0 &&
					udp.getLong("checksum") > 0) {
				needToUpload = dp.getLong("checksum") !=
						udp.getLong("checksum");
			}
			if(needToUpload) {
				rc.init(false);
				targetSys.uploadDocument(new StringBuffer(targetDir).append('/').append(docName).toString(),
						0, hnfTemp, rc);
				if(rc.isSucceeded()) {
					// The temp file is deleted once the target accepts the upload. On failure
					// it stays in the working directory and can be reused next run.
					if(temp.delete()) {
						if(logger.isDebugEnabled()) {
							logger.debug("succeeded in removing document!");
						}									
					}
					else {
						if(logger.isDebugEnabled()) {
							logger.debug("failed to remove document!");
						}
					}
				}
			}
			else if(!temp.delete()) {
				// the target holds the same document already
				logger.debug("failed to remove document!");
			}
		}
		else {
			File target = new File(StringUtils.replaceByProperties(
					new StringBuffer(targetDir).append('/').append(docName).toString()));
			// Both paths are expanded the same way before the containment check, so a name
			// containing ".." cannot escape the target directory.
			if(!isWithinDirectory(new File(StringUtils.replaceByProperties(targetDir)), target)) {
				logger.warn("Document name resolves outside the target directory: " + docName);
				return;
			}
			if(logger.isDebugEnabled()) {
				logger.debug("target: " + target);
				logger.debug("temp: " + temp);
			}
			// Moves the working file to the target; a copy failure throws a RuntimeException that
			// doIt catches and logs.
			copyFile(temp, target, true);
			rc.init(true);
		}
	}

	private void removeSourceDocumentSubscription(Prop dp, ReturnCode rc) {
		String docName = dp.get("name");
		if (!sourceLocalMode) {
			// The empty string is passed through to the service as its second argument; the result
			// stays in rc for the caller to inspect.
			sourceSys.removeDocument(new StringBuffer(sourceDir).append('/')
					.append(docName).toString(), "", rc);
			if (rc.isFailed()) {
				logger
						.error("Failed to remove document fron source server: "
								+ sourceDir + "/" + docName);
			}
		}
		else {
			File source = new File(StringUtils.replaceByProperties(new StringBuffer(sourceDir)
					.append('/').append(docName).toString()));
			try {
				if(!source.delete()) {
					logger.debug("Failed to delete source document: " + source);
				}
			}
			catch(Exception e) {
				logger.debug("Cannot delete source document!", e);
			}
		}
	}
	
	/**
	 * A rename is tried first when the source may go away, because it avoids copying the bytes.
	 * Otherwise the bytes are streamed in 4096-byte chunks. Copy errors are logged and then thrown
	 * as a RuntimeException.
	 */
	private void copyFile(File source, File target, boolean removeSource) {
		FileInputStream fisSource=null;
		BufferedInputStream bisSource=null;
		FileOutputStream fosTarget=null;
		BufferedOutputStream bosTarget=null;
		boolean renamed=false;
		boolean copied=false;
		
		if(removeSource) {
			renamed = source.renameTo(target);
			if(renamed) {
				return;
			}
		}

		if(!removeSource || !renamed) {
			try {
				fisSource = new FileInputStream(source);
				bisSource = new BufferedInputStream(fisSource);
				fosTarget = new FileOutputStream(target);
				bosTarget = new BufferedOutputStream(fosTarget);
				byte[] bytes = new byte[4096];
				int readLen = bisSource.read(bytes, 0, 4096);
				while(-1 != readLen) {
					bosTarget.write(bytes, 0, readLen);
					readLen = bisSource.read(bytes, 0, 4096);
				}
				// Flushes the buffer before copied is set, so buffered bytes are written while
				// errors can still be caught above.
				bosTarget.flush();
				copied = true;
			}
			catch(Exception e) {
				logger.error("Error during copyFile!", e);
			}
			finally {
				// Each stream is closed in its own try so that one failing close does not leave
				// the others open.
				if(null != bisSource) {
					try {
						bisSource.close();
					}
					catch(Exception e) {}
				}
				if(null != fisSource) {
					try {
						fisSource.close();
					}
					catch(Exception e) {}
				}
				if(null != bosTarget) {
					try {
						bosTarget.close();
					}
					catch(Exception e) {}
				}
				if(null != fosTarget) {
					try {
						fosTarget.close();
					}
					catch(Exception e) {}
				}
			}
			if(!copied) {
				// The partial target is removed only if this method opened it; if the output
				// stream never opened, an existing target file is left untouched.
				if(null != fosTarget) {
					target.delete();
				}
				throw new RuntimeException("Cannot copy " + source + " to " + target);
			}
			// The source is deleted only after a complete copy, and a failed delete is only logged
			// at debug level.
			if(removeSource && !source.delete()) {
				logger.debug("Failed to delete source document: " + source);
			}
		}
	}
	
	private static boolean isWithinDirectory(File base, File f) {
		try {
			// Canonicalising base/"." yields the directory itself; adding the separator keeps a
			// sibling such as /tmp/work2/a from matching /tmp/work, and /tmp/work/../etc resolves
			// to /tmp/etc and fails.
			String basePath = new File(base, ".").getCanonicalPath();
			if(!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			// A path equal to the base itself lacks the trailing separator and is rejected, as is
			// any path whose canonicalisation throws.
			return f.getCanonicalPath().startsWith(basePath);
		}
		catch(IOException e) {
			return false;
		}
	}

	/**
	 * Static, so the checksum class found through JNDI is shared by every job; while the lookup
	 * fails it stays null and is retried on each call.
	 */
	private static Class dataChecksumClazz=null;
	private static long getFileChecksum(File f) {
		long chksum=0;
		if(null == dataChecksumClazz) {
			try {
				InitialContext context = new InitialContext();
				Map map = (Map)context.lookup("datachecksums");
				if(null != map) {
					dataChecksumClazz = (Class)map.get("default.checksum");
				}
			}
			catch(Exception e) {
				logger.error("Cannot initialize data checksum!", e);
			}
			
		}
		DataChecksum dc=null;
		try {
				if(null == dataChecksumClazz) {
					// Falls back to Adler-32 when no class is configured; each call gets its own
					// instance, so nothing is shared between files.
					dc = new Adler32DataChecksum();
				}
				else {
					dc = (DataChecksum)dataChecksumClazz.newInstance();
				}
		}
		catch(Exception e) {
			logger.error("Cannot instantiate datachecksum!", e);
		}
		
		try {
			// If instantiation failed, dc is null and this throws; the catch then leaves the
			// result at 0, which the upload comparison treats as unknown.
			dc.update(f);
			chksum = dc.getValue();
		}
		catch(Exception e) {
			logger.error("Cannot calculate checksum of file: " + f);
		}
		return chksum;
	}

	private boolean validateSourceAndTargetConnection() {
		// Local sides count as connected; a remote side stays false when createTransport returns
		// null or throws.
		boolean sourceConnected = sourceLocalMode;
		boolean targetConnected = targetLocalMode;
		
		if(!sourceConnected) {
			HNetTransport trans=null;
			try {
				trans = ((StubBase)sourceSys).createTransport();
				if(null != trans) {
					// The transport is released in finally even when the early return is taken.
					sourceConnected = ((StubBase)sourceSys).isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS);
					// an invalid source server ends the check before the target is contacted
					if(!sourceConnected) {
						return false;
					}
				}
			}
			catch(Exception e) {}
			finally {
				((StubBase)sourceSys).releaseTransport();
			}
		}
		
		if(!targetConnected) {
			HNetTransport trans=null;
			try {
				trans = ((StubBase)targetSys).createTransport();
				if(null != trans) {
					// If the source check threw, this check still runs, but the result is false
					// because sourceConnected stays false.
					targetConnected = ((StubBase)targetSys).isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS);
				}
			}
			catch(Exception e) {}
			finally {
				((StubBase)targetSys).releaseTransport();
			}
		}
		
		return sourceConnected && targetConnected;
	}
}
