/*
 * Holds an empty main method, so running this class does nothing.
 */
package com.ixdalio.syengine;

public class SyvanorTest {
	
	public static void main(String[] args) {
	}
	
}
