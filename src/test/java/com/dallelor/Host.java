package com.dallelor;

import com.dallelor.system.Application;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in device of the tests: the janos.home folder that the build names. */
public class Host {

	public static Path file(String name) {
		return Paths.get(System.getProperty("janos.home"), name);
	}

	/** Writes whole, so that a thread of the code under test never reads the file half written. */
	public static void write(String name, byte[] data) throws Exception {
		Path file = file(name);
		Files.createDirectories(file.getParent());
		Path temp = Files.createTempFile(file.getParent(), "tmp", ".part");
		Files.write(temp, data);
		Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
		}
	}

	private static Path log() {
		Object appName = Application.getProperty("AppName");
		return file("logs/" + (appName == null ? "JanosLib" : appName) + ".log");
	}

	/** @return where the application's log ends now */
	public static long logMark() throws Exception {
		return Files.exists(log()) ? Files.size(log()) : 0;
	}

	/** Waits until the application's log holds the text after the mark. */
	public static void awaitLog(String text, long mark) throws InterruptedException {
		await("'" + text + "' in the log", () -> {
			try {
				return Files.readString(log()).substring((int) mark).contains(text);
			} catch (Exception ex) {
				return false;
			}
		});
	}
}
