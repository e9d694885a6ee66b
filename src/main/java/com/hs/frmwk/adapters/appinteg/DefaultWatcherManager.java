package com.hs.frmwk.adapters.appinteg;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

/**
 * Builds watchers and their consumers from configuration, binds itself in JNDI, and starts and
 * stops all watchers in list order.
 */
public class DefaultWatcherManager extends AbstractAvalonComponent implements WatcherManager, Configurable, Initializable, Startable {

	static Logger logger = Logger.getLogger(DefaultWatcherManager.class);

	private List watchers = null;
	
	public void configure(Configuration defConfiguration) throws ConfigurationException {
		
		boolean externUsed = false;
		Configuration configuration = null;
		
		// Read extern configuration
        String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));

		// An empty or absent "extern" attribute skips the repository. If the repository returns
		// null, the inline configuration is used instead.
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
			externUsed = (null != configuration);
		}	
		if (null == configuration) {
			configuration = defConfiguration;
		}

		// Use context class loader as the default class loader
		ClassLoader cl = Thread.currentThread().getContextClassLoader();

		watchers = new ArrayList();

		// Read connector(watcher) configurations
		Configuration watchersConf = configuration.getChild("watchers");
		Configuration[] watcherConfs = watchersConf.getChildren("watcher");
		
		// Only when an extern configuration was found are the inline watchers appended after the
		// extern ones; e.g. 2 extern and 1 inline give 3, with the inline one last.
		if (externUsed) {
			try {
				Configuration[] inlineWatcherConfs = defConfiguration.getChild("watchers").getChildren("watcher");
				if (inlineWatcherConfs.length > 0) {
					Configuration[] tempWatcherConfs = new Configuration[watcherConfs.length + inlineWatcherConfs.length];
					System.arraycopy(watcherConfs, 0, tempWatcherConfs, 0, watcherConfs.length);
					System.arraycopy(inlineWatcherConfs, 0, tempWatcherConfs, watcherConfs.length, inlineWatcherConfs.length);
					watcherConfs = tempWatcherConfs;
				}
			} catch(Exception e) {
			}
		}

		// Iterate over each watcher
		int watcherCount = watcherConfs.length;

		// i counts configuration positions, including skipped entries, so default names follow
		// position: the third entry is named WATCHER2 even if the first failed to load.
		for (int i=0; i != watcherCount; i++) {
			// Instantiate the watchers
			String watcherClassName = watcherConfs[i].getAttribute("class");
			Watcher watcher = null;
			try {
				Class watcherClass = cl.loadClass(watcherClassName);
				watcher = (Watcher)watcherClass.newInstance();
			} catch(Exception e) {
				logger.fatal("Cannot load class: " + watcherClassName, e);
				// A watcher that cannot be loaded or instantiated is dropped, and the remaining
				// watchers still load.
				continue;
			}
			
			// Collect watcher attributes
			String[] watcherAttrNames = watcherConfs[i].getAttributeNames();
			HashMap watcherPropMap = new HashMap();
			int watcherAttrCount = watcherAttrNames.length;
	
			for (int j=0; j != watcherAttrCount; j++) {
				// "class" only selects the implementation and is kept out of the bean properties.
				if (!"class".equals(watcherAttrNames[j])) {
					watcherPropMap.put(watcherAttrNames[j], watcherConfs[i].getAttribute(watcherAttrNames[j]));
				}
			}
			
			// Name of this watcher
			if (!watcherPropMap.containsKey("name")) {
				watcherPropMap.put("name", "WATCHER" + i);
			}
			
			// Populate watcher beans
			try {
				// If population fails, the watcher keeps its defaults and is still added.
				BeanUtils.populate(watcher, watcherPropMap);
			} catch(Exception e) {
				logger.warn("Cannot populate watcher bean!", e);
			}
			
			// Read component (consumer) configurations
			Configuration consumersConf = watcherConfs[i].getChild("consumers", false);
			
			// Without a consumers element, setConsumers is never called on this watcher.
			if (null != consumersConf) {
				Configuration[] consumerConfs = consumersConf.getChildren("consumer");
				int consumerCount = consumerConfs.length;
				List consumers = new ArrayList();
				// Iterate over each consumer
				for (int j=0; j != consumerCount; j++) {
					// Instantiate the consumers
					String consumerClassName = consumerConfs[j].getAttribute("class");
					Consumer consumer = null;
					try {
						Class consumerClass = cl.loadClass(consumerClassName);
						consumer = (Consumer)consumerClass.newInstance();
					} catch(Exception e) {
						logger.fatal("Cannot load class: " + consumerClassName, e);
						continue;
					}
					
					// Collect consumer attributes
					String[] consumerAttrNames = consumerConfs[j].getAttributeNames();
					int consumerAttrCount = consumerAttrNames.length;
					HashMap consumerPropMap = new HashMap();
			
					for (int k=0; k != consumerAttrCount; k++) {
						if (!"class".equals(consumerAttrNames[k])) {
							consumerPropMap.put(consumerAttrNames[k], consumerConfs[j].getAttribute(consumerAttrNames[k]));
						}
					}
					
					// Populate consumer beans
					try {
						BeanUtils.populate(consumer, consumerPropMap);
					} catch(Exception e) {
						logger.warn("Cannot populate consumer bean!", e);
					}
							
					// Runs after population, so the consumer already has its configured
					// properties.
					consumer.initialize();
	
					// Save the consumer
					consumers.add(consumer);
				}
				
				// Consumers keep configuration order; consumers that failed to load are left out.
				watcher.setConsumers(consumers);
			}
				
			// Save watcher
			watchers.add(watcher);
		}

	}
	
	/**
	 * Binds under the WatcherManager interface name. Any binding failure is ignored, so startup
	 * continues without JNDI.
	 */
	public void initialize() throws Exception {
		try {
			InitialContext context = new InitialContext();
			context.rebind(WatcherManager.class.getName(), this);
		} catch(Exception e) {
			logger.warn("Cannot bind " + WatcherManager.class.getName() + "!", e);
		}
	}
		
	/**
	 * Needs configure or setWatchers first; before that, watchers is null.
	 */
	public void start() throws Exception {
		Watcher watcher;
		for (Iterator it=watchers.iterator(); it.hasNext(); ) {
			watcher = (Watcher)it.next();
			watcher.start();
		}
	}
	
	public void stop() throws Exception {
		Watcher watcher;
		for (Iterator it=watchers.iterator(); it.hasNext(); ) {
			watcher = (Watcher)it.next();
			watcher.stop();
		}
	}
	
	public void setWatchers(List watchers) {
		this.watchers = watchers;
	}

	public List getWatchers() {
		return watchers;
	}

}
