package com.hs.frmwk.hnet;

/**
 * To format the commandId value to a zero-padded string of at least four digits.
 */
public class CommandIdFormatter {
	private CommandIdFormatter(){}
	
	/**
	 * To format a commandId to a zero-padded string of at least four digits.
	 * 
	 * @param commandId
	 * @return a string of digits
	 * @throws NumberFormatException
	 */
	public static String format(int commandId) throws NumberFormatException {
		// For example, 7 gives "0007", 104 gives "0104" and 12345 gives "12345"; 100000 and above
		// throw.
		StringBuffer sb = new StringBuffer(5);
		if(commandId < 10){
			sb.append("000").append(commandId);
		} else if(commandId < 100){
			sb.append("00").append(commandId);
		} else if(commandId < 1000){
			sb.append("0").append(commandId);
		} else if(commandId < 100000){
			sb.append(commandId);
		} else {
			throw new NumberFormatException("Invalid command id(" + commandId + ")");
		}
		
		return sb.toString();
	}
	
	/**
	 * To parse commandId in string formal.
	 * 
	 * @param commandId
	 * @return parsed int value
	 * @throws NumberFormatException
	 */
	public static int parse(String commandId) throws NumberFormatException {
		// Accepts any integer text, padded or not, so "0104" parses to 104.
		return Integer.parseInt(commandId);
	}
}
