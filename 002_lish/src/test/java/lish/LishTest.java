package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Timeout;
import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.component.SwingCaption;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrameDialog;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;

/**
 * Starts the desktop program's parts that come after its expiry check (each test class runs in its
 * own JVM): the Swing frontend without Lish.initFrontend, and LishStartEditor for a company on a
 * new H2 file in a temporary folder. Drives the Swing windows as a user does (Xvfb in CI).
 */
@Timeout(60)
public abstract class LishTest {

	/**
	 * A relative path, so the list lives in the working directory.
	 */
	private static final Path RECENT = Path.of("recentDatabaseFiles.txt");
	private static byte[] recentBefore;
	protected static Path folder;

	@BeforeAll
	public static void startFrontend() throws Exception {
		// the start editor keeps its list in the working directory: the test leaves it as it was
		recentBefore = Files.exists(RECENT) ? Files.readAllBytes(RECENT) : null;
		// Each test class starts with an empty list.
		Files.deleteIfExists(RECENT);
		folder = Files.createTempDirectory("lish");
		Application.setInstance(new Lish());
		// what Lisheane.initFrontend sets; Lish.initFrontend with its expiry check is not run
		Configuration.set("MjDateLocale", "DE");
		edt(() -> {
			// Frontend keeps its instance in a private static field; set by reflection on the
			// event thread.
			Field instance = Frontend.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, new SwingFrontend());
			return null;
		});
	}

	@AfterAll
	public static void restoreRecent() throws IOException {
		if (recentBefore != null) {
			Files.write(RECENT, recentBefore);
		} else {
			Files.deleteIfExists(RECENT);
		}
	}

	/**
	 * Runs the start editor as Lish does after its check and creates a company on a new file.
	 */
	protected static SwingFrame createCompany(String name, String country) throws Exception {
		edt(() -> {
			new LishStartEditor().run();
			return null;
		});
		// The start editor's dialog is the first SwingFrameDialog shown.
		Window dialog = window(w -> w instanceof SwingFrameDialog);
		type(dialog, "Name der Firma", name);
		select(dialog, "Land", country);
		type(dialog, "Speicherort", folder.resolve(name + ".mv.db").toString());
		return save(dialog);
	}

	/**
	 * Saves the start editor; an error it shows fails the test with its text.
	 */
	protected static SwingFrame save(Window dialog) throws Exception {
		// Later, as Ok can show a blocking message.
		SwingUtilities.invokeLater(() -> button(dialog, "Ok").doClick());
		// Either the new frame or a message box.
		Window window = window(w -> w instanceof SwingFrame || w instanceof JDialog && !find(w, JOptionPane.class).isEmpty());
		if (window instanceof JDialog) {
			// message() closes the box and hands its text to the failure.
			fail(message());
		}
		return (SwingFrame) window;
	}

	/**
	 * Runs on the event thread and waits; an exception of the callable is rethrown here.
	 */
	protected static <T> T edt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> exception = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception x) {
				exception.set(x);
			}
		});
		if (exception.get() != null) {
			throw exception.get();
		}
		// changes of text fields reach the form one event later
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
		return result.get();
	}

	/**
	 * Runs an action of the frame as its buttons do, without waiting (it may show a blocking message).
	 */
	protected static void later(SwingFrame frame, Runnable action) {
		SwingUtilities.invokeLater(() -> SwingFrontend.run(frame, action));
	}

	protected static Window window(Predicate<Window> predicate) throws Exception {
		// About ten seconds: 100 tries of 100 ms.
		for (int i = 0; i < 100; i++) {
			Window window = edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && predicate.test(w)) {
						return w;
					}
				}
				return null;
			});
			if (window != null) {
				return window;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window");
	}

	protected static Window dialog(String title) throws Exception {
		// The title is read from a JDialog or a SwingFrameDialog.
		return window(w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()) || w instanceof SwingFrameDialog && title.equals(((SwingFrameDialog) w).getTitle()));
	}

	/**
	 * Waits for a message box, closes it and returns its text.
	 */
	protected static String message() throws Exception {
		// Any showing dialog that holds a JOptionPane.
		JDialog dialog = (JDialog) window(w -> w instanceof JDialog && !find(w, JOptionPane.class).isEmpty());
		return edt(() -> {
			String text = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
			dialog.dispose();
			return text;
		});
	}

	/**
	 * All components of the type in the tree, root included, depth first.
	 */
	protected static <T> List<T> find(Component root, Class<T> clazz) {
		List<T> found = new ArrayList<>();
		if (clazz.isInstance(root)) {
			found.add(clazz.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(find(c, clazz));
			}
		}
		return found;
	}

	protected static JComponent field(Component root, String caption) {
		for (SwingCaption swingCaption : find(root, SwingCaption.class)) {
			// A caption holds its label as child 0 and its field as child 1.
			if (caption.equals(((JLabel) swingCaption.getComponent(0)).getText())) {
				return (JComponent) swingCaption.getComponent(1);
			}
		}
		throw new AssertionError("no field " + caption);
	}

	protected static void type(Component root, String caption, String text) throws Exception {
		edt(() -> {
			// The first text component inside the field.
			find(field(root, caption), JTextComponent.class).get(0).setText(text);
			return null;
		});
	}

	protected static void select(Component root, String caption, String item) throws Exception {
		edt(() -> {
			JComboBox<?> comboBox = find(field(root, caption), JComboBox.class).get(0);
			for (int i = 0; i < comboBox.getItemCount(); i++) {
				// Items are compared by their text.
				if (item.equals(String.valueOf(comboBox.getItemAt(i)))) {
					comboBox.setSelectedIndex(i);
					return null;
				}
			}
			throw new AssertionError("no item " + item + " in " + comboBox.getModel());
		});
	}

	protected static String text(Component root, String caption) throws Exception {
		return edt(() -> find(field(root, caption), JTextComponent.class).get(0).getText());
	}

	protected static AbstractButton button(Component root, String text) {
		// The first button with exactly this text.
		return find(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
	}

	protected static void click(Component root, String text) throws Exception {
		edt(() -> {
			button(root, text).doClick();
			return null;
		});
	}
}
