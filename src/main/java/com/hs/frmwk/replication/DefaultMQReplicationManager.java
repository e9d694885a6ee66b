/*
 * Builds one queue-to-queue replication job per child of the replications element and runs them
 * all on one background thread at a fixed interval. The Avalon container calls service first,
 * which takes a fresh BeanShell interpreter from the SHELL service. configure then gives every job
 * that same interpreter, plus source and target QueueSource objects looked up by JNDI name. start
 * hands the job array and interval to an MQMainThread, and stop interrupts it.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.shell.Shell;

import javax.naming.InitialContext;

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
 * The default message queue replication manager. It is responsible
 * for replicating messages from one message queue to another.
 * 
 * This one uses JNDI to look up the queue sources for the from and the to side.
 */
public class DefaultMQReplicationManager extends AbstractAvalonComponent 
	implements MQReplicationManager, Configurable, Startable, Initializable, Serviceable {

	static Logger logger = Logger.getLogger(DefaultMQReplicationManager.class);

	private MQMainThread mainThread = null;
	private MQReplicationJob[] repJobs = null;

	/**
	 * Milliseconds the main thread waits between passes. configure overwrites it and falls back to
	 * the same 50000 (50 seconds) when the attribute is absent.
	 */
	private long interval = 50000;
	
	/**
	 * Set by service, which the Avalon lifecycle calls before configure, so configure can pass it
	 * to each job; all jobs share this one interpreter.
	 */
	private Interpreter interpreter = null;

	/**
	 * Configuration file example:
	 * <p>
	 * {@code 
	 *  <replications interval="xxx">
	 *   <replication>
	 *    <from queueResource="" />
	 *    <to queueResource="" />
	 *    <pre-shell></pre-shell>
	 *    <post-shell></post-shell>
	 *   </replication>
	 *  </replications>
	 * }
	 * </p>
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	public void configure(Configuration configuration) throws ConfigurationException {
		this.interval = configuration.getChild("replications").getAttributeAsLong("interval", 50000);
		// getChildren returns every child element whatever its name, so each child of replications
		// becomes a job, and an absent replications element yields no jobs.
		Configuration[] repConfs = configuration.getChild("replications").getChildren();
		if(null==repConfs) repConfs = new Configuration[0];
		
		InitialContext context = null;
		// A failure here is only logged; each later lookup on the null context then throws, is
		// caught and logged, and leaves that side of the job unset.
		try {
			context = new InitialContext();
		} catch(Exception e) {
			logger.error("Cannot create initial context!", e);
		}

		repJobs = new MQReplicationJob[repConfs.length];
		for(int i=0;i<repConfs.length;i++) {
			Configuration rc = repConfs[i];

			MQReplicationJob rt = new MQReplicationJob();
			
			String fromQueueResource = rc.getChild("from").getAttribute("queueResource", "");
			String toQueueResource = rc.getChild("to").getAttribute("queueResource", "");
			// The two sides are looked up in separate try blocks, so a failing source lookup does
			// not stop the target lookup.
			try {
				QueueSource fromQueueSource = (QueueSource)context.lookup(fromQueueResource);
				rt.setFromQueueSource(fromQueueSource);
			} catch(Exception e) {
				logger.error("Cannot lookup queue source!", e);
			}
			try {
				QueueSource toQueueSource = (QueueSource)context.lookup(toQueueResource);
				rt.setToQueueSource(toQueueSource);
			} catch(Exception e) {
				logger.error("Cannot lookup queue source!", e);
			}

			// getValue(null) yields null when the element has no value, and the job then keeps no
			// pre-condition.
			String temp = rc.getChild("pre-shell").getValue(null);
			if(null != temp) rt.setPreConditionSource(temp);

			temp = rc.getChild("post-shell").getValue(null);
			if(null != temp) rt.setPostConditionSource(temp);

			rt.setInterpreter(interpreter);

			repJobs[i] = rt;
		}
	}

	/**
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	public void initialize() throws Exception {
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {
		//- Start main thread
		this.mainThread = new MQMainThread();
		// The thread reads the job array once when it begins running, so the set of jobs is fixed
		// from start on.
		this.mainThread.setReplicationJobs(repJobs);
		this.mainThread.setInterval(this.interval);
		this.mainThread.start();
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
		//- Stop main thread
		if(null != this.mainThread) {
			// Interrupting ends the thread's wait and so its loop; a pass already running finishes
			// its jobs first, and the next wait then ends the loop.
			this.mainThread.interrupt();
			this.mainThread = null;
		}
	}

	public void service(ServiceManager manager) throws ServiceException {
		// The SHELL service must be a Shell, or the cast throws ClassCastException.
		Shell shell = (Shell)manager.lookup("SHELL");
		this.interpreter = shell.getNewInterpreter();
	}
	
}
