/*
 * Generates Java source from a WSDL document, driven by hrmi: attributes on each portType and
 * operation. For each selected portType it can write an interface, a server interface, a proxy
 * skeleton, a client stub that sends arguments over an HNetTransport, and a .jws web-service
 * wrapper that delegates to that stub. generate parses the WSDL and hands each portType element to
 * generatePortType, which sets the shared output directory and runs the generators enabled by the
 * mode flags. The interface, proxy and stub generators share printArguments, so their signatures
 * agree: input parts come first, then output parts as holder-typed parameters. The path of each
 * written file is stored back on its portType element as an attribute.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Holds the generation options as mutable state; one instance can process several port types in
 * turn because generatePortType recomputes the output directory on every call.
 */
public class WsdlToJava
{
    /**
     * Path of the WSDL file read by generate; it must be set before generate is called, since it
     * is opened directly with FileInputStream.
     */
    protected String wsdlPath = null;

    /**
     * When null or empty, generate selects every portType; otherwise only portType elements whose
     * name attribute equals this value.
     */
    protected String portTypeName = null;

    protected boolean verboseMode = false;

    /**
     * Each of these mode flags enables one generator in generatePortType.
     */
    protected boolean interfaceMode = false;

    protected boolean serverInterfaceMode = false;

    protected boolean stubMode = false;

    protected boolean proxyMode = false;

    protected boolean jwsMode = false;

    /**
     * Output directory for every generated file; if it is still null when generatePortType runs,
     * it is replaced by the java.io.tmpdir system property and keeps that value afterwards.
     */
    protected String baseDirPath = null;

    protected boolean hierarchyMode = false;

    /**
     * Set by generatePortType from baseDirPath and read by each generate* method as the parent
     * directory, so those methods expect generatePortType to have run first.
     */
    protected File baseDirectory = null;

    public WsdlToJava()
    {
    }

    /**
     * Copies every option into the fields; nothing is checked or written to disk until generate
     * runs.
     */
    public WsdlToJava(String wsdlPath, String portTypeName, boolean verboseMode, boolean interfaceMode, boolean serverInterfaceMode, boolean stubMode, boolean proxyMode, boolean jwsMode, String baseDirPath, boolean hierarchyMode)
    {
        this.wsdlPath = wsdlPath;
        this.portTypeName = portTypeName;
        this.verboseMode = verboseMode;
        this.interfaceMode = interfaceMode;
        this.serverInterfaceMode = serverInterfaceMode;
        this.stubMode = stubMode;
        this.proxyMode =proxyMode;
        this.jwsMode = jwsMode;
        this.baseDirPath = baseDirPath;
        this.hierarchyMode = hierarchyMode;
    }

    /**
     * Returns the selected portType elements, now carrying the *-file attributes added by
     * generatePortType, so a caller can see which files were written for each port type.
     */
    public Element [] generate() throws Exception
    {
        Element [] portTypes = null;

        // Get the target port-type(s)
        Parser xmlParser = new ParserImpl();
        // The whole WSDL is parsed into a DOM, and the selection below works relative to its
        // document element.
        xmlParser.parse(new BufferedInputStream(new FileInputStream(wsdlPath)));
        Element root = xmlParser.getDocumentElement();

        // The name is placed inside the XPath predicate, so 'Foo' selects portType[@name='Foo'];
        // an empty string counts the same as null and selects all port types.
        if ( (null != portTypeName) && (!"".equals(portTypeName)) ) {
            portTypes = XPathUtil.selectElements(root, "portType[@name='"+portTypeName+"']");
        }
        else {
            portTypes = XPathUtil.selectElements(root, "portType");
        }

        int portTypeCount = portTypes.length;

        // Port types are processed one after another, and all of them write into the same base
        // directory.
        for (int i = 0; i != portTypeCount; i++) {
            Element portType = portTypes[i];
            generatePortType(portType);
        }

        return portTypes;
    }

