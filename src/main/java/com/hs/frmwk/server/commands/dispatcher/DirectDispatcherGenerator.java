/*
 * Reads an XML service description and, for each operation under each portType, writes one Java
 * source file named DirectDispatcherNNNN.java whose dispatch method unmarshals in-parameters from
 * an HNetTransport, calls the named proxy method and sends out-parameters back. The WSDL path,
 * generation directory and package name must be set through the setters before generateAll runs,
 * because the print helpers read them from the fields. generateDispatcherJavaFile calls the print
 * helpers in a fixed order so that each argN variable is declared, then filled, then passed to the
 * proxy, then sent. Every helper numbers in-params from 0 and out-params from the in-param count,
 * so they all agree on what argN means.
 */
package com.hs.frmwk.server.commands.dispatcher;

import bsh.Interpreter;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DirectDispatcherGenerator {
	/**
	 * Pads command ids to at least four digits: 7 becomes "0007", giving DirectDispatcher0007,
	 * while 12345 keeps all five digits.
	 */
	protected NumberFormat commandIdFormat = new DecimalFormat("0000");

	protected String wsdlPath = null;
	protected String generationDirPath = null;
	protected File generationDir = null;
	protected String packageName = null;

	public DirectDispatcherGenerator() {
	}

	public void setWsdlPath(String wsdlPath) {
		this.wsdlPath = wsdlPath;
	}

	public void setGenerationDirPath(String generationDirPath) {
		// Forward slashes are turned into the platform separator. generationDir is built only
		// here, so getDispatcherFile needs this setter to have run first.
		this.generationDirPath = replace(generationDirPath, '/', File.separatorChar);
		generationDir = new File(this.generationDirPath);
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The file is parsed once, then each operation gets a command id, an argument order check and
	 * one generated file. Because the file name comes only from the command id, two operations
	 * with the same id write the same file, and the one later in document order wins.
	 */
	public void generateAll() throws Exception {
		Element root = _getWsdlRoot();

		Element[] portTypes = XPathUtil.selectElements(root, "portType");
		// A null result from selectElements counts as zero port types, and the same guard is used
		// for operations.
		int portTypeCount = null == portTypes ? 0 : portTypes.length;
		for (int i = 0; i != portTypeCount; i++) {
			Element portType = portTypes[i];
			// These attributes are read once per portType and shared by all of its operations.
			// When server-interface gives null, the generated code types the proxy as the server
			// class itself.
			String proxyRoleName = portType.getAttribute("hrmi:role");
			String proxyInterfaceName = portType.getAttribute("hrmi:server-interface");
			String proxyName = portType.getAttribute("hrmi:server");

			Element[] ops = XPathUtil.selectElements(portType, "operation");
			int opCount = null == ops ? 0 : ops.length;
			for (int j = 0; j != opCount; j++) {
				Element op = ops[j];

				String methodName = op.getAttribute("name");
				int commandId = op.getIntAttribute("hrmi:command");
				// A zero from getIntAttribute makes the raw attribute text be evaluated with
				// BeanShell. If evaluation throws or yields a non-Integer, generation stops with
				// an exception.
				if (commandId == 0) {
					// the command id may be given as an expression instead of a number
					String expr = op.getAttribute("hrmi:command");
					try {

						Interpreter interpreter = new Interpreter();
						// A null result fails on intValue and a non-Integer result fails on the
						// cast, and the catch below wraps both.
						Integer ret = (Integer) interpreter.eval(expr);
						commandId = ret.intValue();
					} catch (Exception e) {
						throw new Exception("Invalid command id for operation " + methodName + ": " + expr, e);
					}
				}
				// The document order of the parts fixes each argument's index: in-parts take
				// 0..n-1 and out-parts continue from n.
				Element[] inParams = XPathUtil.selectElements(op, "input/part");
				Element[] outParams = XPathUtil.selectElements(op, "output/part");

				// Only the in-params are checked. For example, [xsd:integer, hrmi:file,
				// hrmi:string] throws, while [xsd:integer, hrmi:string, hrmi:file] passes.
				_checkValidArgOrder(inParams);
				generateDispatcherJavaFile(commandId, proxyRoleName, proxyName, proxyInterfaceName, methodName, inParams, outParams);
			}
		}
	}

	/**
	 * Requires wsdlPath to have been set, and returns the document element of the parsed file.
	 */
	public Element _getWsdlRoot() throws Exception {
		Parser p = new ParserImpl();

		String wsdlFilePath = replace(wsdlPath, '/', File.separatorChar);

		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(wsdlFilePath));
		p.parse(bis);
		bis.close();

		return p.getDocumentElement();
	}

	/**
	 * Once a file-typed part (one of the three listed types) appears, every later part must also
	 * be one of them; otherwise the whole array is reported in the exception.
	 */
	public void _checkValidArgOrder(Element[] params) throws InvalidArgumentOrderException {
		boolean fileElementStarted = false;
		for (int i = 0; i < params.length; i++) {
			Element param = params[i];
			String type = param.getAttribute("type");
			if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type) ||
					"hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
				fileElementStarted = true;
			}
			else {
				if (fileElementStarted)
					throw new InvalidArgumentOrderException(params);
			}
		}
	}

	/**
	 * The writers are closed in finally, so a helper that throws midway leaves a partly written
	 * file behind.
	 */
	protected void generateDispatcherJavaFile(int commandId, String proxyRoleName, String proxyName, String proxyInterfaceName, String methodName,
			Element[] inParams, Element[] outParams) throws Exception {
		File dispFile = getDispatcherFile(commandId);
		FileWriter fw = new FileWriter(dispFile);
		PrintWriter pw = new PrintWriter(fw);
		try {

		pw.println("package " + packageName + ";");
		pw.println("");
		pw.println("import java.io.File;");
		pw.println("import java.util.List;");
		pw.println("import com.hs.frmwk.hnet.*;");
		pw.println("import com.hs.frmwk.hrmi.*;");
		pw.println("import com.hs.frmwk.hnet.transport.HNetTransport;");
		pw.println("import com.hs.frmwk.server.commands.CommandService;");
		pw.println("import com.hs.frmwk.server.commands.Dispatcher;");
		pw.println("");
		pw.println("public class DirectDispatcher" + commandIdFormat.format(commandId) + " implements Dispatcher {");
		pw.println("");
		pw.println(
				"    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectDispatcher" + commandIdFormat.format(commandId) + ".class);");
		pw.println("");
		pw.println("    public DirectDispatcher" + commandIdFormat.format(commandId) + " () {");
		pw.println("    }");
		pw.println("");

		pw.println("    private Object proxyObject;");
		pw.println("");
		pw.println("    public void setServiceProxyObject(Object proxyObject) {");
		pw.println("        this.proxyObject = proxyObject;");
		pw.println("    }");
		pw.println("");
		pw.println("    public Object getServiceProxyObject() {");
		pw.println("        return this.proxyObject;");
		pw.println("    }");
		pw.println("");

		// The generated method uses commandMark twice: it sets the multicast flag on file
		// arguments and decides whether out-params are sent.
		pw.println("    public void dispatch(final HNetTransport trans, final CommandService service, byte commandMark) {");
		pw.println("        long t1 = 0L, t2 = 0L;");
		pw.println("        if (logger.isInfoEnabled()) {");
		pw.println("            t1 = System.currentTimeMillis();");
		pw.println("            logger.info(\"STARTS DISPATCHING: #" + commandIdFormat.format(commandId) + "\");");
		pw.println("        }");
		pw.println("");
		pw.println("        // argument definitions...");
		// Definitions must come first because the addition step emits references to argN for [B,
		// bytearray and object types.
		printInArgDefinitions(pw, inParams);
		printOutArgDefinitions(pw, inParams, outParams);

		pw.println("        // unmarshalling in-parameters...");
		// Each in-param queues at most one entry for receiveAll to fill, and the parsing step then
		// reads entry i back as argument i. File types add no entry, but _checkValidArgOrder
		// forces them last, so the earlier indices stay aligned.
		printInParamAdditions(pw, inParams);
		pw.println("        trans.receiveAll(true);");
		pw.println("        List params = trans.getParamList();");
		printInArgParsings(pw, inParams);
		// Clearing the received params lets the same transport collect the out-params that
		// printOutSendings adds later.
		pw.println("        trans.clearParams();");

		pw.println("        // calling proxy method...");
		// With an interface name the proxy variable is typed as the interface; in both branches a
		// new instance of the server class is created when no proxy object was injected.
		if (proxyInterfaceName != null) {
			pw.println("        " + proxyInterfaceName + " proxy = null;");
			pw.println("        if (proxyObject != null)");
			pw.println("            proxy = (" + proxyInterfaceName + ") proxyObject;");
			pw.println("        else");
			pw.println("            proxy = new " + proxyName + "();");
		}
		else {
			pw.println("        " + proxyName + " proxy = null;");
			pw.println("        if (proxyObject != null)");
			pw.println("            proxy = (" + proxyName + ") proxyObject;");
			pw.println("        else");
			pw.println("            proxy = new " + proxyName + "();");
		}
		// The generated code casts to HNetTransportAware, so the injected object or the server
		// class must implement it, or the cast fails when the dispatcher runs.
		pw.println("        if (proxyObject != null)");
		pw.println("            ((HNetTransportAware) proxyObject).setTransport(trans);");
		pw.println("        else");
		pw.println("            ((HNetTransportAware) proxy).setTransport(trans);");
		printProxyInvoking(pw, methodName, inParams, outParams);

		pw.println("        // sending out-parameters...");
		pw.println("");
		printOutSendings(pw, inParams, outParams);

		pw.println("");
		pw.println("        if (logger.isInfoEnabled()) {");
		pw.println("            t2 = System.currentTimeMillis();");
		pw.println("            logger.info(\"END DISPATCHING: #" + commandIdFormat.format(commandId) + " (laps: \" + (t2 - t1) + \" ms)\");");
		pw.println("        }");
		pw.println("    }");
		pw.println("}");
		} finally {
			pw.close();
			fw.close();
		}
	}

	/**
	 * The generation directory is created when it is first needed. The file name matches the class
	 * name emitted for the same command id.
	 */
	protected File getDispatcherFile(int commandId) {
		if (!generationDir.exists() || !generationDir.isDirectory()) {
			generationDir.mkdirs();
		}
		return new File(generationDir, "DirectDispatcher" + commandIdFormat.format(commandId) + ".java");
	}

	/**
	 * Primitive types are declared without a value because the parsing step assigns them. A string
	 * with a positive hrmi:length becomes a StringBuffer that is appended to later; otherwise it
	 * becomes a plain String. Any other type has its prefix stripped, so "hrmi:com.x.Foo" at index
	 * 3 yields "com.x.Foo arg3 = new com.x.Foo();". A default attribute is copied verbatim as the
	 * Java initializer.
	 */
	protected void printInArgDefinitions(PrintWriter pw, Element[] inParams) {
		int inParamCount = null == inParams ? 0 : inParams.length;
		for (int i = 0; i != inParamCount; i++) {
			Element param = inParams[i];

			String type = param.getAttribute("type");
			String defaultExpr = param.getAttribute("default");
			pw.print("        ");
			if ("xsd:byte".equals(type)) {
				pw.println("byte arg" + i + ";");
			}
			else if ("xsd:unsignedByte".equals(type)) {
				pw.println("char arg" + i + ";");
			}
			else if ("xsd:boolean".equals(type)) {
				pw.println("boolean arg" + i + ";");
			}
			else if ("xsd:short".equals(type)) {
				pw.println("short arg" + i + ";");
			}
			else if ("xsd:integer".equals(type)) {
				pw.println("int arg" + i + ";");
			}
			else if ("xsd:long".equals(type)) {
				pw.println("long arg" + i + ";");
			}
			else if ("hrmi:[B".equals(type)) {
				// The hrmi:length value is written literally as the array size, so the receiving
				// array has a fixed length.
				pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
			}
			else if ("hrmi:bytearray".equals(type)) {
				pw.println("ByteArrayHolder arg" + i + " = new ByteArrayHolder();");
			}
			else if ("hrmi:string".equals(type)) {
				if (param.getIntAttribute("hrmi:length") > 0) {
					pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
				}
				else {
					pw.println("String arg" + i + " = null;");
				}
			}
			else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
				// File arguments are bound to the transport's streams and are marked multicast
				// when commandMark equals MULTICAST_MARK.
				pw.println("HNetFile arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFile();"));
				pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
				pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
				pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
			}
			else if ("hrmi:filearray".equals(type)) {
				pw.println("HNetFileArrayList arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFileArrayList();"));
				pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
			}
			else if ("hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
				pw.println("HNetFileArrayList arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new HNetFileArrayList();"));
				pw.println("        arg" + i + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");
			}
			else {
				pw.println(getHrmiClassName(type) + " arg" + i + (null != defaultExpr ? " = " + defaultExpr + ";" : " = new " + getHrmiClassName(type) + "();"));
			}
		}
	}

	/**
	 * Out-params continue the numbering after the in-params. With two in-params and one out-param,
	 * the out-param is arg2. Primitive types become holders so the proxy method can set their
	 * values.
	 */
	protected void printOutArgDefinitions(PrintWriter pw, Element[] inParams, Element[] outParams) {
		int inParamCount = null == inParams ? 0 : inParams.length;
		int outParamCount = null == outParams ? 0 : outParams.length;
		for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
			Element param = outParams[i - inParamCount];

			String type = param.getAttribute("type");
			pw.print("        ");
			if ("xsd:byte".equals(type)) {
				pw.println("ByteHolder arg" + i + " = new ByteHolder();");
			}
			else if ("xsd:unsignedByte".equals(type)) {
				pw.println("CharHolder arg" + i + " = new CharHolder();");
			}
			else if ("xsd:boolean".equals(type)) {
				pw.println("BooleanHolder arg" + i + " = new BooleanHolder();");
			}
			else if ("xsd:short".equals(type)) {
				pw.println("ShortHolder arg" + i + " = new ShortHolder();");
			}
			else if ("xsd:integer".equals(type)) {
				pw.println("IntHolder arg" + i + " = new IntHolder();");
			}
			else if ("xsd:long".equals(type)) {
				pw.println("LongHolder arg" + i + " = new LongHolder();");
			}
			else if ("hrmi:[B".equals(type)) {
				// The array is preallocated with hrmi:length, and printOutSendings wraps it in a
				// ByteArrayHolder when sending.
				pw.println("byte [] arg" + i + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");
			}
			else if ("hrmi:bytearray".equals(type)) {
				pw.println("ByteArrayHolder arg" + i + " = new ByteArrayHolder();");
			}
			else if ("hrmi:string".equals(type)) {
				if (param.getIntAttribute("hrmi:length") > 0) {
					pw.println("StringBuffer arg" + i + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");
				}
				else {
					pw.println("StringHolder arg" + i + " = new StringHolder();");
				}
			}
			else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
				pw.println("HNetFile arg" + i + " = new HNetFile();");
				pw.println("        arg" + i + ".setInputStream(trans.getInputStream());");
				pw.println("        arg" + i + ".setOutputStream(trans.getOutputStream());");
			}
			else if ("hrmi:filearray".equals(type)) {
				pw.println("HNetFileArrayList arg" + i + " = new HNetFileArrayList();");
			}
			else {
				pw.println(getHrmiClassName(type) + " arg" + i + " = new " + getHrmiClassName(type) + "();");
			}
		}
	}

	/**
	 * Each primitive type queues a fresh holder for receiveAll to fill. [B wraps the preallocated
	 * array, and bytearray and other object types add argN itself, so these are filled in place
	 * and need no parsing step. File types and HNetMarshalArrayList add nothing.
	 */
	protected void printInParamAdditions(PrintWriter pw, Element[] inParams) {
		int inParamCount = null == inParams ? 0 : inParams.length;
		for (int i = 0; i != inParamCount; i++) {
			String type = inParams[i].getAttribute("type");

			if ("xsd:byte".equals(type)) {
				pw.println("        trans.add(new ByteHolder());");
			}
			else if ("xsd:unsignedByte".equals(type)) {
				pw.println("        trans.add(new CharHolder());");
			}
			else if ("xsd:boolean".equals(type)) {
				pw.println("        trans.add(new BooleanHolder());");
			}
			else if ("xsd:short".equals(type)) {
				pw.println("        trans.add(new ShortHolder());");
			}
			else if ("xsd:integer".equals(type)) {
				pw.println("        trans.add(new IntHolder());");
			}
			else if ("xsd:long".equals(type)) {
				pw.println("        trans.add(new LongHolder());");
			}
			else if ("hrmi:[B".equals(type)) {
				pw.println("        trans.add(new ByteArrayHolder(arg" + i + "));");
			}
			else if ("hrmi:bytearray".equals(type)) {
				pw.println("        trans.add(arg" + i + ");");
			}
			else if ("hrmi:string".equals(type)) {
				if (inParams[i].getIntAttribute("hrmi:length") > 0) {
					pw.println("        trans.add(new StringHolder(" + inParams[i].getIntAttribute("hrmi:length") + "));");
				}
				else {
					pw.println("        trans.add(new StringHolder());");
				}
			}
			else if (!"hrmi:file".equals(type) && !"hrmi:com.hs.frmwk.hnet.HNetFile".equals(type) && !"hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)
					&& !"hrmi:com.hs.frmwk.hnet.HNetMarshalArrayList".equals(type)) {
				pw.println("        trans.add(arg" + i + ");");
			}
		}
	}

	/**
	 * Only primitive and string types are copied out of the received holders, using the same index
	 * i under which their holder was added.
	 */
	protected void printInArgParsings(PrintWriter pw, Element[] inParams) {
		int inParamCount = null == inParams ? 0 : inParams.length;
		for (int i = 0; i != inParamCount; i++) {
			String type = inParams[i].getAttribute("type");
			if ("xsd:byte".equals(type)) {
				pw.println("        arg" + i + " = ((ByteHolder) params.get(" + i + ")).getValue();");
			}
			else if ("xsd:unsignedByte".equals(type)) {
				pw.println("        arg" + i + " = ((CharHolder) params.get(" + i + ")).getValue();");
			}
			else if ("xsd:boolean".equals(type)) {
				pw.println("        arg" + i + " = ((BooleanHolder) params.get(" + i + ")).getValue();");
			}
			else if ("xsd:short".equals(type)) {
				pw.println("        arg" + i + " = ((ShortHolder) params.get(" + i + ")).getValue();");
			}
			else if ("xsd:integer".equals(type)) {
				pw.println("        arg" + i + " = ((IntHolder) params.get(" + i + ")).getValue();");
			}
			else if ("xsd:long".equals(type)) {
				pw.println("        arg" + i + " = ((LongHolder) params.get(" + i + ")).getValue();");
			}
			else if ("hrmi:string".equals(type)) {
				if (inParams[i].getIntAttribute("hrmi:length") > 0) {
					// With a positive length the value is appended into the preallocated
					// StringBuffer instead of replacing the variable.
					pw.println("        arg" + i + ".append(((StringHolder) params.get(" + i + ")).getValue());");
				}
				else {
					pw.println("        arg" + i + " = ((StringHolder) params.get(" + i + ")).getValue();");
				}
			}
		}
	}

	/**
	 * Emits one call that passes every argument in index order, for example "proxy.save ( arg0
	 * ,arg1 ,arg2);" for two in-params and one out-param.
	 */
	protected void printProxyInvoking(PrintWriter pw, String methodName, Element[] inParams, Element[] outParams) {
		pw.print("        proxy." + methodName + " ( ");
		int paramCount = (null == inParams ? 0 : inParams.length) + (null == outParams ? 0 : outParams.length);
		Element[] allParams = new Element[paramCount];
		// in-params first, then out-params, in one array
		for (int i = 0, j = 0; j != paramCount;) {
			if (null == inParams) {
			}
			else {
				for (i = 0; i < inParams.length; i++) {
					allParams[j++] = inParams[i];
				}
			}

			if (null == outParams) {
			}
			else {
				for (i = 0; i < outParams.length; i++) {
					allParams[j++] = outParams[i];
				}
			}
		}

		for (int i = 0; i != paramCount; i++) {
			if (0 != i)
				pw.print(" ,");

			String type = allParams[i].getAttribute("type");
			// A bytearray in-param is declared as a ByteArrayHolder, so the method receives the
			// holder's value rather than the holder itself; a bytearray out-param is passed as the
			// holder, as the selector's out type for it is ByteArrayHolder.
			if ("hrmi:bytearray".equals(type) && i < (null == inParams ? 0 : inParams.length)) {
				pw.print("arg" + i + ".getValue()");
			}
			else {
				pw.print("arg" + i);
			}
		}
		pw.println(");");
	}

	/**
	 * Out-params are added and sent only when commandMark equals SYNC_COMMAND_MARK; for any other
	 * mark nothing is sent back. When canContinue turns false, the later adds are skipped but
	 * sendAll still runs.
	 */
	protected void printOutSendings(PrintWriter pw, Element[] inParams, Element[] outParams) {
		int inParamCount = null == inParams ? 0 : inParams.length;
		int outParamCount = null == outParams ? 0 : outParams.length;

		pw.println("        boolean canContinue = true;");
		pw.println("        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {");
		for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
			String type = outParams[i - inParamCount].getAttribute("type");
			int len = outParams[i - inParamCount].getIntAttribute("hrmi:length");
			if ("hrmi:string".equals(type) && len > 0) {
				// A fixed-length string is sent through a StringHolder built with the declared
				// length.
				pw.println("            if (canContinue) trans.add(new StringHolder(arg" + i + ".toString(), " + len + "));");
			}
			else if ("hrmi:[B".equals(type)) {
				pw.println("            if (canContinue) trans.add(new ByteArrayHolder(arg" + i + "));");
			}
			else {
				pw.println("            if (canContinue) trans.add(arg" + i + ");");
			}
			// a failed ReturnCode may stop the following out-params from being sent
			if ("com.hs.frmwk.hnet.ReturnCode".equals(getHrmiClassName(type))) {
				// The match is on the type with its prefix stripped, so only
				// "hrmi:com.hs.frmwk.hnet.ReturnCode" (or the bare name) qualifies. The ReturnCode
				// is added before this check, so a failing code is still sent itself.
				pw.println("            int rc" + i + " = arg" + i + ".getValue();");
				pw.println("            int faultAction" + i + " = arg" + i + ".getFaultActionOption();");
				pw.println("            if (faultAction" + i + " == ReturnCode.FAULT_SKIP_NEXT_PARAMS) {");
				// canContinue stays true only when rc is 0 or SUCCESS_SUCCESS, and only when the
				// fault action is FAULT_SKIP_NEXT_PARAMS.
				pw.println("                canContinue = (0 == rc" + i + " || ReturnCode.SUCCESS_SUCCESS == rc" + i + ");");
				pw.println("            }");
			}
		}
		pw.println("            trans.sendAll();");
		pw.println("        }");
	}

	/**
	 * Drops everything up to and including the first colon, so "hrmi:com.a.B" becomes "com.a.B". A
	 * name with no colon is returned unchanged.
	 */
	protected String getHrmiClassName(String hrmiFQN) {
		int offset = hrmiFQN.indexOf(':');
		return -1 != offset ? hrmiFQN.substring(offset + 1) : hrmiFQN;
	}

	/**
	 * Replaces every occurrence of find, so "a/b/c" with '\\' becomes "a\\b\\c". When find does
	 * not occur, the same source string is returned without building a copy.
	 */
	protected static String replace(String source, char find, char replace) {
		int offset = source.indexOf(find);
		if (-1 != offset) {
			int start = 0;
			StringBuffer sb = new StringBuffer(source);
			while (-1 != offset) {
				sb.setCharAt(offset, replace);
				start = offset + 1;
				offset = source.indexOf(find, start);
			}
			return sb.toString();
		}
		else {
			return source;
		}
	}
}
