/*
 * Reads an Avalon configuration, builds one DBCP pooled data source for each child element, and
 * keeps each source and its pool in two maps under the child's name. configure must run first and
 * does all the work; initialize then binds the provider itself in JNDI, the getters read only
 * dataSourceMap, and stop clears and closes every pool. A child whose driver cannot be registered
 * is logged and skipped, so a lookup of its name returns null. The "default" attribute chooses
 * which named source getDefaultDataSource returns.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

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
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DbcpDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable  {

	static Logger logger = Logger.getLogger(DbcpDataSourceProvider.class);

	/**
	 * Keyed by each child's "name" attribute; a later child with the same name replaces the
	 * earlier entry here and in connectionPoolMap.
	 */
	private HashMap dataSourceMap = new HashMap();
	private HashMap connectionPoolMap = new HashMap();
	/**
	 * Taken from the "default" attribute and used only as a key into dataSourceMap.
	 */
	private String defaultDataSourceName = "";

	public DbcpDataSourceProvider() {
	}

	public void configure(Configuration defConfiguration) throws ConfigurationException {
		Configuration configuration = null;
		// The "extern" attribute, after property substitution, names a system id; if it is set,
		// the configuration with this element's name is fetched from ConfigurationRepository, and
		// if that yields null the given configuration is used instead.
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}
		if (null == configuration) {
			configuration = defConfiguration;
		}

		logger.info("Configuring DbcpDataSourceProvider...");
		// getAttribute without a default throws ConfigurationException when "default" is missing,
		// which ends configure before any pool is built.
		defaultDataSourceName = configuration.getAttribute("default");

		// Every child element counts as one data source definition, whatever its element name.
		Configuration[] dataSourceConfs = configuration.getChildren();
		int dataSourceCount = null == dataSourceConfs ? 0 : dataSourceConfs.length;

		for (int i = 0 ; i != dataSourceCount ; i++) {
			Configuration srcConf = dataSourceConfs[i];
			// A missing "name" throws out of the loop, so the children after it are not
			// configured.
			String name = srcConf.getAttribute("name");
			String resourceName = srcConf.getAttribute("resource", "");
			String driverClass = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
			String driverName = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
			String user = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
			String password = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));
			// Defaults: 10 active, 10 idle, 10 * 60 * 1000 = 600000 ms minimum idle time before
			// eviction, and 10 * 1000 = 10000 ms maximum wait.
			int maxActive = srcConf.getChild("maxActive").getValueAsInteger(10);
			int maxIdle = srcConf.getChild("maxIdle").getValueAsInteger(10);
			long minEvictableIdleTimeMillis = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong(10 * 60 * 1000);
			long maxWait = srcConf.getChild("maxWait").getValueAsLong(10 * 1000);
			boolean testOnBorrow = srcConf.getChild("testOnBorrow").getValueAsBoolean(false);
			boolean testOnReturn = srcConf.getChild("testOnReturn").getValueAsBoolean(false);
			boolean testWhileIdle = srcConf.getChild("testWhileIdle").getValueAsBoolean(false);
			String validationQuery = srcConf.getChild("validationQuery").getValue("");
			// An empty query becomes null, so the factory gets no query rather than an empty SQL
			// string.
			if ("".equals(validationQuery)) {
				validationQuery = null;
			}
			boolean readOnly = srcConf.getChild("readOnly").getValueAsBoolean(false);
			boolean autoCommit = srcConf.getChild("autoCommit").getValueAsBoolean(true);
			// Options: fail, grow, block
			String exhaustedAction = srcConf.getChild("exhaustedAction").getValue("grow");
			// Any other value keeps grow; the comparisons are case-sensitive, so "Block" also
			// means grow.
			byte exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_GROW;
			if ("fail".equals(exhaustedAction)) {
				exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
			} else if ("block".equals(exhaustedAction)) {
				exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
			}

			String connectMaxIdleParam = srcConf.getChild("connectMaxIdle").getValue(null);
			// Warm-up is on unless the value is exactly "false"; a missing element gives null,
			// which also counts as on.
			boolean connectMaxIdle = !"false".equals(connectMaxIdleParam);

			//auto reg
			try {
				// The driver is loaded through the thread's context class loader and an instance
				// is registered with DriverManager, which DriverManagerConnectionFactory later
				// asks for connections.
				if (null != driverClass && !"".equals(driverClass)) {
					ClassLoader cl = Thread.currentThread().getContextClassLoader();
					Class driverClazz = cl.loadClass(driverClass);
					DriverManager.registerDriver((Driver) driverClazz.newInstance());
				}
			} catch (Exception e) {
				logger.fatal("Cannot register jdbc driver! " + driverClass, e);
				// Skips this child entirely: no pool is built and nothing is put in either map.
				continue;
			}

			try {
				GenericObjectPool connectionPool = new GenericObjectPool(null);
				connectionPool.setMaxActive(maxActive);
				connectionPool.setMaxIdle(maxIdle);
				connectionPool.setMaxWait(maxWait);
				connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
				connectionPool.setTestOnBorrow(testOnBorrow);
				connectionPool.setTestOnReturn(testOnReturn);
				connectionPool.setTestWhileIdle(testWhileIdle);
				connectionPool.setWhenExhaustedAction(exhaustedActionOption);

				// driverName is the JDBC URL handed to DriverManager, together with the user and
				// password.
				ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(driverName, user, password);
				// the constructor registers itself as the pool's object factory
				@SuppressWarnings("unused")
				PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null, validationQuery, readOnly, autoCommit);
				PoolingDataSource source = new PoolingDataSource(connectionPool);

				// Optional JNDI binding under the "resource" attribute; a failure is only logged,
				// and the source is still put in the maps below.
				if (!"".equals(resourceName)) {
					InitialContext ctx = null;
					try {
						ctx = new InitialContext();
					} catch (Exception ne) {
						logger.warn("Cannot create InitialContext!", ne);
					}
					if (null != ctx) {
						try {
							ctx.rebind(resourceName, source);
						} catch (Exception ne) {
							logger.warn("Cannot bind data source!", ne);
						}
					}
				}
				
				dataSourceMap.put(name, source);
				connectionPoolMap.put(name, connectionPool);
				// Warm-up borrows up to maxIdle connections at once and then closes them all in
				// finally, which returns them to the pool as idle connections. For example, with
				// maxIdle 10, if the fourth borrow throws, j is 3, the log says 3 were
				// initialized, and those 3 are still returned.
				if (connectMaxIdle) {
					logger.info("Initializing default data connections for: " + name);
					if (maxIdle > 0) {
						Connection[] conns = new Connection[maxIdle];
						int j = 0;
						try {
							for (j = 0 ; j < maxIdle ; j++) {
								conns[j] = source.getConnection();
								logger.info("[" + j + "] Activated a data connection: " + conns[j]);
								if (logger.isDebugEnabled()) {
									logger.debug("isClosed? " + conns[j].isClosed());
								}
							}
						} catch (Exception cone) {
							logger.error("Initialized " + j + " connections, but failed next: " + cone.getMessage());
						} finally {
							// Walks the whole array; slots that were never filled are null and
							// skipped.
							for (int k = 0 ; k < maxIdle ; k++) {
								if (null != conns[k]) {
									// Close errors are swallowed so that the remaining connections
									// are still returned.
									try {conns[k].close();if (logger.isDebugEnabled()) logger.debug("isClosed? " + conns[k].isClosed());logger.info("[" + k + "] Deactivated a data connection:  " + conns[k]);} catch (Exception e) {}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Errors from building the pool are logged and the loop goes on with the next
				// child.
				logger.fatal("Cannot make pooling data source!", e);
			}
		}
	}

	/**
	 * Binds this provider in JNDI under the interface name. Any failure is only logged.
	 */
	public void initialize() throws Exception {
		try {
			InitialContext context = new InitialContext();
			context.rebind(DataSourceProvider.class.getName(), this);
		} catch (Exception e) {
			logger.warn("Cannot bind " + DataSourceProvider.class.getName() + "!", e);
		}
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
		// Each pool is cleared of idle connections and then closed; an error on one pool is
		// ignored, so the others are still closed. The data sources stay in dataSourceMap.
		Iterator it = connectionPoolMap.values().iterator();
		while (it.hasNext()) {
			try {
				GenericObjectPool pool = (GenericObjectPool) it.next();
				pool.clear();
				pool.close();
			} catch (Exception e) {}
		}
	}

	public void service(ServiceManager manager) throws ServiceException {
	}

	public DataSource getDefaultDataSource() {
		// Returns null when the default name matches no configured child.
		return getDataSource(defaultDataSourceName);
	}

	public DataSource getDataSource(String name) {
		// Returns null for a name that was never configured or was skipped.
		return (DataSource) dataSourceMap.get(name);
	}
}
