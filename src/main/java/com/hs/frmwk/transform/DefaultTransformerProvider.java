/*
 * Builds named Transformer instances from an Avalon configuration and hands them out by name, with
 * one of them as the default. configure loads each child element's class, sets bean properties
 * from that element's children and, when a JNDI name is given, binds the instance in the naming
 * context. The provider binds itself under its configured name and, in initialize, under the
 * TransformerProvider interface name. getTransformer and getDefaultTransformer only read the map
 * that configure fills.
 */
package com.hs.frmwk.transform;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.util.HashMap;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class DefaultTransformerProvider extends AbstractAvalonComponent
		implements TransformerProvider, Configurable, Startable,
		Initializable, Serviceable {
	static Logger logger = Logger.getLogger(DefaultTransformerProvider.class);
	
	private HashMap transformers = null;
	private String defaultTransformerName = null;
	
	/**
	 * 配置自身
	 */
	public void configure(Configuration defConfiguration)
			throws ConfigurationException {
		Configuration configuration = null;
		
		// A non-empty "extern" attribute, after property substitution, names an external
		// configuration that is looked up by that id and this element's name; if none is found,
		// the given element is used.
		String systemId = StringUtils.replaceByProperties(
				defConfiguration.getAttribute("extern", ""));
		if (!"".equals(systemId)) {
			configuration = ConfigurationRepository
					.getConfiguration(systemId, defConfiguration.getName());
		}
		
		if (null == configuration) {
			configuration = defConfiguration;
		}
		
		// getAttribute without a default throws ConfigurationException when the attribute is
		// missing, so "default" and "resource" are required here, though "resource" may be empty
		// to skip binding.
		defaultTransformerName = configuration.getAttribute("default");
		
		String providerResourceName = configuration.getAttribute("resource");
		
		transformers = new HashMap();
		
		Configuration[] transformerConfs = configuration.getChildren();
		int transformerCount = (null == transformerConfs) ? 0 : transformerConfs.length;
		
		InitialContext context = null;
		try {
			// If no naming context can be created, context stays null and all JNDI binding is
			// skipped, while transformers are still built and stored.
			context = new InitialContext();
		} catch (Exception e) {
			logger.warn("Cannot initialize naming context!", e);
		}
		
		for (int i = 0; i < transformerCount; i++) {
			Configuration transformerConf = transformerConfs[i];

			String name = transformerConf.getAttribute("name");
			String resource = transformerConf.getAttribute("resource");
			// These reads are outside the try, so a transformer element missing "name", "resource"
			// or "class" aborts configure instead of being skipped.
			String className = transformerConf.getAttribute("class");

			try {
				Class clazz = this.getClass().getClassLoader().loadClass(className);
				Transformer transformer = (Transformer) clazz.newInstance();

				HashMap propMap = new HashMap();

				Configuration[] childConfs = transformerConf.getChildren();
				int childCount = (null == childConfs) ? 0 : childConfs.length;
				// Each child element becomes a property named after the element, holding its text
				// after property substitution, or an empty string when it has none; for example,
				// <xslSystemId>a.xsl</xslSystemId> makes BeanUtils.populate call
				// setXslSystemId("a.xsl").
				for (int j = 0; j < childCount; j++) {
					String propName = childConfs[j].getName();
					String propValue = StringUtils
							.replaceByProperties(childConfs[j].getValue(""));
					propMap.put(propName, propValue);
				}

				BeanUtils.populate(transformer, propMap);

				// A later transformer with the same name replaces the earlier one.
				transformers.put(name, transformer);

				if ((null != resource) && (!"".equals(resource)) && (null != context)) {
					context.rebind(resource, transformer);
				}
			} catch (Exception e) {
				// A failure while loading, creating or populating one transformer is logged, and
				// the loop goes on to the next.
				logger.error("Cannnot instantiate transformer!", e);
			}
		}
		
		if ((null != providerResourceName) && (!"".equals(providerResourceName)) && (null != context)) {
			try {
				context.rebind(providerResourceName, this);
			} catch (Exception e) {
				logger.warn("Cannot bind transformer provider to naming context!", e);
			}
		}

	}
	/**
	 * 初始化变量，在配置完之后调用，注册到JNDI
	 */
	public void initialize() throws Exception {
		try {
			InitialContext context = new InitialContext();
			// Bound under the interface's class name; any failure, including a missing naming
			// context, is only logged.
			context.rebind(TransformerProvider.class.getName(), this);
		} catch (Exception e) {
			logger.warn("Cannot bind " + TransformerProvider.class.getName() + "!", e);
		}
	}
	
	/**
	 * 启动时调用
	 */
	public void start() throws Exception {
	}
	
	/**
	 * 停止时调用
	 */
	public void stop() throws Exception {
	}
	
	/**
	 * 用于取得其它的服务
	 */
	public void service(ServiceManager manager) throws ServiceException {
	}
	
	/**
	 * 取得默认转换器
	 */
	public Transformer getDefaultTransformer() {
		return getTransformer(defaultTransformerName);
	}
	
	/**
	 * 根据名称取得转换器
	 */
	public Transformer getTransformer(String name) {
		// Returns null for a null name, before configure has run, or for a name that was not
		// configured.
		if (null == name) {
			return null;
		}
		
		if (null == transformers) {
			return null;
		}
		
		return (Transformer) transformers.get(name);
	}

}