    /**
     * Runs the enabled generators for one portType. hrmi:role names the fully qualified interface,
     * hrmi:server-interface an optional server-side interface, hrmi:server the proxy class and
     * hrmi:client the stub class.
     */
    public void generatePortType(Element portType) throws Exception
    {
        // Because the default is applied here rather than in the constructor, the temp directory
        // is used whenever no base directory was given, including when the no-argument constructor
        // is used.
        if (null == baseDirPath) {
            baseDirPath = System.getProperty("java.io.tmpdir");
        }

        baseDirectory = new File(baseDirPath);

        // mkdirs also creates any missing parent directories of the base directory.
        if (!baseDirectory.exists() || !baseDirectory.isDirectory()) {
            baseDirectory.mkdirs();
        }

        String interfaceName = portType.getAttribute("hrmi:role");
        String serverInterfaceName = portType.getAttribute("hrmi:server-interface");
        String proxyName = portType.getAttribute("hrmi:server");
        String stubName = portType.getAttribute("hrmi:client");
        // The same operation elements feed every generator, so all outputs list their methods in
        // the same order.
        Element [] operations = XPathUtil.selectElements(portType, "operation");

        // Each enabled generator records the canonical path of its file on the portType under its
        // own attribute name, for example interface-file.
        if (interfaceMode) {
            File file = generateInterface(interfaceName, operations);
            if (null != file) {
                portType.setAttribute("interface-file", file.getCanonicalPath());
            }
        }

        // The server interface is generated only when its flag is set and the portType supplies a
        // non-null hrmi:server-interface value.
        if (serverInterfaceMode && (null != serverInterfaceName)) {
            File file = generateServerInterface(serverInterfaceName, operations);
            if (null != file) {
                portType.setAttribute("server-interface-file", file.getCanonicalPath());
            }
        }

        if (proxyMode) {
            // The proxy implements the server interface when one is named and falls back to the
            // role interface otherwise.
            File file = generateProxy(((serverInterfaceName == null) ? interfaceName : serverInterfaceName), proxyName, operations);
            if (null != file) {
                portType.setAttribute("proxy-file", file.getCanonicalPath());
            }
        }

        if (stubMode) {
            File file = generateStub(interfaceName, stubName, operations);
            if (null != file) {
                portType.setAttribute("stub-file", file.getCanonicalPath());
            }
        }

        // The wrapper creates an instance of the class named by hrmi:client, so it relies on the
        // stub class that stub generation produces.
        if (jwsMode) {
            File file = generateJws(interfaceName, stubName, operations);
            if (null != file) {
                portType.setAttribute("jws-file", file.getCanonicalPath());
            }
        }
    }

    /**
     * Writes a public interface with one method per operation, using the parameter list built by
     * printArguments.
     */
    protected File generateInterface(String interfaceName, Element [] operations) throws Exception
    {
        String packageName = getPackageName(interfaceName);
        String className = getClassName(interfaceName);

        // The file goes straight into baseDirectory as ClassName.java, with no package
        // subdirectories; for hrmi:role 'a.b.Foo' the file is Foo.java and declares package a.b.
        File file = new File(baseDirectory, className + ".java");

        // FileWriter replaces any existing file of the same name.
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("");
        out.println("public interface " + className);
        out.println("{");

        for (int i = 0; i != operations.length; i++) {
            Element op = operations[i];
            String opName = op.getAttribute("name");

            // Every generated method returns void; results travel back through the holder-typed
            // output parameters that printArguments produces.
            out.print("    public void " + opName + " (");
            printArguments(out, op);
            out.println(");");
        }

        out.println("}");

        out.close();

        return file;
    }

