/*
 * Unchecked exception thrown by BufferedRandomAccessFile when a line grows past its per-paragraph
 * byte limit, so callers need not declare it.
 */
package com.xiaomi.reader.fileaccess;

public class UnSupportedParagraphLengthException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnSupportedParagraphLengthException() {
		super();
	}

	public UnSupportedParagraphLengthException(String detailMessage) {
		super(detailMessage);
	}

	public UnSupportedParagraphLengthException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}
}
