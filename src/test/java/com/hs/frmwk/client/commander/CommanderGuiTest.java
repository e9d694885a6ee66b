/*
 * Starts the test server and the Commander Swing program in this JVM, finds the program's window
 * by title, and drives it on the event thread. The test fills the command field, queues an output
 * expression, executes, and reads the reply shown as hex bytes. It then opens the BeanShell
 * console through the Shell button and evaluates a script against outs through a right-click menu.
 * The @After hook disposes every window, so a failing run leaves no frames behind for the next
 * test.
 */
package com.hs.frmwk.client.commander;

import static com.hs.frmwk.client.Gui.all;
import static com.hs.frmwk.client.Gui.edt;
import static com.hs.frmwk.client.Gui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.client.Gui;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableModel;

import org.junit.After;
import org.junit.Test;

public class CommanderGuiTest {

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	public void pingsTheServerAndItsConsoleEvaluatesALine() throws Exception {
		Gui.needDisplay();
		TestServer.start();
		CommanderGui.main(new String[0]);
		final Window frame = window("Commander");
		String reply = edt(new Callable<String>() {
			public String call() {
				List<JTextField> fields = all(frame, JTextField.class, null);
				// Fields are picked by their position in component order: the second holds the
				// port and the third the command id.
				assertEquals(String.valueOf(TestServer.PORT), fields.get(1).getText());
				fields.get(2).setText("0002");
				// what the output table's Add item does with the expression typed in its dialog
				JTable out = all(frame, JTable.class, null).get(1);
				((DefaultTableModel) out.getModel()).addRow(new String[] {"new ReturnCode()"});
				all(frame, JButton.class, "Execute").get(0).doClick();
				all(frame, JButton.class, "Shell").get(0).doClick();
				// The reply appears in the second text pane of the frame.
				return all(frame, JTextPane.class, null).get(1).getText();
			}
		});
		// the ReturnCode of success: '9', '9', '1', '0', 0
		assertEquals("39 39 31 30 00 ", reply);

		final Window console = window("Simple BeanShell Console");
		String result = edt(new Callable<String>() {
			public String call() {
				JTextPane script = all(console, JTextPane.class, null).get(0);
				script.setText("print(\"rc=\" + outs[0].getValue() + \" ok=\" + outs[0].isSucceeded());");
				// A right-button press with popupTrigger set to true opens the script pane's
				// context menu.
				script.dispatchEvent(new MouseEvent(script, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
						InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
				// The popup can be shown in a window of its own, so every window is searched, and
				// only an Evaluate item that is showing is clicked.
				for (Window w : Window.getWindows()) {
					for (JMenuItem item : all(w, JMenuItem.class, "Evaluate")) {
						if (item.isShowing()) {
							item.doClick();
						}
					}
				}
				return all(console, JTextPane.class, null).get(1).getText();
			}
		});
		// The script reads outs[0], which the test expects to hold the successful result of the
		// Execute run above.
		assertTrue(result, result.contains("rc=0 ok=true"));
	}
}