    /**
     * Generate server interface.
     */
    protected File generateServerInterface(String interfaceName, Element [] operations) throws Exception
    {
        // Produces the same layout as generateInterface, but named after hrmi:server-interface; it
        // runs after the interface generator, so if both names share a simple class name the
        // server interface replaces the earlier file.
        String packageName = getPackageName(interfaceName);
        String className = getClassName(interfaceName);

        File file = new File(baseDirectory, className + ".java");

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("");
        out.println("public interface " + className);
        out.println("{");

        for (int i = 0; i != operations.length; i++) {
            Element op = operations[i];
            String opName = op.getAttribute("name");

            out.print("    public void " + opName + " (");
            printArguments(out, op);
            out.println(");");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     * Writes a proxy class that extends ProxyBase and implements the given interface. Each method
     * body is only a placeholder comment to be filled in by hand, and running the generator again
     * overwrites the file with those placeholders.
     */
    protected File generateProxy(String interfaceName, String proxyName, Element [] operations) throws Exception
    {
        String packageName = getPackageName(proxyName);
        String className = getClassName(proxyName);

        File file = new File(baseDirectory, className + ".java");

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");

        // The interface is imported by its fully qualified name and then referred to by its simple
        // name in the implements clause.
        out.println("import " + interfaceName + ";");
        out.println("");
        out.println("public class " + className + " extends ProxyBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");

        for (int i = 0; i != operations.length; i++) {
            Element op = operations[i];
            String opName = op.getAttribute("name");

            out.print("    public void " + opName + " (");
            printArguments(out, op);
            out.println(")");
            out.println("    {");
            out.println("        // Add codes here!!");
            out.println("    }");
            out.println("");
        }

        out.println("}");

        out.close();

        return file;
    }

    /**
     * Writes the client stub. Each method opens a transport and returns quietly if the transport
     * is not valid for the server marks. It then sets the operation's command number, adds the
     * input values and sends. On TCP connections it also adds output slots, receives and copies
     * values back. Exceptions go to handleException, and the transport is released in finally.
     */
    protected File generateStub(String interfaceName, String stubName, Element [] operations) throws Exception
    {
        String packageName = getPackageName(stubName);
        String className = getClassName(stubName);

        File file = new File(baseDirectory, className + ".java");

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");

        out.println("import " + interfaceName + ";");
        out.println("");
        out.println("public class " + className + " extends StubBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");
        // A public no-argument constructor is generated so that the JWS wrapper can create the
        // stub with new.
        out.println("    public " + className + "()");
        out.println("    {");
        out.println("        super();");
        out.println("    }");
        out.println("");

        for (int i = 0; i != operations.length; i++) {
            Element op = operations[i];
            String opName = op.getAttribute("name");
            // hrmi:command becomes the literal passed to setCommandId; for example,
            // hrmi:command='12' emits trans.setCommandId(12);.
            int commandId = op.getIntAttribute("hrmi:command");

            out.print("    public void " + opName + " (");
            printArguments(out, op);
            out.println(")");
            out.println("    {");
            out.println("        try {");
            out.println("            HNetTransport trans = createTransport();");
            out.println("");
            out.println("            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {");
            out.println("                return;");
            out.println("            }");
            out.println("");
            out.println("            trans.setCommandId(" + commandId + ");");

            // Input parts are queried again here, separately from printArguments, and must come
            // out in the same order so that the values added match the parameter list.
            Element [] inParts = XPathUtil.selectElements(op, "input/part");
            int inPartCount = (null != inParts) ? inParts.length : 0;

            if (inPartCount > 0) {
                printInParamAddition(out, inParts);
            }

            // Inputs are sent before any output slot is added, and output handling is emitted only
            // when the operation has output parts.
            out.println("            trans.sendAll(true);");
            out.println("");

            Element [] outParts = XPathUtil.selectElements(op, "output/part");
            int outPartCount = (null != outParts) ? outParts.length : 0;

            if (outPartCount > 0) {
                // Outputs are collected only when the connection source reports TCP; on other
                // connections the generated method ends without reading results.
                out.println("            if (getConnectionSource().isViaTcp()) {");
                printOutParamAddition(out, outParts);
                out.println("                trans.receiveAll();");
                // The copy-back is emitted after receiveAll because it reads the received values
                // from the transport's parameter list.
                printOutParamToArgAddition(out, outParts);
                out.println("            }");
            }

            out.println("        } catch (Exception e) {");
            out.println("            handleException(e);");
            out.println("        } finally {");
            out.println("            releaseTransport();");
            out.println("        }");
            out.println("    }");
            out.println("");
        }

        out.println("}");

        out.close();

        return file;
    }

    /**
     * Writes a .jws class with no package statement that wraps the stub: each operation becomes a
     * method returning Object [], with arguments in web-service friendly types. The file name uses
     * the full interface name, so 'a.b.Foo' gives a.b.Foo.jws containing class Foo.
     */
    protected File generateJws(String interfaceName, String stubName, Element [] operations) throws Exception
    {
        File file = new File(baseDirectory, interfaceName + ".jws");

        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));

        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.util.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hnet.store.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");
        out.println("import com.hs.frmwk.server.services.*;");
        out.println("import com.hs.frmwk.server.services.stub.*;");

        out.println("");
        out.println("public class " + getClassName(interfaceName) + " {");
        out.println("");
        // stubName is used as given, so a fully qualified hrmi:client value appears fully
        // qualified in both the field type and the constructor call.
        out.println("    private " + stubName + " stub = new " + stubName + "();");
        out.println("");

        for (int i = 0; i != operations.length; i++) {
            Element op = operations[i];
            String opName = op.getAttribute("name");
            int commandId = op.getIntAttribute("hrmi:command");

            // The three helpers build one method together: the signature and local setup, then the
            // stub call with input and output names, then the returned array.
            out.print("    public Object [] " + opName);
            printArgumentsForJws(out, op);
            out.print("        stub." + opName + "(");
            printStubArgumentsForJws(out, op);
            out.println(");");
            out.print("        return (new Object [] { ");
            printReturnArgumentsForJws(out, op);
            out.println(" });");
            out.println("    }");
            out.println("");
        }

        out.println("}");
        out.close();

        return file;
    }

