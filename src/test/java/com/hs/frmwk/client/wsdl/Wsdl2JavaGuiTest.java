/*
 * Opens the WSDL-to-Java Swing tool on conf/services.wsdl and checks the port types shown in its
 * tree. It then generates everything for the first port type and checks the XML pane and each
 * source window that opens. Beforehand, a file with the same name as one generated source is
 * placed in the working directory, to show that generation leaves it alone.
 */
package com.hs.frmwk.client.wsdl;

import static com.hs.frmwk.client.Gui.all;
import static com.hs.frmwk.client.Gui.edt;
import static com.hs.frmwk.client.Gui.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.client.Gui;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Test;

public class Wsdl2JavaGuiTest {

	@After
	public void close() throws Exception {
		Gui.closeAll();
	}

	@Test
	public void showsTheTreeAndTheGeneratedSources() throws Exception {
		Gui.needDisplay();
		Wsdl2JavaGui.main(new String[] {"conf/services.wsdl"});
		final Window frame = window("WSDL2JAVA");
		final JTree tree = all(frame, JTree.class, null).get(0);
		final TreeNode root = (TreeNode) tree.getModel().getRoot();
		assertEquals("services: SystemService, DocumentPublish", edt(new Callable<String>() {
			public String call() {
				// The toString of each node gives the root name and the first two port types, in
				// order.
				return root + ": " + root.getChildAt(0) + ", " + root.getChildAt(1);
			}
		}));

		// the sources are written to the temp folder, not the folder the GUI started from
		File mine = new File("SystemService.java");
		Files.write(mine.toPath(), "mine".getBytes());
		String xml = edt(new Callable<String>() {
			public String call() {
				tree.setSelectionPath(new TreePath(new Object[] {root, root.getChildAt(0)}));
				all(frame, JMenuItem.class, "All for selected portType").get(0).doClick();
				return all(frame, JTextPane.class, null).get(0).getText();
			}
		});
		// The file in the working directory keeps its own content, which shows the generated
		// source went elsewhere.
		assertEquals("mine", new String(Files.readAllBytes(mine.toPath())));
		mine.delete();
		assertTrue(xml, xml.contains("<portType name=\"SystemService\""));
		// Each pair is a window title and a fragment that the window's text pane must contain.
		String[][] sources = {{"SystemService.java", "public interface SystemService"},
				{"SystemServiceStub.java", "public class SystemServiceStub extends StubBase"},
				{"SystemServiceImpl.java", "public class SystemServiceImpl extends ProxyBase"},
				{"SystemService.jws", "private com.hs.frmwk.server.services.stub.SystemServiceStub stub"}};
		for (String[] source : sources) {
			// window() polls, so source windows that open some time after the menu click are still
			// found.
			final Window w = window(source[0]);
			String text = edt(new Callable<String>() {
				public String call() {
					return all(w, JTextPane.class, null).get(0).getText();
				}
			});
			assertTrue(text, text.contains(source[1]));
		}
	}
}
