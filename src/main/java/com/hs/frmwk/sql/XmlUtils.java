package com.hs.frmwk.sql;

import com.hs.frmwk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;

/** 
 A collection of utility methods for serializing/deserializing
data coming from a JDBC compliant RDBMS. The serialization is done into
a proprietary XML format.
 * 
 */
public class XmlUtils {
  /**
   Reduces the default constructor access rights.
   */
  private XmlUtils() {
    super();
  }
  
  /**
   Returns a <tt>PrintWriter</tt> object for writing to the supplied
   <tt>outputStream</tt>. The encoding to be used for the XML being produced
   is passed in the <tt>encoding</tt> parameter.
   @param out An open and ready for writing <tt>OutputStream</tt>.
   @param encoding The character encoding to use for the output.
   @return A <tt>PrintWriter</tt> object that you can use to write to the
   open <tt>OutputStream</tt> in a proper XML format.
   */
  public static PrintWriter getPrintWriter(OutputStream out, String encoding)
  throws IOException
  {
    if (null == encoding)
      encoding = "UTF-8";
    // An unsupported encoding throws UnsupportedEncodingException, which is an IOException. Pass
    // the same encoding to writeXmlProlog so the prolog matches the bytes.
    return new PrintWriter(new OutputStreamWriter(out, encoding));
  }
  
  /**
   Writes the XML prolog with the encoding proved and flushes the writer.
   @param pw <tt>PrintWriter</tt> to write to.
   @param encoding Encoding to be specified in the prolog. 
   */
  public static void writeXmlProlog(PrintWriter pw, String encoding )
  throws IOException
  {
    // A document is built by calling writeXmlProlog, startRowSet, writeMeta, startRows, writeRow
    // for each row, endRows and endRowSet in that order. The order is not checked.
    pw.print("<?xml version=\"1.0\" encoding=\"");
    // Printed as given; a null encoding is not replaced here as it is in getPrintWriter.
    pw.print(encoding);
    pw.println("\"?>");
    pw.flush();
  }
  
  /**
   Writes the opening rowset element.
   @param pw <tt>PrintWriter</tt> to write to.
   */
  public static void startRowSet(PrintWriter pw) throws IOException {
    pw.println("<rowset>");
    pw.flush();
  }
  
