/*
 * Outcome of a backend call: the message text, the HTTP status code and any exception caught while
 * making the call.
 */
package fi.fenrotec.nasty_race.backend;

public class Response {

	private String message;
	private int responseCode;
	private Exception error;

	public Response(final String message, final int responseCode, final Exception error) {
		this.message = message;
		this.responseCode = responseCode;
		this.error = error;
	}

	public boolean succeeded() {
		// For example, 200 or 302 with no error counts as success; 404, or any code with an error
		// set, does not.
		return error == null && responseCode < 400;
	}

	public String getMessage() {
		return message;
	}


	@Override
	public String toString() {
		// Builds three labelled lines for log output, printing "null" when there is no error.
		StringBuilder sb = new StringBuilder();
		sb.append("message: ");
		sb.append(message);
		sb.append("\n");
		sb.append("response code: ");
		sb.append(responseCode);
		sb.append("\n");
		sb.append("error: ");
		if (error == null)
			sb.append("null");
		else
			sb.append(error.toString());
		return sb.toString();
	}

}
