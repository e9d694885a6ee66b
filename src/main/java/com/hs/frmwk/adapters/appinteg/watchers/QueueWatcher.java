package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * A queue watcher watches a MQ queue, gets serialized messages from the queue and execute the matched consumers to 
 * process the messages.
 * Note:
 *   When the message ack mode of the queue is CLIENT_ACKNOWLEDGE, please make sure use the consume modes "success imm"
 *   and "failure imm" for this queue watcher to acknowledge the message immediately.
 *   When the message ack mode of the queue is AUTO_ACKNOWLEDGE, please make sure use the consume modes "all" for this
 *   queue watcher.
 *   When the message ack mode of the queue is DUPS_OK_ACKNOWLEDGE, please make sure use the consume modes "success imm"
 *   and "failure imm" for this queue watcher to acknowledge the message immediately.
 *   Other mode is not recommended since the message will be deserialized before the related task is completed. 
 */
public class QueueWatcher implements Watcher {
    static Logger logger = Logger.getLogger(QueueWatcher.class);

    private String name = "QueueWatcher";
    private List consumers = null;
    private MainJob mainJob = null;

    private long watchInterval = 60000L; // It is used when no message available.
    private long processInterval = 100; // The time intervals during the processing of messages.

    private String queueSourceName = null;
    private QueueSource queueSource = null;
    private String workDir = null;
    private File workDirFile = null;
    private boolean deleteAfterSuccess = true; // Success files are deleted if these files are consumed successfully.
    private String successDir = "successes"; // Success files are moved to successDir if these files are consumed successfully.  
    private File successDirFile = null;
    private boolean deleteAfterFailure = false; // Failure files are deleted if these files are failed while consuming. 
    private String failureDir = "failures"; // Failure files are moved to failureDir if these files are failed while consuming.
    private File failureDirFile = null;

    /**
     * Set name of the watcher. The name will be the thread name of the watcher.
     *
     * @param name - the name
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get name of the watcher.
     *
     * @return the name of the watcher
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Set watchInterval of the watcher, which is used when no message available.
     *
     * @param millis - the watchInterval
     */
    @Override
    public void setWatchInterval(long millis) {
        this.watchInterval = millis;
    }

    /**
     * Get the watchInterval of the watcher, which is used when no message available.
     *
     * @return the watchInterval
     */
    @Override
    public long getWatchInterval() {
        return this.watchInterval;
    }

    /**
     * Set the time intervals during the processing of messages.
     * 
     * @param millis - the processInterval
     */
    public void setProcessInterval(long millis) {
        this.processInterval = millis;
    }

    /**
     * Get the time intervals during the processing of messages.
     * 
     * @return the processInterval
     */
    public long getProcessInterval() {
        return this.processInterval;
    }

    /**
     * Set consumers that the watcher should execute for every file.
     *
     * @param consumers - the consumers to be set
     */
    @Override
    public void setConsumers(List consumers) {
        this.consumers = consumers;
    }

    /**
     * Get consumers of the watcher.
     *
     * @return consumers of the watcher
     */
    @Override
    public List getConsumers() {
        return this.consumers;
    }

    /**
     * Set the queue source for the watcher.
     *
     * @param queueSource - the queue source to set
     */
    public void setQueueSource(QueueSource queueSource) {
        this.queueSource = queueSource;
    }

    /**
     * Get the queue source of the watcher.
     *
     * @return the queue source of the watcher
     */
    public QueueSource getQueueSource() {
        return this.queueSource;
    }

    /**
     * Set the queue source name for the watcher.
     *
     * @param queueSourceName - the queue source name to set
     */
    public void setQueueSourceName(String queueSourceName) {
        this.queueSourceName = queueSourceName;
        try {
            InitialContext context = new InitialContext();
            // This lookup uses the default JNDI environment, not the provider URL of the queue
            // source. On failure only a warning is logged and the previous queue source stays.
            this.queueSource = (QueueSource)context.lookup(queueSourceName);
        } catch (Exception e) {
            logger.warn("Cannot get queue source from initial context!", e);
        }
    }

