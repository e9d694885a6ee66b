/*
 * Generates Java source files from the operation elements of a WSDL-like description by overriding
 * the per-artifact hooks of WsdlToJava: a client interface, a server interface, a client stub and
 * a proxy skeleton. Each generate method opens a new file in baseDirectory named after the simple
 * class name. It prints the package, the imports and the class javadoc taken from the parent of
 * the first operation, then emits one method per operation and closes the file. The shared print
 * helpers turn each part's xsd: or hrmi: type into a Java parameter, a local declaration or a
 * transport call. printInvisibleArguments stores the return variable name and expression as
 * attributes on the operation element, and generateStub reads them back when it closes the method,
 * so the declarations must be printed before the return statement. main takes options from the
 * command line or, when no WSDL path is given, from prompts, then runs generate and exits.
 */
package com.hs.frmwk.server.commands.wsdl;

import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.util.XPathUtil;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Declares no fields of its own; it only supplies the code printers that the inherited generation
 * flow calls, and it writes files into the inherited baseDirectory.
 */
public class BizflowWsdlToJava extends WsdlToJava
{
    public BizflowWsdlToJava()
    {
        super();
    }

    /**
     * Forwards every option unchanged to the WsdlToJava constructor.
     */
    public BizflowWsdlToJava(String wsdlPath,
                             String portTypeName,
                             boolean verboseMode,
                             boolean interfaceMode,
                             boolean serverInterfaceMode,
                             boolean stubMode,
                             boolean proxyMode,
                             boolean jwsMode,
                             String  baseDirPath,
                             boolean hierarchyMode)
    {
        super(wsdlPath, portTypeName, verboseMode, interfaceMode, serverInterfaceMode, stubMode, proxyMode, jwsMode, baseDirPath, hierarchyMode);
    }

