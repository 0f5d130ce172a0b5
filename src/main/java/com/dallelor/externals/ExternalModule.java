/*
 * Declares ExternalModule, an empty class with no fields or methods.
 */
package com.dallelor.externals;

public class ExternalModule {}
