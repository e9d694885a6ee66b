/*
 * Generates, for one command, the Java source of a dispatcher class that implements Dispatcher and
 * HNetMarshalFactory, and writes it to a file named after the five-digit command id.
 * generateDispatcherJavaFile prints the fixed skeleton and calls the print helpers in a set order:
 * in-argument and out-argument declarations, in-parameter receives, the proxy call, then
 * out-parameter sending. Each helper reads parameter Elements through their name, type, default,
 * when and hrmi:length attributes; the type string picks the Java type, while default and when
 * values are copied into the generated code verbatim. The generated dispatch method reads an
 * 8-byte header, calls the proxy and sends a 4-byte status word. For sync commands only, it then
 * sends the out-parameters behind a new header.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.xml.dom.Element;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Overrides each generation step of DirectDispatcherGenerator and relies on its packageName,
 * generationDir and getHrmiClassName.
 */
public class DirectBfDispatcherGenerator extends DirectDispatcherGenerator
{
    /**
     * Pads ids to at least five digits, so command 42 becomes "00042". The same format builds the
     * file name, the class name, its logger and its log messages, which keeps them in step. Ids
     * above 99999 get more digits rather than being cut.
     */
    protected NumberFormat commandIdFormat = new DecimalFormat("00000");

    @Override
    protected void generateDispatcherJavaFile(
        int commandId, String proxyRoleName, String proxyName, String proxyInterfaceName, String methodName, 
        Element[] inParams, Element[] outParams
    )
        throws Exception
    {
        // The file is overwritten each time, so regenerating a command replaces its earlier
        // source.
        File dispFile = getDispatcherFile(commandId);

        FileWriter fw = new FileWriter(dispFile);
        PrintWriter pw = new PrintWriter(fw);
        // Everything from the package line to the closing brace is printed inside this try so that
        // the finally block flushes and closes the writers even when a helper throws.
        try {
        pw.println("package " + packageName + ";");
        pw.println("");
        pw.println("import java.io.File;");
        pw.println("import java.util.List;");
        pw.println("import com.hs.frmwk.hnet.*;");
        pw.println("import com.hs.frmwk.hnet.util.*;");
        pw.println("import com.hs.frmwk.hnet.transport.*;");
        pw.println("import com.hs.frmwk.hrmi.*;");
        pw.println("import com.hs.frmwk.server.commands.CommandService;");
        pw.println("import com.hs.frmwk.server.commands.Dispatcher;");
        pw.println("");
        // The class name has to match the file name built by getDispatcherFile, because Java
        // requires a public class to live in a file of the same name.
        pw.println("public class DirectBfDispatcher" + commandIdFormat.format(commandId) + " implements Dispatcher, HNetMarshalFactory {");
        pw.println("");
        pw.println("    static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DirectBfDispatcher" + commandIdFormat.format(commandId) + ".class);");
        pw.println("");
        pw.println("    private Object proxyObject;");
        pw.println("");
        pw.println("    public DirectBfDispatcher" + commandIdFormat.format(commandId) + " () {");
        pw.println("    }");
        pw.println("");
        pw.println("    public void setServiceProxyObject(Object proxyObject) {");
        pw.println("        this.proxyObject = proxyObject;");
        pw.println("    }");
        pw.println("");
        pw.println("    public Object getServiceProxyObject() {");
        pw.println("        return this.proxyObject;");
        pw.println("    }");
        pw.println("");
        // The generated class acts as its own marshal factory: the file-array lists declared in
        // printInArgDefinitions are built with this, so each element they create is a new
        // HNetFile(true).
        pw.println("    public HNetMarshal getInstance() {");
        pw.println("        return new HNetFile(true);");
        pw.println("    }");
        pw.println("");
        pw.println("    public void dispatch(final HNetTransport trans, final CommandService service, byte commandMark) {");
        pw.println("        long t1 = 0L, t2 = 0L;");
        pw.println("        if (logger.isInfoEnabled()) {");
        pw.println("            t1 = System.currentTimeMillis();");
        pw.println("            logger.info(\"STARTS DISPATCHING: #" + commandIdFormat.format(commandId) + "\");");
        pw.println("        }");
        pw.println("");
        // The header is two 4-byte words read into one reused buffer. The first is a total byte
        // count that is only logged. The second is the compression option, which is applied to the
        // transport before any parameter is received.
        pw.println("        byte [] dispHeaderBytes = new byte[4];");
        pw.println("        trans.receive(dispHeaderBytes, 0, 4);");
        pw.println("        int dispReceivedTotalBytes = NumberUtils.toDecimalNumber(dispHeaderBytes);");
        pw.println("        if (logger.isDebugEnabled()) logger.debug(\"dispReceivedTotalBytes: \" + dispReceivedTotalBytes);");
        pw.println("        trans.receive(dispHeaderBytes, 0, 4);");
        pw.println("        int dispHeaderReceivedCompressOption = NumberUtils.toDecimalNumber(dispHeaderBytes);");
        pw.println("        if (logger.isDebugEnabled()) logger.debug(\"dispHeaderReceivedCompressOption: \" + dispHeaderReceivedCompressOption);");
        pw.println("");
        pw.println("        trans.setCompressOption(dispHeaderReceivedCompressOption);");
        // The forceToCompress flag is set only when the client asked for compression. Other
        // options leave TransportContext untouched.
        pw.println("        if (HNetConstants.COMPRESS_OPTION_COMPRESS == dispHeaderReceivedCompressOption) {");
        pw.println("            TransportContext.setAttribute(\"forceToCompress\", new Boolean(true));");
        pw.println("}");

        pw.println("");
        pw.println("        // argument definitions...");
        // In-args are declared before out-args. Out-arg definitions take inParams only to offset
        // their loop index.
        printInArgDefinitions(pw, inParams);
        printOutArgDefinitions(pw, inParams, outParams);

        pw.println("        // unmarshalling in-parameters...");
        printInParamAdditions(pw, inParams);
        // The received parameters are cleared after every in-parameter is read and before the
        // proxy runs. Out-parameters added later with trans.add therefore start from an empty
        // list.
        pw.println("        trans.clearParams();");

        pw.println("        // calling proxy method...");
        // When an interface name is given, the variable is typed by the interface, but the
        // fallback instance is still created from proxyName, so that class must implement the
        // interface.
        if (proxyInterfaceName != null) {
            pw.println("        " + proxyInterfaceName + " proxy = null;");
            pw.println("        if (proxyObject != null)");
            pw.println("            proxy = (" + proxyInterfaceName + ") proxyObject;");
            pw.println("        else");
            pw.println("            proxy = new " + proxyName + "();");
        } else {
            pw.println("        " + proxyName + " proxy = null;");
            pw.println("        if (proxyObject != null)");
            pw.println("            proxy = (" + proxyName + ") proxyObject;");
            pw.println("        else");
            pw.println("            proxy = new " + proxyName + "();");
        }
        // Whichever object is called gets the transport injected first. Both casts require the
        // proxy class to implement HNetTransportAware, or the generated code throws
        // ClassCastException at runtime.
        pw.println("        if (proxyObject != null)");
        pw.println("            ((HNetTransportAware) proxyObject).setTransport(trans);");
        pw.println("        else");
        pw.println("            ((HNetTransportAware) proxy).setTransport(trans);");

        pw.println("");
        pw.println("        try {");
        printProxyInvoking(pw, methodName, inParams, outParams);
        // After a normal return, a 4-byte status word is sent. It is 0 unless the proxy stored an
        // HNetException under ignorableHNetException in TransportContext, in which case that fault
        // code is sent and dispatch still goes on to the out-parameters.
        pw.println("            if (TransportContext.getAttribute(\"ignorableHNetException\") != null) {");
        pw.println("                HNetException ignorableHNetException = (HNetException) TransportContext.getAttribute(\"ignorableHNetException\");");
        pw.println("                trans.send(NumberUtils.toBase256Number(ignorableHNetException.getFaultCode(), 4), 0, 4);");
        pw.println("            } else {");
        pw.println("                trans.send(NumberUtils.toBase256Number(0, 4), 0, 4);");
        pw.println("            }");
        // A thrown HNetException sends its fault code as the status word and returns at once, so
        // no out-parameters follow.
        pw.println("        } catch (HNetException hne) {");
        pw.println("            t2 = System.currentTimeMillis();");
        pw.println("            logger.info(\"END DISPATCHING: #" + commandIdFormat.format(commandId) + " Error: \" + hne.getFaultCode() + \" (laps: \" + (t2 - t1) + \" ms)\");");
        pw.println("            trans.send(NumberUtils.toBase256Number(hne.getFaultCode(), 4), 0, 4);");
        pw.println("            return;");
        pw.println("        }");

        pw.println("");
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

    @Override
    protected File getDispatcherFile(int commandId) {
        // If the generation path is missing or is not a directory, mkdirs is tried. Its result is
        // not checked, so a failure only shows up when the FileWriter opens the file.
        if (!generationDir.exists() || !generationDir.isDirectory()) generationDir.mkdirs();
        // Command 7 maps to DirectBfDispatcher00007.java inside generationDir.
        return new File(generationDir, "DirectBfDispatcher" + commandIdFormat.format(commandId) + ".java");
    }

    /**
     * Each in-parameter becomes a local with a zero or empty initial value; printInParamAdditions
     * later emits the code that fills it. Primitive XSD types are declared as plain Java
     * primitives because the proxy only reads them.
     */
    @Override
    protected void printInArgDefinitions(PrintWriter pw, Element[] inParams) {
        // A null array counts as no parameters. The loop uses != and relies on this exact count.
        int inParamCount = (null == inParams? 0: inParams.length);
        for (int i = 0; i != inParamCount; i++) {
            Element param = inParams[i];
            String name = param.getAttribute("name");
            String varName = name;

            String type = param.getAttribute("type");
            String defaultExpr = param.getAttribute("default");

            pw.print("        ");

            if ("xsd:byte".equals(type)) {
                pw.println("byte " + varName + " = (byte) 0;");

            } else if ("xsd:unsignedByte".equals(type)) {
                // unsignedByte is held as a Java char, matching the CharHolder that
                // printInParamAdditions receives it through.
                pw.println("char " + varName + " = (char) 0;");

            } else if ("xsd:boolean".equals(type)) {
                pw.println("boolean " + varName + " = false;");

            } else if ("xsd:short".equals(type)) {
                pw.println("short " + varName + " = (short) 0;");

            } else if ("xsd:integer".equals(type)) {
                pw.println("int " + varName + " = 0;");

            } else if ("xsd:long".equals(type)) {
                pw.println("long " + varName + " = 0L;");

            } else if ("hrmi:[B".equals(type)) {
                // A raw byte array is allocated at its declared hrmi:length. The receive step
                // later replaces it with the array from the holder.
                pw.println("byte [] " + varName + " = new byte[" + param.getIntAttribute("hrmi:length") + "];");

            } else if ("hrmi:bytearray".equals(type)) {
                pw.println("ByteArrayHolder " + varName + " = new ByteArrayHolder();");

            } else if ("hrmi:string".equals(type)) {

                // A positive hrmi:length makes the string a StringBuffer that is appended to after
                // receiving. Otherwise a String is declared and assigned directly.
                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer " + varName + " = new StringBuffer(" + param.getIntAttribute("hrmi:length") + ");");

                } else {
                    pw.println("String " + varName + " = null;");
                }

            } else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // A file in-parameter needs two locals. The fileIndicator_ holder is what actually
                // gets received, and the HNetFile is wired to the transport's streams so it can
                // move file data itself. It is marked multicast only when commandMark equals
                // MULTICAST_MARK.
                pw.println("IntHolder fileIndicator_" + name + " = new IntHolder();");
                pw.println("        HNetFile " + name + (null != defaultExpr? " = " + defaultExpr + ";": " = new HNetFile(true);"));

                pw.println("        " + varName + ".setInputStream(trans.getInputStream());");
                pw.println("        " + varName + ".setOutputStream(trans.getOutputStream());");
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");

            } else if ("hrmi:filearray".equals(type)) {
                // The two file-array spellings emit the same declaration. Array lists are never
                // received in printInParamAdditions, so the only setup here is the multicast flag.
                pw.println("HNetFileArrayList " + varName + (null != defaultExpr? " = " + defaultExpr + ";": " = new HNetFileArrayList(this);"));
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");

            } else if ("hrmi:com.hs.frmwk.hnet.HNetFileArrayList".equals(type)) {
                pw.println("HNetFileArrayList " + varName + (null != defaultExpr? " = " + defaultExpr + ";": " = new HNetFileArrayList(this);"));
                pw.println("        " + varName + ".setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);");

            } else {
                // Any other type is declared as the class that getHrmiClassName maps it to, built
                // with its no-argument constructor unless a default expression is given.
                pw.println(getHrmiClassName(type) + " " + varName + (null != defaultExpr? " = " + defaultExpr + ";": " = new " + getHrmiClassName(type) + "();"));
            }
        }
    }

