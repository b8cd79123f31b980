/*
 * Checks the startup check of the real main in a separate JVM with the same class path, where
 * Starter plays the user who reads the message box. The test reads the child's merged output and
 * requires exit code 0, the deactivation message and no other window showing alongside it.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class LishExpiryTest {

	@Test
	public void startShowsTheExpiryMessageAndEnds() throws Exception {
		// Errors go to the same stream, so a stack trace shows up in the assertion message.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), Starter.class.getName()).redirectErrorStream(true).start();
		// waitFor gives false after 60 seconds, failing instead of hanging.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.exitValue(), output);
		assertTrue(output.contains("Meldung: Diese Version ist deaktiviert."), output);
		assertTrue(output.contains("Fenster: 0"), output);
	}

	/**
	 * Starts Lish as its main does and reads its message box as a user does, then presses Ok.
	 */
	public static class Starter {
		public static void main(String[] args) throws Exception {
			// Every 200 ms, on the event thread, a showing dialog with a JOptionPane is printed
			// with the count of other showing windows and then closed.
			Thread user = new Thread(() -> {
				try {
					while (true) {
						Thread.sleep(200);
						SwingUtilities.invokeAndWait(() -> {
							for (Window window : Window.getWindows()) {
								if (window.isShowing() && window instanceof JDialog && !LishTest.find(window, JOptionPane.class).isEmpty()) {
									System.out.println("Meldung: " + LishTest.find(window, JOptionPane.class).get(0).getMessage());
									long others = Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w != window).count();
									System.out.println("Fenster: " + others);
									window.dispose();
								}
							}
						});
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			});
			// As a daemon the polling thread does not keep the JVM alive.
			user.setDaemon(true);
			user.start();
			Lish.main(args);
			System.out.println("Lish started past its check");
		}
	}
}