    /**
     * Writes the client-facing interface. It holds one abstract method per operation whose
     * visibility is absent or "public", with the return type from getReturnType and only the
     * visible parts as parameters, and it returns the written file.
     */
    protected File generateInterface(String interfaceName, Element[] operations)
        throws Exception {
        String packageName  = getPackageName(interfaceName);
        String className    = getClassName(interfaceName);

        // The file is created directly under baseDirectory, not in a package subdirectory, and
        // FileWriter replaces any existing file with the same name.
        File file = new File(baseDirectory, className + ".java");
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        out.println("package " + packageName + ";");
        out.println("");
        // Always imported because holder and file parameter types such as IntHolder and HNetFile
        // are printed unqualified.
        out.println("import com.hs.frmwk.hnet.*;");
        try {
            // Imports and class javadoc come only from the parent of the first operation. An empty
            // operations array or a missing child throws, and the empty catch drops that section
            // instead of failing the whole file.
            String imports = operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }
        out.println("");
        try {
            String javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public interface " + className);
        out.println("{");
        // Methods are written in the order of the operations array.
        for (int i = 0; i != operations.length; i++)
        {
            Element op = operations[i];

            String  opName      = op.getAttribute("name");
            // A missing visibility attribute counts as public. Any other value, not just
            // "private", keeps the operation out of the interface.
            String  visibility  = (null == op.getAttribute("visibility") ? "public" : op.getAttribute("visibility"));
            String  retType     = getReturnType(XPathUtil.selectSingleElement(op, "return"));
            String  throwsExpr  = op.getAttribute("throws");

            // Skip if this is a private operation
            if ("public".equals(visibility)) {
                try {
                    String javadoc = op.getChildText("javadoc");
                    if (null != javadoc) {
                        out.println(javadoc);
                    }
                } catch (Exception e) { }
                // Printed as public whatever the attribute said, since only public operations
                // reach this point.
                out.print("    public " + retType + " " + opName + " (");
                // The two-argument form leaves out parts marked visible="false"; the stub declares
                // those as locals inside the method body instead.
                printArguments(out, op);
                out.print(")");
                if (null != throwsExpr) {
                    out.print(" throws " + throwsExpr);
                }
                out.println(";");
            }
        }
        out.println("}");
        out.close();
        return( file );
    }

    /**
     * Writes the server-side interface with the same header and visibility filtering as
     * generateInterface. Each method returns void, and output parts appear as holder parameters.
     */
    protected File generateServerInterface(String interfaceName, Element[] operations)
        throws Exception
    {
        String  packageName = getPackageName(interfaceName);
        String  className = getClassName(interfaceName);

        File file = new File(baseDirectory, className + ".java");
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        try {
            String imports = operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }
        out.println("");
        try {
            String javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public interface " + className);
        out.println("{");
        for (int i = 0; i != operations.length; i++)
        {
            Element op = operations[i];

            String  opName      = op.getAttribute("name");
            String  visibility  = (null == op.getAttribute("visibility") ? "public" : op.getAttribute("visibility"));
            String  retType     = "void"; // Server interface does not allow a return value.
            String  throwsExpr  = op.getAttribute("throws");

            // Skip if this is a private operation
            if ("public".equals(visibility)) {
                try {
                    String javadoc = op.getChildText("javadoc");
                    if (null != javadoc) {
                        out.println(javadoc);
                    }
                } catch (Exception e) { }
                out.print("    public " + retType + " " + opName + " (");
                // Passing false lists invisible parts too, so the server signature carries every
                // input the stub sends, including those the stub fills from defaults.
                printArguments(out, op, false);
                out.print(")");
                if (null != throwsExpr) {
                    out.print(" throws " + throwsExpr);
                }
                out.println(";");
            }
        }
        out.println("}");
        out.close();
        return( file );
    }

    /**
     * Generate stub code.
     */
    protected File generateStub(String interfaceName, String stubName, Element[] operations)
        throws Exception
    {
        // Writes a class that extends BfStubBase and implements the interface. Each operation
        // becomes a method that puts its arguments on an HNetTransport and sends them; on TCP
        // connection sources it then waits for the ack and reads the output parts back into the
        // arguments.
        String  packageName = getPackageName(stubName);
        String  className = getClassName(stubName);

        File file = new File(baseDirectory, className + ".java");
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hnet.transport.tcp.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import com.hs.frmwk.server.ServerConstants;");
        // The interface is imported by its fully qualified name so the implements clause can use
        // the simple name returned by getClassName.
        out.println("import " + interfaceName + ";");
        try {
            String  imports =  operations[0].getParent().getChildText("imports");
            if (null != imports) {
                out.println(imports);
            }
        } catch (Exception e) { }
        out.println("");
        try {
            String  javadoc = operations[0].getParent().getChildText("javadoc");
            if (null != javadoc) {
                out.println(javadoc);
            }
        } catch (Exception e) { }
        out.println("public class " + className + " extends BfStubBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");
        out.println("    public " + className + "()");
        out.println("    {");
        out.println("        super();");
        out.println("    }");
        out.println("");
        for (int i=0; i != operations.length; i++)
        {
            Element op = operations[i];

            String  opName          = op.getAttribute("name");
            // The hrmi:command text is pasted verbatim as the expression in the generated
            // setCommandId fallback call.
            String  commandCode     = op.getAttribute("hrmi:command");
            String  visibility      = (null == op.getAttribute("visibility") ? "public" : op.getAttribute("visibility"));
            String  retType         = getReturnType(XPathUtil.selectSingleElement(op, "return"));
            String  throwsExpr      = op.getAttribute("throws");

            // Unlike the interfaces, the stub does not skip non-public operations; each one gets a
            // method.
            try {
                String  javadoc = op.getChildText("javadoc");
                if (null != javadoc) {
                    out.println(javadoc);
                }
            } catch (Exception e) { }

            // Visibility is copied as given, so visibility="private" yields a private method in
            // the stub.
            out.print("    " + visibility + " " + retType + " " + opName + " (");
            printArguments(out, op);
            out.print(")");
            if (null != throwsExpr) {
                out.println(" throws " + throwsExpr);
            }
            out.println("    {");

            // Skip to append implementation codes if method is a prototype.
            if ("true".equals(op.getAttribute("prototype"))) {
                Element inlineImpl = XPathUtil.selectSingleElement(op, "inline-impl");
                if (null != inlineImpl) {
                    String inlineCodes = inlineImpl.getText();
                    if (null != inlineCodes) {
                        out.println("");
                        out.println(inlineCodes);
                    }
                }
                out.println("");
                out.println("    }");
                continue;
            }

            // Declares the return variable and the invisible parts as locals, and records the
            // return name on the operation element. It has to run before the return-statement
            // check further down reads those attributes.
            printInvisibleArguments(out, op);

            // Validation #: input
            Element validationElem = XPathUtil.selectSingleElement(op, "input/validation");
            String validationCode = (null != validationElem ? validationElem.getText() : "");
            out.println("        " + validationCode);

            // Stub code parts...
            out.println("");
            out.println("        try {");
            // The generated transport is created inside the try so that the generated finally
            // calls releaseTransport on every path, including a failed validity check.
            out.println("            HNetTransport trans = createTransport();");
            out.println("");

            out.println("            TcpConnectionSource tcpConnSource = (TcpConnectionSource)getConnectionSource();");
            out.println("            java.net.Socket socket = ((HNetSocketChannel)trans.getChannel()).getSocket();");
            out.println("");
            // The generated code throws a ProtocolException unless isValidTransport accepts the
            // transport against ServerConstants.VALID_SERVER_MARKS. The generated catch then
            // passes it to handleException like any other failure.
            out.println("            if (!isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS)) {");
            out.println("                throw new java.net.ProtocolException(\"Invalid transport\");");
            out.println("            }");


            out.println("");
            // A commandId stored in TransportContext takes precedence over the operation's
            // hrmi:command value. Any exception from the lookup or the cast leaves it null, so the
            // static code is used.
            out.println("            Integer contextCommandId = null;");
            out.println("            try {");
            out.println("                contextCommandId = (Integer) TransportContext.getAttribute(\"commandId\");");
            out.println("            } catch (Exception ge) { }");
            out.println("            if (null != contextCommandId) {");
            out.println("                trans.setCommandId(contextCommandId.intValue());");
            out.println("            } else {");
            out.println("                trans.setCommandId(" + commandCode + ");");
            out.println("            }");

            Element[]   inParts = XPathUtil.selectElements(op, "input/part");
            // A null result from selectElements counts as zero parts, and then no input add calls
            // are printed.
            int         inPartCount = (null != inParts ? inParts.length : 0);
            if (inPartCount > 0)
            {
                printInParamAddition(out, inParts);
            }

            // Output handling is nested under isViaTcp, so for other connection sources the
            // generated method sends and then skips the ack, the receive and the validation0
            // snippet.
            out.println("            trans.sendAll(true);");
            out.println("");
            out.println("            if (getConnectionSource().isViaTcp()) {");
            out.println("                receiveAck();");
            out.println("");

            // Extract output variables (if they are defined)
            Element output = XPathUtil.selectSingleElement(op, "output");
            // unmarshalEach="true" on the output element switches from one receive for all output
            // parts to one receive per part.
            boolean unmarshalEach = null != output && "true".equals(output.getAttribute("unmarshalEach"));

            Element[]   outParts = XPathUtil.selectElements(op, "output/part");
            int         outPartCount = (null != outParts ? outParts.length : 0);
            if (outPartCount > 0)
            {
                // Emitted only when output parts exist. Without them, neither headers nor
                // parameters are read after the ack.
                out.println("                receiveHeaders();");

                if (!unmarshalEach) {
                    // The generated sequence is fixed: clearParams, add the output holders,
                    // receiveAll, then copy the received values into the arguments.
                    out.println("                trans.clearParams();");
                    printOutParamAddition(out, outParts);
                    out.println("                trans.receiveAll();");
                    printOutParamToArgAddition(out, outParts);
                } else {
                    for (int index=0; index < outParts.length; ++index) {
                        out.println("                trans.clearParams();");
                        printOutParamAddition(out, new Element[] { outParts[index] });
                        // With unmarshalEach, each output part gets its own receive round and its
                        // copy-back, in a block of its own. The count check covers a part whose
                        // when guard skipped the add, so no receive is attempted with nothing
                        // registered.
                        out.println("                if (trans.getParamCount() > 0) {");
                        out.println("                trans.receiveAll();");
                        printOutParamToArgAddition(out, new Element[] { outParts[index] });
                        out.println("                }");
                    }
                }
            }


            // Validation #: output0
            validationElem = XPathUtil.selectSingleElement(op, "output/validation0");
            validationCode = (null != validationElem ? validationElem.getText() : "");
            // Printed before the brace that closes the isViaTcp block, so validation0 runs only on
            // TCP connections and only inside the try.
            out.println("        " + validationCode);

            out.println("            }");
            out.println("        } catch (Exception e) {");
            // The operation name goes in as a string literal alongside the caught exception. This
            // includes the ProtocolException from the validity check.
            out.println("            handleException(\"" + opName + "\", e);");
            out.println("        } finally {");
            out.println("            releaseTransport();");
            out.println("        }");

            // Validation #: output
            validationElem = XPathUtil.selectSingleElement(op, "output/validation");
            validationCode = (null != validationElem ? validationElem.getText() : "");
            // Printed after the finally, so this snippet runs after the transport has been
            // released.
            out.println("        " + validationCode);

            out.println("");
            // printInvisibleArguments sets these attributes only when the operation has a return
            // element, so operations without one get no return statement. The keys carry the
            // runtime class name, so a subclass writes and reads the same keys. Example: return
            // name="result" expr="result.trim()" prints "result = result.trim();" followed by
            // "return result;".
            if (op.getAttribute(getClass().getName() + ".return") != null) {
                if (null != op.getAttribute(getClass().getName() + ".return.expr")) {
                    out.println("        " + op.getAttribute(getClass().getName() + ".return") + " = " + op.getAttribute(getClass().getName() + ".return.expr") + ";");
                    out.println("");
                }
                out.println("        return " + op.getAttribute(getClass().getName() + ".return") + ";");
            }


            out.println("    }");
            out.println("");
        }
        out.println("}");
        out.close();
        return( file );
    }

     /**
      * Writes a skeleton class extending BfProxyBase with a log4j logger field. Every operation
      * becomes a public void method whose parameters include invisible parts and whose body is a
      * placeholder comment. No imports or javadoc from the description are copied.
      */
     protected File generateProxy(String interfaceName, String proxyName, Element[] operations)
        throws Exception
    {
        String packageName = getPackageName(proxyName);
        String  className = getClassName(proxyName);

        File file = new File(baseDirectory, className + ".java");
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
        out.println("package " + packageName + ";");
        out.println("");
        out.println("import com.hs.frmwk.hnet.*;");
        out.println("import com.hs.frmwk.hnet.transport.*;");
        out.println("import com.hs.frmwk.hrmi.*;");
        out.println("import " + interfaceName + ";");
        out.println("");
        out.println("public class " + className + " extends BfProxyBase");
        out.println("    implements " + getClassName(interfaceName));
        out.println("{");
        out.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(" + className + ".class);");

        for (int i=0; i != operations.length; i++)
        {
            Element op = operations[i];

            String  opName = op.getAttribute("name");

            out.print("    public void " + opName + " (");
            printArguments(out, op, false /* Do not check element's variable */);
            out.println(")");
            out.println("    {");
            out.println("        // Add codes here!!");
            out.println("    }");
            out.println("");
        }
        out.println("}");
        out.close();
        return( file );
    }

    /**
     * Returns return type.
     */
    protected static String getReturnType(Element retElem)
    {
        // Starts as void, so an operation without a return element gets a void method.
        String  returnType = "void";
        if (null != retElem) {
            String type = retElem.getAttribute("type");
            // Three xsd: names are mapped specially: unsignedByte to char, integer to int, string
            // to String. Any other xsd: type drops the prefix, e.g. xsd:long gives long.
            if (type.startsWith("xsd:"))
            {
                if (type.equals("xsd:unsignedByte")) {
                    returnType = "char";
                } else if ("xsd:integer".equals(type)) {
                    returnType = "int";
                } else if (type.equals("xsd:string")) {
                    returnType = "String";
                } else {
                    returnType = type.substring(4);
                }
            } else if (type.startsWith("hrmi:")) {
                if (type.equals("hrmi:com.hs.frmwk.hnet.BooleanHolder")) {
                    returnType = "boolean";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.ByteHolder")) {
                    returnType = "byte";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.CharHolder")) {
                    returnType = "char";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.IntHolder")) {
                    returnType = "int";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.LongHolder")) {
                    returnType = "long";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.ShortHolder")) {
                    returnType = "short";
                } else if (type.equals("hrmi:string")) {
                    returnType = "String";
                } else if (type.equals("hrmi:com.hs.frmwk.hnet.StringHolder")) {
                    returnType = "String";
                } else if (type.equals("hrmi:bytearray")) {
                    returnType = "byte []";
                } else {
                    returnType = type.substring(5);
                }
            } else {
                // Only the xsd: and hrmi: prefixes are accepted. The exception is not caught in
                // this class, so it ends generation of the current file.
                throw( new IllegalArgumentException("Illegal type: " + type) );
            }
        }
        return( returnType );
    }

    //
    // Following functions print codes.
    //

    /**
     * Print user arguments, but do not print invisible implementation-specific arguments.
     */
    protected void printArguments(PrintWriter out, Element op)
    {
        // Hides parts marked visible="false". The client interface and the stub signature both use
        // this form, and the stub declares those parts as locals instead.
        printArguments(out, op, true);
    }

    /**
     * Prints a comma-separated parameter list: all input parts first, then all output parts, each
     * in document order. Inputs map to plain Java types and outputs to the matching holder class;
     * with checkVisible false, invisible parts are listed too.
     */
    protected void printArguments(PrintWriter out, Element op, boolean checkVisible)
    {
        Element[]   inParts = XPathUtil.selectElements(op, "input/part");
        Element[]   outParts = XPathUtil.selectElements(op, "output/part");
        int         inPartCount = (null != inParts ? inParts.length : 0);
        int         outPartCount = (null != outParts ? outParts.length : 0);

        // A comma goes before every parameter except the first one actually printed, so skipped
        // invisible parts leave no stray separators.
        boolean isFirstParameter = true;
        for (int i=0; i != inPartCount; i++)
        {
            Element part = inParts[i];
            if (checkVisible && "false".equals(part.getAttribute("visible"))) {
                continue;
            }

            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            // The length only matters for hrmi:string. A positive value makes the parameter a
            // StringBuffer, e.g. hrmi:length="32" gives "StringBuffer name"; otherwise it is a
            // String.
            int     length = part.getIntAttribute("hrmi:length");

            if (!isFirstParameter) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            if ("xsd:byte".equals(type)) {
                out.print("byte " + partName);
            } else if ("xsd:unsignedByte".equals(type)) {
                out.print("char " + partName);
            } else if ("xsd:boolean".equals(type)) {
                out.print("boolean" + " " + partName);
            } else if ("xsd:short".equals(type)) {
                out.print("short " + partName);
            } else if ("xsd:integer".equals(type)) {
                out.print("int " + partName);
            } else if ("xsd:long".equals(type)) {
                out.print("long " + partName);
            } else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("StringBuffer " + partName);
                } else {
                    out.print("String " + partName);
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.print("byte [] " + partName);
            } else if ("hrmi:file".equals(type)) {
                out.print("HNetFile " + partName);
            } else if ("hrmi:filearray".equals(type)) {
                out.print("HNetFileArrayList " + partName);
            } else {
                // Types not listed fall through to getHrmiClassName, and its result is used as the
                // parameter type.
                out.print("" + getHrmiClassName(type) + " " + partName);
            }
        }

        for (int i=0; i != outPartCount; i++)
        {
            Element part = outParts[i];
            if (checkVisible && "false".equals(part.getAttribute("visible"))) {
                continue;
            }

            if (!isFirstParameter) {
                out.print(", ");
            } else {
                isFirstParameter = false;
            }

            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");

            // Output primitives become holders. For example, an xsd:integer output named count
            // prints "IntHolder count", where an input of the same type prints "int count". File,
            // file-array and fixed-length string parts keep the same type in both directions.
            if ("xsd:byte".equals(type)) {
                out.print("ByteHolder " + partName);
            } else if ("xsd:unsignedByte".equals(type)) {
                out.print("CharHolder " + partName);
            } else if ("xsd:boolean".equals(type)) {
                out.print("BooleanHolder " + partName);
            } else if ("xsd:short".equals(type)) {
                out.print("ShortHolder " + partName);
            } else if ("xsd:integer".equals(type)) {
                out.print("IntHolder " + partName);
            } else if ("xsd:long".equals(type)) {
                out.print("LongHolder " + partName);
            } else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.print("StringBuffer " + partName);
                } else {
                    out.print("StringHolder " + partName);
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.print("ByteArrayHolder " + partName);
            } else if ("hrmi:file".equals(type)) {
                out.print("HNetFile " + partName);
            } else if ("hrmi:filearray".equals(type)) {
                out.print("HNetFileArrayList " + partName);
            } else {
                out.print("" + getHrmiClassName(type) + " " + partName);
            }
        }
    }

