/*
 * Marks a rejected argument, which callers can tell apart from JASPASQLException below their
 * common base.
 */
package es.valtavia.jaspa.exceptions;

/**
 * An argument of a JASPA function is not valid.
 */
public class JASPAIllegalArgumentException extends JASPAException {

	private static final long serialVersionUID = 1L;

	public JASPAIllegalArgumentException(String msg) {
		super(msg);
	}

	public JASPAIllegalArgumentException(Exception ex) {
		super(ex);
	}

}
