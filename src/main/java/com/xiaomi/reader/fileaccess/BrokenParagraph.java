/*
 * A paragraph that records where its text wraps into lines for a given paint and width. mLines
 * holds the end offset of each line in message, so line k spans from the previous entry (or 0) up
 * to mLines[k].
 */
package com.xiaomi.reader.fileaccess;

import android.graphics.Paint;

import com.xiaomi.reader.ReaderUtil;
import com.xiaomi.reader.Rectangle;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.util.Vector;

public class BrokenParagraph extends Paragraph {
	public Vector<Integer> mLines = new Vector<Integer>();
	private Paint mPaint = null;
	public int index = 0;
	
	public BrokenParagraph(int startBytes, int bytesCount, String message) {
		super(startBytes, bytesCount, message);
	}
	public BrokenParagraph(Paragraph p) {
		super(Helper.checkNull(p, "paragraph").startBytes, p.bytesCount, Helper.checkNull(p.message, "paragraph.message"));
	}
	public BrokenParagraph(BrokenParagraph pgh) {
		this((Paragraph)pgh);
		index = pgh.index;		
	}
	/**
	 * Recomputes only when the paint differs from the last one or no lines exist yet; a different
	 * rect with the same paint keeps the old lines. Example: a 25-character message with 10
	 * characters fitting per line, and no word-wrap shortening, gives mLines [10, 20, 25].
	 */
	public void breakParagraph(Paint paint, Rectangle rect) {
		Helper.checkNull(paint, "paint");  Helper.checkNull(rect, "rect");
		if(!paint.equals(mPaint) || mLines.size()==0) {
			mPaint = paint;				
			mLines.clear();			
			
			int start = 0;
			final int end = message.length();
			final int intWidth = Math.round(rect.getWidth());
			while( start < end ) {
				int length = paint.breakText(message, start, end, true, intWidth, null);
				length = ReaderUtil.wrapEnglishWord(message, start, end, length);
				start += length;
				mLines.add(start);
			}
			// An empty message still gets one entry, 0, so it counts as a single blank line.
			if (end == 0) {
				mLines.add(0);
			}
		}		
	}
	
}
