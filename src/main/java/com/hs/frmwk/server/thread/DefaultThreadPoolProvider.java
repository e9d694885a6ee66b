/*
 * Builds named ThreadPool instances from child configuration elements, stores them in a map keyed
 * by each child's name, and can also bind them in JNDI. configure must run before initialize and
 * the lookups, because it fills the map. initialize then calls initialize on each pool that
 * implements Initializable, and getPool and getDefaultPool read from the map.
 */
package com.hs.frmwk.server.thread;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class DefaultThreadPoolProvider extends AbstractAvalonComponent
		implements ThreadPoolProvider, Configurable, Initializable {
	static Logger logger = Logger.getLogger(DefaultThreadPoolProvider.class);

	private Map threadPoolMap = null;
	private String defaultPoolName = "main";

	public void setThreadPoolMap(Map poolMap) {
		threadPoolMap = poolMap;
	}

	public Map getThreadPoolMap() {
		return threadPoolMap;
	}

	public void setDefaultPoolName(String pName) {
		defaultPoolName = pName;
	}

	public String getDefaultPoolName() {
		return defaultPoolName;
	}

	public void configure(Configuration defConfiguration)
			throws ConfigurationException {
		if (null == threadPoolMap) {
			threadPoolMap = new HashMap();
		}

		Configuration configuration = null;

		String systemId = StringUtils.replaceByProperties(defConfiguration
				.getAttribute("extern", ""));

		// A non-empty extern attribute makes ConfigurationRepository supply the settings under
		// this element's name; if it returns null, the inline configuration is used.
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId,
					defConfiguration.getName());
		}

		if (null == configuration) {
			configuration = defConfiguration;
		}

		// The default attribute has no fallback here, so Avalon's getAttribute throws
		// ConfigurationException when it is absent.
		defaultPoolName = configuration.getAttribute("default");

		Configuration[] threadPoolConfs = configuration.getChildren();

		int threadPoolCount = threadPoolConfs.length;

		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InitialContext context = null;

		try {
			context = new InitialContext();
		} catch (Exception ex) {
			logger.warn("Cannot get initial context: " + ex.getMessage());
		}

		for (int i = 0; i < threadPoolCount; i++) {
			Configuration threadPoolConf = threadPoolConfs[i];
			String className = threadPoolConf.getAttribute("class", "");
			String name = threadPoolConf.getAttribute("name");
			String resourceName = threadPoolConf.getAttribute("resource", "");
			ThreadPool tp = null;
			Class tpClazz = null;

			// Any failure to load, instantiate or cast the named class is dropped, and the pool
			// falls back to DefaultThreadPool, just as it does when class is empty.
			if ((null != className) && !"".equals(className)) {
				try {
					tpClazz = cl.loadClass(className);
				} catch (Exception ex) {
				}
			}

			if (null != tpClazz) {
				try {
					tp = (ThreadPool) tpClazz.newInstance();
				} catch (Exception ex) {
				}
			}

			if (null == tp) {
				tp = new DefaultThreadPool();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Registering a ThreadPool: " + name);
				logger.debug("ThreadPool(" + name + "): " + tp);
			}

			if (tp instanceof Configurable) {
				((Configurable) tp).configure(threadPoolConf);
			}

			if (null != tp) {
				// A repeated name replaces the earlier pool in the map.
				threadPoolMap.put(name, tp);

				// Binding needs both a JNDI context, which may have failed to open above, and a
				// non-empty resource attribute; rebind replaces any object already bound under
				// that name.
				if ((null != context)
						&& ((null != resourceName) && (!"".equals(resourceName)))) {
					try {
						context.rebind(resourceName, tp);
					} catch (Exception ex) {
						logger.warn("Cannot bind thread pool: " + resourceName);
					}
				}
			}
		}
	}

	public void initialize() throws Exception {
		// The try surrounds the whole loop, so the first exception stops it and leaves later pools
		// uninitialized, and that exception is logged rather than thrown. A null map ends up here
		// too.
		try {
			Iterator it = threadPoolMap.keySet().iterator();
			String name;

			while (it.hasNext()) {
				name = (String) it.next();

				Object tpItem = threadPoolMap.get(name);

				if (tpItem instanceof Initializable) {
					((Initializable) tpItem).initialize();
				}
			}
		} catch (Exception ex) {
			logger.warn("Cannot initialize thread pools.", ex);
		}
	}

	public ThreadPool getDefaultPool() {
		return getPool(defaultPoolName);
	}

	public ThreadPool getPool(String name) {
		ThreadPool tp = null;

		// Gives null for a name not in the map, and also when the map is null, since that
		// exception is caught and logged.
		try {
			tp = (ThreadPool) threadPoolMap.get(name);
		} catch (Exception ex) {
			logger.error("Cannot get thread pool named " + name + ".", ex);
		}

		return tp;
	}
}