    /**
     * Get the queue source name of the watcher.
     * 
     * @return the queue source name of the watcher
     */
    public String getQueueSourceName() {
        return this.queueSourceName;
    }
    
    /**
     * Set working directory for the watcher.
     *
     * @param workDir - the working directory name to set
     */
    public void setWorkDir(String workDir) {
        this.workDir = StringUtils.replaceByProperties(workDir);
        this.workDirFile = new File(this.workDir);
    }

    /**
     * Get the working directory of the watcher.
     *
     * @return the working directory of the watcher
     */
    public String getWorkDir() {
        return this.workDir;
    }
    
    /**
     * Set whether to delete files after successful consuming. If deleteAfterSuccess = false, successful files
     * will be moved to successDir.
     * 
     * @param deleteAfterSuccess - delete files after successful consuming
     */
    public void setDeleteAfterSuccess(boolean deleteAfterSuccess) {
        this.deleteAfterSuccess = deleteAfterSuccess;
    }
    
    /**
     * Get whether to delete files after successful consuming. If deleteAfterSuccess = false, successful files
     * will be moved to successDir.
     * 
     * @return whether to delete files after successful consuming
     */
    public boolean getDeleteAfterSuccess() {
        return this.deleteAfterSuccess;
    }
    
    /**
     * Set successful files dir.
     * 
     * @param successDir - successful files dir
     */
    public void setSuccessDir(String successDir) {
        this.successDir = StringUtils.replaceByProperties(successDir);
        this.successDirFile = new File(this.successDir);
    }
    
    /**
     * Get successful files dir.
     * 
     * @return successful files dir
     */
    public String getSuccessDir() {
        return this.successDir;
    }

    /**
     * Set whether to delete files after failure consuming. If DeleteAfterFailure = false, failed files
     * will be moved to failureDir.
     * 
     * @param deleteAfterFailure - delete files after failure consuming
     */
    public void setDeleteAfterFailure(boolean deleteAfterFailure) {
        this.deleteAfterFailure = deleteAfterFailure;
    }
    
    /**
     * Get whether to delete files after failure consuming. If DeleteAfterFailure = false, failed files
     * will be moved to failureDir.
     * 
     * @return whether to delete files after failure consuming
     */
    public boolean getDeleteAfterFailure() {
        return this.deleteAfterFailure;
    }

    /**
     * Set failure files dir.
     * 
     * @param failureDir - failure files dir
     */
    public void setFailureDir(String failureDir) {
        this.failureDir = StringUtils.replaceByProperties(failureDir);
        this.failureDirFile = new File(this.failureDir);
    }
    
    /**
     * Get failure files dir.
     * 
     * @return failure files dir
     */
    public String getFailureDir() {
        return this.failureDir;
    }

    /**
     * Start the watcher.
     *
     * @throws AppIntegrationException - If some problem occurs
     */
    @Override
    public void start() throws AppIntegrationException {
        // Check if input directory exists, otherwise create one.
        if (null == workDirFile) {
            // Without a working directory the system temp directory is used. The results of mkdirs
            // are not checked, so a directory that cannot be created shows up later as
            // serialization or move warnings.
            workDirFile = new File(System.getProperty("java.io.tmpdir"));
        }
        if (!workDirFile.exists() || !workDirFile.isDirectory()) {
            workDirFile.mkdirs();
        }
        // Check if success directory exists, otherwise create one.
        if (!deleteAfterSuccess) {
            if (null == successDirFile) {
                // Unless set, "successes" resolves against the process working directory. It is
                // created only when successful files are kept rather than deleted; the failure
                // directory follows the same rule.
                successDirFile = new File(successDir);
            }
            if (!successDirFile.exists() || !successDirFile.isDirectory()) {
                successDirFile.mkdirs();
            }
        }
        // Check if failure directory exists, otherwise create one.
        if (!deleteAfterFailure) {
            if (null == failureDirFile) {
                failureDirFile = new File(failureDir);
            }
            if (!failureDirFile.exists() || !failureDirFile.isDirectory()) {
                failureDirFile.mkdirs();
            }
        }

        // Start the main job thread.
        String jobThreadName = null;
        if ("QueueWatcher".equals(name)) {
            // With the default name, the thread name gets the hash of the queue source name. The
            // "" + turns a null name into "null" instead of throwing.
            jobThreadName = "QueueWatcher" + ("" + queueSourceName).hashCode();
        } else {
            jobThreadName = name;
        }
        // The job copies workDir, successDir and failureDir into its context now, and the context
        // keeps these values even if the setters are called later. When workDir was never set, the
        // context gets null even though files go to the temp directory.
        mainJob = new MainJob(this);
        ManagedThread jobThread = new ManagedThread(mainJob, jobThreadName);
        jobThread.start();
    }

