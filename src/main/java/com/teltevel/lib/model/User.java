/*
 * A one-field holder for the user id the backend sends.
 */
package com.teltevel.lib.model;

/** A signed-in user, as the backend sends it: {"id": "..."}. */
public class User
{
	public String id;
}
