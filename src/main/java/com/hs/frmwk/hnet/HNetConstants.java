/*
 * Shared constants for the transport layer: property keys naming the transport factory and
 * transport classes, temp file naming, the buffer length, command marks, multicast URI prefixes
 * and configuration keys, compression options and sizes, and protocol family values.
 */
package com.hs.frmwk.hnet;

/**
 * HNetConstants.
 */
public interface HNetConstants {
	public static final String TRANSPORT_FACTORY_PROP_KEY = "com.hs.frmwk.hnet.transport.HNetTransportFactory";
	public static final String TRANSPORT_PROP_KEY = "com.hs.frmwk.hnet.transport.HNetTransport";
	
	public static final String TEMP_FILE_PREFIX = "_hnet";
	public static final String TEMP_FILE_SUFFIX = ".tmp";
	
	// commonly used constants
	public static final int BUFFER_LEN = 4096;
	/**
	 * The command mark travels in the last byte of the five-byte command id. When that byte holds
	 * a digit instead, CommandIdHolder takes the mark to be SYNC.
	 */
	public static final byte SYNC_COMMAND_MARK = 0;
	public static final byte ASYNC_COMMAND_MARK = 1;
	public static final byte MULTICAST_MARK = 2;
	
	public static final String MULTICAST_HNET_MSG_URI_PREFIX = "hnm://";
	public static final String MULTICAST_HNET_FILE_URI_PREFIX = "hnf://";
	public static final String MULTICAST_DIR_PATH = "multicast.dir";
	public static final String MULTICAST_MSG_PREFIX = "hnm";
	public static final String MULTICAST_OUT = "out";
	public static final String MULTICAST_IN = "in";
	public static final String MULTICAST_ATT_DIR_POSTFIX = ".d";

	public static final String MULTICAST_OUT_QUEUE = "multicast.out.queue";
	public static final String MULTICAST_IN_QUEUE = "multicast.in.queue";
	public static final String MULTICAST_SYNC_CONNS = "multicast.sync.conns";
	public static final String MULTICAST_ASYNC_CONNS = "multicast.async.conns";

	public static final String PROP_TARGET_ID = "targetId";

	// used for GZIP compress
	public static final byte[] GZIP_MAGIC_BYTES = new byte[]{(byte)0x1f, (byte)0x8b};
	
	// the option used for keyholder in each parameter during compress
	public static final int COMPRESS_OPTION_NOT_APPLICABLE = -1;
	/**
	 * These are per-parameter compress flags. NOT_APPLICABLE is -1 so that it differs from both
	 * real choices.
	 */
	public static final int COMPRESS_OPTION_NOT_COMPRESS = 0;
	public static final int COMPRESS_OPTION_COMPRESS = 1;
	
	// the option used in sendFile/receiveFile
	public static final int COMPRESS_OPTION_SENDFILE_NORMAL = 1;
	/**
	 * The sendFile options use their own numbering. Here 1 means normal, while the per-parameter
	 * COMPRESS flag above is also 1, so the two sets must not be mixed.
	 */
	public static final int COMPRESS_OPTION_SENDFILE_COMPRESS = 2;
	
	// the criteria for paramList whether it needs to be compressed or not
	public static final int MIN_SIZE_TO_COMPRESS = 0;
	
	/**
	 * These are the byte counts reserved before and after compressed file data.
	 */
	public static final int COMPRESS_FILE_HEAD_LEN = 10;
	public static final int COMPRESS_FILE_TAIL_LEN = 8;
	
	public static final int PF_UNSEC = 0;
	public static final int PF_INET = 2;
	public static final int PF_INET6 = 23;
}
