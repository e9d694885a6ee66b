package com.hs.frmwk.server.commands;

import java.lang.reflect.Method;

/**
 * One command of the server: its id, the method that serves it and the types of its arguments.
 */
public interface CommandService {

	/**
	 * @param commandId the command id
	 */
	public void setCommandId(int commandId);

	/**
	 * @return the command id
	 */
	public int getCommandId();

	/**
	 * @param className the name of the class whose instance serves the command
	 */
	public void setClassName(String className);

	/**
	 * @param method the method that serves the command
	 */
	public void setMethod(Method method);

	/**
	 * @return the method that serves the command
	 */
	public Method getMethod();

	/**
	 * @param outParamOffset the index of the first output parameter
	 */
	public void setOutParamOffset(int outParamOffset);

	/**
	 * @return the index of the first output parameter
	 */
	public int getOutParamOffset();

	/**
	 * @param argTypes the types of the method's parameters
	 */
	public void setArgTypes(Class[] argTypes);

	/**
	 * @return the types of the method's parameters
	 */
	public Class[] getArgTypes();

	/**
	 * @param argLengths the fixed lengths of the parameters, 0 where none
	 */
	public void setArgTypeLengths(int[] argLengths);

	/**
	 * @return the fixed lengths of the parameters, 0 where none
	 */
	public int[] getArgTypeLengths();

	/**
	 * @return a new instance of the serving class
	 */
	public Object getObject();

	/**
	 * Calls the method on the object; a failure is thrown as an unchecked HNetException.
	 * 
	 * @param obj the serving object
	 * @param args the arguments
	 */
	public void doCommand(Object obj, Object[] args);

	/**
	 * @param dispatcher the generated dispatcher that serves the command directly
	 */
	public void setDirectDispatcher(Dispatcher dispatcher);

	/**
	 * @return the generated dispatcher, or null
	 */
	public Dispatcher getDirectDispatcher();

	/**
	 * @return a short description of the command
	 */
	public String getDescription();
}