    /**
     * Stop the watcher.
     *
     * @throws AppIntegrationException For any error
     */
    @Override
    public void stop() throws AppIntegrationException {
        // Set the stopRequested flag in mainJob instance of the watcher.
        mainJob.stop();
    }

    /** 
     * The main logic of processing.
     */
    class MainJob implements Runnable {
        // Stop request flag of the watcher.
        private volatile boolean stopRequested = false;
        // Connection of MQ
        private QueueConnection connection = null;
        // Session of MQ
        private QueueSession session = null;
        // Receiver of MQ
        private QueueReceiver receiver = null;
        // Consume Context
        private ConsumeContext consumeContext = null;

        // Constructor
        public MainJob(Watcher watcher) {
            // Initialize the consumeContext
            consumeContext = new DefaultConsumeContext();
            // Initialize the context parameter "watcher".
            consumeContext.set("watcher", watcher);
            // Initialize the context parameter "workDir".
            consumeContext.set("workDir", workDir);
            // Initialize the context parameter "successDir".
            consumeContext.set("successDir", successDir);
            // Initialize the context parameter "failureDir".
            consumeContext.set("failureDir", failureDir);
        }

        // Stop the watcher.
        public void stop() {
            // run() reads this flag only at the top of its outer loop.
            this.stopRequested = true;
        }

