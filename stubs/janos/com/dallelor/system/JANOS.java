/*
 * Stand-in for the controller runtime's JANOS class, with the members this project calls. The
 * device's state lives in the folder named by the system property janos.home, read at each call:
 * registry.properties (one registry path a key), onewire/ (one file a 1-wire device, named by its
 * 16-hex-digit address; a written block goes to <address>.out beside it), inputs and outputs (the
 * I/O bit masks as numbers, absent means 0) and syslog.log.
 */
package com.dallelor.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.stream.Stream;

public class JANOS {
	/** Major, minor, minor-minor, type (0, 1, 2 for a, b, rc), M, m. */
	private static final int[] VERSION = { 2, 4, 1, 2, 1, 0 };
	private static final long START = ProcessHandle.current().info().startInstant().get().toEpochMilli();

	static Path file(String name) {
		return Paths.get(System.getProperty("janos.home", "janos"), name);
	}

	private static Path device(long address) {
		return file("onewire").resolve(String.format("%016x", address));
	}

	public static void syslog(String message) {
		try {
			Path log = file("syslog.log");
			Files.createDirectories(log.getParent());
			Files.write(log, (message + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static String getVersion() {
		return VERSION[0] + "." + VERSION[1] + "." + VERSION[2] + "-" + new String[] { "a", "b", "rc" }[VERSION[3]]
				+ VERSION[4] + "." + VERSION[5];
	}

	public static int[] getVersionNum() {
		return VERSION.clone();
	}

	public static long uptimeMillis() {
		return System.currentTimeMillis() - START;
	}

	/** @return the value under the registry path, or defaultValue where it has none */
	public static String getRegistryKey(String path, String defaultValue) {
		Properties registry = new Properties();
		Path file = file("registry.properties");
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				registry.load(in);
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return registry.getProperty(path, defaultValue);
	}

	public static long[] getExternalDeviceList() {
		File[] files = file("onewire").toFile().listFiles();
		return files == null ? new long[0] : Stream.of(files).map(File::getName).filter(n -> n.matches("[0-9a-fA-F]{16}"))
				.sorted().mapToLong(n -> Long.parseUnsignedLong(n, 16)).toArray();
	}

	/** No device of the stand-in bus ever alarms. */
	public static long[] getAlarmingDeviceList() {
		return new long[0];
	}

	public static byte[] readDeviceBlock(long address) throws IOException {
		return Files.readAllBytes(device(address));
	}

	public static void writeDeviceBlock(long address, byte[] block) {
		try {
			Path device = device(address);
			Files.write(device.resolveSibling(device.getFileName() + ".out"), block);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static int getIoSignature() {
		return 0x0808;
	}

	public static int getInputStates() {
		return readMask("inputs");
	}

	public static int getOutputStates() {
		return readMask("outputs");
	}

	private static int readMask(String name) {
		try {
			Path file = file(name);
			String text = Files.exists(file) ? Files.readString(file).trim() : "";
			return text.isEmpty() ? 0 : Integer.decode(text);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	public static int getProcessID() {
		return (int) ProcessHandle.current().pid();
	}

	/** @return "Run " and the process's arguments, or null where no such process runs */
	public static String getProcessName(int pid) {
		return ProcessHandle.of(pid).flatMap(p -> p.info().arguments()).map(a -> "Run " + String.join(" ", a))
				.orElse(null);
	}

	/**
	 * Runs the command with the local shell, waiting for it to end when wait is set. This project
	 * passes null for the four middle arguments, and the stand-in takes no other.
	 */
	public static void execute(String command, Object directory, Object environment, Object output, Object error,
			boolean wait) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("sh", "-c", command).inheritIO().start();
		if (wait) {
			process.waitFor();
		}
	}
}
