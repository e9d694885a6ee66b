package com.hs.frmwk.adapters.appinteg.consumers;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConsumersTest {

	static String write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test
	public void failuresGiveTheWatcherTheirCodes() throws Exception {
		File dir = Files.createTempDirectory("consumers").toFile();
		String stuffs = write(dir, "stuffs.txt", "x");
		DefaultConsumeContext context = new DefaultConsumeContext();

		AntConsumer ant = new AntConsumer();
		ant.setBuildFile(write(dir, "fail.xml", "<project default=\"t\"><target name=\"t\"><fail/></target></project>"));
		ant.initialize();
		assertEquals(3, ant.consume(context, stuffs));

		BshConsumer bsh = new BshConsumer();
		bsh.setSource(write(dir, "code.bsh", "returnCode.setValue(stuffs.length());"));
		assertEquals(stuffs.length(), bsh.consume(context, stuffs));
		bsh.setSource(write(dir, "throw.bsh", "throw new Exception(\"boom\");"));
		assertEquals(5, bsh.consume(context, stuffs));

		JythonConsumer python = new JythonConsumer();
		python.setSource(write(dir, "code.py", "returnCode.setValue(len(stuffs))"));
		assertEquals(stuffs.length(), python.consume(context, stuffs));
		python.setSource(write(dir, "raise.py", "raise ValueError('boom')"));
		assertEquals(5, python.consume(context, stuffs));

		// Command id 0 is not sent; a size beyond the file fails before any connection.
		HNetFileConsumer hnet = new HNetFileConsumer();
		hnet.setServer("127.0.0.1");
		assertEquals(0, hnet.consume(context, write(dir, "zero.cmd", "0000\0\0\0\0\0")));
		assertEquals(3, hnet.consume(context, write(dir, "long.cmd", "0002\0\0\0\0\u0009")));
	}
}
