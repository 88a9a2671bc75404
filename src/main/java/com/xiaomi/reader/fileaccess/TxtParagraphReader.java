/*
 * Gives paragraph access to a text book where each line is a paragraph, over a read-only
 * BufferedRandomAccessFile. Lookup by byte offset backs up from that offset to find the start of
 * the line containing it; lookup by percentage maps to an offset first.
 */
package com.xiaomi.reader.fileaccess;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.IOException;

/**
 * This class provides the paragraph access to a txt book, one line per paragraph.
 * 
 */
public class TxtParagraphReader implements ParagraphReader {
	private BufferedRandomAccessFile reader = null;
	private long mLength = 0;
	private String mPath = null;

	public TxtParagraphReader(String path, String encode) throws IOException {
		Helper.checkNull(path, "path");
		mPath = path;
		reader = new BufferedRandomAccessFile(mPath, "r", encode);
		mLength = reader.length();
	} 

	public long length() {
		return mLength;
	}
	
	public String getFilePath() {
		return mPath;
	}

	/**
	 * It always return the integrate paragraph. 
	 */
	public Paragraph getParagraph(int midBytes) throws IOException {
		if ((midBytes < 0) || (midBytes >= mLength)) {
			throw new IllegalArgumentException(String.format("the midBytes %d is not within the range:[%d, %d]", midBytes, 0, mLength));
		}

		//step back further each round until a line start before midBytes is found:
		boolean found = false;
		long beginPos = 0L;
		int step = 1;
		while (!found) {
			// Each round backs up further, with step going 1, 3, 7, 15; skipLine drops the partial
			// line so that scanning starts on a line boundary.
			int startFrom = midBytes - step;
			if (startFrom < 0)			startFrom = 0;
			reader.seek(startFrom);
			if (startFrom>0)			reader.skipLine();
			beginPos = reader.getFilePointer();

			//form paragraph:
			while (beginPos <= midBytes) {
				String text = reader.getNextLine();
				if (text == null )	throw new IllegalStateException("the reader.getNextLine returns null: midBytes = " + midBytes);
				long endPos = reader.getFilePointer();
				if (endPos > midBytes) {
					return new Paragraph((int)beginPos, (int)(endPos-beginPos), text);
				} else {
					beginPos = endPos;
				}
			}
			step = (step<<1) + 1;
		}
		throw new IllegalStateException("it fails to read the targeted paragraph: midBytes = " + midBytes);
	}
	
	public Paragraph getParagraph(double percentage) throws IOException {
		if (percentage<0 || percentage>1.0) {
			throw new IllegalArgumentException("the percentage is not within the range[0, 1] : " + percentage);
		}
		
		// Pulls 1.0 just below so that midBytes stays under mLength; e.g. with mLength 1000,
		// midBytes becomes 999.
		if (percentage >= 0.99999) {
			percentage -= 1e-5;
		}
		int midBytes = (int) (percentage*mLength);
		return getParagraph(midBytes);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
		   reader.close();
		} catch (IOException e) {			
		}
		super.finalize();
	}
}
