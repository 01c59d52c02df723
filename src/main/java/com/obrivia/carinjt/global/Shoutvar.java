/*
 * Two static values shared by the shout list screens.
 */
package com.obrivia.carinjt.global;

/**
 * Shout list state: the page size of QueryCommunion and whether a next page is being fetched.
 */
public class Shoutvar {
	public static int msgcount = 10;
	public static boolean fresh = false;
}
