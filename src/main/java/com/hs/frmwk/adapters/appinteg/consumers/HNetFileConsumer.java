package com.hs.frmwk.adapters.appinteg.consumers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads a command file whose path is given by stuffs and forwards its header and data to
 * server:port over an HNet transport.
 */
public class HNetFileConsumer implements Consumer {

	static Logger logger = Logger.getLogger(HNetFileConsumer.class);

	private String server = "";
	private int port = 9030;

	public void setServer(String server) {
		this.server = server;
	}
	
	public String getServer() {
		return server;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void initialize() {

	}

	public int consume(ConsumeContext context, Object stuffs) throws AppIntegrationException {
		int sc = 0;

		logger.info("Consuming: " + stuffs);

		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		TcpConnectionSource cs = null;
		
		try {
			file = new File((String)stuffs);
			fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
		
			// Reads 5 header bytes but parses only the first 4 as decimal text; e.g. "0007" gives
			// 7.
			byte[] commandIdBuf = new byte[5];
			int readLen = bis.read(commandIdBuf, 0, 5);
			int commandId = Integer.parseInt(new String(commandIdBuf, 0, 4));
			
			// Command id 0 only logs a warning and returns 0 without contacting the server.
			if (0 == commandId) {
				logger.warn("Invalid command Id: " + commandId);
			} else {
				// Read total data length
				byte[] totalSizeBuf = new byte[4];
				readLen = IOUtils.read(bis, totalSizeBuf, 0, 4);
				int totalSize = NumberUtils.toDecimalNumber(totalSizeBuf);
				// The header takes 9 bytes (5 id plus 4 length), so the length must fit in the
				// rest of the file; e.g. a 109-byte file allows up to 100.
				if (totalSize < 0 || (long)totalSize > file.length() - 9L) {
					throw new IOException("Invalid data length: " + totalSize);
				}
				
				// Read data
				byte[] paramsBuf = new byte[totalSize];
				readLen = IOUtils.read(bis, paramsBuf, 0, totalSize);
				
				// Send file data to server
				commandIdBuf[4] = HNetConstants.ASYNC_COMMAND_MARK;
				cs = new TcpConnectionSource(server, port);
				HNetTransport trans = HNetTransportFactory.getFactory().getTransport(cs);
				byte[] mark = new byte[1];
				// Sending waits until the server has sent one byte.
				trans.receive(mark, 0, 1);	// Ignore
				trans.send(commandIdBuf, 0, 5);
				trans.send(totalSizeBuf, 0, 4);
				trans.send(paramsBuf, 0, totalSize);
				
				cs.close();
				// Cleared so the finally block does not close the connection a second time.
				cs = null;
				trans = null;
			}

		} catch(Exception e) {
			// Any failure returns 3: a missing file, a non-numeric id, a bad length or a network
			// error.
			sc = 3;
			logger.warn("Failed to consume " + stuffs, e);
		} finally {
			try {
				if (null != bis) {
					bis.close();
				}
			} catch(Exception e) {
			}
				
			try {
				if (null != fis) {
					fis.close();
				}
			} catch(Exception e) {
			}
	
			try {
				if (null != cs) {
					cs.close();
				}
			} catch(Exception e) {
			}
		}

		return sc;
	}
}
