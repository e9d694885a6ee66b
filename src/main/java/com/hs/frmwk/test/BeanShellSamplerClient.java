/*
 * Runs a BeanShell script as a JMeter Java sampler: setupTest builds the interpreter and picks the
 * script, runTest evaluates it once per sample and times it, and teardownTest drops the
 * interpreter. The script comes from a file named by the "source" argument, or inline from "expr".
 * File contents are cached per path for all instances. setupTest must run before runTest, because
 * it creates the interpreter.
 */
package com.hs.frmwk.test;

import bsh.Interpreter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.jmeter.protocol.java.sampler.JavaSamplerClient;
import org.apache.jmeter.samplers.SampleResult;

public class BeanShellSamplerClient implements JavaSamplerClient {
	/**
	 * Maps a source file path to its text, so later setups with the same path reuse the text
	 * instead of reading the file again; a failed read stores nothing, so the next setup tries the
	 * file again.
	 */
	private static Hashtable sourceExprMap = new Hashtable();
	
	private Interpreter interpreter = null;
	private String expr = "";
	private String label = "BeanShellSampler";
	private String tag = null;
	private HashMap arguments = null;
	
	public void setupTest(HashMap arguments) {
		interpreter = new Interpreter();
		
		try {
			interpreter.setClassLoader(
					Thread.currentThread().getContextClassLoader());
		} catch (Exception e) {
			System.err.println("[WARNING] Exception occurred during " +
					"interpreter.setClassLoader(): " + e.getMessage());
		}
		
		this.arguments = arguments;
		
		if (this.arguments.containsKey("label")) {
			label = (String) arguments.get("label");
		}
		
		if (this.arguments.containsKey("tag")) {
			tag = (String) arguments.get("tag");
		}
		
		// A "source" argument wins over "expr" when both are given.
		if (this.arguments.containsKey("source")) {
			String sourcePath = (String) arguments.get("source");
			expr = (String) sourceExprMap.get(sourcePath);
			
			if (null != expr) {
				return;
			}
			
			StringWriter sw = new StringWriter(1024);
			FileReader fr = null;
			BufferedReader br = null;
			PrintWriter pw = null;
			
			try {
				try {
					pw = new PrintWriter(sw);
					
					fr = new FileReader(sourcePath);
					br = new BufferedReader(fr);
					
					String line = br.readLine();
					while (null != line) {
						// println ends every line, the last one included, with the platform line
						// separator.
						pw.println(line);
						line = br.readLine();
					}
					
					pw.flush();
					
					expr = sw.toString();
					
					sourceExprMap.put(sourcePath, expr);
				} catch (Exception e) {
					// On a read failure expr keeps the null from the cache lookup, and no entry is
					// cached.
					e.printStackTrace();
				}
			} finally {
				if (null != pw) {
					try {
						pw.close();
					} catch (Exception e) { }
				}
				
				if (null != sw) {
					try {
						sw.close();
					} catch (Exception e) { }
				}
				
				if (null != br) {
					try {
						br.close();
					} catch (Exception e) { }
				}
				
				if (null != fr) {
					try {
						fr.close();
					} catch (Exception e) { }
				}
			}
		} else if (this.arguments.containsKey("expr")) {
			expr = (String) arguments.get("expr");
		}
	}

	public SampleResult runTest(HashMap arguments) {
		SampleResult res = new SampleResult();
		long start = System.currentTimeMillis();
		
		try {
			// The script sees the map saved by setupTest under the name "arguments"; the map
			// passed to this call is not used. The binding is removed afterwards, so none is left
			// between samples.
			interpreter.set("arguments", this.arguments);
			interpreter.eval(expr);
			// An exception from the script marks the sample failed, but the elapsed time is still
			// recorded below.
			res.setSuccessful(true);
		} catch (Exception e) {
			e.printStackTrace();
			res.setSuccessful(false);
		} finally {
			try {
				interpreter.unset("arguments");
			} catch (Exception e) { }
		}
		
		long end = System.currentTimeMillis();
		res.setTime(end - start);
		
		String sampleLabel = null;
		if (null == tag) {
			sampleLabel = label;
		} else {
			// With label "BeanShellSampler" and tag "t1", the sample label becomes
			// "BeanShellSampler t1".
			sampleLabel = new StringBuffer(label).append(' ').append(tag).toString();
		}
		
		res.setSampleLabel(sampleLabel);
		
		return res;
	}

	public void teardownTest(HashMap arguments) {
		interpreter = null;
	}

}