    /**
     * Returns everything before the last dot, so 'a.b.Foo' gives 'a.b'. A name with no dot, or
     * whose only dot comes first as in '.Foo', gives an empty string.
     */
    protected String getPackageName(String fqn)
    {
        int offset = fqn.lastIndexOf('.');

        if (offset > 0) {
            return fqn.substring(0, offset);
        }

        return "";
    }

    /**
     * Returns everything after the last dot, so 'a.b.Foo' gives 'Foo'; a name with no dot comes
     * back unchanged.
     */
    protected String getClassName(String fqn)
    {
        int offset = fqn.lastIndexOf('.');

        if (offset != -1) {
            return fqn.substring(offset + 1);
        }

        return fqn;
    }

    /**
     * Turns a part type into a Java type name from the text after the first colon, so
     * 'hrmi:com.x.Bar' gives 'com.x.Bar'. A leading '[' marks a JVM array descriptor whose second
     * character picks a primitive array: 'hrmi:[I' gives 'int []', while any other element code
     * such as 'L' gives 'Object'. A type with no colon is returned unchanged.
     */
    protected String getHrmiClassName(String hrmiFQN)
    {
        String className = "";
        int offset = hrmiFQN.indexOf(':');

        if (-1 != offset) {
            className = hrmiFQN.substring(offset+1);

            if (className.startsWith("[")) {
                char tc = className.charAt(1);

                switch (tc) {
                case 'B':
                    className = "byte []";
                    break;
                case 'C':
                    className = "char []";
                    break;
                case 'D':
                    className = "double []";
                    break;
                case 'F':
                    className = "float []";
                    break;
                case 'I':
                    className = "int []";
                    break;
                case 'J':
                    className = "long []";
                    break;
                case 'S':
                    className = "short []";
                    break;
                case 'Z':
                    className = "boolean []";
                    break;
                default:
                    className = "Object";
                }
            }
        }
        else {
            className = hrmiFQN;
        }

        return className;
    }

