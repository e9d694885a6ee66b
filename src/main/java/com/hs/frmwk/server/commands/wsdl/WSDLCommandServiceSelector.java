/*
 * Builds a table that maps command IDs to reflective command services from a WSDL document.
 * configure reads the WSDL location, a direct-dispatcher flag and a dispatcher class-name pattern,
 * using an external configuration when one is named. initialize then reads the WSDL from a file or
 * a zip entry, parses it, and passes the root element to constructServiceMap. For each portType,
 * constructServiceMap loads the server class named by hrmi:server. For each operation, it turns
 * input parts into plain Java types and output parts into holder types, finds the public method
 * with that exact signature, and registers an HNetCommandService. selectService looks these
 * services up by ID, so it depends on initialize having built the map first.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.service.HNetCommandService;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.IOUtils;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class WSDLCommandServiceSelector extends AbstractAvalonComponent implements CommandServiceSelector, Initializable, Configurable {
    static Logger logger = Logger.getLogger(WSDLCommandServiceSelector.class);
    
    /**
     * Keys are Integer command IDs, so a later operation with the same ID replaces the earlier
     * one. The map is null until constructServiceMap or setServiceMap sets it, so selectService
     * cannot be used before then.
     */
    private Map serviceMap = null;
    /**
     * Optional map from server class name to an object that is given to each direct dispatcher
     * created for that class's operations.
     */
    private Map serviceProxyObjectMap;
    private String wsdlPath = null;
    private boolean useDirectDispatcher = false;
    /**
     * MessageFormat pattern for the dispatcher class name, in which {0} is replaced by the command
     * ID; for example, "x.Disp{0}" with ID 12 gives "x.Disp12".
     */
    private String directDispatcherClass = null;
    
    /**
     * Captured when the selector is created, and used for every later class lookup in this class,
     * whichever thread later calls initialize.
     */
    private ClassLoader cl = null;
    
    public WSDLCommandServiceSelector() {
        cl = Thread.currentThread().getContextClassLoader();
    }
    
    public void setServiceMap(Map serviceMap) {
        this.serviceMap = serviceMap;
    }
    
    public Map getServiceMap() {
        return serviceMap;
    }
    
    public void setServiceProxyObjectMap(Map serviceProxyObjectMap) {
        this.serviceProxyObjectMap = serviceProxyObjectMap;
    }
    
    public Map getServiceProxyObjectMap() {
        return this.serviceProxyObjectMap;
    }
    
    public void setWsdlPath(String wsdlPath) {
        this.wsdlPath = wsdlPath;
    }
    
    public String getWsdlPath() {
        return wsdlPath;
    }
    
    public void setUseDirectDispatcher(boolean useDirectDispatcher) {
        this.useDirectDispatcher = useDirectDispatcher;
    }
    
    public boolean getUseDirectDispatcher() {
        return useDirectDispatcher;
    }
    
    public void setDirectDispatcherClass(String directDispatcherClass) {
        this.directDispatcherClass = directDispatcherClass;
    }
    
    public String getDirectDispatcherClass() {
        return directDispatcherClass;
    }
    
    /* （非 Javadoc）
     * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
     */
    @Override
    public void configure(Configuration defConfiguration) throws ConfigurationException {
        Configuration configuration = null;
        // The "extern" attribute, after property placeholders are expanded, names an external
        // configuration. If it is empty or the lookup returns null, the inline configuration is
        // used.
        String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
        if (!"".equals(systemId)) {
            configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
        }
        
        if (null == configuration) {
            configuration = defConfiguration;
        }
        
        wsdlPath = StringUtils.replaceByProperties(configuration.getChild("wsdl").getValue());
        // Direct dispatch is off unless useDirectDispatcher is set, and the pattern defaults to an
        // empty string.
        this.useDirectDispatcher = configuration.getChild("useDirectDispatcher").getValueAsBoolean(false);
        this.directDispatcherClass = configuration.getChild("directDispatcherClass").getValue("");
    }
    
    @Override
    public void initialize() throws Exception {
        Element definitions = null;
        InputStream fis = null;
        BufferedInputStream bis = null;
        
        try {
            Parser parser = new ParserImpl();
            
            // "zipファイル!エントリ名" の形式ならzip内のエントリを読む
            String[] pathInfo = StringUtils.split(wsdlPath, "!");
            // A path with one segment is read as a plain file. With two or more, the first is the
            // zip file and the second is the entry name (for example "lib/app.zip!app.wsdl"); any
            // further segments are ignored.
            int pathInfoLen = (null == pathInfo) ? 0 : pathInfo.length;
            if (0 != pathInfoLen) {
                if (1 == pathInfoLen) {
                    File wsdlFile = new File(wsdlPath);
                    fis = new FileInputStream(wsdlFile);
                } else {
                    File zipFile = new File(pathInfo[0]);
                    fis = IOUtils.getZipEntryInputStream(zipFile, pathInfo[1], 1);
                }
            }
            bis = new BufferedInputStream(fis);
            parser.parse(bis);
            definitions = parser.getDocumentElement();
        } catch (Exception e) {
            // Parse and I/O errors are logged and rethrown, so a bad WSDL makes initialize fail
            // and no services are registered.
            logger.error("Error occurred during parsing WSDL!!", e);
            throw e;
        } finally {
            // Closing bis also closes fis. The second close and any errors from closing are
            // ignored.
            if (null != bis) {
                try {
                    bis.close();
                } catch (Exception e) {
                }
            }
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        
        // The service map is built only when parsing produced a root element.
        if (null != definitions) {
            if (logger.isInfoEnabled()) {
                logger.info("Configuring HNET Commands according to WSDL...");
            }
            constructServiceMap(definitions);
        }
    }
    
    /* （非 Javadoc）
     * @see com.hs.frmwk.server.commands.CommandServiceSelector#selectService
     */
    @Override
    public CommandService selectService(int commandId) {
        // Boxing the ID matches the Integer keys stored by constructServiceMap; an unknown ID
        // returns null.
        return (CommandService) serviceMap.get(new Integer(commandId));
    }
    
    /**
     * Public so that an already-parsed definitions element can be loaded; entries already in
     * serviceMap are kept and added to.
     */
    public void constructServiceMap(Element definitions) {
        if (null == serviceMap) {
            serviceMap = new HashMap();
        }
        
        Element[] portTypes = XPathUtil.selectElements(definitions, "portType");
        int portTypeCount = portTypes.length;
        
        MessageFormat directDispatcherClassFormat = null;
        if (this.useDirectDispatcher) {
            // The pattern is compiled once per call, and only when direct dispatch is enabled,
            // because it is used only in that branch.
            directDispatcherClassFormat = new MessageFormat(directDispatcherClass);
        }
        
        for (int i = 0; i != portTypeCount; i++) {
            Element portType = portTypes[i];
            String serverClassName = portType.getAttribute("hrmi:server");
            Class serverClass = null;
            try {
                serverClass = cl.loadClass(serverClassName);
            } catch (Exception e) {
                logger.warn("Cannot load class: " + serverClassName);
                if (logger.isDebugEnabled()) {
                    logger.debug("classloader: " + cl);
                }
                // If a portType's server class cannot be loaded, all of its operations are
                // skipped.
                continue;
            }
            
            Element[] ops = XPathUtil.selectElements(portType, "operation");
            int opCount = ops.length;
            
            for (int j = 0; j != opCount; j++) {
                Element op = ops[j];
                
                int commandId = op.getIntAttribute("hrmi:command");
                String methodName = op.getAttribute("name");
                
                Element input = op.getChild("input");
                Element[] inputParts = XPathUtil.selectElements(input, "part");
                // An operation with no parts in a section adds no arguments for that section.
                int inPartCount = (null == inputParts) ? 0 : inputParts.length;
                
                Element output = op.getChild("output");
                Element[] outputParts = XPathUtil.selectElements(output, "part");
                int outPartCount = (null == outputParts) ? 0 : outputParts.length;
                
                // Inputs fill indexes 0 to inPartCount-1, and outputs follow them. For example,
                // inputs xsd:integer and hrmi:string with hrmi:length 10, plus output xsd:long,
                // give types [int, StringBuffer, LongHolder], lengths [4, 10, 8], and an out
                // offset of 2.
                int totalPartCount = inPartCount + outPartCount;
                Class[] argTypes = new Class[totalPartCount];
                int[] argLengths = new int[totalPartCount];
                
                for (int k = 0; k != inPartCount; k++) {
                    Element part = inputParts[k];
                    
                    argTypes[k] = getInPartClassType(part);
                    argLengths[k] = getPartClassTypeLength(part);
                }
                for (int k = 0; k != outPartCount; k++) {
                    Element part = outputParts[k];
                    
                    argTypes[inPartCount + k] = getOutPartClassType(part);
                    argLengths[inPartCount + k] = getPartClassTypeLength(part);
                }
                
                Method method = null;
                try {
                    // getMethod finds only a public method, possibly inherited, whose parameter
                    // types match exactly. If none matches, the operation is skipped with a
                    // warning.
                    method = serverClass.getMethod(methodName, argTypes);
                } catch (Exception e) {
                    logger.warn("Cannot find method: " + serverClassName + "." + methodName, e);
                    continue;
                }
                
                // HNetCommandService loads the class again by name, this time through the context
                // class loader of the thread that calls constructServiceMap.
                CommandService service = new HNetCommandService(commandId, serverClassName, method);
                service.setArgTypes(argTypes);
                service.setArgTypeLengths(argLengths);
                service.setOutParamOffset(inPartCount);
                
                if (this.useDirectDispatcher) {
                    try {
                        Object[] fmtArgs = new Object[] {new Integer(commandId)};
                        // The class is created through its no-argument constructor and must
                        // implement Dispatcher. Any failure is logged, and the service is still
                        // registered without a direct dispatcher.
                        String directDispatcherClassName = directDispatcherClassFormat.format(fmtArgs);
                        Class directDispatcherClazz = cl.loadClass(directDispatcherClassName);
                        Dispatcher dispInst = (Dispatcher) directDispatcherClazz.newInstance();
                        
                        if (null != serviceProxyObjectMap) {
                            Object proxyObject = null;
                            try {
                                proxyObject = serviceProxyObjectMap.get(serverClassName);
                            } catch (Exception e) {
                            }
                            // The proxy object is set only when the map has an entry for this
                            // server class.
                            if (null != proxyObject) {
                                dispInst.setServiceProxyObject(proxyObject);
                            }
                        }
                        
                        service.setDirectDispatcher(dispInst);
                    } catch (Exception e) {
                        logger.warn("Cannot set direct dispatcher!", e);
                    }
                }
                
                // A duplicate command ID overwrites the earlier entry without a warning.
                serviceMap.put(new Integer(commandId), service);
            }
        }
    }
    
    /**
     * Maps an input part type to the Java parameter type. xsd:unsignedByte becomes char, and
     * hrmi:string becomes StringBuffer when hrmi:length is positive, otherwise String. Any other
     * type has its prefix removed and is loaded first under that name, then under
     * com.hs.frmwk.hnet. If nothing matches, an error is logged and null is returned.
     */
    private Class getInPartClassType(Element part) {
        Class partType = null;
        String type = part.getAttribute("type");
        
        if ("xsd:byte".equals(type)) {
            partType = byte.class;
        } else if ("xsd:unsignedByte".equals(type)) {
            partType = char.class;
        } else if ("xsd:boolean".equals(type)) {
            partType = boolean.class;
        } else if ("xsd:short".equals(type)) {
            partType = short.class;
        } else if ("xsd:integer".equals(type)) {
            partType = int.class;
        } else if ("xsd:long".equals(type)) {
            partType = long.class;
        } else if ("hrmi:bytearray".equals(type)) {
            partType = (new byte[0]).getClass();
        } else if ("hrmi:string".equals(type)) {
            if (part.getIntAttribute("hrmi:length") > 0) {
                partType = StringBuffer.class;
            } else {
                partType = String.class;
            }
        } else if ("hrmi:file".equals(type)) {
            partType = HNetFile.class;
        } else if ("hrmi:filearray".equals(type)) {
            partType = HNetFileArrayList.class;
        } else {
            try {
                // For example, "hrmi:Foo" tries "Foo" first and then "com.hs.frmwk.hnet.Foo".
                partType = cl.loadClass(getHrmiClassName(type));
            } catch (ClassNotFoundException e) {
            }
            if (null == partType) {
                try {
                    partType = cl.loadClass("com.hs.frmwk.hnet." + getHrmiClassName(type));
                } catch (ClassNotFoundException e) {
                }
            }
        }
        
        if (null == partType) {
            logger.error("Failed to determine param type for: " + type);
        }
        
        return partType;
    }
    
    /**
     * Gives the byte length of a part. byte and unsignedByte give 1, boolean and short give 2,
     * integer gives 4, long gives 8, and hrmi:file gives -1. Every other type, including byte
     * arrays, strings, file arrays and custom classes, takes its length from the hrmi:length
     * attribute.
     */
    private int getPartClassTypeLength(Element part) {
        int length = 0;
        String type = part.getAttribute("type");
        
        if ("xsd:byte".equals(type)) {
            length = 1;
        } else if ("xsd:unsignedByte".equals(type)) {
            length = 1;
        } else if ("xsd:boolean".equals(type)) {
            length = 2;
        } else if ("xsd:short".equals(type)) {
            length = 2;
        } else if ("xsd:integer".equals(type)) {
            length = 4;
        } else if ("xsd:long".equals(type)) {
            length = 8;
        } else if ("hrmi:file".equals(type)) {
            length = -1;
        } else {
            length = part.getIntAttribute("hrmi:length");
        }
        
        return length;
    }
    
    /**
     * Maps an output part type to a parameter type that the invoked method can write into.
     * Primitive types become their Holder classes, and a string with a positive hrmi:length stays
     * a StringBuffer, otherwise it becomes StringHolder. File types and custom types resolve the
     * same way as for inputs.
     */
    private Class getOutPartClassType(Element part) {
        Class partType = null;
        String type = part.getAttribute("type");
        if ("xsd:byte".equals(type)) {
            partType = ByteHolder.class;
        } else if ("xsd:unsignedByte".equals(type)) {
            partType = CharHolder.class;
        } else if ("xsd:boolean".equals(type)) {
            partType = BooleanHolder.class;
        } else if ("xsd:short".equals(type)) {
            partType = ShortHolder.class;
        } else if ("xsd:integer".equals(type)) {
            partType = IntHolder.class;
        } else if ("xsd:long".equals(type)) {
            partType = LongHolder.class;
        } else if ("hrmi:bytearray".equals(type)) {
            partType = ByteArrayHolder.class;
        } else if ("hrmi:string".equals(type)) {
            if (part.getIntAttribute("hrmi:length") > 0) {
                partType = StringBuffer.class;
            } else {
                partType = StringHolder.class;
            }
        } else if ("hrmi:file".equals(type)) {
            partType = HNetFile.class;
        } else if ("hrmi:filearray".equals(type)) {
            partType = HNetFileArrayList.class;
        } else {
            try {
                partType = cl.loadClass(getHrmiClassName(type));
            } catch (ClassNotFoundException e) {
            }
            if (null == partType) {
                try {
                    partType = cl.loadClass("com.hs.frmwk.hnet." + getHrmiClassName(type));
                } catch (ClassNotFoundException e) {
                }
            }
        }

        if (null == partType) {
            logger.error("Failed to determine param type for: " + type);
        }
        
        return partType;
    }
    
    /**
     * Returns the attribute value after its first colon, so "xsd:long" gives "long"; a value with
     * no colon is returned unchanged.
     */
    public String getLocalAttributeValue(Element e, String attrName) {
        String value = e.getAttribute(attrName);
        int offset = value.indexOf(':');
        
        return (-1 != offset) ? value.substring(offset+1) : value;
    }
    
    /**
     * Removes the namespace prefix up to the first colon, so "hrmi:Foo" gives "Foo"; a name with
     * no colon is returned unchanged.
     */
    private String getHrmiClassName(String hrmiFQN) {
        int offset = hrmiFQN.indexOf(':');
        
        return (-1 != offset) ? hrmiFQN.substring(offset+1) : hrmiFQN;
    }
}