        // Receive messages from the queue in a loop and pass each one to the consumers.
        @Override
        public void run() {
            this.connectQueue();
            // queueSource must be set before start(); it is read here even when connecting failed.
            long receiveTimeOut = queueSource.getReceiveTimeOut();
            // receiver stays null when connectQueue failed. The job then logs, closes what was
            // opened and ends without retrying, so no more messages are read until start() is
            // called again.
            if (null == receiver) {
                logger.fatal("Cannot make receiver!");
            } else {
                // Obtain all messages in a loop.
                while (!stopRequested) {
                    Message message = null;
                    try {
                        // receive returns null when the timeout passes with no message, which ends
                        // the inner loop. A failed receive also leaves message null. Under JMS a
                        // timeout of 0 waits with no limit.
                        message = receiver.receive(receiveTimeOut);
                    } catch (Exception e) {
                        logger.warn("Cannot receive message!", e);
                    }
                    while (null != message) {
                        File workingFile = this.serializeMessageToWorkDir(message);
                        // Lock an object for synchronization, for a given file while processing.
                        synchronized (workingFile) {
                            // Initialize a status code.
                            int sc = 0;
                            // Send the file to all consumers.
                            sc = this.sendFileToConsumers(workingFile);
                            // Determine successful files.
                            if (0 == sc) {
                                // A status of 0 means every consumer succeeded. Any other status
                                // counts as a failure only when bits 1 and 4 are not both set.
                                // When both are set, the file is neither deleted nor moved and
                                // stays in the working directory. For example, 1, 4 or 6 get
                                // failure handling, while 5 or 7 leave the file where it is.
                                if (deleteAfterSuccess) {
                                    // Delete the successful file.
                                    if (!workingFile.delete()) {
                                        logger.warn("Cannot delete file: " + workingFile);
                                    }
                                } else {
                                    // Move the successful file to successDir.
                                    this.moveFileToAnotherDir(workingFile, successDirFile);
                                }
                            // Determine failure files.
                            } else if (5 != (5 & sc)) {
                                if (deleteAfterFailure) {
                                    // Delete the failure file.
                                    if (!workingFile.delete()) {
                                        logger.warn("Cannot delete file: " + workingFile);
                                    }
                                } else {
                                    // Move the failure file to failureDir.
                                    this.moveFileToAnotherDir(workingFile, failureDirFile);
                                }
                            }
                        }
                        // Acknowledge the message.
                        if (Session.CLIENT_ACKNOWLEDGE == queueSource.getAckMode()) {
                            // The acknowledge comes after the file has been deleted or moved and
                            // does not depend on the status code, so a failed message is not
                            // redelivered by the queue either.
                            try {
                                message.acknowledge();
                            } catch (Exception e) {
                                logger.warn("Cannot acknowledge message!", e);
                            }
                        }
                        // Waiting for some time after processing for each message.
                        if (processInterval > 0) {
                            synchronized (this) {
                                try {
                                    // Nothing notifies this job, so this is a plain pause between
                                    // messages. Interrupts and other exceptions are ignored.
                                    this.wait(processInterval);
                                } catch (Exception e) {
                                }
                            }
                        }
                        message = null;
                        try {
                            message = receiver.receive(receiveTimeOut);
                        } catch (Exception e) {
                            logger.warn("Cannot receive message!", e);
                        }
                    }
                    // Waiting for some time after no queue.
                    synchronized (this) {
                        try {
                            // stop() only sets a flag and notifies nothing. The loop sees the flag
                            // after the queue is drained and this full wait has passed, so
                            // stopping can take up to watchInterval plus the drain time.
                            this.wait(watchInterval);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            this.closeQueue();
        }

        /*
         * Connect MQ
         */
        private void connectQueue() {
            try {
                Hashtable props = new Hashtable();
                props.put(Context.PROVIDER_URL, queueSource.getJndiProviderUrl());
                props.put(Context.INITIAL_CONTEXT_FACTORY, queueSource.getJndiInitialContextFactory());

                Context context = new InitialContext(props);

                QueueConnectionFactory factory;
                try {
                    factory = (QueueConnectionFactory)context.lookup(queueSource.getQueueConnectionFactoryName());
                } finally {
                    context.close();
                }
                connection = factory.createQueueConnection();
                // The connection must be started before the receiver gets any messages.
                connection.start();

                // The session is non-transacted and uses the queue source's ack mode. Only
                // CLIENT_ACKNOWLEDGE leads to the explicit acknowledge in run().
                session = connection.createQueueSession(false, queueSource.getAckMode());

                Queue queue = session.createQueue(queueSource.getQueueName());

                receiver = session.createReceiver(queue);
            } catch (Exception e) {
                logger.warn("Cannot connect to message queue!", e);
            }
        }
        
        /*
         * Close MQ.
         */
        private void closeQueue() {
            // Each close is tried even if an earlier one failed. Errors are ignored because the
            // job is ending.
            if (null != receiver) {
                try {
                    receiver.close();
                } catch (Exception e) {
                }
            }
            if (null != session) {
                try {
                    session.close();
                } catch (Exception e) {
                }
            }
            if (null != connection) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
            }
            
        }

        /*
         * Serialize message to working file.
         */
        private File serializeMessageToWorkDir(Message message) {
            File serFile = null;
            try {
                // The file name is the JMS message ID with ':' replaced by '_' plus ".q", so
                // "ID:42" becomes "ID_42.q". A later message with the same ID overwrites the
                // earlier file.
                serFile = new File(workDirFile, StringUtils.replace(message.getJMSMessageID(), ':', '_') + ".q");
                FileOutputStream fos = new FileOutputStream(serFile);
                try {
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    ObjectOutputStream oos = new ObjectOutputStream(bos);
                    // The whole Message is written with Java serialization, so the provider's message
                    // class must be Serializable. If writing fails, the File is still returned and its
                    // path is still passed to the consumers.
                    oos.writeObject(message);
                    oos.close();
                    bos.close();
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                logger.warn("Cannot serialize queue to file!", e);
            }
            return serFile;
        }

        /*
         * Send file to all consumers.
         *  
         * @param file        the file to consume
         * @return int        the integrated return code resulting from processing the copy file
         */
        private int sendFileToConsumers(File file) {
            // Initialize a status code.
            int sc = 0;
            // Loop from the first consumer to the last one in this watcher.
            for (Iterator it = consumers.iterator(); it.hasNext();) {
                // Get the next consumer in the list.
                Consumer consumer = (Consumer)it.next();
                // Process this consumer.
                try {
                    // Codes from all consumers are OR-ed, and every consumer runs even after an
                    // earlier one failed. A thrown exception adds 5, so one exception always keeps
                    // the file in the working directory. Two consumers returning 1 and 4 have the
                    // same effect.
                    sc |= consumer.consume(consumeContext, file.getCanonicalPath());
                } catch (Exception e) {
                    sc |= 5;
                    logger.warn("Error during consuming!", e);
                } finally {
                    try {
                        ManagedThread mt = (ManagedThread)Thread.currentThread();
                        // Disposables are released after each consumer, not once per message. The
                        // cast holds because start() runs this job on a ManagedThread. Any error
                        // here is ignored, so it cannot change the status code.
                        mt.releaseDisposables();
                    } catch(Throwable e) {
                    }
                }
            }
            return sc;
        }
        
        /*
         * Move the file to another directory.
         * 
         * @param file - the file to be moved
         * @param dir  - the directory to move the file to
         * @return File - the new file
         */
        private File moveFileToAnotherDir(File file, File dir) {
            File movedFile = null;
            try {
                String filePath = file.getCanonicalPath();
                // Obtain starting offset of filename.
                int offset = filePath.lastIndexOf(File.separatorChar);
                String fileName = filePath.substring(offset + 1);
                // The moved file keeps its name inside dir, so a file of the same name already
                // there is replaced or makes the rename fail, depending on the platform.
                String movedFileName = new StringBuffer(dir.getCanonicalPath()).append(File.separatorChar).append(fileName).toString();
                movedFile = new File(movedFileName);
                this.moveFileTo(file, movedFile);
            } catch (Exception e) {
                logger.warn("Cannot move file!", e);
            }
            return movedFile;
        }
        
        /*
         * Move the source file to the destination file
         * 
         * @param source - source file to be moved
         * @param dest   - destination file
         */
        private void moveFileTo(File source, File dest) {
            try {
                // renameTo can fail, for example across file systems. The content is then copied
                // in 4096-byte blocks, replacing any existing destination, and the source is
                // deleted only after the copy finished.
                boolean renamed = source.renameTo(dest);
                // Fall back to copy and delete if renaming fails.
                if (!renamed) {
                    FileInputStream fis = new FileInputStream(source);
                    try {
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        FileOutputStream fos = new FileOutputStream(dest);
                        try {
                            BufferedOutputStream bos = new BufferedOutputStream(fos);
                            byte[] bytes = new byte[4096];
                            int readLen = bis.read(bytes, 0, 4096);
                            while (-1 != readLen) {
                                bos.write(bytes, 0, readLen);
                                readLen = bis.read(bytes, 0, 4096);
                            }
                            bos.close();
                        } finally {
                            fos.close();
                        }
                        bis.close();
                    } finally {
                        fis.close();
                    }
                    // Delete the original file here after the source file is copied successfully.
                    if (!source.delete()) {
                        // Warn if the source file deletion is unsuccessful.
                        logger.warn("Cannot delete file: " + source);
                    }
                }
            } catch (Exception e) {
                logger.warn("Cannot move file: " + source + " --> " + dest);
            }
        }
    }

}
