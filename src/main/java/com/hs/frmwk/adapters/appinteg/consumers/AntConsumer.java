package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.util.StringUtils;

import java.io.File;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.input.DefaultInputHandler;
import org.apache.tools.ant.listener.Log4jListener;

public class AntConsumer implements Consumer {

	static Logger logger = Logger.getLogger(AntConsumer.class);

	private String buildFilePath = null;
	private File buildFile = null;
	private Project project = null;
	private String stuffsPropertyName = "stuffs";
	private int messageLevel = Project.MSG_INFO;
	
	public void setBuildFile(String buildFilePath) {
		this.buildFilePath = StringUtils.replaceByProperties(buildFilePath);
		this.buildFile = new File(this.buildFilePath);
	}

	public String getBuildFile() {
		return buildFilePath;
	}
	
	public void setStuffsPropertyName(String propertyName) {
		this.stuffsPropertyName = propertyName;
	}
	
	public String getStuffsPropertyName() {
		return stuffsPropertyName;
	}

	public void setMessageLevel(int messageLevel) {
		this.messageLevel = messageLevel;
	}
	
	public int getMessageLevel() {
		return messageLevel;
	}

	/**
	 * Creates one Ant project per consumer, reused by every consume call, with build output routed
	 * to log4j.
	 */
	public void initialize() {
		Log4jListener listener = new Log4jListener();
		DefaultInputHandler inputHandler = new DefaultInputHandler();

		project = new Project();
		project.setCoreLoader(null);
		project.addBuildListener(listener);
		project.setInputHandler(inputHandler);
		project.init();
	}

	public int consume(ConsumeContext context, Object stuffs) throws AppIntegrationException {
		int sc = 0;

		// Covers a consume call made before initialize.
		if (null == project) {
			initialize();
		}

		logger.info("Consuming: " + stuffs);

		try {
			// The existing targets are cleared so the build file can be parsed again into the same
			// project on every call.
			project.getTargets().clear();
			
			// Configure the project again, so that it can be executed again
			ProjectHelper.configureProject(project, buildFile);

			// Pass the stuffs to the project as a property
			project.setProperty(stuffsPropertyName, (String)stuffs);

			// Execute default target of the project
			project.executeTarget(project.getDefaultTarget());
		} catch(Exception e) {
			// Any failure, including parse errors or a missing build file, returns 3.
			sc = 3;
			logger.warn("Failed to execute " + buildFile, e);
		}

		return sc;
	}

}
