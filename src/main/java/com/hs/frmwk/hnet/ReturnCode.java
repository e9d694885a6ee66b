/*
 * Carries a result code across the stream as exactly five bytes. Success (0) travels as the fixed
 * SUCCESS_CODE_BYTE_ARR marker, and any other code as its five-byte base-256 encoding. Unmarshal
 * reverses this: the marker means success, and anything else is decoded as a number.
 * faultActionOption is only stored and returned here; it does not affect marshalling.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ReturnCode implements HNetMarshal {

	static Logger logger = Logger.getLogger(ReturnCode.class);

	public final static int FAULT_SKIP_NEXT_PARAMS = 1;
	public final static int FAULT_SEND_NEXT_PARAMS = 2;

	public final static int SUCCESS_SUCCESS = 0;
	public final static int SUCCESS_PROCCANCEL = 1;

	public final static int DBMS_NO_DATA_FOUND = 5;
	public final static int DBMS_BEGIN_TRANSACTION = 6;
	public final static int DBMS_CLOSE_CONNECTION = 7;
	public final static int DBMS_UPDATE_ERROR = 8;
	public final static int DBMS_SELECT_ERROR = 9;

	public final static int FAILURE_FAILURE = 3000;

	public final static int UNKNOWN_FUNCTION_CODE = 3001;

	public final static int HOMS_CANNOT_CREATE_FILE = 1000;
	public final static int HOMS_CANNOT_OPEN_FILE = 1001;
	public final static int HOMS_CANNOT_SEEK_DBF_FILE = 1204;
	public final static int HOMS_UNIQUE_KEY_ERROR = 1213;

	public final static int HOMS_INVALID_VALUE = 1225;

    public final static int HOMS_ALREADY_GIANED = 3208;

	private final static byte[] SUCCESS_CODE_BYTE_ARR = {'9', '9', '1', '0', 0};

	private int retCode = 0;
	/**
	 * Defaults to FAULT_SKIP_NEXT_PARAMS; within this class, only its getter reads it.
	 */
	private int faultActionOption = FAULT_SKIP_NEXT_PARAMS;

	public ReturnCode() {
	}

	public ReturnCode(int retCode) {
		this.retCode = retCode;
	}

	public void setValue(int retCode) {
		this.retCode = retCode;
	}

	public void setFaultActionOption(int option) {
		this.faultActionOption = option;
	}

	public int getFaultActionOption() {
		return faultActionOption;
	}

	public void init() {
		retCode = SUCCESS_SUCCESS;
	}

	/**
	 * Passing false starts at FAILURE_FAILURE (3000), so isFailed holds until a success code is
	 * set.
	 */
	public void init(boolean succeededFirst) {
		retCode = (succeededFirst ? SUCCESS_SUCCESS : FAILURE_FAILURE);
	}

	public int getValue() {
		return retCode;
	}

	public boolean isSucceeded() {
		return SUCCESS_SUCCESS == retCode;
	}

	/**
	 * Any nonzero code counts as failed, including SUCCESS_PROCCANCEL (1).
	 */
	public boolean isFailed() {
		return SUCCESS_SUCCESS != retCode;
	}

	public void marshal(OutputStream out) {
		try {
			// Zero is never sent as base-256 bytes; it is always sent as the fixed marker.
			if (SUCCESS_SUCCESS == retCode) {
				out.write(SUCCESS_CODE_BYTE_ARR);
			} else {
				byte[] bytes = new byte[5];
				System.arraycopy(NumberUtils.toBase256Number(retCode, 5), 0,
						bytes, 0, 5);
				out.write(bytes);
			}
			// Flushes right away so the code leaves any buffering stream immediately.
			out.flush();
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
					"IOException during sending returnCode parameter", e);
		}
	}

	public void unmarshal(InputStream in) {
		// The buffer is filled only after all five bytes have arrived; a short read throws before
		// any comparison.
		byte[] bytes = {0, 0, 0, 0, 0};
		try {
			int readLen = IOUtils.read(in, bytes, 0, 5);
			if (readLen != 5) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
						"Cannot receive returnCode parameter.");
			}
		} catch (IOException e) {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
					"IOException during receiving returnCode parameter", e);
		}
		// Starts as success and switches to the decoded number at the first byte that differs from
		// the marker, so only five matching bytes mean success.
		retCode = SUCCESS_SUCCESS;
		for (int i = 0; i != 5; i++) {
			if (SUCCESS_CODE_BYTE_ARR[i] != bytes[i]) {
				retCode = NumberUtils.toDecimalNumber(bytes);
				break;
			}
		}
	}

	public int getByteLength() {
		return 5;
	}

	public void setCapacity(int capacity) {
	}

	public int getCapacity() {
		return -1;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString()).append(" [");
		if( SUCCESS_SUCCESS == retCode ) {
			sb.append(this.getValue());
		} else {
			// A nonzero code is shown as the characters of its four-byte base-256 form, not as a
			// decimal number.
			sb.append( new String( NumberUtils.toBase256Number( retCode, 4 ) ) );
		}
		sb.append(" ]");
		return sb.toString();
	}

}
