/*
 * Builds one replication job per child of the replications element, from server, port, directory
 * and local-mode settings for a source and a target, and runs all jobs on one background
 * MainThread at a fixed interval. Avalon calls service first, which obtains a fresh BeanShell
 * interpreter from the SHELL service. It then calls configure, which passes that interpreter to
 * every job, then initialize, which binds the manager in JNDI, and finally start. stop interrupts
 * the thread.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.shell.Shell;
import com.hs.frmwk.util.StringUtils;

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

public class DefaultReplicationManager extends AbstractAvalonComponent 
	implements ReplicationManager, Configurable, Startable, Initializable, Serviceable {

	static Logger logger = Logger.getLogger(DefaultReplicationManager.class);

	private MainThread mainThread = null;
	private ReplicationJob[] repJobs = null;

	/**
	 * Milliseconds between passes of the main thread; configure replaces it, with 50000 (50
	 * seconds) when the attribute is missing.
	 */
	private long interval = 50000;

	private Interpreter interpreter = null;

	/**
	 * Configuration file example:
	 * <p>
	 * {@code 
	 *  <replications interval="xxx">
	 *   <replication name="xxx"
	 *    workDir="">
	 *    <from server="" dir="" local="false" port="" />
	 *    <to server="" dir="" local="false" port="" />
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
		// getChildren returns all child elements regardless of name, so each child of replications
		// becomes a job; with no replications element the job array is empty.
		Configuration[] repConfs = configuration.getChild("replications").getChildren();
		if(null==repConfs) repConfs = new Configuration[0];

		repJobs = new ReplicationJob[repConfs.length];
		for(int i=0;i<repConfs.length;i++) {
			Configuration rc = repConfs[i];

			ReplicationJob rt = new ReplicationJob();
			// getAttribute without a default throws ConfigurationException when the attribute is
			// missing. So name, workDir, and the server, port and dir of both sides are required
			// on every replication, and one missing value fails the whole configure.
			rt.setReplicationName(rc.getAttribute("name"));
			// workDir passes through StringUtils.replaceByProperties before it is stored.
			rt.setWorkDir(StringUtils.replaceByProperties(rc.getAttribute("workDir")));

			rt.setSourceServer(rc.getChild("from").getAttribute("server"));
			// getAttributeAsInteger also throws ConfigurationException when port is missing or not
			// an integer; only local has a default, false.
			rt.setSourcePort(rc.getChild("from").getAttributeAsInteger("port"));
			rt.setSourceDir(rc.getChild("from").getAttribute("dir"));
			rt.setSourceLocalMode(rc.getChild("from").getAttributeAsBoolean("local", false));

			rt.setTargetServer(rc.getChild("to").getAttribute("server"));
			rt.setTargetPort(rc.getChild("to").getAttributeAsInteger("port"));
			rt.setTargetDir(rc.getChild("to").getAttribute("dir"));
			rt.setTargetLocalMode(rc.getChild("to").getAttributeAsBoolean("local", false));

			// With no pre-shell or post-shell value, getValue(null) gives null and the job keeps
			// no script for that step.
			String temp = rc.getChild("pre-shell").getValue(null);
			if(null != temp) rt.setPreConditionSource(temp);

			temp = rc.getChild("post-shell").getValue(null);
			if(null != temp) rt.setPostConditionSource(temp);

			// Because service runs before configure in the Avalon lifecycle, the interpreter is
			// already set here; every job gets the same instance.
			rt.setInterpreter(interpreter);

			repJobs[i] = rt;
		}
	}

	/**
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	public void initialize() throws Exception {
		try {
			InitialContext context = new InitialContext();
			// Publishes this manager in JNDI under the interface's fully qualified name, and
			// rebind replaces any earlier binding. Any failure is logged, and startup continues
			// without the entry.
			context.rebind(ReplicationManager.class.getName(), this);
		} catch(java.lang.Exception e) {
			logger.warn("Cannot bind " + ReplicationManager.class.getName() + "!", e);
		}
	}

	/**
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {
		//- Start main thread
		this.mainThread = new MainThread();
		// The thread takes the job array as it stands now and reads its length once, so jobs are
		// fixed after start.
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
			// The interrupt ends the thread's wait; a pass already running completes, and the
			// following wait then stops the loop.
			this.mainThread.interrupt();
			this.mainThread = null;
		}
	}

	public void service(ServiceManager manager) throws ServiceException {
		Shell shell = (Shell)manager.lookup("SHELL");
		this.interpreter = shell.getNewInterpreter();
	}

}
