/*
 * Stand-in for the controller runtime's User: the device's users are the lines "name:password" of
 * the file users.txt in the janos.home folder, and a user's id is its line number.
 */
package com.dallelor.system;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class User {

	/** @return the user's id on a match, 0 otherwise */
	public static int validate(String username, String password) throws IOException {
		Path users = JANOS.file("users.txt");
		return Files.exists(users) ? Files.readAllLines(users).indexOf(username + ":" + password) + 1 : 0;
	}
}
