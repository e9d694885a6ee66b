/*
 * Sends one-line text commands to a network-switching server over TCP and turns each one-line
 * reply into an int code. The constructors and setters store the server address, port and
 * application id, and every public call reads them. openNetwork and closeNetwork send the
 * application id with a START or END token and an IN or EX token. getCurrentNetwork sends NET_ST.
 * Each call opens its own socket, writes one command, reads one line and returns, so calls share
 * no connection state. When debug is on, each call echoes the request and the reply to standard
 * output.
 */
package com.hs.frmwk.adapters.asr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 *網路傳輸狀態
 */
public class AsrApi {
	/** 展內網路*/
	public final int INTRANET  = 0;
	/** 外網路 */
	public final int EXTRANET  = 1;
	
//  ACK
	/** 執行成功*/
	public final int SUCCESS = 0;
	/** 執行失敗*/
	public final int FAILURE = 1;

//  ERROR CODE
	/** 未設定環境*/
	public final int ERR_NOSETENVIRON  = -1;
	/** 輸入值錯誤*/
	public final int ERR_INVALIDPARM   = -2;
	/** 未連線*/
	public final int ERR_NOTCONNECTED  = -3;
    /** 未設定ASR裝置*/
	public final int ERR_NOASRDEVICE   = -7;
    /** 狀態異常*/
	public final int ERR_ABNORMLREPLY  = -8;
    /**未知錯誤*/
	public final int ERR_UNKNOWNREPLY  = -9;

	/**
	 * Stays empty until a constructor or setter assigns it; while it is empty, openNetwork and
	 * closeNetwork return ERR_NOSETENVIRON without connecting.
	 */
	private String applicationId = "";
	private String serverAddr = "";
	/**
	 * The two-argument constructor keeps this default of 6688.
	 */
	private int serverPort = 6688;
	private boolean debug = false;

