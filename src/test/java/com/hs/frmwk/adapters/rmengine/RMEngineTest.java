/*
 * Exercises two parts of the RM adapter. The first is a DefaultRMTransportManager block, started
 * in a SimpleContainer from inline assembly and config XML, whose transports are read back in turn
 * and by host and port. The second is RMMailSender writing a message into an extension directory:
 * the test inspects the files send() leaves behind and the errors it raises when the directory or
 * the sender is missing.
 */
package com.hs.frmwk.adapters.rmengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hs.frmwk.container.simple.SimpleContainer;
import com.hs.frmwk.xml.dom.Element;
import com.hs.frmwk.xml.dom.ParserImpl;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RMEngineTest {

	/**
	 * Parses an XML string with the framework's DOM parser and returns its root element, which is
	 * the form SimpleContainer takes.
	 */
	static Element xml(String s) throws Exception {
		ParserImpl p = new ParserImpl();
		p.parse(new StringReader(s));
		return p.getDocumentElement();
	}

	@Test
	public void managerBlockHandsOutEnginesInTurnAndByAddress() throws Exception {
		SimpleContainer c = new SimpleContainer(
				xml("<assembly><block name='rm' class='" + DefaultRMTransportManager.class.getName() + "'/></assembly>"),
				xml("<config><rm resource='rm.transports'><rmengines>"
						+ "<rmengine host='127.0.0.1' port='7001'/><rmengine host='127.0.0.1' port='7002'/>"
						+ "</rmengines></rm></config>"));
		c.start();
		// The block is looked up under the interface name, not under its block name 'rm'.
		RMTransportManager m = (RMTransportManager) c.lookup(RMTransportManager.class.getName());
		RMTransport first = m.getRMTransport();
		RMTransport second = m.getRMTransport();
		assertEquals(7001, first.getPort());
		assertEquals(7002, second.getPort());
		// The no-argument call cycles through the engines: with two configured, the third call
		// returns the first transport again, as the same instance.
		assertSame(first, m.getRMTransport());
		assertSame(second, m.getRMTransport("127.0.0.1", 7002));
		assertEquals("127.0.0.1", second.getServer());
		// An address that is not in the config gives null, not an exception.
		assertNull(m.getRMTransport("127.0.0.1", 7003));
	}

	@Test
	public void mailSenderWritesBodyAttachmentInfoAndSnap() throws Exception {
		File ext = Files.createTempDirectory("rmext").toFile();
		// The attachment sits beside the ext directory, not inside it; after send() a copy is in
		// ext and the original is gone.
		File attachment = new File(ext.getParentFile(), ext.getName() + "-report.pdf");
		Files.write(attachment.toPath(), "PDF".getBytes("UTF-8"));

		RMMailSender sender = new RMMailSender();
		sender.setRmExtPath(ext.getPath());
		sender.setOutEncoding("UTF-8");
		sender.setSenderId("u1");
		sender.setSubject("Hello");
		sender.setToList(new String[] {"u2", "u3"});
		sender.setContent("Body");
		sender.addAttachment(attachment, "report.pdf");
		sender.send();

		// send() leaves exactly one empty marker file in ext/snap, named like the info file it
		// writes in ext itself.
		String[] snaps = new File(ext, "snap").list();
		assertEquals(1, snaps.length);
		String info = snaps[0];
		assertTrue(info, info.matches("2_\\d{12}_\\d{14}\\.msg"));
		assertEquals(0, new File(ext, "snap/" + info).length());
		// The body file name is the info name with its leading '2_' replaced by '0' and '.msg'
		// dropped, so '2_X_Y.msg' gives '0X_Y'.
		String body = "0" + info.substring(2, info.length() - 4);
		// For attachment index 0, the copy is named '0ATT_0_' plus the full info name plus '.pdf'.
		String att = "0ATT_0_" + info + ".pdf";
		assertEquals("Body", read(new File(ext, body)));
		assertEquals("PDF", read(new File(ext, att)));
		assertTrue(!attachment.exists());
		List<String> lines = Files.readAllLines(new File(ext, info).toPath());
		// The info file holds key=value lines in this order. TO_ID joins the recipients with ';'.
		// COMMUNITY_ID is never set by the test, so its value comes from the sender itself.
		assertEquals(Arrays.asList("APP=1", "SENDER_ID=u1", "COMMUNITY_ID=001000000", "SUBJECT=Hello",
				"TO_ID=u2;u3", "BODY_PHY_FILE_NAME=" + body, "ATT_CNT=1", "ATTN_0=report.pdf", "ATTP_0=" + att),
				lines);

		// Switches to an emp code and a directory that does not exist, so the directory check is
		// what fails.
		sender.setSenderId(null);
		sender.setSenderEmpCode("E7");
		sender.setRmExtPath(new File(ext, "none").getPath());
		try {
			sender.send();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("RM ext directory doesn't exist"));
		}
		// With neither sender ID nor emp code set, the sender error is reported even though the
		// directory is still missing, so that check comes first.
		sender.setSenderEmpCode(null);
		try {
			sender.send();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Sender ID or Sender EmpCode is not set!", e.getMessage());
		}
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