  /**
   Writes the META portion of the XML document - column meta data plus other
   information that can be written from the meta data.
   @param pw <tt>PrintWriter</tt> object to write to.
   @param metaData Column meta data of the ResultSet represented by the XML
   being written.
   @param command A SQL command associated with the rowset represented by the
   XML data being written.
   @param tableName Table name written into the <tt>table</tt> element.
   */
  public static void writeMeta(
    PrintWriter pw, ResultSetMetaData metaData, String command, String tableName
  ) throws IOException, SQLException
  {
    pw.println("<meta>");
    // Same layout XmlRowSet writes, so readXml can read the output back. A null command or table
    // becomes a null marker element.
    if (null == command) {
      pw.println("<cmd><null/></cmd>");
    } else {
      pw.print("<cmd>");
      pw.print(StringUtils.escapeHTML(command));
      pw.println("</cmd>");
    } // if
    if (null == tableName) {
      pw.println("<table><null/></table>");
    } else {
      pw.print("<table>");
      pw.print(StringUtils.escapeHTML(tableName));
      pw.println("</table>");
    } // if
    
    pw.println("<cols>");
    int columnCount = metaData.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      pw.println("<col>");
      pw.print("<cls>");
      pw.print(metaData.getColumnClassName(i));
      pw.print("</cls>");
      pw.print("<nm>");
      pw.print(StringUtils.escapeHTML(metaData.getColumnName(i)));
      pw.print("</nm>");
      pw.print("<t>");
      pw.print(metaData.getColumnType(i));
      pw.print("</t>");
      pw.print("<tnm>");
      pw.print(metaData.getColumnTypeName(i));
      pw.print("</tnm>");
      pw.print("<prec>");
      pw.print(metaData.getPrecision(i));
      pw.print("</prec>");
      pw.print("<scl>");
      pw.print(metaData.getScale(i));
      pw.print("</scl>");
      pw.print("<null>");
      pw.print(metaData.isNullable(i));
      pw.print("</null>");
      pw.println("</col>");
    } // for
    pw.println("</cols>");
    pw.println("</meta>");
    // Each method flushes, so output reaches the stream as each section completes.
    pw.flush();
  }  
  
  /**
   Writes the opening <tt>rows</tt> element.
  @param pw <tt>PrintWriter</tt> to write to.
   */
  public static void startRows(PrintWriter pw) throws IOException {
    pw.println("<rows>");
    pw.flush();
  }
  
  /**
   Writes a new <tt>row</tt> element. 
   @param pw <tt>PrintWriter</tt> to write to.
   @param row A <tt>RowSetRow</tt> object to write to the XML.
   @param status Row status written to the row element, regardless of the
   status of the row being written.
   */
  public static void writeRow(PrintWriter pw, RowSetRow row, int status)
  throws IOException, SQLException
  {
    // status replaces the row's own status. ROW_UNCHANGED omits the s attribute, which readXml
    // treats as unchanged.
    if (status == RowSetRow.ROW_UNCHANGED) {
      pw.print("<r>");
    } else {
      pw.print("<r s=\"");
      pw.print(status);
      pw.print("\">");
    } // if
    // Uses the row's own column count, which must equal the count written in meta for readXml to
    // pair cells with columns.
    int columnCount = row.getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      pw.print("<c>");
      Object v = row.getObject(i);
      if (null == v) {
        pw.print("<null/>");
      } else {
        // byte[] cells are written as Base64 text, which the byte[] reader decodes.
        String sv = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
        // Text starting with a zero byte is written as null, the same rule XmlRowSet uses.
        if (sv.length() > 0 && 0 == sv.getBytes()[0]) {
          pw.print("<null/>");
        } else {
          pw.print(StringUtils.escapeHTML(sv));
        } // if
      } // if
      pw.print("</c>");
    } // for
    pw.print("</r>");
    pw.flush();
  }
  
  /**
   Writes a new <tt>row</tt> element. 
   @param pw <tt>PrintWriter</tt> to write to.
   @param row A <tt>ResultSet</tt> object to write to the XML. The current cursor
   position of the <tt>ResultSet</tt> will be used - regardless of where it is pointing.
   @param status Row status written to the row element.
   */
  public static void writeRow(PrintWriter pw, ResultSet row, int status)
  throws IOException, SQLException
  {
    if (status == RowSetRow.ROW_UNCHANGED) {
      pw.print("<r>");
    } else {
      pw.print("<r s=\"");
      pw.print(status);
      pw.print("\">");
    } // if
    // Reads whatever row the cursor is on; the caller advances it. getObject on a cursor that is
    // not on a row throws SQLException.
    int columnCount = row.getMetaData().getColumnCount();
    for (int i = 1; i <= columnCount; i++) {
      pw.print("<c>");
      Object v = row.getObject(i);
      if (null == v) {
        pw.print("<null/>");
      } else {
        // byte[] cells are written as Base64 text, which the byte[] reader decodes.
        String sv = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
        if (sv.length() > 0 && 0 == sv.getBytes()[0]) {
          pw.print("<null/>");
        } else {
          pw.print(StringUtils.escapeHTML(sv));
        } // if
      } // if
      pw.print("</c>");
    } // for
    pw.print("</r>");
    pw.flush();
  }
  /**
   Writes the closing <tt>rows</tt> element.
   @param pw <tt>PrintWriter</tt> to write to.
   */
  public static void endRows(PrintWriter pw) throws IOException {
    pw.println("</rows>");
    pw.flush();
  }

  /**
   Writes the closing <tt>rowset</tt> element and flushes the writer.
   @param pw <tt>PrintWriter</tt> to write to.
   */
  public static void endRowSet(PrintWriter pw) throws IOException {
    // No trailing newline, matching the document end XmlRowSet writes.
    pw.print("</rowset>");
    pw.flush();
  }  
}
