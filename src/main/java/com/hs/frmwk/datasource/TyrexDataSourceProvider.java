/*
 * Builds one Tyrex EnabledDataSource from the "data-source" child of its configuration and hands
 * it out for every lookup, whatever name is asked for. configure reads and stores the settings;
 * initialize creates the data source, binds it in JNDI under the "resource" attribute when that is
 * not empty, and binds the provider itself under the DataSourceProvider interface name. configure
 * must therefore run before initialize, and the getters return null until initialize has built the
 * source. Of the settings read, only the driver class, driver name, user and password are passed
 * to the data source.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

import tyrex.resource.jdbc.xa.EnabledDataSource;

public class TyrexDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable  {

	static Logger logger = Logger.getLogger(TyrexDataSourceProvider.class);

	/**
	 * These initial values apply only until configure runs, because configure overwrites every one
	 * of these settings.
	 */
	private String driverClass = "";
	private String driverName = "";
	private String user = "";
	private String password = "";
	private int maxActive = 10;
	private int maxIdle = 10;
	private long minEvictableIdleTimeMillis = 10 * 60 * 1000;
	private long maxWait = 10 * 1000;
	private boolean testOnBorrow = false;
	private boolean testOnReturn = false;
	private boolean testWhileIdle = false;
	private String validationQuery = null;
	private boolean readOnly = false;
	private boolean autoCommit = true;
	private String resourceName = "";

	private DataSource dataSource = null;

	public TyrexDataSourceProvider() {
	}

	public void configure(Configuration configuration) throws ConfigurationException {
		logger.info("Configuring TyrexDataSourceProvider...");
		// A missing "data-source" child yields an empty configuration, and
		// getAttribute("resource") then throws, so the attribute is required even though an empty
		// value skips binding.
		Configuration srcConf = configuration.getChild("data-source");
		resourceName = srcConf.getAttribute("resource");
		driverClass = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
		driverName = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
		user = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
		password = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));
		// Unlike the DBCP provider, these reads have no defaults: a missing or non-numeric element
		// throws ConfigurationException and ends configure.
		maxActive = srcConf.getChild("maxActive").getValueAsInteger();
		maxIdle = srcConf.getChild("maxIdle").getValueAsInteger();
		minEvictableIdleTimeMillis = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong();
		maxWait = srcConf.getChild("maxWait").getValueAsLong();
		testOnBorrow = srcConf.getChild("testOnBorrow").getValueAsBoolean();
		testOnReturn = srcConf.getChild("testOnReturn").getValueAsBoolean();
		testWhileIdle = srcConf.getChild("testWhileIdle").getValueAsBoolean();
		validationQuery = srcConf.getChild("validationQuery").getValue("");
		if ("".equals(validationQuery)) {
			validationQuery = null;
		}
		readOnly = srcConf.getChild("readOnly").getValueAsBoolean();
		autoCommit = srcConf.getChild("autoCommit").getValueAsBoolean();
	}

	/**
	 * Every error is caught and logged; if it happens before the assignment below, dataSource
	 * stays null and lookups return null.
	 */
	public void initialize() throws Exception {
		try {
			EnabledDataSource ds = new EnabledDataSource();
			ds.setDriverClassName(driverClass);
			ds.setDriverName(driverName);
			ds.setUser(user);
			ds.setPassword(password);
			dataSource = ds;
			
			// An empty resource name skips JNDI binding; creating the context or binding may fail,
			// and either failure is only logged.
			if (!"".equals(resourceName)) {
				InitialContext ctx = null;
				try {
					ctx = new InitialContext();
				} catch (Exception ne) {
					logger.warn("Cannot create InitialContext!", ne);
				}
				if (null != ctx) {
					try {
						ctx.rebind(resourceName, dataSource);
					} catch (Exception ne) {
						logger.warn("Cannot bind data source!", ne);
					}
				}
			}
			
			
			// Binds this provider under the interface name. Any failure is only logged.
			try {
				InitialContext context = new InitialContext();
				context.rebind(DataSourceProvider.class.getName(), this);
			} catch (Exception e) {
				logger.warn("Cannot bind " + DataSourceProvider.class.getName() + "!", e);
			}
		} catch (Exception e) {
			logger.fatal("Error during creating a data source!", e);
		}
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public void service(ServiceManager manager) throws ServiceException {
	}

	public DataSource getDefaultDataSource() {
		return dataSource;
	}

	public DataSource getDataSource(String name) {
		// The name is ignored; every name maps to the single data source.
		return getDefaultDataSource();
	}
}
