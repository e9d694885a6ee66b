/*
 * Stand-in for the old JMeter sample result that com.hs.frmwk.test.BeanShellSamplerClient
 * fills; no served JMeter has this API.
 */
package org.apache.jmeter.samplers;

/**
 * Result of one sample: success, elapsed time and label.
 */
public class SampleResult {

	private boolean successful = false;
	private long time = 0;
	private String sampleLabel = null;

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * @param time elapsed milliseconds.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public void setSampleLabel(String sampleLabel) {
		this.sampleLabel = sampleLabel;
	}

	public String getSampleLabel() {
		return sampleLabel;
	}
}
