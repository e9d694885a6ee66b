/*
 * Builds a Swing test console that sends one request to a server and shows the raw reply. Each
 * input table row is a BeanShell expression that must evaluate to an HNetMarshal; on Execute the
 * rows are marshalled in order into the hex text pane, and that hex is framed and sent through
 * HNetCaller. The reply is shown as hex, and each output row's object unmarshals from it in order
 * into _outParameters. One shared Interpreter evaluates every expression and the Shell console
 * scripts, where the output objects are bound as outs.
 */
package com.hs.frmwk.client.commander;

import bsh.Interpreter;

import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledEditorKit;

/**
 * Commander GUI is a test tool for invoking services on an HNet server.
 * Input and output parameters are described by bean shell expressions,
 * and return values can be inspected in a bean shell console.
 * 
 */
public class CommanderGui extends JFrame implements ActionListener, ListSelectionListener
{
	/**
	 * Prepended to every evaluated expression and script, so they can name these packages' classes
	 * without qualification.
	 */
	private static final String PRE_IMPORTS =
		"import com.hs.frmwk.hnet.*;\n"+
		"import com.hs.frmwk.hnet.transport.*;\n"+
		"import com.hs.frmwk.hnet.store.*;\n"+
		"import com.hs.frmwk.hnet.util.*;\n"+
		"import java.io.*;\n"+
		"import java.util.*;\n"+
		"import java.text.*;\n";

	private JTextField _serverText = null;
	private JTextField _portText = null;
	private JTextField _commandText = null;
	private JTable _inParamsTable = null;
	private JTextPane _inParamsPane = null;
	private JTable _outParamsTable = null;
	private JTextPane _outParamsPane = null;
	private JPopupMenu _paramPopup = null;
	/**
	 * Shared by parameter evaluation and every shell console, so variables set by one evaluation
	 * stay visible to later ones.
	 */
	private Interpreter _interpreter = null;
	/**
	 * Set by fillOutParameterTable, cleared to null when a call fails, and bound as outs before
	 * each shell evaluation.
	 */
	private HNetMarshal[] _outParameters = null;
	private JPopupMenu _shellPopup = null;
	/**
	 * Reassigned on every Shell press, so output from any open console is appended to the most
	 * recently opened console's result pane.
	 */
	private JTextPane _resultPane = null;

	public CommanderGui()
	{
		super("Commander");
		initUIs();
		_interpreter = new Interpreter();
	}

