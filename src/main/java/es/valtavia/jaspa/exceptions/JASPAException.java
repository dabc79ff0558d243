/*
 * Checked base exception for JASPA errors; subclasses separate bad arguments from failed database
 * access.
 */
package es.valtavia.jaspa.exceptions;

/**
 * Base of the checked exceptions thrown by JASPA.
 */
public class JASPAException extends Exception {

	private static final long serialVersionUID = 1L;

	public JASPAException(String msg) {
		super(msg);
	}

	/**
	 * Wraps the cause, so the message keeps the cause's class name.
	 */
	public JASPAException(Exception ex) {
		super(ex);
	}

}
