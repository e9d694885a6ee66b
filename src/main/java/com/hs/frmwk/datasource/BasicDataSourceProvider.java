/*
 * Lazily builds one commons-dbcp BasicDataSource from the driver class, URL, user name and
 * password set through the setters, and hands that same instance out for every request, whatever
 * name is asked for. The lifecycle methods are empty, so the setters must be called before the
 * first getDefaultDataSource call; values set after that only change the fields, not the stored
 * data source.
 */
package com.hs.frmwk.datasource;

import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.dbcp.BasicDataSource;

public class BasicDataSourceProvider extends AbstractLogEnabled implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {

	/**
	 * Stays null until the first getDefaultDataSource call builds it, and is then returned
	 * unchanged by every later call.
	 */
	private DataSource dataSource = null;

	/**
	 * Read only once, at the first build; changing them afterwards has no effect on the data
	 * source already handed out.
	 */
	private String driverClass = null;
	private String url = null;
	private String userName = null;
	private String password = null;

	public BasicDataSourceProvider() {
	}

	public void configure(Configuration configuration) throws ConfigurationException {
	}

	public void initialize() throws Exception {
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public void service(ServiceManager manager) throws ServiceException {
	}

	/**
	 * The first call creates a new BasicDataSource and stores it; later calls return the stored one.
	 * If building it throws, the error is only printed and null is returned.
	 */
	public synchronized DataSource getDefaultDataSource() {
		if (dataSource != null) {
			return dataSource;
		}
		try {
			BasicDataSource bds = new BasicDataSource();
			bds.setDriverClassName(driverClass);
			bds.setUrl(url);
			bds.setUsername(userName);
			bds.setPassword(password);
			dataSource = bds;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataSource;
	}

	/**
	 * The name is ignored, so any name maps to the single default data source.
	 */
	public DataSource getDataSource(String name) {
		return getDefaultDataSource();
	}

	public void setDriverClassName(String driverClass) {
		this.driverClass = driverClass;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
