package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * commandId parameter holder, fixed 5 bytes serialization.
 */
public class CommandIdHolder implements HNetMarshal {
	static Logger logger = Logger.getLogger(CommandIdHolder.class);
	
	private int value = 0;
	/**
	 * Stays sync unless set otherwise or overwritten by unmarshal.
	 */
	private byte commandMark = HNetConstants.SYNC_COMMAND_MARK;
	
	/**
	 * Constructor (initialize {@link #value}=0).
	 */
	public CommandIdHolder() {
	}
	
	/**
	 * @param value
	 */
	public CommandIdHolder(int value){
		this.value = value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * @return the value
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Five bytes: four ASCII digits plus the mark, so 104 with the async mark gives "0104" then
	 * byte 1. A 5-digit id fills all five bytes and leaves no room for a mark.
	 */
	public byte[] toByteArray(){
		byte[] bytes = new byte[5];
		try {
			String commandDigits = CommandIdFormatter.format(value);
			// getBytes uses the platform default charset, in which digits normally encode as
			// single ASCII bytes.
			byte[] commandDigitBytes = commandDigits.getBytes();
			System.arraycopy(commandDigitBytes, 0, bytes, 0, Math.min(5, commandDigitBytes.length));
			
			// place command mark in the last byte when the digits leave it free
			if(commandDigitBytes.length < 5)
				bytes[5 - 1] = commandMark;
		} catch (Exception e) {
			// On failure the caller is told and no bytes are returned.
			logger.warn("Error in toByteArray: " + value);
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot format commandId parameter: " + value, e);
		}
		
		return bytes;
	}
	
	public void marshal(OutputStream out) {
		try {
			out.write(toByteArray(), 0, 5);
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot send commandId parameter.");
		}
	}

	public void unmarshal(InputStream in) {
		try {
			byte[] bytes = new byte[5];
			int readLen = IOUtils.read(in, bytes, 0, 5);
			
			if(5 != readLen)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive commandId parameter.");

			// The marks 0, 1 and 2 are raw byte values and never ASCII digits. A digit in the last
			// byte therefore means a 5-digit id sent without a mark, which is read as sync.
			if(Character.isDigit((char)bytes[5 - 1])){
				value = CommandIdFormatter.parse(new String(bytes));
				commandMark = HNetConstants.SYNC_COMMAND_MARK;
			} else {
				value = CommandIdFormatter.parse(new String(bytes, 0, 5 - 1));
				commandMark = bytes[5 - 1];
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving commandId parameter", e);
		} catch (NumberFormatException e){
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot parse command id.", e);
		}
	}
	
	/**
	 * @param commandMark the commandMark to set.
	 * SYNC_COMMAND_MARK, ASYNC_COMMAND_MARK or MULTICAST_MARK
	 */
	public void setCommandMark(byte commandMark) {
		this.commandMark = commandMark;
	}

	/**
	 * @return the commandMark
	 * SYNC_COMMAND_MARK, ASYNC_COMMAND_MARK or MULTICAST_MARK
	 */
	public byte getCommandMark() {
		return commandMark;
	}

	/**
	 * Always return 5.
	 */
	public int getByteLength(){
		return 5;
	}

	public void setCapacity(int length) {
		// not used
	}

	public int getCapacity(){
		return 5;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append(" [").append(getValue()).append(" ]");
		return sb.toString();
	}
}
