/*
 * Drives the document publishing service through its stub on the test server. The first test opens
 * a session, publishes, lists publications and subscriptions, and republishes, once at an offset.
 * It then subscribes and acknowledges until the stored file is removed. The second test covers an
 * unknown publication, a missing document and a server that keeps no publications. Results come
 * back through holder objects and a ReturnCode passed into each call.
 */
package com.hs.frmwk.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.dm.stub.DocumentPublishStub;
import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hrmi.TcpConnectionSource;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.Adler32;

import org.junit.Test;

public class DocumentPublishTest {

	/**
	 * Writes the given text as UTF-8 to a temp file, to be sent as an HNetFile.
	 */
	static File file(String content) throws Exception {
		File f = File.createTempFile("doc", ".txt");
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	static String names(HNetMarshalArrayList list) {
		// Relies on the list's toString showing its element values, so that contains checks can
		// find names.
		return list.toString();
	}

	@Test
	public void publishSubscribeAndAcknowledge() throws Exception {
		DocumentPublishStub dp = TestServer.stub(new DocumentPublishStub());
		ReturnCode rc = new ReturnCode();
		StringHolder session = new StringHolder();
		dp.openSession("test", rc, session);

		DocumentInfo info = new DocumentInfo();
		dp.publish(session.getValue(), "reports", 0, new HNetFile(file("first")), rc, info);
		String id = info.getDocumentId();
		assertEquals("reports", info.getPublishName());
		// The returned checksum is the Adler-32 of the content, and the length is 5 because
		// 'first' is 5 bytes.
		Adler32 first = new Adler32();
		first.update("first".getBytes("UTF-8"));
		assertEquals(5, info.getLength());
		assertEquals(first.getValue(), info.getChecksum());

		HNetMarshalArrayList pubs = new HNetMarshalArrayList(new DefaultHNetMarshalFactory(StringHolder.class));
		dp.getPublishNames(session.getValue(), rc, pubs);
		assertTrue(names(pubs).contains("reports"));
		HNetMarshalArrayList subs = new HNetMarshalArrayList(new DefaultHNetMarshalFactory(StringHolder.class));
		dp.getSubscriptionNames(session.getValue(), "reports", rc, subs);
		assertTrue(names(subs).contains("archive") && names(subs).contains("mail"));

		DocumentInfo updated = new DocumentInfo();
		// Republishing at offset 0 replaces the content; 'second version' is 14 bytes.
		dp.republish(session.getValue(), "reports", id, 0, 0, 0, new HNetFile(file("second version")), rc, updated);
		assertEquals(14, updated.getLength());
		// Writes 'edition' at offset 7, over 'version', which leaves 'second edition' as the
		// content.
		dp.republish(session.getValue(), "reports", id, 0, 7, 0, new HNetFile(file("edition")), rc, updated);

		HNetMarshalArrayList docs = new HNetMarshalArrayList(new DefaultHNetMarshalFactory(DocumentInfo.class));
		// The document is found by its id among the listed infos, and its checksum must match the
		// one from the last republish.
		dp.getPublishedDocumentInfos(session.getValue(), "reports", rc, docs);
		DocumentInfo listed = null;
		for (Object o : docs) {
			if (id.equals(((DocumentInfo) o).getDocumentId())) {
				listed = (DocumentInfo) o;
			}
		}
		assertEquals(updated.getChecksum(), listed.getChecksum());

		// Stored documents live under work/publish/documents/<publication>/<id>.
		File published = new File("work/publish/documents/reports", id);
		for (String sub : new String[] {"archive", "mail"}) {
			File got = File.createTempFile("got", ".txt");
			LongHolder checksum = new LongHolder();
			dp.subscribeDocument(session.getValue(), "reports", sub, id, 0, 0, rc, checksum, new HNetFile(got));
			assertArrayEquals("second edition".getBytes("UTF-8"), Files.readAllBytes(got.toPath()));
			assertEquals(listed.getChecksum(), checksum.getValue());
			// The file remains after the archive subscriber's read; each subscription must
			// acknowledge before it goes.
			assertTrue(published.exists());
			dp.acknowledgeSubscription(session.getValue(), "reports", sub, id, rc);
		}
		// Once both archive and mail have acknowledged, the stored file is deleted.
		assertFalse(published.exists());
	}

	@Test
	public void unknownPublicationAndMissingDocument() throws Exception {
		DocumentPublishStub dp = TestServer.stub(new DocumentPublishStub());
		ReturnCode rc = new ReturnCode();
		DocumentInfo info = new DocumentInfo();
		dp.publish("s", "no-such-publication", 0, new HNetFile(file("x")), rc, info);
		// An unknown publication gives an empty document id, not an exception.
		assertEquals("", info.getDocumentId());

		dp.subscribeDocument("s", "reports", "archive", "123.4", 0, 0, rc, new LongHolder(),
				new HNetFile(File.createTempFile("got", ".txt")));
		// Subscribing to an id that was never published sets rc to 3000.
		assertEquals(3000, rc.getValue());

		// the second server keeps no publications
		TestServer.startSecond();
		DocumentPublishStub second = new DocumentPublishStub();
		// Points the stub at the second server's port instead of the default test server.
		second.setConnectionSource(new TcpConnectionSource(TestServer.HOST, TestServer.SECOND_PORT));
		rc = new ReturnCode();
		second.openSession("test", rc, new StringHolder());
		assertEquals(3000, rc.getValue());
	}
}
