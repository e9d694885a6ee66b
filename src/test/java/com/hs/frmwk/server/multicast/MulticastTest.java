package com.hs.frmwk.server.multicast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.TestServer;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.ConnectionSourceRepository;
import com.hs.frmwk.server.services.stub.SystemServiceStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MulticastTest {

	@Test
	public void callRunsOnTheSecondServerWithItsAttachment() throws Exception {
		TestServer.start();
		TestServer.startSecond();
		File src = File.createTempFile("attachment", ".bin");
		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i % 251);
		}
		Files.write(src.toPath(), bytes);
		File target = new File("work/second/multicast/received.bin").getAbsoluteFile();
		target.delete();

		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(ConnectionSourceRepository.getConnectionSource(2, false));
		stub.uploadDocument(target.getPath(), 0, new HNetFile(src), new ReturnCode());

		for (int i = 0; i < 300 && target.length() < bytes.length; i++) {
			Thread.sleep(100);
		}
		assertTrue(target.exists());
		assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
	}
}