	/**
	 * initializes user interfaces.
	 */	
	public void initUIs()
	{
		getContentPane().setLayout(new BorderLayout());
		
		JPanel topPanel = new JPanel();
		topPanel.add(new JLabel("Server: "));
		_serverText = new JTextField("127.0.0.1", 10);
		topPanel.add(_serverText);
		topPanel.add(new JLabel("Port: "));
		_portText = new JTextField("9030", 5);
		topPanel.add(_portText);
		topPanel.add(new JLabel("Command#: "));
		_commandText = new JTextField("", 4);
		topPanel.add(_commandText);
		JButton execButton = new JButton("Execute");
		execButton.addActionListener(this);
		topPanel.add(execButton);
		JButton shellButton = new JButton("Shell");
		shellButton.addActionListener(this);
		topPanel.add(shellButton);
		getContentPane().add(topPanel, BorderLayout.NORTH);

		// Single-column tables whose row order is the byte order of the parameters in the request
		// or the reply.
		_inParamsTable = new JTable(new DefaultTableModel(new String[] {"Parameter"}, 0));
		_inParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_inParamsTable.getSelectionModel().addListSelectionListener(this);
		_outParamsTable = new JTable(new DefaultTableModel(new String[] {"Parameter"}, 0));
		_outParamsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_outParamsTable.getSelectionModel().addListSelectionListener(this);
		_inParamsPane = new JTextPane(new DefaultStyledDocument());
		_outParamsPane = new JTextPane(new DefaultStyledDocument());
		Dimension minSize = new Dimension(100, 50);
		JScrollPane inScrollParamsPane = new JScrollPane(_inParamsTable);
		JScrollPane outScrollParamsPane = new JScrollPane(_outParamsTable);
		inScrollParamsPane.setMinimumSize(minSize);
		outScrollParamsPane.setMinimumSize(minSize);
		inScrollParamsPane.setMinimumSize(minSize);
		outScrollParamsPane.setMinimumSize(minSize);
		JScrollPane inScrollTextPane = new JScrollPane(_inParamsPane);
		JScrollPane outScrollTextPane = new JScrollPane(_outParamsPane);
		// Expression list on the left and hex bytes on the right; the same layout is used for
		// output.
		JSplitPane inputSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, inScrollParamsPane, inScrollTextPane);
		Dimension paneSize = new Dimension(600, 240);
		inputSplitPane.setPreferredSize(paneSize);
		inputSplitPane.setOneTouchExpandable(true);
		inputSplitPane.setDividerLocation(150);
		JSplitPane outputSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, outScrollParamsPane, outScrollTextPane);
		outputSplitPane.setPreferredSize(paneSize);
		outputSplitPane.setOneTouchExpandable(true);
		outputSplitPane.setDividerLocation(150);
		JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inputSplitPane, outputSplitPane);
		mainSplitPane.setPreferredSize(new Dimension(600, 480));
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setDividerLocation(200);
		getContentPane().add(mainSplitPane, BorderLayout.CENTER);

		// popup menu
		_paramPopup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem("Add");
		menuItem.addActionListener(this);
		_paramPopup.add(menuItem);
		menuItem = new JMenuItem("Delete");
		menuItem.addActionListener(this);
		_paramPopup.add(menuItem);
		
    // Checks both press and release because platforms differ on which mouse event is the popup
    // trigger.
    MouseListener popupListener = new MouseListener()
    {
      public void mousePressed(MouseEvent e) {maybeShowPopup(e);}
      public void mouseReleased(MouseEvent e) {maybeShowPopup(e);}
      public void mouseClicked(MouseEvent e) {}
      public void mouseEntered(MouseEvent e) {}
      public void mouseExited(MouseEvent e) {}
      private void maybeShowPopup(MouseEvent e)
      {
        if (e.isPopupTrigger()) {
            _paramPopup.show(e.getComponent(), e.getX(), e.getY());
        }
      }
    };

		// The header also opens the menu, so Add works on an empty table; the menu's invoker is
		// then a JTableHeader, which Add and Delete resolve to its table.
		_inParamsTable.getTableHeader().addMouseListener(popupListener);
		_inParamsTable.addMouseListener(popupListener);
		_outParamsTable.getTableHeader().addMouseListener(popupListener);
		_outParamsTable.addMouseListener(popupListener);
		
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}

	/**
	 * responses to the list selection event of input and output parameter tables.
	 */	
	public void valueChanged(ListSelectionEvent e)
	{
		Object source = e.getSource();
		// Highlights the selected input parameter's bytes in the hex pane. Every expression from
		// row 0 up to the selected row is evaluated again. The byte lengths of earlier rows are
		// summed into begin, and end is begin plus the selected row's length. With lengths 4, 2
		// and 8, selecting row 2 gives begin 6 and end 14. A row that fails to evaluate adds
		// nothing. With no selection, paramIndex is -1 and both stay 0.
		if (source == _inParamsTable.getSelectionModel()) {
			String bytesText = _inParamsPane.getText();
			if (!"".equals(bytesText)) {
				TableModel tm = _inParamsTable.getModel();
				int rowCount = tm.getRowCount();
				int paramIndex = _inParamsTable.getSelectedRow();
				int begin = 0, end = 0;
				for (int i=0; i<=paramIndex; i++) {
					StringBuffer sbExpr = new StringBuffer(PRE_IMPORTS); 
					sbExpr.append(tm.getValueAt(i, 0));
					HNetMarshal hm = null;
					try {
						hm = (HNetMarshal)_interpreter.eval(sbExpr.toString());
					} catch (Exception ae) {
						ae.printStackTrace();
					}
					if (null != hm) {
						int byteLen = hm.getByteLength();
						if (i == paramIndex) {
							end = begin + byteLen;
						} else {
							begin += byteLen;
						}
					}
				}
				_inParamsPane.requestFocus();
				// Byte offsets are converted to character offsets in the spaced hex text before
				// the range is selected.
				_inParamsPane.setCaretPosition(getStringPositionByBytePosition(bytesText, begin));
				_inParamsPane.moveCaretPosition(getStringPositionByBytePosition(bytesText, end));
			}
		} else if (source == _outParamsTable.getSelectionModel()) {
			// Output table selection only prints the row index.
			System.out.println("out: " + _outParamsTable.getSelectedRow());
		}
	}

	/**
	 * responses to the action events dispatched by Swing components.
	 */	
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// Dispatch uses the button and menu item labels, so renaming a label also changes which
		// branch runs.
		if ("Execute".equals(command)) {
			TableModel tm = _inParamsTable.getModel();
			// With input rows, the hex pane is regenerated from them, and the call is skipped if
			// any row fails; with no rows, whatever hex is typed in the pane is sent as is.
			if (tm.getRowCount() > 0 && !fillInParameterTextPane()) {
				return;
			}
			executeWithBytes();
			DefaultTableModel dtm = (DefaultTableModel)_outParamsTable.getModel();
			// With no output rows, _outParameters keeps its value from the previous run unless the
			// call failed.
			if (dtm.getRowCount() > 0) {
				fillOutParameterTable();
			}
		} else if ("Shell".equals(command)) {	
			// Each Shell press opens a new console window; the popup menu is built once and shared
			// by all consoles.
			JFrame frame = new JFrame("Simple BeanShell Console");
			JTextPane shellPane = new JTextPane();
			JScrollPane scrollPane = new JScrollPane(shellPane);
			shellPane.setEditorKit( new StyledEditorKit() );
			shellPane.setText(
				"// Simple BeanShell Console\n"+
				"// Use outs[] array!\n\n");
			if (null == _shellPopup) {
				_shellPopup = new JPopupMenu();
				JMenuItem menuItem = new JMenuItem("Evaluate Selection");
				menuItem.addActionListener(this);
				_shellPopup.add(menuItem);
				menuItem = new JMenuItem("Evaluate");
				menuItem.addActionListener(this);
				_shellPopup.add(menuItem);
			}

      // The listener is added to this console's pane, so the popup's invoker identifies which pane
      // Evaluate reads from.
      MouseListener popupListener = new MouseListener()
      {
        public void mousePressed(MouseEvent e) {maybeShowPopup(e);}
        public void mouseReleased(MouseEvent e) {maybeShowPopup(e);}
        public void mouseClicked(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        private void maybeShowPopup(MouseEvent e)
        {
          if (e.isPopupTrigger()) {
              _shellPopup.show(e.getComponent(), e.getX(), e.getY());
          }
        }
      };
			shellPane.addMouseListener(popupListener);
			scrollPane.setMinimumSize(new Dimension(400, 100));
			scrollPane.setPreferredSize(new Dimension(400, 200));
			_resultPane = new JTextPane();
			JScrollPane resultScrollPane = new JScrollPane(_resultPane);
			_resultPane.setEditorKit( new StyledEditorKit() );
			_resultPane.setText("[Outputs]\n\n");
			_resultPane.setMinimumSize(new Dimension(400, 100));
			_resultPane.setPreferredSize(new Dimension(400, 200));
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, resultScrollPane);
			splitPane.setPreferredSize(new Dimension(400, 400));
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(200);
			frame.getContentPane().add(splitPane);
			frame.pack();
			frame.setVisible(true);
		} else if ("Add".equals(command)) {
			// showInputDialog returns null on cancel, so no row is added.
			String expr = JOptionPane.showInputDialog(this, "Enter expression:");
			if (null != expr) {
				JTable table = null;
				Component invoker = _paramPopup.getInvoker();
				if (invoker instanceof JTableHeader) {
					table = ((JTableHeader)invoker).getTable();
				} else {
					table = (JTable)invoker;
				}
				DefaultTableModel model = (DefaultTableModel)table.getModel();
				model.addRow(new String[] { expr });
			}
		} else if ("Delete".equals(command)) {
			JTable table = null;
			Component invoker = _paramPopup.getInvoker();
			if (invoker instanceof JTableHeader) {
				table = ((JTableHeader)invoker).getTable();
			} else {
				table = (JTable)invoker;
			}
			// Removes the selected row of whichever table opened the menu; -1 means nothing is
			// selected.
			int index = table.getSelectedRow();
			if (-1 != index) {
				DefaultTableModel model = (DefaultTableModel)table.getModel();
				model.removeRow(index);
			}
		} else if ("Evaluate".equals(command)) {
			// Evaluates the whole pane text. The interpreter's out and err are redirected to
			// in-memory buffers, and any captured text is appended to the result pane. The
			// redirection stays in place for later evaluations. An exception thrown by eval goes
			// to the process's standard error, not to the pane.
			JTextPane textPane = (JTextPane)_shellPopup.getInvoker();
			StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS);
			exprBuf.append(textPane.getText());
			ByteArrayOutputStream baosOut = null;
			ByteArrayOutputStream baosErr = null;
			try {
				baosOut = new ByteArrayOutputStream();
				PrintStream out = new PrintStream(baosOut);
				baosErr = new ByteArrayOutputStream();
				PrintStream err = new PrintStream(baosErr);
				_interpreter.setOut(out);
				_interpreter.setErr(err);
				_interpreter.set("outs", _outParameters);
				_interpreter.eval(exprBuf.toString());
				String outStr = new String(baosOut.toByteArray());
				String errStr = new String(baosErr.toByteArray());
				String result = _resultPane.getText();
				if (null != outStr && !"".equals(outStr)) {
					result += ("\n" + outStr);
				}
				if (null != errStr && !"".equals(errStr)) {
					result += ("\n" + errStr);
				}
				_resultPane.setText(result);
			} catch (Exception ae) {
				ae.printStackTrace();
			} finally {
				if (null != baosOut) {
					try { baosOut.close(); } catch (Exception e2) {}
				}
				if (null != baosErr) {
					try { baosErr.close(); } catch (Exception e2) {}
				}
			}
		} else if ("Evaluate Selection".equals(command)) {
			JTextPane textPane = (JTextPane)_shellPopup.getInvoker();
			StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS);
			// With no selection, getSelectedText returns null, which StringBuffer appends as the
			// text null.
			exprBuf.append(textPane.getSelectedText());
			ByteArrayOutputStream baosOut = null;
			ByteArrayOutputStream baosErr = null;
			try {
				baosOut = new ByteArrayOutputStream();
				PrintStream out = new PrintStream(baosOut);
				baosErr = new ByteArrayOutputStream();
				PrintStream err = new PrintStream(baosErr);
				_interpreter.setOut(out);
				_interpreter.setErr(err);
				_interpreter.set("outs", _outParameters);
				_interpreter.eval(exprBuf.toString());
				String outStr = new String(baosOut.toByteArray());
				String errStr = new String(baosErr.toByteArray());
				String result = _resultPane.getText();
				if (null != outStr && !"".equals(outStr)) {
					result += ("\n" + outStr);
				}
				if (null != errStr && !"".equals(errStr)) {
					result += ("\n" + errStr);
				}
				_resultPane.setText(result);
			} catch (Exception ae) {
				ae.printStackTrace();
			} finally {
				if (null != baosOut) {
					try { baosOut.close(); } catch (Exception e2) {}
				}
				if (null != baosErr) {
					try { baosErr.close(); } catch (Exception e2) {}
				}
			}
		}
	}

	/**
	 * invokes a service by using input parameter  bytes.
	 */	
	private void executeWithBytes()
	{
		try {
			// Builds the request frame: bytes 0–3 are the command text's bytes, byte 4 is
			// SYNC_COMMAND_MARK, bytes 5–8 are the parameter length from toBase256Number, and
			// bytes 9 onward are the parameters. For example, 3 parameter bytes give a 12-byte
			// frame.
			HNetCaller caller = new HNetCaller();
			caller.setServer(_serverText.getText());
			caller.setPort(Integer.parseInt(_portText.getText()));
			_commandText.getText();
			byte[] paramBytes = getBytesFromHexString(_inParamsPane.getText());
			byte[] inBytes = new byte[9 + paramBytes.length];
			inBytes[4] = HNetConstants.SYNC_COMMAND_MARK;
			// The command text must encode to at least 4 bytes, otherwise arraycopy throws; only
			// its first 4 bytes are used.
			System.arraycopy(_commandText.getText().getBytes(), 0, inBytes, 0, 4);
			System.arraycopy(NumberUtils.toBase256Number(paramBytes.length, 4), 0, inBytes, 5, 4);
			System.arraycopy(paramBytes, 0, inBytes, 9, paramBytes.length);
			// Fixed 4096-byte reply buffer; only getReceiveSize bytes are rendered as hex.
			byte[] outBytes = new byte[4096];
			caller.invoke(inBytes, outBytes);
			String outString = getHexStringFromBytes(outBytes, caller.getReceiveSize());
			_outParamsPane.setText(outString);
		} catch (Exception ae) {
			ae.printStackTrace();
			_outParamsPane.setText("");
			_outParameters = null;
			JOptionPane.showMessageDialog(this, ae.toString());
		}
	}
	
	/**
	 * fills the input parameter text pane with bytes.
	 */	
	private boolean fillInParameterTextPane()
	{
		// Returns false if any row fails to evaluate, does not yield an HNetMarshal, or fails to
		// marshal. The pane text is set only after every row succeeds, so a failure leaves the
		// previous hex in place.
		boolean doneWell = true;
		ByteArrayOutputStream baos = null;
		try {
			TableModel tm = _inParamsTable.getModel();
			int rowCount = tm.getRowCount();
			baos = new ByteArrayOutputStream(4096);
			for (int i=0; i<rowCount; i++) {
				StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS);
				exprBuf.append((String)tm.getValueAt(i, 0));
				HNetMarshal hm = (HNetMarshal)_interpreter.eval(exprBuf.toString());
				// All rows are marshalled into one buffer in table order, forming the request's
				// parameter bytes.
				hm.marshal(baos);
			}
			byte[] bytes = baos.toByteArray();
			_inParamsPane.setText(getHexStringFromBytes(bytes, bytes.length));
			baos.close();	
			baos = null;
		} catch (Exception e) {
			e.printStackTrace();
			doneWell = false;
		} finally {
			if (null != baos) {
				try { baos.close(); } catch (Exception e) {}
			}
		}
		return doneWell;
	}
	
	/**
	 * fills the output parameter table with bytes and a bean shell expression.
	 */	
	private void fillOutParameterTable()
	{
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(getBytesFromHexString(_outParamsPane.getText()));
			TableModel tm = _outParamsTable.getModel();
			int rowCount = tm.getRowCount();
			// The array is allocated before the loop, so a failure partway leaves later entries
			// null while earlier ones stay filled.
			_outParameters = new HNetMarshal[rowCount];
			for (int i=0; i<rowCount; i++) {
				StringBuffer exprBuf = new StringBuffer(PRE_IMPORTS);
				exprBuf.append((String)tm.getValueAt(i, 0));
				HNetMarshal hm = (HNetMarshal)_interpreter.eval(exprBuf.toString());
				// Each expression must yield an object for unmarshal to fill; every row reads
				// onward from the same stream, so row order must match the reply's field order.
				hm.unmarshal(bais);
				System.out.println(hm);
				_outParameters[i] = hm;
			}
			bais.close();
			bais = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bais) {
				try { bais.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * converts bytes to hex string.
	 */	
	private static String getHexStringFromBytes(byte[] bytes, int size)
	{
		// Writes each byte as two lowercase hex digits followed by a space: {0x0a, 0xff} becomes
		// "0a ff ". A size larger than the array ends in a caught exception, and the partial
		// string is returned.
		StringBuffer sb = new StringBuffer(4096);
		try {
			for (int i=0; i<size; i++) {
				int n = bytes[i] & 0xff;
				if (n < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(n));
				sb.append(" ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * converts hex string to bytes.
	 */	
	private static byte[] getBytesFromHexString(String s)
	{
		byte[] bytes = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream(4096);
			// Tokens are split on whitespace. Tokens of one or two characters are parsed as base
			// 16, so "ff" becomes (byte)0xff. Longer tokens become a zero byte: "0a 123" gives
			// {0x0a, 0x00}. A non-hex token such as "zz" throws, and the exception is swallowed,
			// so null is returned.
			StringTokenizer st = new StringTokenizer(s);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				byte b = 0;
				if (token.length() < 3) {
					b = (byte)Integer.parseInt(token, 16);
				}
				baos.write(b);
			}
			bytes = baos.toByteArray();
		} catch (Exception e) {
		} finally {
			if (null != baos) {
				try { baos.close(); } catch (Exception e) {}
			}
		}
		return bytes;
	}
	
	/**
	 * returns the caret position in the string of text pane by using hex string converted from bytes.
	 */	
	private static int getStringPositionByBytePosition(String bytesText, int pos)
	{
		// Counts two-character hex pairs, skipping whitespace, and returns the character index
		// where pair number pos starts. For "0a ff 10 " with pos 2, the scan passes "0a" at 0 and
		// "ff" at 3, then stops at "10" with result 6. If pos is past the last pair, the index
		// where the scan stopped is returned. For "0a ff " with pos 2, that is 5. This relies on
		// the two-digit tokens written by getHexStringFromBytes.
		int strPos = 0;
		int len = bytesText.length();
		int posIndex = -1;
		while (strPos < len-1) {
			char ch1 = bytesText.charAt(strPos);
			char ch2 = bytesText.charAt(strPos+1);
			if (Character.isWhitespace(ch1) || Character.isWhitespace(ch2)) {
				strPos++;
				continue;
			}
			posIndex++;
			if (posIndex == pos) break;
			strPos += 2;
		}
		return strPos;
	}

	public static void main(String[] args)
	{
		// The constructor builds and shows the window; closing it exits the process.
		new CommanderGui();
	}
}
