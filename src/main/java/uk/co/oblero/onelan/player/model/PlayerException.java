/*
 * Checked exception carrying only a message, with no cause or code.
 */
package uk.co.oblero.onelan.player.model;

public class PlayerException extends Exception {

	public PlayerException(String aMessage) {
		super(aMessage);
	}
}
