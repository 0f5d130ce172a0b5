/*
 * Callback whose single method receives a path string.
 */
package com.dallelor.registry;

public interface RegistryModifiedListener
{
	public void registryModified(String path);
}
