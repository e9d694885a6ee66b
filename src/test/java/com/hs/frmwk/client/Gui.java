package com.hs.frmwk.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Drives the Swing programs in the test JVM: it needs a display (xvfb-run in .ci/run).
 */
public final class Gui {

	private Gui() {
	}

	/** Skips the test when there is no display to open windows on. */
	public static void needDisplay() {
		Assume.assumeTrue("no DISPLAY: run under xvfb-run", null != System.getenv("DISPLAY"));
	}

	/** Runs the call on the event thread and returns its result. */
	public static <T> T edt(final Callable<T> call) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (null != failure[0]) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits until a window showing this title, or containing a component with this text, is shown. */
	public static Window window(final String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			Window w = edt(new Callable<Window>() {
				public Window call() {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && ((w instanceof Frame && text.equals(((Frame) w).getTitle()))
								|| !all(w, Component.class, text).isEmpty())) {
							return w;
						}
					}
					return null;
				}
			});
			if (null != w) {
				return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window: " + text);
	}

	/**
	 * The components of a class under the container, in their order, menus included; with a text,
	 * only buttons, menu items and labels bearing it.
	 */
	public static <T extends Component> List<T> all(Component c, Class<T> cls, String text) {
		List<T> found = new ArrayList<T>();
		if (cls.isInstance(c) && (null == text || text.equals(textOf(c)))) {
			found.add(cls.cast(c));
		}
		Component[] children = (c instanceof JMenu) ? ((JMenu) c).getMenuComponents()
				: (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
		for (Component child : children) {
			found.addAll(all(child, cls, text));
		}
		return found;
	}

	private static String textOf(Component c) {
		if (c instanceof AbstractButton) {
			return ((AbstractButton) c).getText();
		}
		if (c instanceof javax.swing.JLabel) {
			return ((javax.swing.JLabel) c).getText();
		}
		return null;
	}

	/** Disposes every window left open. */
	public static void closeAll() throws Exception {
		edt(new Callable<Void>() {
			public Void call() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				return null;
			}
		});
	}
}