    /**
     * Prints the comma-separated parameter list shared by the interface, proxy and stub
     * generators, with all input parts first and then all output parts. Inputs of primitive XSD
     * types are passed by value, while outputs use the matching Holder classes so that the callee
     * can return values through them.
     */
    protected void printArguments(PrintWriter out, Element op)
    {
        Element [] inParts = XPathUtil.selectElements(op, "input/part");
        Element [] outParts = XPathUtil.selectElements(op, "output/part");
        int inPartCount = (null != inParts) ? inParts.length : 0;
        int outPartCount = (null != outParts) ? outParts.length : 0;
        // The flag spans both loops, so the first output part gets a leading comma only when an
        // input part came before it.
        boolean isFirstParameter = true;

        for (int i = 0; i != inPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = inParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            // xsd:unsignedByte maps to char and xsd:integer to int; a string with a positive
            // hrmi:length maps to StringBuffer, and otherwise to String.
            if ("xsd:byte".equals(type)) {
                out.print("byte " + partName);
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.print("char " + partName);
            }
            else if ("xsd:boolean".equals(type)) {
                out.print("boolean " + partName);
            }
            else if ("xsd:short".equals(type)) {
                out.print("short " + partName);
            }
            else if ("xsd:integer".equals(type)) {
                out.print("int " + partName);
            }
            else if ("xsd:long".equals(type)) {
                out.print("long " + partName);
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("StringBuffer " + partName);
                }
                else {
                    out.print("String " + partName);
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.print("HNetFile " + partName);
            }
            else {
                // Other types go through getHrmiClassName, so a part 'data' of type 'hrmi:[B'
                // prints as 'byte [] data', and an object type prints with its class name.
                out.print("" + getHrmiClassName(type) + " " + partName);
            }
        }

        for (int i = 0; i != outPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = outParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            // Output parts use the same type tests but map primitives to holder types; a
            // fixed-length string stays a StringBuffer, which the stub fills by appending, and
            // other types are passed as the object itself.
            if ("xsd:byte".equals(type)) {
                out.print("ByteHolder " + partName);
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.print("CharHolder " + partName);
            }
            else if ("xsd:boolean".equals(type)) {
                out.print("BooleanHolder " + partName);
            }
            else if ("xsd:short".equals(type)) {
                out.print("ShortHolder " + partName);
            }
            else if ("xsd:integer".equals(type)) {
                out.print("IntHolder " + partName);
            }
            else if ("xsd:long".equals(type)) {
                out.print("LongHolder " + partName);
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("StringBuffer " + partName);
                }
                else {
                    out.print("StringHolder " + partName);
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.print("HNetFile " + partName);
            }
            else {
                out.print("" + getHrmiClassName(type) + " " + partName);
            }
        }
    }

