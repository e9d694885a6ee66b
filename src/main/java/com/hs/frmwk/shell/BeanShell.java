/*
 * Exposes a BeanShell script interpreter through the Shell interface as an Avalon lifecycle
 * component. initialize builds the one shared Interpreter and points it at the calling thread's
 * context class loader. Every eval, get, set, unset, source and stream method then forwards
 * straight to that instance, so initialize or setInterpreter must run before any of them.
 * configure, start, stop and service do nothing, and getNewInterpreter hands out a separate
 * interpreter without replacing the shared one.
 */
package com.hs.frmwk.shell;

import bsh.Interpreter;

import com.hs.frmwk.AbstractAvalonComponent;

import java.io.PrintStream;
import java.io.Reader;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class BeanShell extends AbstractAvalonComponent implements Shell,
		Configurable,
		Startable,
		Initializable,
		Serviceable {
	static Logger logger = Logger.getLogger(BeanShell.class);

	/**
	 * Used by every delegating method; it stays null until initialize or setInterpreter runs, so
	 * an earlier call throws NullPointerException.
	 */
	private Interpreter interpreter = null;

	/**
	 * Later calls go to the given interpreter and no longer see variables set on the previous one.
	 */
	public void setInterpreter(Interpreter i) {
		interpreter = i;
	}

	public Interpreter getInterpreter() {
		return interpreter;
	}

	public void configure(Configuration configuration) throws ConfigurationException {

	}

	/**
	 * Creates a fresh interpreter each time, so a second call drops every variable set so far. A
	 * class loader failure is logged only when debug is enabled, and the interpreter is kept
	 * anyway.
	 */
	public void initialize() throws Exception {
		interpreter = new Interpreter();
		try {
			interpreter.setClassLoader(Thread.currentThread()
					.getContextClassLoader());
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occurred during interpreter.setClassLoader(): " + e.getMessage(), e);
			}
		}
	}

	public void start() throws Exception {

	}

	public void stop() throws Exception {
	}

	public void service(ServiceManager manager) throws ServiceException {

	}

	public Object eval(Reader in) throws Exception {
		return interpreter.eval(in);
	}

	public Object eval(String statement) throws Exception {
		return interpreter.eval(statement);
	}

	public Object get(String name) throws Exception {
		return interpreter.get(name);
	}

	public PrintStream getErr() {
		return interpreter.getErr();
	}

	public Reader getIn() {
		return interpreter.getIn();
	}

	public PrintStream getOut() {
		return interpreter.getOut();
	}

	public void set(String name, boolean value) throws Exception {
		interpreter.set(name, value);
	}

	public void set(String name, double value) throws Exception {
		interpreter.set(name, value);
	}

	public void set(String name, float value) throws Exception {
		interpreter.set(name, value);
	}

	public void set(String name, int value) throws Exception {
		interpreter.set(name, value);
	}

	public void set(String name, long value) throws Exception {
		interpreter.set(name, value);
	}

	public void set(String name, Object value) throws Exception {
		interpreter.set(name, value);
	}

	/**
	 * Failures are swallowed and logged only under debug, so the caller gets no signal that the
	 * loader was not applied.
	 */
	public void setClassLoader(ClassLoader externalCL) {
		try {
			interpreter.setClassLoader(externalCL);
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception occurred during interpreter.setClassLoader(): " + e.getMessage(), e);
			}
		}
	}

	public void setErr(PrintStream err) {
		interpreter.setErr(err);
	}

	public void setOut(PrintStream out) {
		interpreter.setOut(out);
	}

	public Object source(String fileName) throws Exception {
		return interpreter.source(fileName);
	}

	public void unset(String name) throws Exception {
		interpreter.unset(name);
	}
	
	/**
	 * The result shares no variables with the shared interpreter. A class loader failure is logged
	 * as a warning, with its stack trace when debug is on and as a message only otherwise.
	 */
	public Interpreter getNewInterpreter() {
		Interpreter i = new Interpreter();
		try {
			i.setClassLoader(Thread.currentThread()
					.getContextClassLoader());
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.warn("Exception occurred during interpreter.setClassLoader(): " + e.getMessage(), e);
			} else if (logger.isEnabledFor(Priority.WARN)) {
				logger.warn("Exception occurred during interpreter.setClassLoader(): " + e.getMessage());
			}
		}
		return i;
	}
}
