package com.hs.frmwk.server.thread;

import com.hs.frmwk.util.CurrentThreadContext;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.log4j.Logger;

/**
 * A thread of the server that tells what it serves and cleans up after each job: the
 * {@link Disposable} attributes of its {@link CurrentThreadContext} are disposed by
 * {@link #releaseDisposables()}.
 */
public class ManagedThread extends Thread {

	static Logger logger = Logger.getLogger(ManagedThread.class);

	private String accessDescription = null;

	public ManagedThread() {
	}

	public ManagedThread(Runnable target, String name) {
		super(target, name);
	}

	/**
	 * @param accessDescription what the thread serves now, shown in its name's log lines
	 */
	public void setAccessDescription(String accessDescription) {
		this.accessDescription = accessDescription;
	}

	/**
	 * Disposes and forgets the Disposable objects held in this thread's context. Call it on this
	 * thread.
	 */
	public void releaseDisposables() {
		ArrayList names = new ArrayList();
		for (Iterator it = CurrentThreadContext.getAttributeNames(); it.hasNext();) {
			names.add(it.next());
		}
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			Object o = CurrentThreadContext.getAttribute(name);
			if (o instanceof Disposable) {
				CurrentThreadContext.removeAttribute(name);
				try {
					((Disposable) o).dispose();
				} catch (Exception e) {
					logger.warn("Cannot dispose " + o + " (" + accessDescription + ")", e);
				}
			}
		}
	}
}