    /**
     * Prints the JWS method signature and the start of its body. Primitives and unbounded strings
     * are taken directly. Fixed-length strings, files and all other types arrive as byte arrays
     * named partName + "Bytes". The body then rebuilds them into locals named partName, so the
     * stub call can use the plain part names throughout. Output parts get fresh locals of the stub's
     * out types (holders, StringBuffer for a fixed-length string, byte [] for a byte array). The
     * opening brace is left for the caller to close.
     */
    protected void printArgumentsForJws(PrintWriter out, Element op)
    {
        Element [] inParts = XPathUtil.selectElements(op, "input/part");
        Element [] outParts = XPathUtil.selectElements(op, "output/part");
        int inPartCount = (null != inParts) ? inParts.length : 0;
        int outPartCount = (null != outParts) ? outParts.length : 0;
        boolean isFirstParameter = true;

        out.print(" (");

        for (int i = 0; i != inPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = inParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            if ("xsd:byte".equals(type)) {
                out.print("byte " + partName);
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.print("char " + partName);
            }
            else if ("xsd:boolean".equals(type)) {
                out.print("boolean " + partName);
            }
            else if ("xsd:short".equals(type)) {
                out.print("short " + partName);
            }
            else if ("xsd:integer".equals(type)) {
                out.print("int " + partName);
            }
            else if ("xsd:long".equals(type)) {
                out.print("long " + partName);
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("byte [] " + partName + "Bytes");
                }
                else {
                    out.print("String " + partName);
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.print("byte [] " + partName + "Bytes");
            }
            else {
                out.print("byte [] " + partName + "Bytes");
            }
        }

        out.println(") { ");

        // The second pass emits statements that rebuild each byte-array argument into a local with
        // the part's own name. For part 'name' with hrmi:length 20 it emits StringBuffer name =
        // new StringBuffer(20).append(new String(nameBytes)), and new String decodes with the
        // platform default charset.
        for (int i = 0; i != inPartCount; i++) {
            Element part = inParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            if ("xsd:byte".equals(type)) {
                continue;
            }
            else if ("xsd:unsignedByte".equals(type)) {
                continue;
            }
            else if ("xsd:boolean".equals(type)) {
                continue;
            }
            else if ("xsd:short".equals(type)) {
                continue;
            }
            else if ("xsd:integer".equals(type)) {
                continue;
            }
            else if ("xsd:long".equals(type)) {
                continue;
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("        StringBuffer " + partName + " = new StringBuffer(" + length + ").append(new String(" + partName + "Bytes));");
                }
                else {
                    continue;
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + partName + " = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile()));");
                out.println("        MarshalUtils.fromByteArray(" + partName + ", " + partName + "Bytes);");
            }
            else if ("hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                out.println("        HNetFile " + partName + " = new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile()));");
                out.println("        MarshalUtils.fromByteArray(" + partName + ", " + partName + "Bytes);");
            }
            else if ("byte []".equals(getHrmiClassName(type))) {
                out.println("        byte [] " + partName + " = " + partName + "Bytes;");
            }
            else {
                // Other types are created with a no-argument constructor in the generated code and
                // then filled by MarshalUtils.fromByteArray.
                out.println("        " + getHrmiClassName(type) + " " + partName + " = new " + getHrmiClassName(type) + "();");
                out.println("        MarshalUtils.fromByteArray(" + partName + ", " + partName + "Bytes);");
            }
        }

        // Output locals start empty for the stub to fill. A byte-array output gets new
        // byte[hrmi:length], and since the stub copies exactly that many bytes back, that length
        // decides how much data is returned.
        for (int i = 0; i != outPartCount; i++) {
            Element part = outParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            if ("xsd:byte".equals(type)) {
                out.println("        ByteHolder " + partName + " = new ByteHolder();");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.println("        CharHolder " + partName + " = new CharHolder();");
            }
            else if ("xsd:boolean".equals(type)) {
                out.println("        BooleanHolder " + partName + " = new BooleanHolder();");
            }
            else if ("xsd:short".equals(type)) {
                out.println("        ShortHolder " + partName + " = new ShortHolder();");
            }
            else if ("xsd:integer".equals(type)) {
                out.println("        IntHolder " + partName + " = new IntHolder();");
            }
            else if ("xsd:long".equals(type)) {
                out.println("        LongHolder " + partName + " = new LongHolder();");
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("        StringBuffer " + partName + " = new StringBuffer(" + length + ");");
                }
                else {
                    out.println("        StringHolder " + partName + " = new StringHolder();");
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + partName + " = new HNetFile();");
            }
            else if ("byte []".equals(getHrmiClassName(type))) {
                out.println("        byte [] " + partName + " = new byte[" + length + "];");
            }
            else {
                out.println("        " + getHrmiClassName(type) + " " + partName + " = new " + getHrmiClassName(type) + "();");
            }
        }
    }

    /**
     * Prints the stub call's arguments as bare part names, inputs first and then outputs. This
     * matches the stub signature from printArguments because printArgumentsForJws declared
     * parameters or locals under exactly those names.
     */
    protected void printStubArgumentsForJws(PrintWriter out, Element op)
    {
        Element [] inParts = XPathUtil.selectElements(op, "input/part");
        Element [] outParts = XPathUtil.selectElements(op, "output/part");
        int inPartCount = (null != inParts) ? inParts.length : 0;
        int outPartCount = (null != outParts) ? outParts.length : 0;
        boolean isFirstParameter = true;

        for (int i = 0; i != inPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = inParts[i];
            String partName = part.getAttribute("name");

            out.print(partName);
        }

        for (int i = 0; i != outPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = outParts[i];
            String partName = part.getAttribute("name");

            out.print(partName);
        }
    }

    /**
     * Builds the JWS return array from output parts only, in out-part order. Primitive holders are
     * boxed, strings are unwrapped, and ReturnCode becomes an Integer. Byte arrays are returned as
     * they are; files and other objects are serialized to bytes. An operation with no output parts
     * returns an empty array.
     */
    protected void printReturnArgumentsForJws(PrintWriter out, Element op)
    {
        Element [] outParts = XPathUtil.selectElements(op, "output/part");
        int outPartCount = (null != outParts) ? outParts.length : 0;
        boolean isFirstParameter = true;

        for (int i = 0; i != outPartCount; i++) {
            if (!isFirstParameter) {
                out.print(", ");
            }
            else {
                isFirstParameter = false;
            }

            Element part = outParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            if ("xsd:byte".equals(type)) {
                out.print("new Byte(" + partName + ".getValue())");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.print("new Character(" + partName + ".getValue())");
            }
            else if ("xsd:boolean".equals(type)) {
                out.print("new Boolean(" + partName + ".getValue())");
            }
            else if ("xsd:short".equals(type)) {
                out.print("new Short(" + partName + ".getValue())");
            }
            else if ("xsd:integer".equals(type)) {
                out.print("new Integer(" + partName + ".getValue())");
            }
            else if ("xsd:long".equals(type)) {
                out.print("new Long(" + partName + ".getValue())");
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                // A fixed-length string output is a StringBuffer local and is read with toString;
                // an unbounded one is a StringHolder and is read with getValue.
                out.print(partName + ((length > 0) ? ".toString()" : ".getValue()"));
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.print("MarshalUtils.toByteArray(" + partName + ")");
            }
            else if ("hrmi:com.hs.frmwk.hnet.ReturnCode".equals(type)) {
                out.print("new Integer(" + partName + ".getValue())");
            }
            else if ("byte []".equals(getHrmiClassName(type))) {
                out.print(partName);
            }
            else {
                out.print("MarshalUtils.toByteArray(" + partName + ")");
            }
        }
    }

    /**
     * Emits one trans.add per input part in declaration order, wrapping primitives in holders so
     * every value is added as an object. For 'count' of xsd:integer it emits trans.add(new
     * IntHolder(count)); a string 'buf' with hrmi:length 20 becomes trans.add(new
     * StringHolder(buf.toString(), 20)).
     */
    protected void printInParamAddition(PrintWriter out, Element [] inParts)
    {
        int inPartCount = (null != inParts) ? inParts.length : 0;

        for (int i = 0; i != inPartCount; i++) {
            Element part = inParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            out.print("            ");

            if ("xsd:byte".equals(type)) {
                out.println("trans.add(new ByteHolder(" + partName + "));");
            }
            else if ("xsd:unsignedByte".equals(type)) {
                out.println("trans.add(new CharHolder(" + partName + "));");
            }
            else if ("xsd:boolean".equals(type)) {
                out.println("trans.add(new BooleanHolder(" + partName + "));");
            }
            else if ("xsd:short".equals(type)) {
                out.println("trans.add(new ShortHolder(" + partName + "));");
            }
            else if ("xsd:integer".equals(type)) {
                out.println("trans.add(new IntHolder(" + partName + "));");
            }
            else if ("xsd:long".equals(type)) {
                out.println("trans.add(new LongHolder(" + partName + "));");
            }

            // Normal mode, hrmi.string
            else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("trans.add(new StringHolder(" + partName + ".toString(), " + length + "));");
                }
                else {
                    out.println("trans.add(new StringHolder(" + partName + "));");
                }
            }

            // File mode, hrmi.file
            else if ("hrmi:file".equals(type)) {
                out.println("trans.add(" + partName + ");");
            }
            else {
                // Files and other objects are added directly; only byte arrays are wrapped, in
                // ByteArrayHolder.
                String hrmiClassName = getHrmiClassName(type);

                if ("byte []".equals(hrmiClassName)) {
                    out.println("trans.add(new ByteArrayHolder(" + partName + "));");
                }
                else {
                    out.println("trans.add(" + partName + ");");
                }
            }
        }
    }

    /**
     * Adds one receive slot per output part, in output-part order. Holders and objects from the
     * method's parameters are added themselves. A fixed-length string instead gets a fresh
     * StringHolder(length), because its parameter is a StringBuffer, and a byte array is wrapped
     * in a ByteArrayHolder around the caller's array.
     */
    protected void printOutParamAddition(PrintWriter out, Element [] outParts)
    {
        int outPartCount = (null != outParts) ? outParts.length : 0;

        for (int i = 0; i != outPartCount; i++) {
            Element part = outParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");
            out.print("                ");

            // Normal mode, hrmi.string
            if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("trans.add(new StringHolder(" + length + "));");
                }
                else {
                    out.println("trans.add(" + partName + ");");
                }
            }
            else {
                String hrmiClassName = getHrmiClassName(type);

                if ("byte []".equals(hrmiClassName)) {
                    out.println("trans.add(new ByteArrayHolder(" + partName + "));");
                }
                else {
                    out.println("trans.add(" + partName + ");");
                }
            }
        }
    }

    /**
     * Emits the copy-back for the two output kinds that were not added as the caller's own object.
     * The fixed-length StringHolder value is appended to the caller's StringBuffer, and the
     * ByteArrayHolder contents are copied into the caller's array. The list index is the
     * output-part position i, so the third output part reads paramList.get(2).
     */
    protected void printOutParamToArgAddition(PrintWriter out, Element [] outParts)
    {
        int outPartCount = (null != outParts) ? outParts.length : 0;
        out.println("                java.util.List paramList = trans.getParamList();");

        for (int i = 0; i != outPartCount; i++) {
            Element part = outParts[i];
            String partName = part.getAttribute("name");
            String type = part.getAttribute("type");
            int length = part.getIntAttribute("hrmi:length");

            // Normal mode, hrmi.string
            if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("                ");
                    out.println("" + partName + ".append(((StringHolder) paramList.get( " + i + ")).getValue());");
                }
            }
            else {
                String hrmiClassName = getHrmiClassName(type);

                if ("byte []".equals(hrmiClassName)) {
                    out.print("                ");
                    // Exactly partName.length bytes are copied, so the size of the caller's array
                    // sets how much is copied.
                    out.println("System.arraycopy(((ByteArrayHolder) paramList.get(" + i + ")).getValue(), 0, " + partName + ", 0, " + partName + ".length);");
                }
            }
        }
    }

    /**
     * Prints command-line help and an example invocation to standard error.
     */
    protected static void printUsage()
    {
        System.err.println("");
        System.err.println("usage: wsdl2java [{-h,--help}] [{-w,--wsdl} wsdl_path] [{-t,--type} port_type_name] [{-v,--verbose}] [{-i,--interface}] [{-s,--stub}] [{-p,--proxy}] [{-b,--basedir} base_dir] [{-a,--hierarchy]");
        System.err.println("");
        System.err.println("For example,");
        System.err.println("\twsdl2java -w services.wsdl -i -s -p -v");
        System.err.println("");
        System.err.println("\tThe above command will generate interfaces, \n\tstubs and proxies with verbose message.");
        System.err.println("");
    }

    /**
     * Prints the prompt without a newline, reads one line and returns it trimmed, or returns null
     * once the reader reaches the end of input.
     */
    protected static String getLineInputWithPrompt(BufferedReader reader, String message) throws Exception
    {
        String input = null;
        System.out.print(message);
        String line = reader.readLine();

        if (null != line) {
            input = line.trim();
        }

        return input;
    }
}
