package es.valtavia.jaspa.h2.aggregates;

import java.sql.SQLException;

/**
 * Aggregate failure reported as an SQLException. The Exception constructor keeps only
 * ex.toString(), not the cause itself.
 */
public class AggregateException extends SQLException {

	private static final long serialVersionUID = 1L;

	public AggregateException(String msg) {
		super(msg);
	}

	public AggregateException(Exception ex) {
		this(ex.toString());
	}

}
