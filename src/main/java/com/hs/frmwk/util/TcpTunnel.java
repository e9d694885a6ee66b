package com.hs.frmwk.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpTunnel {
  /**
   * Listens on 127.0.0.1:listenPort and joins each accepted connection to a new connection to
   * targetHost:targetPort, with a Relay each way. Connection n is logged to
   * tcptunnel-n-request.log and tcptunnel-n-response.log in the system temp folder.
   *
   * @param args listenPort targetHost targetPort
   */
  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.out.println("Usage: java TcpTunnel listenPort targetHost targetPort");
      System.exit(1);
    }
    ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
    File logDir = new File(System.getProperty("java.io.tmpdir"));
    for (int n = 0; ; n++) {
      Socket client = ss.accept();
      Socket target = new Socket(args[1], Integer.parseInt(args[2]));
      File requestLog = new File(logDir, "tcptunnel-" + n + "-request.log");
      File responseLog = new File(logDir, "tcptunnel-" + n + "-response.log");
      System.out.println(n + ": " + client.getRemoteSocketAddress() + " -> " + args[1] + ":" + args[2]
          + ", logs " + requestLog + ", " + responseLog);
      new Relay(client, target, client.getInputStream(), target.getOutputStream(), requestLog).start();
      new Relay(target, client, target.getInputStream(), client.getOutputStream(), responseLog).start();
    }
  }

  /**
   * Copies one direction of a connection from in to out and echoes every chunk to logFile. When
   * the copy ends it closes both sockets.
   */
  static class Relay extends Thread {
    static final int BUFSIZ = 512;
    InputStream in;
    OutputStream out;
    OutputStream log;
    byte[] buf = new byte[BUFSIZ];
    Socket soc1;
    Socket soc2;
    File logFile;

    public Relay(Socket s1, Socket s2, InputStream in, OutputStream out, File lf) {
      this.soc1 = s1;
      this.soc2 = s2;
      this.in = in;
      this.out = out;
      this.logFile = lf;
      // 中継内容をログファイルに保存する
      try {
        // The log file is truncated each time a Relay is built. If it cannot be opened, log stays
        // null and relaying goes on without logging.
        this.log = new BufferedOutputStream(new FileOutputStream(this.logFile));
      } catch (Exception e) {
      }
    }

    public void run() {
      try {
        // Stops at end of stream, when read returns -1, or on any IOException.
        for (int n = 0; 0 < (n = in.read(buf));) {
          out.write(buf, 0, n);
          out.flush();
          //Log buffered contents
          if (null != log) {
            log.write(buf, 0, n);
            log.flush();
          }
        }
      } catch (IOException e) {
      } finally {
        //clean up the log
        if (null != log) {
          try {
            log.close();
          } catch (Exception e) {
          }
        }

        //clean up the out stream
        if (null != out) {
          try {
            out.close();
          } catch (Exception e) {
          }
        }

        //clean up the in stream
        if (null != in) {
          try {
            in.close();
          } catch (Exception e) {
          }
        }

        //clean up the soc1
        if (!soc1.isClosed()) {
          try {
            soc1.close();
          } catch (Exception e) {
          }
        }

        //clean up the soc2
        if (!soc2.isClosed()) {
          try {
            soc2.close();
          } catch (Exception e) {
          }
        }
      }
    }
  }
}
