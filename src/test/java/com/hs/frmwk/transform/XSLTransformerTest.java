/*
 * Checks the XSL transformer on a small rowset file. The first test starts TestServer, looks up
 * the default transformer under the JNDI name "transformers" and renders the rowset into an HTML
 * file with a title parameter. It then transforms with a null result, which rewrites the source in
 * place with the table name as title and leaves no extra file. The second test relies on the
 * xml-stylesheet processing instruction instead of a configured stylesheet and expects
 * FileNotFoundException for a stylesheet path that does not exist.
 */
package com.hs.frmwk.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.transform.transformer.XSLTransformer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;

import javax.naming.InitialContext;

import org.junit.Test;

/** The "rowset" XSL transformer of conf/ on a rowset file. */
public class XSLTransformerTest {

	/** A file as the transformer's source or target. */
	private static class FileRef implements Source, Result {
		/**
		 * Path of the file, handed out as the system id through which the transformer reads or
		 * writes it.
		 */
		private String systemId;

		FileRef(File file) {
			systemId = file.getPath();
		}

		public String getSystemId() {
			return systemId;
		}

		public void setSystemId(String systemId) {
			this.systemId = systemId;
		}
	}

	@Test
	public void transformsIntoAnotherFileAndInPlace() throws Exception {
		TestServer.start();
		Transformer xsl = ((TransformerProvider) new InitialContext().lookup("transformers")).getDefaultTransformer();
		File dir = Files.createTempDirectory("xsl").toFile();
		File rowset = new File(dir, "rowset.xml");
		String xml = "<rowset><meta><table>People</table><cols><col><nm>NAME</nm></col></cols></meta>"
				+ "<rows><r><c>Kim &amp; Lee</c></r></rows></rowset>";
		Files.write(rowset.toPath(), xml.getBytes("UTF-8"));

		File html = new File(dir, "rowset.html");
		xsl.transform(new FileRef(rowset), new FileRef(html), Collections.singletonMap("title", "Staff"));
		String out = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		// The title parameter reaches the stylesheet, and the escaped ampersand stays escaped in
		// the table cell.
		assertTrue(out, out.contains("<title>Staff</title>") && out.contains("<th>NAME</th>")
				&& out.contains("<td>Kim &amp; Lee</td>"));

		// With a null result the source file itself is overwritten; with no title parameter the
		// title comes from the table element, as the assert shows.
		xsl.transform(new FileRef(rowset), null);
		out = new String(Files.readAllBytes(rowset.toPath()), "UTF-8");
		assertTrue(out, out.contains("<title>People</title>") && out.contains("<td>Kim &amp; Lee</td>"));
		// Only rowset.xml and rowset.html remain, so the in-place run leaves no temporary file in
		// the directory.
		assertEquals(2, dir.list().length);
	}

	@Test
	public void theProcessingInstructionNeedsNoStylesheetAndAMissingOneFails() throws Exception {
		File dir = Files.createTempDirectory("xsl").toFile();
		File rowset = new File(dir, "rowset.xml");
		// The href is an absolute file URI of conf/rowset.xsl resolved against the working
		// directory, so the test only finds the stylesheet when run from the project root.
		Files.write(rowset.toPath(), ("<?xml-stylesheet type=\"text/xsl\" href=\"" + new File("conf/rowset.xsl").toURI()
				+ "\"?><rowset><meta><table>People</table><cols/></meta><rows/></rowset>").getBytes("UTF-8"));
		File html = new File(dir, "rowset.html");
		XSLTransformer pi = new XSLTransformer();
		pi.setUseStylesheetPI(true);
		pi.transform(new FileRef(rowset), new FileRef(html), null);
		assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("<title>People</title>"));

		XSLTransformer missing = new XSLTransformer();
		// This stylesheet file is never created.
		missing.setXslSystemId(new File(dir, "none.xsl").getPath());
		try {
			missing.transform(new FileRef(rowset), new FileRef(html), null);
			fail("no stylesheet");
		} catch (FileNotFoundException expected) {
		}
	}
}
