/*
 * Checks HNetFile transfers in several forms. Five-byte mode is marshalled locally from a plain
 * and a gzip file, and forced compression is switched on through TransportContext. Length mode
 * goes through the system service with in-memory stores, followed by a gzip upload. Last comes a
 * download into an H2 blob and an upload from it. The same 20000-byte pattern is the expected
 * content throughout.
 */
package com.hs.frmwk.hnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.store.HNetFileStoreToBlob;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hnet.util.MarshalUtils;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class HNetFileTest {

	@Test
	public void modesAndStores() throws Exception {
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			// This pattern compresses, which the size check on the forced-compression wire form
			// relies on.
			data[i] = (byte) (i * 7 + i / 300);
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream gzo = new GZIPOutputStream(gz)) {
			gzo.write(data);
		}
		File dir = Files.createTempDirectory("hnetfile").toFile();
		File plain = new File(dir, "plain.bin");
		File gzipped = new File(dir, "plain.bin.gz");
		Files.write(plain.toPath(), data);
		Files.write(gzipped.toPath(), gz.toByteArray());

		// five-byte mode, plain and gzip (a file store gets it uncompressed)
		for (File src : new File[] {plain, gzipped}) {
			File dst = new File(dir, "five.bin");
			// Both ends are built with the same flag, so the bytes are read in the mode they were
			// written in.
			HNetFile received = new HNetFile(dst, true);
			MarshalUtils.fromByteArray(received, MarshalUtils.toByteArray(new HNetFile(src, true)));
			assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
			// Only the gzip source is flagged as compressed on the receiving side, yet in both
			// cases the bytes written to dst are the uncompressed data.
			assertEquals(src == gzipped, received.getCompressed());
		}

		// forced compression sends the gzip of the plain file
		TransportContext.setAttribute("forceToCompress", Boolean.TRUE);
		try {
			File dst = new File(dir, "forced.bin");
			byte[] wire = MarshalUtils.toByteArray(new HNetFile(plain, true));
			// The wire form is shorter than the 20000 raw bytes, which shows it was compressed.
			assertTrue(wire.length < data.length);
			MarshalUtils.fromByteArray(new HNetFile(dst, true), wire);
			assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
		} finally {
			TransportContext.removeAttribute("forceToCompress");
		}

		// length mode through the server: from and into in-memory files; a second, shorter
		// download replaces the first
		SystemServiceStub stub = TestServer.stub(new SystemServiceStub());
		stub.setActionOnException(StubBase.HANDLE_EXCEPTION_THROW);
		String remote = new File(dir, "remote/doc.bin").getPath();
		ReturnCode rc = new ReturnCode();
		stub.uploadDocument(remote, 0, new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile(data))), rc);
		assertTrue(rc.isSucceeded());
		InMemoryFile memory = new InMemoryFile();
		HNetFile memoryFile = new HNetFile(new HNetFileStoreToInMemoryFile(memory));
		stub.downloadDocument(remote, 0, rc, memoryFile);
		assertArrayEquals(data, memory.toByteArray());
		File shortDoc = new File(dir, "short.txt");
		Files.write(shortDoc.toPath(), "short".getBytes());
		// Reusing memoryFile for a shorter download leaves only 'short', with nothing left over
		// from the first download.
		stub.downloadDocument(shortDoc.getPath(), 0, rc, memoryFile);
		assertEquals("short", new String(memory.toByteArray()));

		// gzip-compressed upload: the server's file store gets it uncompressed
		stub.uploadDocument(remote, 0, new HNetFile(gzipped), rc);
		assertTrue(rc.isSucceeded());
		assertArrayEquals(data, Files.readAllBytes(new File(remote).toPath()));

		// into and from an H2 blob
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:hnetfile")) {
			Blob blob = conn.createBlob();
			// The blob is filled by the download before it is inserted into the table.
			stub.downloadDocument(remote, 0, rc, new HNetFile(new HNetFileStoreToBlob(blob)));
			assertTrue(rc.isSucceeded());
			conn.createStatement().execute("CREATE TABLE docs (id INT, body BLOB)");
			PreparedStatement ps = conn.prepareStatement("INSERT INTO docs VALUES (?, ?)");
			ps.setInt(1, 1);
			ps.setBlob(2, blob);
			ps.execute();
			ResultSet rs = conn.createStatement().executeQuery("SELECT body FROM docs");
			rs.next();
			HNetFileStoreToBlob stored = new HNetFileStoreToBlob(rs.getBlob(1));
			InputStream in = stored.getInputStream();
			// Reading exactly the data length and then getting -1 shows the stored blob holds no
			// extra bytes.
			assertArrayEquals(data, in.readNBytes(data.length));
			assertEquals(-1, in.read(new byte[16]));

			// Uploading from the blob store puts the same bytes back into the remote file.
			stub.uploadDocument(remote, 0, new HNetFile(stored), rc);
			assertTrue(rc.isSucceeded());
			assertArrayEquals(data, Files.readAllBytes(new File(remote).toPath()));
		}
	}
}
