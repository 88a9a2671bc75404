package com.xiaomi.reader.fileaccess;

import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.IOException;

/**
 * This interface provides atomic operation for accessing the book paragraph by paragraph.
 * 
 */
public interface ParagraphReader {
	/**
	 * @return length of the book in bytes.
	 */
	long length();
	/**
	 * @return the path of the book file.
	 */
	String getFilePath();
	/**
	 * @param midBytes a given byte number in a book
	 * @return the target paragraph which contains the given midBytes
	 */
	Paragraph getParagraph(int midBytes) throws IOException;
	/**
	 * @param percentage a given percentage in a book
	 * @return the target paragraph at the given percentage
	 */
	Paragraph getParagraph(double percentage) throws IOException;
}
