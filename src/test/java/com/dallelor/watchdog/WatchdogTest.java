package com.dallelor.watchdog;

import com.dallelor.Host;
import com.dallelor.system.PumpPeer;
import com.dallelor.utils.ThreadInfo;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Json;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WatchdogTest {

	/**
	 * The application of the other process, started as java -jar: it notes its pid, registers a
	 * thread and feeds it for three seconds, notes that, then stops feeding. Restarted, it only
	 * notes its pid.
	 */
	public static class Application {
		public static void main(String[] args) throws Exception {
			Path notes = Host.file("watched.txt");
			boolean restarted = Files.exists(notes);
			note(notes, String.valueOf(ProcessHandle.current().pid()));
			if (!restarted) {
				com.dallelor.utils.Watchdog.register(1000);
				for (int i = 0; i < 10; i++) {
					Thread.sleep(300);
					com.dallelor.utils.Watchdog.feed();
				}
				note(notes, "fed");
				Thread.sleep(60000);
			}
		}

		private static void note(Path notes, String line) throws Exception {
			Files.writeString(notes, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	@Test
	void killsAndRestartsTheProcessOfAThreadThatMissesItsFeed() throws Exception {
		Path jar = Paths.get("target", "watched.jar").toAbsolutePath();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Application.class.getName());
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "classes/ test-classes/");
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
		}
		Path notes = Host.file("watched.txt");
		Files.deleteIfExists(notes);

		Thread watchdog = new Thread(() -> Watchdog.main(new String[0]));
		watchdog.setDaemon(true);
		watchdog.start();
		new PumpPeer();
		Process watched = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				jar.toString()).inheritIO().start();

		assertEquals(143, watched.waitFor());
		Host.await("the restart", () -> {
			try {
				return Files.readAllLines(notes).size() == 3;
			} catch (Exception ex) {
				return false;
			}
		});
		List<String> lines = Files.readAllLines(notes);
		assertEquals(List.of(String.valueOf(watched.pid()), "fed"), lines.subList(0, 2));
	}

	@Test
	void keepsTheWholeNameOfAProcessStartedWithoutAJar() throws Exception {
		Process sleep = new ProcessBuilder("sleep", "30").start();
		try {
			Json json = new Json("{\"ProcessId\":" + sleep.pid() + ",\"ThreadName\":\"main\",\"FeedRate\":1000,\"UID\":\"00ab\"}");
			assertEquals("30", new ThreadInfo(json).ProcessName);
		} finally {
			sleep.destroy();
		}
	}
}
