package com.hs.frmwk.sql;

import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Vector;

/**
 * XML format for {@link com.hs.frmwk.sql.CachedRowSet} data.
 */
public class XmlRowSet extends CachedRowSet {
  /**
   * Used when reading a stream and named in the prolog when writing. A null value makes the static
   * writers fall back to UTF-8.
   */
  protected String _encoding = "UTF-8";

  /**
   * Writes a CachedRowSet represented by a ResultSet to the specified stream
   * in RowSet XML format.
   *
   * @param out            Output stream.
   * @param rs             ResultSet to be written as RowSet XML.
   * @param command        Command string that is inserted into CMD element.
   * @param tableName      Table name that will be inserted in TABLE element.
   * @param initialStatus  If initialStatus is greater than 0, all rows are output with that status.
   *                       If initialStatus is 0, the status will depend on the type of the source rowset.
   *                       If initialStatus is RowSetRow.ROW_UNCHANGED, the status will always be
   *                       <tt>RowSetRow.ROW_UNCHANGED</tt>.
   * @param filterStatus   When writing a CachedRowSet, you can filter rows with different status by using
   *                       <tt>filterStatus</tt> - specify the statuses rows must have in order to be written.
   * @param encoding       Character encoding, default is UTF-8 (if <tt>encoding</tt> is null).
   * @throws SQLException If an error occurs while writing XML.
   */
  public static void writeXml(
      OutputStream out, ResultSet rs, String command, String tableName,
      int initialStatus, int filterStatus, String encoding
  ) throws SQLException {
    if (null == encoding)
      encoding = "UTF-8";
    OutputStreamWriter osw = null;
    try {
      // An unknown encoding throws UnsupportedEncodingException here. The inner call flushes this
      // writer but never closes it, so the caller keeps ownership of out.
      osw = new OutputStreamWriter(out, encoding);
      writeXml(osw, rs, command, tableName, initialStatus, filterStatus, encoding);
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("Invalid encoding: " + encoding);
    }
  }