	/**
	 *設定檔起始點
	 */	
	public AsrApi(String addr, String appl) {
		setServerAddr(addr);
		setApplicationId(appl);
	}
	/**
	 *設定檔起始點
	 */	
	public AsrApi(String addr, String appl, int port) {
		setServerAddr(addr);
		setApplicationId(appl);
		setServerPort(port);
	}
	/**
	 *設定檔起始點
	 */	
	public AsrApi(String addr, int  port, String appl) {
		// Does the same as the other three-argument constructor; only the parameter order differs.
		setServerAddr(addr);
		setApplicationId(appl);
		setServerPort(port);
	}
  /**
	 * 啟動測試模式
	 */	
	public void setDebugMode(boolean mode) {
		debug = mode;
	}
  /**
	 * 設定應用程式代碼
	 */	
	public void setApplicationId(String appl) {
		applicationId = appl;
	}
  /**
	 * 設定伺服器位址
	 */	
	public void setServerAddr(String addr) {
		serverAddr = addr;
	}
  /**
	 * 設定port
	 */	
	public void setServerPort(int port) {
		serverPort = port;
	}
  /**
	 * 設定開
	 */	
	public int openNetwork(int net) {
		
		// Calling length() here throws a NullPointerException if a setter was given null.
		if (applicationId.length()== 0 || serverAddr.length() == 0)
			return ERR_NOSETENVIRON;

		String Net = "";
		// Only INTRANET (0) and EXTRANET (1) map to a token; for example, net = 1 becomes "EX",
		// and any other value returns ERR_INVALIDPARM before a socket is opened.
		if ( net == INTRANET ) {
			Net = "IN";
		}
		else if ( net == EXTRANET ) {
			Net = "EX";
		}
		else {
			return ERR_INVALIDPARM;
		}

		Socket client = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
		
		try {
			// getSocket returns null instead of throwing, so the else branch raises an exception
			// that the catch below turns into ERR_NOTCONNECTED.
			client = getSocket(serverAddr, serverPort);

			if (client != null) {
				reader = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
				writer = new PrintWriter(client.getOutputStream());
			} else {
				throw new Exception("Connection fail");
			}
		} catch (Exception e) {
			return ERR_NOTCONNECTED;
		}

		String sendMsg = "";
		// For example, applicationId "APP" and INTRANET give "APP_START_IN\n"; the newline lets
		// the server read the command as one line.
		sendMsg        = applicationId +"_START_"+ Net+"\n";
		
//  write	
		writer.print(sendMsg);
		writer.flush();
//	Debug
		if (debug) {
		    System.out.print("< "+sendMsg);
		}
		
		String retMsg = "";
		try {
		    // readLine blocks until the server sends a newline or closes the stream, and it
		    // returns null at end of stream.
		    retMsg = reader.readLine();
//	Debug
		    if (debug) {
			    System.out.println("> "+retMsg);
			}
			
			reader.close();
			writer.close();
		} catch (IOException e) {
			// If the read fails, retMsg keeps the value "", which falls through to
			// ERR_UNKNOWNREPLY.
			writer.close();
		}
		
		// The match is exact and case-sensitive, so "yes" or "YES " yields ERR_UNKNOWNREPLY.
		if (retMsg != null && retMsg.equals("YES")) {
		    return SUCCESS;
		}
		else if (retMsg != null && retMsg.equals("NO")) {
		    return FAILURE;
	    }
		else {
		    return ERR_UNKNOWNREPLY;
		}
}
  /**
	* 將網路關
	*/
	public int closeNetwork(int net) {
		
		if (applicationId.length()== 0 || serverAddr.length() == 0)
			return ERR_NOSETENVIRON;

		String Net = "";
		if (net == INTRANET) {
			Net = "IN";
		}
		else if (net == EXTRANET) {
			Net = "EX";
		}
		else {
			return ERR_INVALIDPARM;
		}

		Socket client = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
			
		try {
			client = getSocket(serverAddr,serverPort);

			if (client != null) {
				reader = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
				writer = new PrintWriter(client.getOutputStream());
			} else {
				throw new Exception("Connection fail");
			}
		} catch (Exception e) {
			return ERR_NOTCONNECTED;
		}

		String sendMsg = "";
		// This is the same framing as openNetwork with "_END_"; for example, "APP_END_EX\n".
		sendMsg        = applicationId +"_END_"+ Net+"\n";
	    
//  write		
		writer.print(sendMsg);
		writer.flush();

//	Debug
		if (debug) {
		    System.out.print("< "+sendMsg);
		}
		
		String retMsg = "";
		try {
		    retMsg = reader.readLine();
//	Debug
		    if (debug){
				System.out.println("> "+retMsg);
			}
			reader.close();
			writer.close();
		} catch (IOException e) {
			writer.close();
		}
		
		if (retMsg != null && retMsg.equals("YES")) {
		    return SUCCESS;
		}
		else if (retMsg != null && retMsg.equals("NO")) {
		    return FAILURE;
		}
		else {
		    return ERR_UNKNOWNREPLY;
		}

	}
	/**
	* 取現在網路
	*/
	public int getCurrentNetwork() {
		
		// Only the address is needed here, because the status command does not carry the
		// application id.
		if (serverAddr.length() == 0)
			return ERR_NOSETENVIRON;

		Socket client = null;
		BufferedReader reader = null;
		PrintWriter writer = null;
			
		try {
			client = getSocket(serverAddr,serverPort);

			if (client != null) {
				reader = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
				writer = new PrintWriter(client.getOutputStream());
			} else {
				throw new Exception("Connection fail");
			}
		} catch (Exception e) {
			return ERR_NOTCONNECTED;
		}

		String sendMsg = "";
		sendMsg        = "NET_ST"+"\n";
    
//	write		
		writer.print(sendMsg);
		writer.flush();

//	Debug	
		if (debug) {
		    System.out.print("< "+sendMsg);
		}
	
		String retMsg = "";
		try {
		    retMsg = reader.readLine();

//	Debug
		    if (debug){
				System.out.println("> "+retMsg);
			}
			
			reader.close();
			writer.close();
		} catch (IOException e) {
			writer.close();
		}
		
	    
		// A null reply or one that matches none of the four tokens exactly maps to
		// ERR_UNKNOWNREPLY.
		if (retMsg != null && retMsg.equals("IN")) {
		    return INTRANET;
		}
		else if (retMsg != null && retMsg.equals("EX")) {
		    return EXTRANET;
		}
		else if (retMsg != null && retMsg.equals("NOASR")) {
		    return ERR_NOASRDEVICE;
		}
		else if (retMsg != null && retMsg.equals("ABNOR")) {
		    return ERR_ABNORMLREPLY;
		}
		else {
		    return ERR_UNKNOWNREPLY;
		}
	
	}

		/**
		 * Any failure, whether host lookup, refusal or timeout, is swallowed and reported as null,
		 * which every caller checks.
		 */
		private Socket getSocket(String serverName, int port) {
		  Socket result = null;
		  try {
			result = new Socket(serverName, port);
		  } catch (Exception e) {
			result = null;
		  }
		  return result;
		}

	}