    /**
     * Print implementation-specified arguments.
     */
    protected void printInvisibleArguments(PrintWriter out, Element op)
    {
        // Emits local declarations, each with an optional "= default" initializer, for the return
        // variable and for every part marked visible="false". These locals are sent and received
        // like visible parts but do not appear in the signature. Example: a return named result of
        // type xsd:integer with default "0" prints "int result = 0;".
        Element     retElem = XPathUtil.selectSingleElement(op, "return");
        Element[]   inParts = XPathUtil.selectElements(op, "input/part");
        Element[]   outParts = XPathUtil.selectElements(op, "output/part");
        int         inPartCount = (null != inParts ? inParts.length : 0);
        int         outPartCount = (null != outParts ? outParts.length : 0);

        // Process return variable
        if (null != retElem)
        {
            String var = retElem.getAttribute("name");
            String type = retElem.getAttribute("type");
            String defValue = retElem.getAttribute("default");
            String expr = retElem.getAttribute("expr");
            if ("xsd:byte".equals(type)) {
                out.println("        byte " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:unsignedByte".equals(type)) {
                out.println("        char " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:boolean".equals(type)) {
                out.println("        boolean " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:short".equals(type)) {
                out.println("        short " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:integer".equals(type)) {
                out.println("        int " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:long".equals(type)) {
                out.println("        long " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("xsd:string".equals(type)) {
                out.println("        String " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:string".equals(type)) {
                out.println("        String " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("        byte [] " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if ("hrmi:filearray".equals(type)) {
                out.println("        HNetFileArrayList " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else if (type.startsWith("xsd:")) {
                out.println("        " + type.substring(4) + " " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            } else {
                out.println("        " + getReturnType(retElem) + " " + var + (null != defValue ? " = " + defValue + ";" : ";"));
            }
            // The return name and expression are kept on the operation element so generateStub can
            // print the assignment and the return statement after the transport block.
            if (null != expr) {
                op.setAttribute(getClass().getName() + ".return.expr", expr);
            }
            op.setAttribute(getClass().getName() + ".return", var);
        }

        // Process implementation-specified parameters
        for (int i=0; i != inPartCount; i++)
        {
            Element part = inParts[i];
            // Only parts with visible exactly "false" are declared here. That is the complement of
            // what printArguments prints with checkVisible, so each part appears either in the
            // signature or as a local.
            if (!"false".equals(part.getAttribute("visible"))) {
                continue;
            }

            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");
            String  defaultExpr = part.getAttribute("default");

            if ("xsd:byte".equals(type)) {
                out.println("        byte " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:unsignedByte".equals(type)) {
                out.println("        char " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:boolean".equals(type)) {
                out.println("        boolean" + " " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:short".equals(type)) {
                out.println("        short " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:integer".equals(type)) {
                out.println("        int " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:long".equals(type)) {
                out.println("        long " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:string".equals(type)) {
                // Same rule as the parameters: a positive hrmi:length makes the local a
                // StringBuffer, so printInParamAddition can call toString on it.
                if (length > 0) {
                    out.println("        StringBuffer " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
                } else {
                    out.println("        String " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("byte [] " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:filearray".equals(type)) {
                out.println("        HNetFileArrayList " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else {
                out.println("        " + getHrmiClassName(type) + " " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            }
        }

        for (int i=0; i != outPartCount; i++)
        {
            Element part = outParts[i];
            if (!"false".equals(part.getAttribute("visible"))) {
                continue;
            }

            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");
            String  defaultExpr = part.getAttribute("default");

            if ("xsd:byte".equals(type)) {
                out.println("        ByteHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:unsignedByte".equals(type)) {
                out.println("        CharHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:boolean".equals(type)) {
                out.println("        BooleanHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:short".equals(type)) {
                out.println("        ShortHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:integer".equals(type)) {
                out.println("        IntHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("xsd:long".equals(type)) {
                out.println("        LongHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("        StringBuffer " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
                } else {
                    out.println("        StringHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("        ByteArrayHolder " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:file".equals(type)) {
                out.println("        HNetFile " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else if ("hrmi:filearray".equals(type)) {
                out.println("        HNetFileArrayList " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            } else {
                out.println("        " + getHrmiClassName(type) + " " + partName + (null != defaultExpr ? " = " + defaultExpr + ";" : ";"));
            }
        }
    }

    /**
     * Prints one trans.add per input part in document order, each keyed by the part name. File and
     * file-array parts are collected and added in a second pass after all other parameters.
     */
    protected void printInParamAddition(PrintWriter out, Element[] inParts)
    {
        List<Element> filePartList = new ArrayList<Element>();
        // A null array counts as no parts, though generateStub calls this only when at least one
        // input part exists.
        int inPartCount = (null != inParts ? inParts.length : 0);
        for (int i=0; i != inPartCount; i++)
        {
            Element part = inParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");
            // The when attribute holds a Java condition. The value "false" drops the part at
            // generation time; any other non-empty text wraps the add in if (...), e.g.
            // when="flag" prints "if (flag) trans.add(...)".
            String  when = part.getAttribute("when");

            if (null != when) when = when.trim();

            if ("false".equals(when)) {
                continue;
            }

            out.print("            ");
            // File arrays print nothing in this pass, so their condition is applied only in the
            // second pass.
            if (!"hrmi:filearray".equals(type)) {
                if (null != when && !"".equals(when)) {
                    out.print("if (" + when + ") ");
                }
            }

            if ("xsd:byte".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new ByteHolder(" + partName + "));");
            } else if ("xsd:unsignedByte".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new CharHolder(" + partName + "));");
            } else if ("xsd:boolean".equals(type)) {
                // The second constructor argument is a fixed value in every generated boolean add.
                out.println("trans.add(\"" + partName + "\", new BooleanHolder(" + partName + ", 4));");
            } else if ("xsd:short".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new ShortHolder(" + partName + "));");
            } else if ("xsd:integer".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new IntHolder(" + partName + "));");
            } else if ("xsd:long".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new LongHolder(" + partName + "));");
            } else if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    // A fixed-length string is a StringBuffer in the signature, so its text is
                    // taken with toString and sent with the declared length.
                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + partName + ".toString(), " + length + ", true));");
                } else {
                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + partName + ", true));");
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("trans.add(\"" + partName + "\", new ByteArrayHolder(" + partName + ", true));");
            } else if ("hrmi:file".equals(type)) {
                // A single file sends an integer indicator named fileIndicator_ plus the part name
                // at the part's position, 1 when isFile is true and 0 otherwise. The file itself
                // follows in the second pass.
                out.println("trans.add(\"fileIndicator_" + partName + "\", new IntHolder(" + partName + ".isFile() ? 1 : 0));");
                filePartList.add(part);
            } else if ("hrmi:filearray".equals(type)) {
                filePartList.add(part);
            } else if ("byte []".equals(getHrmiClassName(type))) {
                out.println("trans.add(\"" + partName + "\", new ByteArrayHolder(" + partName + "));");
            } else {
                out.println("trans.add(\"" + partName + "\", " + partName + ");");
            }

        }
        out.println();

        // Each deferred part gets its when guard as an if block. A file is added only when isFile
        // is true, matching the indicator sent earlier. A file array is added only when
        // getExistingFileCount is positive, after removeNonExistingFiles and
        // setItemCountMarshaled(true). Example: a file doc with when="flag" prints "if (flag) {if
        // (doc.isFile()) trans.add("doc", doc);}".
        for (Iterator it = filePartList.iterator(); it.hasNext(); )
        {
             Element part = (Element) it.next();
             String  partName = part.getAttribute("name");
             String  type = part.getAttribute("type");
            String  when = part.getAttribute("when");

            if (null != when) when = when.trim();

            out.print("            ");
            if (null != when && !"".equals(when)) {
                out.print("if (" + when + ") {");
            }

            if ("hrmi:file".equals(type)) {
                out.print("if (" + partName + ".isFile()) ");
                out.print("trans.add(\"" + partName + "\", " + partName + ");");
            } else if ("hrmi:filearray".equals(type)) {
                out.print("if (" + partName + ".getExistingFileCount() > 0) { ");
                out.print(         "" + partName + ".removeNonExistingFiles(); ");
                out.print(         "" + partName + ".setItemCountMarshaled(true); ");
                out.print(         "trans.add(\"" + partName + "\", " + partName + ");");
                out.print(         " }");
            }

            if (null != when && !"".equals(when)) {
                out.print("}");
            }
            out.println();
        }
    }


    /**
     * Registers the holders for output values, using the same when handling as the inputs. A
     * fixed-length string gets a new StringHolder of that length, e.g. hrmi:length="64" prints
     * "new StringHolder(64, true)". Types that getHrmiClassName names "byte []" are wrapped in a
     * ByteArrayHolder, and every other part registers the caller's own argument object.
     */
    protected void printOutParamAddition(PrintWriter out, Element[] outParts)
    {
        // A null array counts as no parts, so nothing is printed.
        int outPartCount = (null != outParts ? outParts.length : 0);
        for (int i=0; i != outPartCount; i++)
        {
            Element part = outParts[i];
            String  partName = part.getAttribute("name");
            String  type = part.getAttribute("type");
            int     length = part.getIntAttribute("hrmi:length");
            String  when = part.getAttribute("when");

            if (null != when) when = when.trim();

            if ("false".equals(when)) {
                continue;
            }

            out.print("                ");
            if (null != when && !"".equals(when)) {
                out.print("if (" + when + ") ");
            }

            if ("hrmi:string".equals(type)) {
                if (length > 0) {
                    out.println("trans.add(\"" + partName + "\", new StringHolder(" + length + ", true));");
                } else {
                    out.println("trans.add(\"" + partName + "\", " + partName + ");");
                }
            } else if ("hrmi:bytearray".equals(type)) {
                out.println("trans.add(\"" + partName + "\", " + partName + ");");
            } else if ("byte []".equals(getHrmiClassName(type))) {
                out.println("trans.add(\"" + partName + "\", new ByteArrayHolder(" + partName + "));");
            } else {
                out.println("trans.add(\"" + partName + "\", " + partName + ");");
            }
        }
    }

    /**
     * Printed to standard error; the help path calls it before exiting with status 0.
     */
    protected static void printUsage()
    {
        System.err.println("");
        System.err.println("usage: bfwsdl2java [{-h,--help}] [{-w,--wsdl} wsdl_path] [{-t,--type} port_type_name] [{-v,--verbose}] [{-i,--interface}] [{-s,--stub}] [{-p,--proxy}] [{-b,--basedir} base_dir] [{-a,--hierarchy]");
        System.err.println("");
        System.err.println("For example,");
        System.err.println("\tbfwsdl2java -w services.wsdl -i -s -v");
        System.err.println("");
        System.err.println("\tThe above command will generate interfaces and stubs with verbose message.");
        System.err.println("");
    }

    /**
     * Registers the options with jargs CmdLineParser. Boolean flags come back null when absent,
     * and the checks below treat null as false. Every path through this method ends in
     * System.exit.
     */
    public static void main( String[] args ) throws Exception
    {
        CmdLineParser   parser = new CmdLineParser();
        CmdLineParser.Option help = parser.addBooleanOption('h', "help");
        CmdLineParser.Option wsdl = parser.addStringOption('w', "wsdl");
        CmdLineParser.Option portType = parser.addStringOption('t', "type");
        CmdLineParser.Option verbose = parser.addBooleanOption('v', "verbose");
        CmdLineParser.Option interfc = parser.addBooleanOption('i', "interface");
        CmdLineParser.Option serverInterfc = parser.addBooleanOption('I', "serverinterface");
        CmdLineParser.Option stub = parser.addBooleanOption('s', "stub");
        CmdLineParser.Option proxy = parser.addBooleanOption('p', "proxy");
        CmdLineParser.Option jws = parser.addBooleanOption('j', "jws");
        CmdLineParser.Option basedir = parser.addStringOption('b', "basedir");
        CmdLineParser.Option hierarchy = parser.addBooleanOption('a', "hierarchy");
        parser.parse(args);

        Boolean  helpMode = (Boolean) parser.getOptionValue(help);
        String  wsdlPath = (String) parser.getOptionValue(wsdl);
        String  portTypeName = (String) parser.getOptionValue(portType);
        Boolean  verboseMode = (Boolean) parser.getOptionValue(verbose);
        Boolean  interfaceMode = (Boolean) parser.getOptionValue(interfc);
        Boolean  serverInterfaceMode = (Boolean) parser.getOptionValue(serverInterfc);
        Boolean  stubMode = (Boolean) parser.getOptionValue(stub);
        Boolean  proxyMode = (Boolean) parser.getOptionValue(proxy);
        Boolean  jwsMode = (Boolean) parser.getOptionValue(jws);
        String baseDirPath = (String) parser.getOptionValue(basedir);
        Boolean  hierarchyMode = (Boolean) parser.getOptionValue(hierarchy);

        // Help takes precedence over every other option, even when a WSDL path is also given.
        if (null != helpMode && helpMode.booleanValue()) {
            printUsage();
            System.exit(0);
        } else if (null == wsdlPath) {
            System.out.println("---------");
            System.out.println("WSDL2JAVA");
            System.out.println("---------");
            System.out.println("You didn't set any valid parameters.");
            System.out.println("If you want to see help, just add `-h' option.");
            System.out.println("");
            System.out.println("WSDL2JAVA is going to gather information about what you want.");
            System.out.println("");
            // In interactive mode, each yes/no prompt treats any answer except "no", in any case,
            // as yes, so pressing Enter selects it. An empty port type becomes null, the [ALL]
            // default the prompt offers, and an empty base directory becomes ".".
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String  wsdlPathIn = getLineInputWithPrompt(reader, "Enter the WSDL document path: ");
            String  portTypeNameIn = getLineInputWithPrompt(reader, "Enter the portType name [ALL]: ");
                    if ("".equals(portTypeNameIn)) portTypeNameIn = null;
            boolean interfaceModeIn = !("no".equalsIgnoreCase(getLineInputWithPrompt(reader, "Are you want to generate interface code(s)? [YES|no]: ")));
            boolean serverInterfaceModeIn = !("no".equalsIgnoreCase(getLineInputWithPrompt(reader, "Are you want to generate server interface code(s)? [YES|no]: ")));
            boolean stubModeIn = !("no".equalsIgnoreCase(getLineInputWithPrompt(reader, "Are you want to generate stub code(s)? [YES|no]: ")));
            boolean proxyModeIn = !("no".equalsIgnoreCase(getLineInputWithPrompt(reader, "Are you want to generate proxy code(s)? [YES|no]: ")));
            boolean jwsModeIn = !("no".equalsIgnoreCase(getLineInputWithPrompt(reader, "Are you want to generate jws code(s)? [YES|no]: ")));
            String baseDirIn = getLineInputWithPrompt(reader, "Enter the base directory path where source files are generated [.]: ");
                    if ("".equals(baseDirIn)) baseDirIn = ".";

            // The WSDL path is checked only after all prompts have been answered. An empty or
            // missing path ends the program with status -1 and generates nothing.
            if (null == wsdlPathIn || "".equals(wsdlPathIn)) {
                System.out.println("");
                System.out.println("Please confirm your options!");
                System.exit(-1);
            }
            // Interactive runs always turn verbose and hierarchy off; only the command-line path
            // can enable them.
            BizflowWsdlToJava  wtj = new BizflowWsdlToJava(wsdlPathIn,
                                               portTypeNameIn,
                                               false, // Turn off verbose
                                               interfaceModeIn,
                                               serverInterfaceModeIn,
                                               stubModeIn,
                                               proxyModeIn,
                                               jwsModeIn,
                                               baseDirIn,
                                               false); // Turn off hierarchy
            wtj.generate();
            System.exit(0);
        } else {
            // A missing -t passes a null port type, and a missing -b passes a null base directory,
            // to the superclass unchanged.
            BizflowWsdlToJava  wtj = new BizflowWsdlToJava(wsdlPath,
                                               portTypeName,
                                               (null != verboseMode && verboseMode.booleanValue()),
                                               (null != interfaceMode && interfaceMode.booleanValue()),
                                               (null != serverInterfaceMode && serverInterfaceMode.booleanValue()),
                                               (null != stubMode && stubMode.booleanValue()),
                                               (null != proxyMode && proxyMode.booleanValue()),
                                               (null != jwsMode && jwsMode.booleanValue()),
                                               baseDirPath,
                                               (null != hierarchyMode && hierarchyMode.booleanValue())
                                               );
            wtj.generate();
            System.exit(0);
        }
    }
}
