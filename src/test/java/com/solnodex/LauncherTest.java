/*
 * Tests the launcher end to end against a local HTTP server that stubs/serve.sh starts once for
 * the whole class. The JVM's http proxy properties point at that server, so the launcher's
 * downloads are answered locally. Each test points user.home at a fresh temporary folder,
 * constructs a Launcher, and then checks the files written under .treasureseeker and the Swing
 * window found among the open frames. Tests that redirect the proxy port restore the shared port
 * in a finally block. Every frame is disposed after each test, so window() sees only the current
 * launcher.
 */
package com.solnodex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

	/**
	 * The downloaded jar must match these bytes exactly.
	 */
	private static final Path SERVED_JAR = Path.of("stubs/downloads/TreasureSeeker/TreasureSeeker.jar");
	private static Process server;
	private static String port;

	@TempDir
	Path home;
	private Path folder;

	@BeforeAll
	static void startServer() throws Exception {
		port = freePort();
		server = new ProcessBuilder("bash", "stubs/serve.sh", port).redirectErrorStream(true)
				.redirectOutput(new File("target/server.log")).start();
		// Polls up to 100 times, 200 ms apart (about 20 seconds), until the port accepts a
		// connection; if it never does, the loop ends quietly and the tests fail later on their
		// own.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
				break;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		// From here on, every http URL the launcher opens is sent to the local server, whatever
		// host it names.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void freshHome() {
		// Set before each Launcher is built, so the launcher's folder lands inside the temporary
		// directory.
		System.setProperty("user.home", home.toString());
		folder = home.resolve(".treasureseeker");
	}

	@AfterEach
	void disposeWindows() {
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
	}

	@Test
	void startOnFreshFolderDownloadsTheGame() throws Exception {
		new Launcher();
		assertEquals("1.0", Files.readString(folder.resolve("ver.txt")));
		assertArrayEquals(Files.readAllBytes(SERVED_JAR), Files.readAllBytes(folder.resolve("TreasureSeeker.jar")));
		assertEquals("Treasure Seeker v1.0 Launcher", window().getTitle());
	}

	@Test
	void downloadCutShortIsNotRecordedAndFreesTheButtons() throws Exception {
		try (ServerSocket cutShort = new ServerSocket(0)) {
			new Thread(() -> {
				while (true) {
					try (Socket socket = cutShort.accept()) {
						socket.getInputStream().read(new byte[8192]);
						// Promises 100 bytes but sends only "1.0\n" before the socket closes, so
						// the read ends early; the test expects ver.txt to hold "0" afterwards and
						// Exit to be enabled again.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n1.0\n".getBytes());
					} catch (IOException e) {
						// Closing cutShort at the end of the try makes accept throw, which ends
						// this thread.
						return;
					}
				}
			}).start();
			System.setProperty("http.proxyPort", String.valueOf(cutShort.getLocalPort()));
			new Launcher();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("0", Files.readString(folder.resolve("ver.txt")));
		assertTrue(button("Exit").isEnabled());
	}

	@Test
	void upToDateFolderDownloadsNothing() throws Exception {
		// A ver.txt of "1.0" matches the served version, so no jar should be fetched.
		atServerVersion();
		new Launcher();
		assertFalse(Files.exists(folder.resolve("TreasureSeeker.jar")));
		assertEquals("Treasure Seeker v1.0 Launcher", window().getTitle());
	}

	@Test
	void changelogShowsTheServedHeadingAndItems() throws Exception {
		new Launcher();
		Document changelog = ((JEditorPane) find(window(), c -> c instanceof JEditorPane)).getDocument();
		String text = "";
		// The changelog fills in after construction, so this polls up to 100 times at 100 ms
		// (about 10 seconds) until the last item appears.
		for (int i = 0; i < 100 && !text.contains("Save and load your game"); i++) {
			Thread.sleep(100);
			text = changelog.getText(0, changelog.getLength());
		}
		assertTrue(text.contains("Version 1.0"), text);
		assertTrue(text.contains("First release of Treasure Seeker"), text);
		assertTrue(text.contains("Save and load your game"), text);
	}

	@Test
	void forceUpdateDownloadsTheGameAgain() throws Exception {
		atServerVersion();
		new Launcher();
		JFrame launcher = window();
		List<Boolean> titledOnEventThread = new CopyOnWriteArrayList<>();
		// Records, for each title change, whether it ran on the event dispatch thread.
		launcher.addPropertyChangeListener("title", e -> titledOnEventThread.add(SwingUtilities.isEventDispatchThread()));
		SwingUtilities.invokeAndWait(button("Force Update")::doClick);
		// Waits for two title changes and for Exit to be enabled again; the final assertion
		// expects both changes to come from off the event dispatch thread.
		for (int i = 0; i < 100 && !(titledOnEventThread.size() == 2 && button("Exit").isEnabled()); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals(Files.readAllBytes(SERVED_JAR), Files.readAllBytes(folder.resolve("TreasureSeeker.jar")));
		assertEquals("Treasure Seeker v1.0 Launcher", launcher.getTitle());
		assertEquals(List.of(false, false), titledOnEventThread);
	}

	@Test
	void playClosesTheLauncherAndRunsTheDownloadedGame() throws Exception {
		atServerVersion();
		new Launcher();
		JFrame launcher = window();
		button("Play").doClick();
		assertFalse(launcher.isDisplayable());
		String jar = folder.resolve("TreasureSeeker.jar").toString();
		assertTrue(Files.exists(Path.of(jar)));
		// Finds the child process whose command line ends with "java -jar" plus the jar path, and
		// destroys it so the game does not outlive the test.
		ProcessHandle game = ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").endsWith("java -jar " + jar)).findFirst().orElseThrow();
		game.destroy();
	}

	@Test
	void exitEndsTheProgram() {
		new Launcher();
		// Allows every permission but turns System.exit into a SecurityException carrying the
		// status, so clicking Exit surfaces as "exit 0" instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertEquals("exit 0", assertThrows(SecurityException.class, button("Exit")::doClick).getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	void unreachableServerStillOpensTheLauncher() throws Exception {
		// A port just released by freePort usually has nothing listening, so connections are
		// refused; the expected title then has no version.
		System.setProperty("http.proxyPort", freePort());
		try {
			new Launcher();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("Treasure Seeker Launcher", window().getTitle());
		assertFalse(Files.exists(folder.resolve("TreasureSeeker.jar")));
	}

	private void atServerVersion() throws IOException {
		Files.createDirectories(folder);
		Files.writeString(folder.resolve("ver.txt"), "1.0");
	}

	/**
	 * Binding to port 0 lets the OS choose a free port, and closing the socket releases it for the
	 * caller.
	 */
	private static String freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		}
	}

	private static JFrame window() {
		// Throws NoSuchElementException if no frame is displayable.
		return (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isDisplayable).findFirst().orElseThrow();
	}

	private static JButton button(String text) {
		return (JButton) find(window(), c -> c instanceof JButton && ((JButton) c).getText().equals(text));
	}

	/**
	 * Searches depth-first in component order and returns the first match, or null if there is
	 * none.
	 */
	private static Component find(Container parent, Predicate<Component> match) {
		for (Component child : parent.getComponents()) {
			if (match.test(child)) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container) child, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
