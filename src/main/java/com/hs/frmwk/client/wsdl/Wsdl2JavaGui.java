/*
 * Provides a desktop window that loads a WSDL document into a tree and generates Java sources for
 * one selected portType element. Opening a file parses it into the tree model. Selecting a
 * portType node shows its XML and records it as the current target. The Generate menu runs
 * WsdlToJava on that node into the system temporary directory, reads each produced file back into
 * a string and deletes it. Each string is shown in its own window that can save it to disk, and a
 * directory remembered from the last successful save is shared by all these windows.
 */
package com.hs.frmwk.client.wsdl;

import com.hs.frmwk.server.commands.wsdl.WsdlToJava;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.Parser;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

public class Wsdl2JavaGui extends JFrame
	implements ActionListener, TreeSelectionListener
{
	/**
	 * Used as the frame title by main and as the title of every warning and error dialog.
	 */
	private static String TITLE = "WSDL2JAVA";

	private JTree portTypeTree = null;
	private DefaultTreeModel portTypeTreeModel = null;
	private JTextPane contentText = null;
	private File wsdlFile = null;
	private Element wsdlRoot = null;
	/**
	 * Last selected tree node whose element name is portType; it stays null until such a node is
	 * selected and is reset to null whenever a new WSDL loads, and the generate commands refuse to
	 * run while it is null.
	 */
	private ElementTreeNode curPortTypeNode = null;
	/**
	 * Parallel to lookAndFeelClassNames: index i in both arrays refers to the same installed look
	 * and feel, so the two arrays must be filled and read with the same index.
	 */
	private JCheckBoxMenuItem[] lookAndFeelMenuItems = null;
	private String[] lookAndFeelClassNames = null;
	/**
	 * One popup instance is shared by the main content pane and every generated-source window.
	 */
	private JPopupMenu popup = new JPopupMenu();
	/**
	 * Starting directory for later Save As dialogs; it is set only after a save succeeds, so a
	 * failed save keeps the previous directory.
	 */
	private File lastSourceSavedDir = null;

	public Wsdl2JavaGui()
	{
		initUIs();
	}

	public Wsdl2JavaGui(GraphicsConfiguration gc)
	{
		super(gc);
		initUIs();
	}

	public Wsdl2JavaGui(String title)
	{
		super(title);
		initUIs();
	}

	public Wsdl2JavaGui(String title, GraphicsConfiguration gc)
	{
		super(title, gc);
		initUIs();
	}

	/**
	 * Every constructor calls this, and it ends with pack and setVisible, so constructing the
	 * frame also shows it.
	 */
	public void initUIs()
	{
		//initialize portType tree
		ElementTreeNode root = new ElementTreeNode("Empty WSDL");
		portTypeTreeModel = new DefaultTreeModel(root);
		portTypeTree = new JTree(portTypeTreeModel);
		portTypeTree.setCellRenderer(new WsdlTreeRenderer());
		portTypeTree.addTreeSelectionListener(this);
		// A JTree does not show cell tooltips unless it is registered with the shared
		// ToolTipManager, so the tooltips set by WsdlTreeRenderer depend on this call.
		ToolTipManager.sharedInstance().registerComponent(portTypeTree);

		//initialize content text
		contentText = new JTextPane();
		contentText.setEditorKit(new StyledEditorKit());

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		JMenuItem menuItem = new JMenuItem("Open WSDL");
		menuItem.setMnemonic(KeyEvent.VK_O);
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menu.addSeparator();
		menuItem = new JMenuItem("Exit");
		menuItem.setMnemonic(KeyEvent.VK_X);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu = new JMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);
		menuBar.add(menu);
		// DefaultEditorKit text actions work on the event source only if that source is a text
		// component; from a menu item they fall back to the focused text component, so these
		// actions act on whichever pane has focus.
		Action action = new DefaultEditorKit.CopyAction();
		action.putValue(Action.NAME, "Copy");
		// Final copies let the anonymous popup listeners below call the same actions that the Edit
		// menu uses.
		final Action copyAction = action;
		menu.add(action);
		action = new DefaultEditorKit.CutAction();
		action.putValue(Action.NAME, "Cut");
		final Action cutAction = action;
		menu.add(action);
		action = new DefaultEditorKit.PasteAction();
		action.putValue(Action.NAME, "Paste");
		final Action pasteAction = action;
		menu.add(action);

		menu = new JMenu("Generate!");
		menu.setMnemonic(KeyEvent.VK_G);
		menuBar.add(menu);
		// Every label in this menu ends with "for selected portType", and actionPerformed relies
		// on that suffix to block generation until a portType is selected.
		menuItem = new JMenuItem("All for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem = new JMenuItem("Interface for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem = new JMenuItem("Stub for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem = new JMenuItem("Proxy for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		menuItem = new JMenuItem("WebService (JWS) for selected portType");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu = new JMenu("Look and Feel");
		menu.setMnemonic(KeyEvent.VK_L);
		menuBar.add(menu);
		UIManager.LookAndFeelInfo[] lafis = UIManager.getInstalledLookAndFeels();
		lookAndFeelMenuItems = new JCheckBoxMenuItem[lafis.length];
		lookAndFeelClassNames = new String[lafis.length];
		// The action command of each item is the look and feel display name, and actionPerformed
		// finds the item by comparing event sources instead of command text.
		for(int i = 0; i < lafis.length; ++i)
		{
			lookAndFeelMenuItems[i] = new JCheckBoxMenuItem(lafis[i].getName());
			lookAndFeelClassNames[i] = lafis[i].getClassName();
			lookAndFeelMenuItems[i].addActionListener(this);
			menu.add(lookAndFeelMenuItems[i]);
		}

		menu = new JMenu("Help");
		menu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(menu);
		menuItem = new JMenuItem("About");
		menuItem.setMnemonic(KeyEvent.VK_A);
		menuItem.addActionListener(this);
		menu.add(menuItem);

		JScrollPane treePane = new JScrollPane(portTypeTree);
		JScrollPane contentPane = new JScrollPane(contentText);
		// The tree sits on the left and the XML or source text on the right; the 100x50 minimum
		// sizes limit how far the divider can be dragged.
		JSplitPane mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, contentPane);
		mainSplitPane.setOneTouchExpandable(true);
		mainSplitPane.setDividerLocation(150);
		Dimension minimumSize = new Dimension(100, 50);
		treePane.setMinimumSize(minimumSize);
		contentPane.setMinimumSize(minimumSize);
		mainSplitPane.setPreferredSize(new Dimension(600, 480));
		getContentPane().add(mainSplitPane);

		menuItem = new JMenuItem("Copy");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyAction.actionPerformed(e);
			}
		});
		popup.add(menuItem);
		menuItem = new JMenuItem("Cut");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cutAction.actionPerformed(e);
			}
		});
		popup.add(menuItem);
		menuItem = new JMenuItem("Paste");
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pasteAction.actionPerformed(e);
			}
		});
		popup.add(menuItem);
		final JPopupMenu popupMenu = popup;
		contentText.addMouseListener(new MouseListener() {
			// Popup triggers fire on press on some platforms and on release on others, so both
			// handlers check the event.
			private void maybeShowPopup(MouseEvent e)
			{
                                if(e.isPopupTrigger())
				{
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
		setVisible(true);
	}
	/**
	 * Only nodes named portType change the displayed XML and the current target; selecting any
	 * other node leaves the previous portType as the target.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		ElementTreeNode node = (ElementTreeNode)portTypeTree.getLastSelectedPathComponent();
		if(null == node) return;

		if("portType".equals(node.getElementName()))
		{
			String xml = node.getXml();
			contentText.setText(xml);
			// Moves the caret to the top so the view starts at the beginning of the XML.
			contentText.setCaretPosition(0);
			curPortTypeNode = node;
		}
	}
	/**
	 * State changes only after the parse succeeds; if opening or parsing throws, the previous
	 * tree, file and root stay as they were and an error dialog is shown.
	 */
	public void setWsdlFile(File wsdlFile)
	{
		try
		{
			Parser parser = new ParserImpl();
			parser.parse(new BufferedInputStream(new FileInputStream(wsdlFile)));
			Element root = parser.getDocumentElement();
			portTypeTreeModel.setRoot(new ElementTreeNode(root));
			// The old selection belongs to the replaced tree, so it is cleared to stop generation
			// against a node that is no longer shown.
			curPortTypeNode = null;
			this.wsdlFile = wsdlFile;
			wsdlRoot = root;
		}
		catch(Exception pe)
		{
			pe.printStackTrace();
			JOptionPane.showMessageDialog(this, "Cannot open " + wsdlFile + ":\n" + pe, TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// Runs before the dispatch below, so none of the generate branches can reach
		// curPortTypeNode while it is null.
		if(null != command && command.endsWith("for selected portType") && null == curPortTypeNode)
		{
			JOptionPane.showMessageDialog(this, "Select a portType first.", TITLE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		if("Open WSDL".equals(command))
		{
			JFileChooser chooser = new JFileChooser();
			// Reopens the chooser in the folder of the last loaded WSDL, if one was loaded.
			if(null != wsdlFile) chooser.setCurrentDirectory(wsdlFile.getParentFile());
			FileNameTailFilter filter = new FileNameTailFilter();
			filter.addTail(".wsdl");
			filter.addTail(".xml");
			chooser.setFileFilter(filter);
			if(JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this))
			{
				File selectedFile = chooser.getSelectedFile();
				setWsdlFile(selectedFile);
			}
		}
		else if("Exit".equals(command))
		{
			System.exit(0);
		}
		else if("All for selected portType".equals(command))
		{
			// The flags make getSources return four strings in the fixed order interface, stub,
			// proxy, JWS; the switch below reads the naming attribute that matches each index.
			String[] sources = getSources(true, true, true, true, true);
			for(int i = 0; i < sources.length; ++i)
			{
				String fileName = "";
				String temp = "";
				switch(i)
				{
				case 0:
					temp = curPortTypeNode.getElement().getAttribute("hrmi:role");
					break;
				case 1:
					temp = curPortTypeNode.getElement().getAttribute("hrmi:client");
					break;
				case 2:
					temp = curPortTypeNode.getElement().getAttribute("hrmi:server");
					break;
				case 3:
					temp = curPortTypeNode.getElement().getAttribute("hrmi:role");
					break;
				}
				
				// Indexes 0 to 2 become .java files and index 3 becomes a .jws file. For example,
				// a value of "com.x.Foo" yields "Foo.java" and a value "Foo" with no dot also
				// yields "Foo.java".
				if(i < 3)
				{
					int offset = temp.lastIndexOf('.');
					if(-1 != offset)
					{
						fileName = temp.substring(offset + 1) + ".java";
					}
					else
					{
						fileName = temp + ".java";
					}
				}
				else
				{
					int offset = temp.lastIndexOf('.');
					if(-1 != offset)
					{
						fileName = temp.substring(offset + 1) + ".jws";
					}
					else
					{
						fileName = temp + ".jws";
					}
				}
				showSource(fileName, sources[i]);
			}
		}
		else if("Interface for selected portType".equals(command))
		{
			// The serverInterfaceMode argument is not counted in getSources' array size, so a
			// single true flag here, as in the branches below, gives one string at index 0.
			String[] sources = getSources(true, false, false, false, false);
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute("hrmi:role");
			int offset = temp.lastIndexOf('.');
			if(-1 != offset)
			{
				fileName = temp.substring(offset + 1) + ".java";
			}
			else
			{
				fileName = temp + ".java";
			}
			showSource(fileName, sources[0]);
		}
		else if("Stub for selected portType".equals(command))
		{
			String[] sources = getSources(false, false, true, false, false);
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute("hrmi:client");
			int offset = temp.lastIndexOf('.');
			if(-1 != offset)
			{
				fileName = temp.substring(offset + 1) + ".java";
			}
			else
			{
				fileName = temp + ".java";
			}
			showSource(fileName, sources[0]);
		}
		else if("Proxy for selected portType".equals(command))
		{
			String[] sources = getSources(false, false, false, true, false);
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute("hrmi:server");
			int offset = temp.lastIndexOf('.');
			if(-1 != offset)
			{
				fileName = temp.substring(offset + 1) + ".java";
			}
			else
			{
				fileName = temp + ".java";
			}
			showSource(fileName, sources[0]);
		}
		else if("WebService (JWS) for selected portType".equals(command))
		{
			String[] sources = getSources(false, false, false, false, true);
			String fileName = "";
			String temp = curPortTypeNode.getElement().getAttribute("hrmi:role");
			int offset = temp.lastIndexOf('.');
			if(-1 != offset)
			{
				fileName = temp.substring(offset + 1) + ".jws";
			}
			else
			{
				fileName = temp + ".jws";
			}
			showSource(fileName, sources[0]);
		}
		else if("About".equals(command))
		{
			JOptionPane.showMessageDialog(this, "WSDL2JAVA 1.0\nCopyright (c) 2003 Sample Software Inc.", "About WSDL2JAVA", JOptionPane.INFORMATION_MESSAGE);
		}
		else if(e.getSource() instanceof JCheckBoxMenuItem)
		{
			Object o = e.getSource();
			for(int i = 0; i < lookAndFeelMenuItems.length; ++i)
			{
				if(o == lookAndFeelMenuItems[i])
				{
					lookAndFeelMenuItems[i].setState(true);
					try
					{
						UIManager.setLookAndFeel(lookAndFeelClassNames[i]);
						// Already built components keep their old UI delegates until the tree is
						// updated, and pack resizes for the new component sizes.
						SwingUtilities.updateComponentTreeUI(this);
						pack();
					}
					catch(Exception ignore)
					{
					}
				}
				else
				{
					lookAndFeelMenuItems[i].setState(false);
				}
			}
		}
	}
	/**
	 * Opens a separate window for each call, so "All" opens four windows; it edits a copy of the
	 * text, and Save As writes whatever the pane holds at that moment.
	 */
	private void showSource(String name, String source)
	{
		JFrame frame = new JFrame(name);
		JTextPane sourcePane = new JTextPane();
		JScrollPane scrollPane = new JScrollPane(sourcePane);
		frame.getContentPane().add(scrollPane);
		sourcePane.setEditorKit(new StyledEditorKit());
		sourcePane.setText(source);
		sourcePane.setCaretPosition(0);
		scrollPane.setMinimumSize(new Dimension(400, 400));
		scrollPane.setPreferredSize(new Dimension(600, 480));

		JMenuBar menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);

		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(menu);
		JMenuItem menuItem = new JMenuItem("Save As");
		menuItem.setMnemonic(KeyEvent.VK_S);
		menu.add(menuItem);
		final Component parent = frame;
		final JTextPane sourcePaneRef = sourcePane;
		menuItem.addActionListener(new ActionListener() {
			File selectedFile = null;
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				if("Save As".equals(command))
				{
					JFileChooser chooser = null;
					// A remembered directory is shared by every source window, so a save in one
					// window changes where the next window's dialog starts.
					if(null == lastSourceSavedDir)
					{
						chooser = new JFileChooser();
					}
					else
					{
						chooser = new JFileChooser(lastSourceSavedDir);
					}
					if(JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(parent))
					{
						selectedFile = chooser.getSelectedFile();
						saveSource(selectedFile, sourcePaneRef.getText());
					}
				}
			}
		});
		menu.addSeparator();
		menuItem = new JMenuItem("Close");
		menu.add(menuItem);
		final JFrame frameRef = frame;
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Dispose frees this window's native resources; the main frame and other source
				// windows stay open.
				frameRef.setVisible(false);
				frameRef.dispose();
			}
		});

		final JPopupMenu popupMenu = popup;
		sourcePane.addMouseListener(new MouseListener() {
			private void maybeShowPopup(MouseEvent e)
			{
                                if(e.isPopupTrigger())
				{
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});

		frame.pack();
		frame.setVisible(true);
	}
	/**
	 * Builds an array sized by the number of true interface, stub, proxy and JWS flags and fills
	 * it in that order. If no portType is selected, or if generation throws, the slots not yet
	 * filled stay null.
	 */
	private String[] getSources(boolean interfaceMode, boolean serverInterfaceMode, boolean stubMode, boolean proxyMode, boolean jwsMode)
	{
		String[] sources = null;
		int sourceCount = (interfaceMode?1:0);
		sourceCount += (stubMode?1:0);
		sourceCount += (proxyMode?1:0);
		sourceCount += (jwsMode?1:0);
		sources = new String[sourceCount];
		if(null != curPortTypeNode)
		{
			Element portType = curPortTypeNode.getElement();	
			// Output goes to the system temporary directory; each produced file's path is then
			// read from an attribute on the portType element.
			WsdlToJava w2j = new WsdlToJava(
				null
				, null
				, false
				, interfaceMode
				, serverInterfaceMode
				, stubMode
				, proxyMode
				, jwsMode
				, System.getProperty("java.io.tmpdir")
				, false);
			int index = 0;
			try
			{
				w2j.generatePortType(portType);
				if(interfaceMode)
				{
					File temp = new File(portType.getAttribute("interface-file"));
					// The index increments only for enabled modes, so the array stays packed with
					// no gaps. For example, stub alone gives index 0, and all four modes give 0 to
					// 3.
					sources[index++] = getStringFromFile(temp);
					// The temporary file is deleted once its text is held in memory.
					temp.delete();
				}
				if(stubMode)
				{
					File temp = new File(portType.getAttribute("stub-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}
				if(proxyMode)
				{
					File temp = new File(portType.getAttribute("proxy-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}
				if(jwsMode)
				{
					File temp = new File(portType.getAttribute("jws-file"));
					sources[index++] = getStringFromFile(temp);
					temp.delete();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		return sources;
	}
	/**
	 * Rebuilds the text line by line with println, so line endings become the platform separator
	 * and a separator follows the last line. If reading throws, it returns an empty string,
	 * because s is assigned only after the whole file has been read.
	 */
	private String getStringFromFile(File file)
	{
		String s = "";
		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter out = new PrintWriter(sw);
			BufferedReader br = new BufferedReader(new FileReader(file));
			for(String line = br.readLine();
				null != line;
				line = br.readLine())
			{
				out.println(line);
			}
			out.flush();
			s = sw.toString();
			br.close();
			out.close();
			sw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return s;
	}
	private void saveSource(File file, String source)
	{
		try
		{
			// FileWriter replaces any existing file at this path and uses the platform default
			// encoding.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(source);		
			bw.close();
			lastSourceSavedDir = file.getParentFile();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Cannot save " + file + ":\n" + e, TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Sets each row's tooltip to the node's string form so that labels cut off by a narrow tree
	 * pane can still be read in full.
	 */
	private class WsdlTreeRenderer extends DefaultTreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			setToolTipText(value.toString());
			return this;
		}
	}

	/**
	 * When the first argument is present, it is treated as a WSDL path and loaded after the window
	 * is already visible.
	 */
	public static void main(final String[] args)
		throws Exception
	{
		final Wsdl2JavaGui gui = new Wsdl2JavaGui(TITLE);
		if(args.length > 0)
		{
			final File wsdlFile = new File(args[0]);
			gui.setWsdlFile(wsdlFile);
		}
	}
}
