/*
 * Wraps a failed database access, such as a SQLException, as a checked JASPAException.
 */
package es.valtavia.jaspa.exceptions;

/**
 * A database access failed.
 */
public class JASPASQLException extends JASPAException {

	private static final long serialVersionUID = 1L;

	public JASPASQLException(String msg) {
		super(msg);
	}

	public JASPASQLException(Exception ex) {
		super(ex);
	}

}
