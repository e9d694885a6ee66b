/*
 * Defines a scripting session: callers evaluate script text, a Reader or a file, and pass named
 * variables to and from the script in both directions. They can also redirect its output streams
 * and class loading. The primitive set overloads let numbers and flags go in without boxing, and
 * getNewInterpreter ties implementations to the BeanShell Interpreter type.
 */
package com.hs.frmwk.shell;

import bsh.Interpreter;

import java.io.PrintStream;
import java.io.Reader;

public interface Shell {
	public Object eval(Reader in) throws Exception;

	public Object eval(String statement) throws Exception;

	public Object get(String name) throws Exception;

	public PrintStream getErr();

	public Reader getIn();

	public PrintStream getOut();

	public void set(String name, boolean value) throws Exception;

	public void set(String name, double value) throws Exception;

	public void set(String name, float value) throws Exception;

	public void set(String name, int value) throws Exception;

	public void set(String name, long value) throws Exception;

	public void set(String name, Object value) throws Exception;

	public void setClassLoader(ClassLoader classLoader);

	public void setErr(PrintStream err);

	public void setOut(PrintStream out);

	public Object source(String fileName) throws Exception;

	public void unset(String name) throws Exception;

	public Interpreter getNewInterpreter();
}
