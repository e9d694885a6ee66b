package com.hs.frmwk.server.commands;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles the sources a generator wrote against this project's classes, and loads them.
 */
public final class GeneratedSources {

	private GeneratedSources() {
	}

	/** Compiles every .java file under src into classes; fails the test on a compile error. */
	public static File compile(File src, File classes) throws Exception {
		List<String> args = new ArrayList<String>();
		try (Stream<java.nio.file.Path> files = Files.walk(src.toPath())) {
			args.addAll(files.map(String::valueOf).filter(p -> p.endsWith(".java")).collect(Collectors.toList()));
		}
		classes.mkdirs();
		args.add(0, "-nowarn");
		args.add(1, "-d");
		args.add(2, classes.getPath());
		args.add(3, "-cp");
		args.add(4, System.getProperty("java.class.path"));
		assertEquals("javac " + args, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return classes;
	}

	/**
	 * A loader that takes classes first from the folder, then from a copy of this classpath, so
	 * a generated class may bear the name of one of the project's own.
	 */
	public static ClassLoader isolated(File classes) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		urls.add(classes.toURI().toURL());
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(p).toURI().toURL());
		}
		return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
	}
}