  /**
   * Writes a CachedRowSet represented by a ResultSet to the specified stream
   * in RowSet XML format.
   *
   * @param out            Stream.
   * @param rs             ResultSet to be written as RowSet XML.
   * @param command        Command string that is inserted into CMD element.
   * @param tableName      Table name that will be inserted in TABLE element.
   * @param initialStatus  If initialStatus is greater than 0, all rows are output with that status.
   *                       If initialStatus is 0, the status will depend on the type of the source rowset.
   *                       If initialStatus is RowSetRow.ROW_UNCHANGED, the status will always be
   *                       <tt>RowSetRow.ROW_UNCHANGED</tt>.
   * @param filterStatus   When writing a CachedRowSet, you can filter rows with different status by using
   *                       <tt>filterStatus</tt> - specify the statuses rows must have in order to be written.
   * @param encoding       Character encoding, default is UTF-8 (if <tt>encoding</tt> is null).
   * @throws SQLException If an error occurs while writing XML.
   */
  public static void writeXml(
      Writer out, ResultSet rs, String command, String tableName,
      int initialStatus, int filterStatus, String encoding
  ) throws SQLException {
    if (null == encoding)
      encoding = "UTF-8";
    try {
      // Only flushed, never closed. encoding is written into the prolog but not applied, so the
      // caller's Writer must already encode with it.
      PrintWriter pw = new PrintWriter(out);
      pw.print("<?xml version=\"1.0\" encoding=\"");
      pw.print(encoding);
      pw.println("\"?>");
      ResultSetMetaData metaData = rs.getMetaData();
      int columnCount = metaData.getColumnCount();
      pw.println("<rowset>");
      pw.println("<meta>");
      if (null == command) {
        // A null command becomes a null marker element, which readXml turns back into null.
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
      // Metadata indices are 1-based, as in JDBC.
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

      pw.println("<rows>");
      // Flushing here and after each row pushes output as it is produced, so the whole document is
      // not held in the writer.
      pw.flush();
      boolean filterSupported = rs instanceof CachedRowSet;
      // A row set is written from its first row, wherever its cursor stands.
      if (filterSupported) {
        rs.beforeFirst();
      } // if
      while (rs.next()) {
        // Only a CachedRowSet tracks row status; other result sets are treated as unchanged
        int status = filterSupported ? ((CachedRowSet) rs).getStatus() : RowSetRow.ROW_UNCHANGED;
        // A row is kept only when every bit of its status lies inside filterStatus. Status 2 with
        // filter 6 gives 2 and is written; status 8 with filter 6 gives 0 and is skipped. A filter
        // of 0 skips every row with a non-zero status.
        if (filterSupported && status != (status & filterStatus)) {
          continue;
        } // if
        // A value of 0 keeps each row's own status, and any other value overrides it. Unchanged
        // rows omit the s attribute, which the reader restores as ROW_UNCHANGED.
        if (0 == initialStatus) {
          if (RowSetRow.ROW_UNCHANGED == status) {
            pw.print("<r>");
          } else {
            pw.print("<r s=\"");
            pw.print(status);
            pw.print("\">");
          } // if
        } else {
          if (RowSetRow.ROW_UNCHANGED == initialStatus) {
            pw.print("<r>");
          } else {
            pw.print("<r s=\"");
            pw.print(initialStatus);
            pw.print("\">");
          } // if
        } // if
        for (int i = 1; i <= columnCount; i++) {
          pw.print("<c>");
          Object v = rs.getObject(i);
          if (null == v) {
            pw.print("<null/>");
          } else {
            // byte[] cells are written as Base64 text, which the byte[] reader decodes.
            String sv = v instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) v) : v.toString();
            // A value whose text starts with a zero byte is written as the null marker, so it
            // reads back as null.
            if (sv.length() > 0 && 0 == sv.getBytes()[0]) {
              pw.print("<null/>");
            } else {
              // Escaped so the cell text cannot break the markup. The XML parser unescapes it.
              pw.print(StringUtils.escapeHTML(sv));
            } // if
          } // if
          pw.print("</c>");
        } // for
        pw.println("</r>");
        pw.flush();
      } // while
      pw.println("</rows>");
      pw.print("</rowset>");
      pw.flush();
      // PrintWriter keeps a failure of the underlying writer to itself until asked.
      if (pw.checkError()) {
        throw new SQLException("Cannot write XML.");
      } // if
    } catch (Exception e) {
      // The cause is not attached, so only this message reaches the caller.
      throw new SQLException("Cannot write XML.");
    } // try
  }

  /**
   * Sets the character encoding for reading/writing XML.
   *
   * @param encoding Character encoding.
   */
  public void setEncoding(String encoding) {
    _encoding = encoding;
  }

  /**
   * Writes this XmlRowSet objects data to the specified output stream
   * in RowSet XML format. All row statuses are written.
   *
   * @param out Output stream.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void writeXml(OutputStream out) throws SQLException {
    writeXml(out, this, _command, _tableName, 0, RowSetRow.ROW_ALL, _encoding);
  }

  /**
   * Writes data from this XmlRowSet objects data to the specified output stream
   * in RowSet XML format.
   *
   * @param out         Output stream.
   * @param statusFilter Filters rows by their current status. The value of <tt>statusFilter</tt> must be a combination
   *                    of <tt>ROW_XXXX</tt> constants defined in <tt>RowSetRow</tt>. Example: if it is specified
   *                    as 6 (2 + 4) it will filter in only those rows with a status of <tt>ROW_UPDATED</tt> or
   *                    <tt>ROW_INSERTED</tt>.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void writeXml(OutputStream out, int statusFilter) throws SQLException {
    writeXml(out, this, _command, _tableName, 0, statusFilter, _encoding);
  }

  /**
   * Writes this XmlRowSet objects data to the specified writer.  All row
   * statuses are written.
   *
   * @param out Writer.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void writeXml(Writer out) throws SQLException {
    writeXml(out, this, _command, _tableName, 0, RowSetRow.ROW_ALL, _encoding);
  }

  /**
   * writes this XmlRowSet objects data to the specified writer.
   *
   * @param out    Writer.
   * @param statusFilter Filters rows by their current status. The value of <tt>statusFilter</tt> must be a combination
   *               of <tt>ROW_XXXX</tt> constants defined in <tt>RowSetRow</tt>. Example: if it is specified
   *               as 6 (2 + 4) it will filter in only those rows with a status of <tt>ROW_UPDATED</tt> or
   *               <tt>ROW_INSERTED</tt>.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void writeXml(Writer out, int statusFilter) throws SQLException {
    writeXml(out, this, _command, _tableName, 0, statusFilter, _encoding);
  }

  /**
   * Reads XmlRowSet object from the specified stream in RowSet XML format. All
   * rows that are valid XML are read and added to the RowSet.
   *
   * @param in Input stream.
   */
  public void readXml(InputStream in) throws SQLException {
    readXml(in, RowSetRow.ROW_ALL);
  }

  /**
   * Reads XmlRowSet object from the specified stream in RowSet XML format.
   *
   * @param in         Input stream.
   * @param statusFilter The current status of rows to be filtered in. The value of <tt>statusFilter</tt> must be a
   *                   combination of <tt>ROW_XXXX</tt> constants defined in <tt>RowSetRow</tt>. Example: if it is specified
   *                   as 6 (2 + 4) it will filter in only those rows with a status of <tt>ROW_UPDATED</tt> or
   *                   <tt>ROW_INSERTED</tt>.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void readXml(InputStream in, int statusFilter) throws SQLException {
    try {
      // Decodes with _encoding regardless of the encoding named in the document's prolog.
      InputStreamReader isr = new InputStreamReader(in, _encoding);
      readXml(isr, statusFilter);
    } catch (UnsupportedEncodingException e) {
      throw new SQLException("Invalid encoding: " + _encoding);
    } catch (Exception e) {
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * Reads XmlRowSet object from the specified reader in RowSet XML format. All
   * rows that are valid XML are read and added to the RowSet.
   *
   * @param in Reader.
   */
  public void readXml(Reader in) throws SQLException {
    readXml(in, RowSetRow.ROW_ALL);
  }

  /**
   * Reads XmlRowSet object from the specified reader in RowSet XML format.
   *
   * @param in         Reader.
   * @param statusFilter The current status of rows to be filtered in. The value of <tt>statusFilter</tt> must be a
   *                   combination of <tt>ROW_XXXX</tt> constants defined in <tt>RowSetRow</tt>. Example: if it is specified
   *                   as 6 (2 + 4) it will filter in only those rows with a status of <tt>ROW_UPDATED</tt> or
   *                   <tt>ROW_INSERTED</tt>.
   * @see com.hs.frmwk.sql.RowSetRow
   */
  public void readXml(Reader in, int statusFilter) throws SQLException {
    try {
      Parser parser = new ParserImpl();
      parser.parse(in);
      Element root = parser.getDocumentElement();
      Element meta = root.getChild("meta");
      Element command = meta.getChild("cmd");
      Element table = meta.getChild("table");
      // Mirrors the writer: an element with a child holds the null marker, so the field becomes
      // null. Otherwise its text is used.
      if (0 == command.getChildCount())
        _command = command.getText();
      else
        _command = null;
      if (0 == table.getChildCount())
        _tableName = table.getText();
      else
        _tableName = null;
      Element cols = meta.getChild("cols");
      // Every child of cols is taken as one column, in document order.
      _columnCount = cols.getChildCount();

      _metaData = new RowSetMetaDataImpl();
      _metaData.setColumnCount(_columnCount);
      for (int i = 0; i < _columnCount; i++) {
        Element col = cols.childAt(i);
        RowSetMetaDataImpl.ColumnMetaData cmd =
            _metaData._columnMetaData[i] = new RowSetMetaDataImpl.ColumnMetaData();
        cmd.setClassName(col.getChildText("cls"));
        cmd.name = col.getChildText("nm");
        // Unparsable numeric metadata keeps the field's default value instead of failing the read.
        try {
          cmd.type = Integer.parseInt(col.getChildText("t"));
        } catch (NumberFormatException e) {
        }
        cmd.typeName = col.getChildText("tnm");
        try {
          cmd.precision = Integer.parseInt(col.getChildText("prec"));
        } catch (NumberFormatException e) {
        }
        try {
          cmd.scale = Integer.parseInt(col.getChildText("scl"));
        } catch (NumberFormatException e) {
        }
        try {
          cmd.nullable = Integer.parseInt(col.getChildText("null"));
        } catch (NumberFormatException e) {
        }
      } // for
      Element rows = root.getChild("rows");
      // Counts every r element first. Rows skipped by the filter are subtracted at the end so
      // _rowCount matches the rows kept.
      _rowCount = rows.getChildCount();
      // Existing rows are discarded, so a read replaces the content of this row set.
      if (null != _rows) {
        _rows.clear();
      } else {
        _rows = new Vector<RowSetRow>(_rowCount);
      } // if
      if (_rowCount > 0) {
        // One reader per column, chosen from the class in cls. An unknown class falls back to the
        // default string reader.
        StringValueReader[] svrs = new StringValueReader[_columnCount];
        RowSetMetaDataImpl.ColumnMetaData[] cmds = _metaData._columnMetaData;
        for (int i = 0; i < _columnCount; i++)
          svrs[i] = StringValueReader.getValueReader(cmds[i].clazz);
        int skippedRows = 0;
        for (int i = 0; i < _rowCount; i++) {
          Element row = rows.childAt(i);
          int status = row.getIntAttribute("s");
          // The writer omits s for unchanged rows, so 0 is taken as ROW_UNCHANGED.
          if (0 == status)
            status = RowSetRow.ROW_UNCHANGED;
          // Same rule as on write: status 4 passes a filter of 6, and status 8 does not.
          if ((status & statusFilter) != status) {
            skippedRows++;
            continue;
          } // if
          _curRow = new RowSetRow(_columnCount);
          _curRow.setStatus(status);
          for (int j = 1; j <= _columnCount; j++) {
            // Cells are matched to columns by position, so each r is expected to hold one c per
            // column.
            Element c = row.childAt(j - 1);
            String s = c.getText();
            // A cell with neither text nor the null marker holds the empty string.
            if (null == s && 0 == c.getChildCount())
              s = "";
            if (null != s) {
              Object v = svrs[j - 1].readValue(s);
              // A value the reader cannot convert leaves the column null instead of failing the
              // row.
              if (null != v)
                _curRow.setObject(j, v);
            } // if
          } // for
          _rows.add(_curRow);
        } // for
        // With 10 r elements and 3 filtered out, _rowCount ends at 7.
        _rowCount -= skippedRows;
      } // if
    } catch (Exception e) {
      e.printStackTrace();
      throw new SQLException("Cannot read XML.");
    } // try
  }
}