    @Override
    protected void printOutArgDefinitions(PrintWriter pw, Element[] inParams, Element[] outParams) {
        int inParamCount = (null == inParams? 0: inParams.length);
        int outParamCount = (null == outParams? 0: outParams.length);
        // The index runs over the combined in-plus-out range and is shifted back for lookup. With
        // 2 in-params and 1 out-param, i goes from 2 to 2, reading outParams[0].
        for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
            Element param = outParams[i - inParamCount];
            String name = param.getAttribute("name");
            String varName = name;

            String type = param.getAttribute("type");
            String defaultExpr = param.getAttribute("default");

            pw.print("        ");

            if ("xsd:byte".equals(type)) {
                // Out primitives are declared as holders so the proxy can store a result in them.
                // A default expression replaces the whole initializer.
                pw.println("ByteHolder " + varName + " = " + (null == defaultExpr? "new ByteHolder()": defaultExpr) + ";");

            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("CharHolder " + varName + " = " + (null == defaultExpr? "new CharHolder()": defaultExpr) + ";");

            } else if ("xsd:boolean".equals(type)) {
                pw.println("BooleanHolder " + varName + " = " + (null == defaultExpr? "new BooleanHolder()": defaultExpr) + ";");

            } else if ("xsd:short".equals(type)) {
                pw.println("ShortHolder " + varName + " = " + (null == defaultExpr? "new ShortHolder()": defaultExpr) + ";");

            } else if ("xsd:integer".equals(type)) {
                pw.println("IntHolder " + varName + " = " + (null == defaultExpr? "new IntHolder()": defaultExpr) + ";");

            } else if ("xsd:long".equals(type)) {
                pw.println("LongHolder " + varName + " = " + (null == defaultExpr? "new LongHolder()": defaultExpr) + ";");

            } else if ("hrmi:[B".equals(type)) {
                pw.println("byte [] " + varName + " = " + (null == defaultExpr? "new byte[" + param.getIntAttribute("hrmi:length") + "]": defaultExpr) + ";");

            } else if ("hrmi:bytearray".equals(type)) {
                pw.println("ByteArrayHolder " + varName + " = " + (null == defaultExpr? "new ByteArrayHolder()": defaultExpr) + ";");

            } else if ("hrmi:string".equals(type)) {

                if (param.getIntAttribute("hrmi:length") > 0) {
                    pw.println("StringBuffer " + varName + " = " + (null == defaultExpr? "new StringBuffer(" + param.getIntAttribute("hrmi:length") + ")": defaultExpr) + ";");

                } else {
                    // Out strings without a positive length use StringHolder(true), while
                    // in-strings use a plain String; the holder is what printOutSendings adds to
                    // the transport.
                    pw.println("StringHolder " + varName + " = " + (null == defaultExpr? "new StringHolder(true)": defaultExpr) + ";");
                }

            } else if ("hrmi:file".equals(type) || "hrmi:com.hs.frmwk.hnet.HNetFile".equals(type)) {
                // Out files get their streams but, unlike in-files, no fileIndicator_ holder and
                // no multicast flag.
                pw.println("HNetFile " + varName + " = " + (null == defaultExpr? "new HNetFile()": defaultExpr) + ";");

                pw.println("        " + varName + ".setInputStream(trans.getInputStream());");
                pw.println("        " + varName + ".setOutputStream(trans.getOutputStream());");

            } else if ("hrmi:filearray".equals(type)) {
                pw.println("HNetFileArrayList " + varName + " = " + (null == defaultExpr? "new HNetFileArrayList()": defaultExpr) + ";");

            } else {
                // Like the in-argument fallback, unknown types use getHrmiClassName, but every
                // type here can take a default expression.
                pw.println(getHrmiClassName(type) + " " + varName + " = " + (null == defaultExpr? "new " + getHrmiClassName(type) + "()": defaultExpr) + ";");
            }
        }
    }

    @Override
    protected void printInParamAdditions(PrintWriter pw, Element[] inParams) {
        int inParamCount = (null == inParams? 0: inParams.length);
        for (int i = 0; i != inParamCount; i++) {
            String name = inParams[i].getAttribute("name");
            String varName = name;

            String type = inParams[i].getAttribute("type");

            // A when attribute wraps the receive in an if whose condition is the attribute text as
            // written. That text can refer to locals declared earlier, such as previously received
            // in-parameters.
            String when = inParams[i].getAttribute("when");
            if (null != when) { pw.println("        if (" + when + ") {"); }

            if ("xsd:byte".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new ByteHolder());");
                // Each primitive is received into a new holder and then copied back into the local
                // with getParam(0).
                pw.println("            " + varName + " = ((ByteHolder) trans.getParam(0)).getValue();");

            } else if ("xsd:unsignedByte".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new CharHolder());");
                pw.println("            " + varName + " = ((CharHolder) trans.getParam(0)).getValue();");

            } else if ("xsd:boolean".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new BooleanHolder());");
                pw.println("            " + varName + " = ((BooleanHolder) trans.getParam(0)).getValue();");

            } else if ("xsd:short".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new ShortHolder());");
                pw.println("            " + varName + " = ((ShortHolder) trans.getParam(0)).getValue();");

            } else if ("xsd:integer".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new IntHolder());");
                pw.println("            " + varName + " = ((IntHolder) trans.getParam(0)).getValue();");

            } else if ("xsd:long".equals(type)) {
                pw.println("            trans.receive(\"" + name + "\", new LongHolder());");
                pw.println("            " + varName + " = ((LongHolder) trans.getParam(0)).getValue();");

            } else if ("hrmi:[B".equals(type)) {
                // The holder wraps the pre-sized array declared earlier, and the local is then
                // reassigned to whatever array the holder ends up with.
                pw.println("            trans.receive(\"" + name + "\", new ByteArrayHolder(" + varName + "));");
                pw.println("            " + varName + " = ((ByteArrayHolder) trans.getParam(0)).getValue();");

            } else if ("hrmi:bytearray".equals(type)) {
                // A bytearray local is already a ByteArrayHolder, so it is received in place;
                // printProxyInvoking later unwraps it with getValue().
                pw.println("            trans.receive(\"" + name + "\", " + varName + ");");

            } else if ("hrmi:string".equals(type)) {

                // Here a positive length means the local is a StringBuffer, so the received text
                // is appended, not assigned.
                if (inParams[i].getIntAttribute("hrmi:length") > 0) {
                    pw.println("            trans.receive(\"" + name + "\", new StringHolder(" + inParams[i].getIntAttribute("hrmi:length") + "));");
                    pw.println("            " + varName + ".append(((StringHolder) trans.getParam(0)).getValue());");

                } else {
                    pw.println("            trans.receive(\"" + name + "\", new StringHolder(true));");
                    pw.println("            " + varName + " = ((StringHolder) trans.getParam(0)).getValue();");
                }

            } else if ("hrmi:filearray".equals(type) || type.indexOf("HNetFileArrayList") >= 0 || type.indexOf("HNetMarshalArrayList") >= 0) {
                // array lists are not received here

            } else if ("hrmi:file".equals(type) || type.indexOf("HNetFile") >= 0) {
                // The array-list test above must stay first, because a type containing
                // HNetFileArrayList also contains HNetFile and would otherwise land here. Only the
                // indicator is received; the HNetFile handles its own stream data. A null type
                // attribute reaches indexOf and throws NullPointerException.
                pw.println("            trans.receive(\"fileIndicator_" + name + "\", fileIndicator_" + varName + ");");

            } else {
                // Any other object type is received straight into its declared instance.
                pw.println("            trans.receive(\"" + name + "\", " + varName + ");");
            }

            if (null != when) { pw.println("        }"); }
        }
    }

    /**
     * Emits nothing, because printInParamAdditions both receives each value and assigns it.
     */
    @Override
    protected void printInArgParsings(PrintWriter pw, Element[] inParams) {
    }

    @Override
    protected void printProxyInvoking(PrintWriter pw, String methodName, Element[] inParams, Element[] outParams) {
        pw.print("            proxy." + methodName + " ( ");
        // In-params and out-params are merged into one array, in-params first, which fixes the
        // argument order of the proxy call.
        int paramCount = (null == inParams? 0: inParams.length) + (null == outParams? 0: outParams.length);

        Element[] allParams = new Element[paramCount];
        // The outer loop runs twice, first over inParams and then over outParams. A null side
        // contributes nothing.
        for (int i = 0, j = 0; i != 2; i++) {

            for (int k = 0; k != (null == (i == 0? inParams: outParams)?
                0: (i == 0? inParams: outParams).length); k++) {

                allParams[j++] = (i == 0? inParams: outParams)[k];
            }
        }

        for (int i = 0; i != paramCount; i++) {
            // Separators are printed before every argument but the first. For in-params a, b and
            // out-param c, the output is "proxy.m ( a ,b ,c);".
            if (0 != i) pw.print(" ,");

            String name = allParams[i].getAttribute("name");
            String varName = name;
            String type = allParams[i].getAttribute("type");

            // bytearray in-params are declared as holders, so the proxy receives the array; a
            // bytearray out-param is passed as the holder, the selector's out type for it.
            if ("hrmi:bytearray".equals(type) && i < (null == inParams? 0: inParams.length)) {
                pw.print("" + varName + ".getValue()");

            } else {
                pw.print("" + varName);
            }
        }

        pw.println(");");
    }

    @Override
    protected void printOutSendings(PrintWriter pw, Element[] inParams, Element[] outParams) {
        int inParamCount = (null == inParams? 0: inParams.length);
        int outParamCount = (null == outParams? 0: outParams.length);

        // canContinue starts true. A ReturnCode out-parameter can turn it off, so later
        // out-parameters are skipped rather than added.
        pw.println("        boolean canContinue = true;");
        // Out-parameters and the response header are sent only for SYNC_COMMAND_MARK. Other marks
        // end after the status word.
        pw.println("        if (HNetConstants.SYNC_COMMAND_MARK == commandMark) {");

        for (int i = inParamCount; i != inParamCount + outParamCount; i++) {
            String name = outParams[i - inParamCount].getAttribute("name");
            String varName = name;
            String type = outParams[i - inParamCount].getAttribute("type");
            String when = outParams[i - inParamCount].getAttribute("when");
            // Conditions that test the received acknowledgement are dropped, so those
            // out-parameters are added whenever canContinue allows.
            if (null != when && when.indexOf("getReceivedAckValue") >= 0) { when = null; }
            int len = outParams[i - inParamCount].getIntAttribute("hrmi:length");

            pw.print("            ");
            if (null != when) { pw.println("if (" + when + ") {"); }

            if ("hrmi:string".equals(type) && len > 0) {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", new StringHolder(" + varName + ".toString(), " + len + "));");

            } else if ("hrmi:[B".equals(type)) {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", new ByteArrayHolder(" + varName + "));");

            } else if ("hrmi:file".equals(type)) {
                // A file out-parameter is added only if it has a file store.
                pw.println("    if (canContinue && (" + varName + ".getFileStore() != null)) trans.add(\"" + name + "\", " + varName + ");");

            } else {
                pw.println("    if (canContinue) trans.add(\"" + name + "\", " + varName + ");");
            }

            // The ReturnCode check comes after its own add, so the return code itself is always
            // sent and only the parameters after it are affected. The suffix i makes rc and
            // faultAction names unique per out-parameter.
            if ("com.hs.frmwk.hnet.ReturnCode".equals(getHrmiClassName(type))) {
                pw.println("    int rc" + i + " = " + varName + ".getValue();");
                pw.println("                int faultAction" + i + " = " + varName + ".getFaultActionOption();");
                pw.println("                if (faultAction" + i + " == ReturnCode.FAULT_SKIP_NEXT_PARAMS) {");
                // Under FAULT_SKIP_NEXT_PARAMS, sending continues only if the code is 0 or
                // SUCCESS_SUCCESS. Once it is false, canContinue stays false for the rest of the
                // parameters.
                pw.println("                    canContinue = (0 == rc" + i + " || ReturnCode.SUCCESS_SUCCESS == rc" + i + ");");
                pw.println("                }");
            }

            if (null != when) { pw.println("            }"); }
        }

        pw.println("            StringHolder protocolString = new StringHolder(BfProtocolUtils.getProtocolString(trans), true);");
        // The response header is marshalled directly to the output stream ahead of the queued
        // parameters. The size word counts the transport's total size plus 4 plus the protocol
        // string's byte length, and it is followed by the echoed compression option and the
        // protocol string.
        pw.println("            new IntHolder(trans.getTotalSize() + 4 + protocolString.getByteLength()).marshal(trans.getOutputStream());");
        pw.println("            new IntHolder(dispHeaderReceivedCompressOption).marshal(trans.getOutputStream());");
        pw.println("            protocolString.marshal(trans.getOutputStream());");

        // Compression is switched to NOT_APPLICABLE for sendAll and then set back to the option
        // received with the request.
        pw.println("            trans.setCompressOption(HNetConstants.COMPRESS_OPTION_NOT_APPLICABLE);");
        pw.println("            trans.sendAll();");

        pw.println("            trans.setCompressOption(dispHeaderReceivedCompressOption);");
        pw.println("        }");
    }
}
