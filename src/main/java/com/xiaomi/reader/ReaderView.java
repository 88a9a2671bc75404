/*
 * Lays out and paints the text that a ParagraphReader supplies, in one of two modes picked by the
 * DisplaySettings move mode. In page mode a row of screen-wide rectangles, placed side by side,
 * each draws a run of lines from a BrokenParagraph; turnPage slides the row sideways and
 * mMinimumParagraph holds where the leftmost rectangle begins. In scroll mode a top-to-bottom list
 * of paragraphs is drawn from mPaintMinY, shifted by the pending mScrollY, and paragraphs are
 * added above or below when a gap opens and trimmed once the list grows far past the screen. init
 * must run before the first draw, because onDraw reads the reader and settings it stores; a
 * bookmark set by init or refresh is used by the next onDraw and then cleared. Each draw reports a
 * progress value to the activity, and mark turns the current position back into a Bookmark.
 */
package com.xiaomi.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.reader.fileaccess.BrokenParagraph;
import com.xiaomi.reader.fileaccess.ParagraphReader;
import com.xiaomi.reader.fileaccess.UnSupportedParagraphLengthException;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class defines the view of ParagraphReaderActivity.
 * showing a portion of the current paragraph. It decides when and how to display new page.
 */
public class ReaderView extends View {
	/**
	 * Holds a paragraph and a character position inside it, which together describe a reading
	 * position; the bookmark it builds always has id -1 and the reader's file path.
	 */
	class PercentageInfo {
		Paragraph visiablePara;
		int visiableChar;
		
		public double getPercentAge() {
			// Goes through getBookmark, so a paragraph must have been recorded by an earlier draw.
			return ReaderUtil.getProgress(getBookmark());
		}
		
		public Bookmark getBookmark() {
			Helper.checkNull(visiablePara, "visiablePara");
			return new Bookmark(-1, mReader.getFilePath(),
					visiablePara, visiableChar);			
		}
	}
	
	private Paint mPaint = new Paint();
	private ParagraphReaderActivity mActivity;
	private static final float EPS = (float) 1e-3;
	/**
	 * Start Y of each paragraph drawn in the last scroll-mode pass, rounded down to an int and
	 * kept sorted; it is rebuilt on each drawText and read by clearUp.
	 */
	private SortedMap<Integer, Paragraph> mLineToPara;
	private static final String LogTag = "com.xiaomi.xshare.reader.ReaderView";
	
	/**
	 * Number of paragraphs clearUp keeps beyond each screen edge.
	 */
	private static final int PRE_LOAD = 5;
	/**
	 * clearUp trims only once the painted height exceeds this many screen heights.
	 */
	private static final int CLEARUP = 10;
	/**
	 * Rectangles ordered left to right, each offset from its neighbour by one screen width.
	 */
	private ArrayList<Rectangle> mPaintRectangle = new ArrayList<Rectangle>();
	/**
	 * Paragraph, with its current line index, that the leftmost rectangle starts drawing from.
	 */
	private BrokenParagraph mMinimumParagraph;
	/** Base rectangle; the painted rectangles and their paragraphs are laid out against it */
	private Rectangle mBaseRect = null;
	/** The reader who provides all paragraph */
	private ParagraphReader mReader;
	/** Bookmark */
	private Bookmark mBookmark;
	
	/**
	 * Largest paragraph start Y below the screen bottom seen in the current pass; drawText resets
	 * it.
	 */
	private float maxVisiableStartY = 0;
	/**
	 * Smallest line baseline at or below the first-line baseline seen in the current pass;
	 * drawText resets it.
	 */
	private float minPositiveStartY; 
	
	/**
	 * Last paragraph starting above the screen bottom, used for the progress value.
	 */
	private PercentageInfo mPercentageInfo = new PercentageInfo();
	/**
	 * Topmost line drawn at or below the first-line baseline, used by mark in scroll mode.
	 */
	private PercentageInfo mLeftTopPercentAge = new PercentageInfo();	
	private boolean mScrollable = true;
	
	/**
	 * Pending vertical shift; drawText applies it once and sets it back to 0.
	 */
	private float mScrollY;
	/**
	 * Smallest positive line baseline from the last pass, read by adjust.
	 */
	private float mAdjustedY;
	/**
	 * True while text extends below the visible height, so scrolling further down is allowed.
	 */
	private boolean mDownScroll = true;
	/**
	 * True while the first baseline is not below the text size, so scrolling up is allowed.
	 */
	private boolean mUpScroll = false;
	/**
	 * One-shot request, cleared after each drawText, to snap the top line into place.
	 */
	private boolean mAdjustable = false;
	/**
	 * Set in page mode when the current page reached the end of the file.
	 */
	private boolean mReachEnd = false;
	
	private DisplaySettings mDisplaySettings;
	
	/**
	 * @param Context context
	 */
	public ReaderView(Context context) {
		super(context);		
	}

	/**
	 * @param Context context
	 * @param AttributeSet attrs
	 */
	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param Context context
	 * @param AttributeSet attrs
	 * @param int defStyle
	 */
	public ReaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
	}
	
	/**
	 * Stores collaborators and resets layout; onDraw uses mReader and mDisplaySettings, so this
	 * must come first.
	 */
	public void init(ParagraphReader reader, DisplaySettings displaySettings,
			Bookmark bookmark, ParagraphReaderActivity activity) {
		this.mReader = reader;
		mDisplaySettings = displaySettings;
		mActivity = activity;
		mBookmark = bookmark; 
		reset();
	}
	
	/**
	 * Needs mScreenWidth and mScreenHeight, so it is only called from onDraw after they are read;
	 * for example a 720x1280 view with padding 20 and line distance 10 gives (20, 20, 700, 1250).
	 */
	private void initBaseRect() {
		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int topPadding = getPaddingTop();
		int bottomPadding = getPaddingBottom(); 
		this.mBaseRect = new Rectangle(
				leftPadding, topPadding, mScreenWidth - rightPadding, 
				mScreenHeight - bottomPadding - mDisplaySettings.getLineDis());
	}
	
	/**
	 * A direction of 1 gives the rectangle one screen width to the right and -1 the one to the
	 * left; with width 720, lx 20 becomes 740 or -700.
	 */
	private Rectangle getNextRect(Rectangle baseRect, int direction) {
		int offsetX = direction * mScreenWidth;
		return new Rectangle(baseRect.lx + offsetX, baseRect.ly, 
				baseRect.rx + offsetX, baseRect.ry);
	}
	
	private boolean mIsOnDrawCalled = false;
	private int mScreenHeight = -1;
	private int mScreenWidth = -1;
	/**
	 * Draws the content of current paragraph into canvas.
	 */
	@Override	
	protected void onDraw(Canvas canvas) {		
        super.onDraw(canvas);
        mIsOnDrawCalled = true;
		// Size is read once on the first draw and kept after that.
		if (mScreenHeight == -1) {
			mScreenHeight = getHeight();
		}
		if (mScreenWidth == -1) {
			mScreenWidth = getWidth();
		}
        try{
        	// Page mode: rebuild the base rectangle if reset dropped it, pick the starting
        	// paragraph, then lay out the rectangles.
        	if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) {      		
        		if (mBaseRect == null) {
        			initBaseRect();        			
        		}
        		// A pending bookmark wins and is cleared, so later draws continue from the
        		// laid-out position.
        		if (mBookmark != null) {
        			mMinimumParagraph = getBrokenParagraphFromBookmark(mBookmark);
        			mBookmark = null;
        		} else if (mMinimumParagraph == null) {        		        			
        			// With no earlier position, start from the paragraph at byte offset 0.
        			mMinimumParagraph = new BrokenParagraph(mReader.getParagraph(0));
        		}             		
        		// Break again with the current paint so line ends match the present text size.
        		mMinimumParagraph.breakParagraph(mPaint,mBaseRect);
        		DrawTextRect(canvas);   
        	} else {
        		// Scroll mode: drawForBookmark sets up the list and mScrollY so that drawText
        		// places the marked line at the top.
        		if (mBookmark != null) {
        			drawForBookmark(canvas);
        			mBookmark = null;
        		}
        		drawText(canvas);
        	}
        } catch (IOException e) {
      	  	// Read and state errors are reported and shown as a toast, while a length error at 174
      	  	// is only reported.
      	  	ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, mReader.getFilePath());
      	  	Toast.makeText(mActivity, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
      	  	ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, mReader.getFilePath());
      	  	Toast.makeText(mActivity, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
        } catch (UnSupportedParagraphLengthException e) {
      	  	ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, mReader.getFilePath());        	
        }
	}

	private BrokenParagraph getBrokenParagraphFromBookmark(Bookmark bookmark) {
		BrokenParagraph para = new BrokenParagraph(bookmark.markedParagrahp);
		para.breakParagraph(mPaint, mBaseRect);			
		int i = 0;
		for (i=0; i<para.mLines.size(); i++) {						
			if (bookmark.visiableChar  <= para.mLines.get(i)) {
				break;
			}					
		}
		para.index = i;
		return para;
	}
	
	/**
	 * Inverse of getBrokenParagraphFromBookmark: the 1-based position of the current line's first
	 * character. With ends [40, 80, ...] index 2 gives 81, and index 0 or below gives 1.
	 */
	private Bookmark getBookMarkFromBrokenParagraph(BrokenParagraph paragraph) {
		int visibleChar;
		if (paragraph.index <= 0) {
			visibleChar = 1;
		} else {
			visibleChar = paragraph.mLines.get(paragraph.index - 1) + 1;			
		}
		return new Bookmark(-1, mReader.getFilePath(), 
				new Paragraph(paragraph.startBytes, paragraph.bytesCount, paragraph.message),
				visibleChar);
	} 
	
	/**
	 * Only stored and returned by setStartPoint and getStartPoint.
	 */
	private int mStartPoint;
	
	/**
	 * Baseline of the first drawn line in scroll mode.
	 */
	private float mPaintMaxY;
	/**
	 * Y just after the last drawn line in scroll mode.
	 */
	private float mPaintMinY;
	/**
	 * Paragraphs drawn in scroll mode, in top-to-bottom order; clearUp removes entries by the same
	 * index as the sorted mLineToPara keys.
	 */
	private Vector<Paragraph> mPaintMessages;

	/**
	 * Draws nothing itself: it adds the marked paragraph to the list that reset emptied and breaks
	 * it into lines just as DrawParagraph does, to find the baseline of the line holding the
	 * 0-based character visiableChar-1. With padding 10, size 30 and line distance 10, lines sit
	 * at 40, 80, 120; a mark on the third line gives mScrollY = 30 - 120 = -90, so drawText puts
	 * that line at 30. If no line matches, lMarkY stays 0 and the paragraph is shifted down by the
	 * text size.
	 */
	private void drawForBookmark(Canvas canvas) throws IOException {
		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int topPadding = getPaddingTop();
		int bottomPadding = getPaddingBottom(); 
		int lineHeight = (int) (mDisplaySettings.getSize() + mDisplaySettings.getLineDis());
		int linelWidth = mScreenWidth - leftPadding - rightPadding;
		// Fetches the paragraph again from the reader by its start byte, so its text and length
		// match the file.
		Paragraph lParagraph = mReader.getParagraph(mBookmark.markedParagrahp.startBytes);
		float lMarkY = 0; 
		mPaintMessages.add(lParagraph);
		int i = 0;
		int length = lParagraph.message.length();
		float y = topPadding + mDisplaySettings.getSize();
		mPaintMinY = y;
		while (i < length) {
			int count = mPaint.breakText(lParagraph.message, i, length, true, linelWidth, null);
			count = ReaderUtil.wrapEnglishWord(lParagraph.message, i, length, count);
			if (mBookmark.visiableChar - 1 >= i && mBookmark.visiableChar - 1 < i + count) {
				lMarkY = y;
			}
			i += count;								
			y += lineHeight;
		}
		mPaintMaxY = y;
		mScrollY = mDisplaySettings.getSize() - lMarkY;
	}	
	
	/**
	 * Scroll-mode draw: paint the current list shifted by mScrollY, fill any gap above with
	 * earlier paragraphs and any gap below with later ones, update the scroll flags, trim, then
	 * report progress.
	 */
	private void drawText(Canvas canvas) throws IOException {
		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();
		int topPadding = getPaddingTop();
		int bottomPadding = getPaddingBottom(); 
		// reset sets the paint's text size from the settings, so this matches the settings-based
		// height in drawForBookmark.
		int lineHeight = (int) (mPaint.getTextSize() + mDisplaySettings.getLineDis());
		int lineWidth = mScreenWidth - leftPadding - rightPadding;
		// Bottom limit used when deciding whether more text is needed below.
		int visiableHeight = getBottom() - getTop() - bottomPadding;
		float startDrawY;		
		int startX = getLeft() + leftPadding;
		// Sentinels reset on every draw.
		maxVisiableStartY = Integer.MIN_VALUE;
		// Sentinels reset so this pass records fresh extremes.
		minPositiveStartY = Integer.MAX_VALUE;	
		mAdjustedY = Integer.MAX_VALUE;
		
		mLineToPara.clear();
		// Each DrawParagraph call returns the Y after its last line, which is where the next
		// paragraph starts.
		startDrawY = mPaintMinY + mScrollY;		

		for (int i = 0; i < mPaintMessages.size(); ++i) {			
			startDrawY = DrawParagraph(canvas, 
						mPaintMessages.elementAt(i),
						startX, startDrawY, lineWidth, lineHeight);
		}
		// Keep the stored bounds in step with the shift just applied.
		mPaintMinY += mScrollY;
		mPaintMaxY += mScrollY;

		// A gap above: the first baseline is lower than the text size.
		if (mPaintMinY > mDisplaySettings.getSize()){
			int lPreDrawCount = 0;
			Vector<Paragraph> lMessages = new Vector<Paragraph>() ;
			int index = -1;
			if (mPaintMessages.size() > 0) {
				index = mPaintMessages.get(0).startBytes;
			}
			// Walks back one paragraph at a time: the byte just before the current first paragraph
			// gives the previous paragraph, whose start becomes the next probe. It stops at byte 0
			// or once the added height pushes the start above the top padding; an empty list gives
			// index -1 and skips the loop. For example with min 130, padding 10 and line height
			// 40, a 2-line and a 1-line paragraph reach 10 and a further line goes to -30, so the
			// loop ends.
			while (mPaintMinY - lPreDrawCount >= topPadding && index > 0) {				
				Paragraph lMessage = mReader.getParagraph(--index);
				lMessages.add(lMessage);
				int i = 0;
				int length = lMessage.message.length();
				while (i < length) {
					int count = mPaint.breakText(lMessage.message, i, length, true, lineWidth, null);
					count = ReaderUtil.wrapEnglishWord(lMessage.message, i, length, count);
					i += count;								
					lPreDrawCount += lineHeight;
				}
				// Empty paragraphs still take one line, as DrawParagraph draws them.
				if (length == 0) {
					lPreDrawCount += lineHeight;
				}
				index = lMessage.startBytes;
			}	
			
			// Paragraphs were collected nearest-first, so they are drawn in reverse from the new
			// top.
			startDrawY = mPaintMinY - lPreDrawCount;
			mPaintMinY = startDrawY;			
			for (int i = lMessages.size() - 1; i >= 0; --i) {			
				startDrawY = DrawParagraph(canvas, 
							lMessages.elementAt(i),
							startX, startDrawY, lineWidth, lineHeight);
			}
			// Prepends the new paragraphs in reading order: grow the list, shift the old entries
			// up, then fill the front reversed; for example [C, D] with collected [B, A] becomes
			// [A, B, C, D].
			int length = mPaintMessages.size();
			for (int i = 0; i < lMessages.size(); ++i) {			
				mPaintMessages.add(null);				
			}
			for (int i = length - 1; i >= 0; --i) {
					mPaintMessages.set(lMessages.size() + i, mPaintMessages.elementAt(i));				
			}
			length = lMessages.size();
			for (int i = 0; i < length; ++i) {
					mPaintMessages.set(i, lMessages.elementAt(length - i - 1));				
			}						
		}
		
		// A gap below: continue from the byte after the last paragraph until the height is covered
		// or the reader's length is reached.
		if (mPaintMaxY <= visiableHeight) {
			int lPreDrawCount = 0;
			Vector<Paragraph> lMessages = new Vector<Paragraph>();
			int index = 0;
			if (mPaintMessages.size() > 0) {
				index = mPaintMessages.size() - 1;
				index = mPaintMessages.get(index).startBytes + mPaintMessages.get(index).bytesCount;
			}
			while (mPaintMaxY + lPreDrawCount <= visiableHeight && index < mReader.length()) {
				Paragraph lMessage = mReader.getParagraph(index);
				lMessages.add(lMessage);
				int i = 0;
				int length = lMessage.message.length();
				while (i < length) {
					int count = mPaint.breakText(lMessage.message, i, length, true, lineWidth, null);
					count = ReaderUtil.wrapEnglishWord(lMessage.message, i, length, count);
					i += count;								
					lPreDrawCount += lineHeight;
				}
				if (length == 0) {
					lPreDrawCount += lineHeight;
				}
				index = lMessage.startBytes + lMessage.bytesCount;
			}	
			
			startDrawY = mPaintMaxY;
			for (Paragraph e : lMessages) {
				startDrawY = DrawParagraph(canvas, 
							e,
							startX, startDrawY, lineWidth, lineHeight);
			}
			mPaintMaxY = startDrawY;
			for (Paragraph e : lMessages) {				
				mPaintMessages.add(e);
			}						
		}
		// These flags gate scrollBy: down only while text extends past the bottom, up only while
		// the first baseline is not below the text size.
		if (mPaintMaxY <= visiableHeight) {
			mDownScroll = false;
		} else {
			mDownScroll = true;			
		}
		if (mPaintMinY > mDisplaySettings.getSize()) {
			mUpScroll = false;
		} else {
			mUpScroll = true;
		}
		// The shift has been consumed.
		mScrollY = 0;
		clearUp();
		
		// adjust may schedule another draw, and the request is cleared either way.
		if (mAdjustable) {
			adjust();
		}
		mAdjustable = false;
		mActivity.updateProgress(mPercentageInfo.getPercentAge());
	}
	
	/**
	 * Example: on a 1280 px screen trimming starts above 12800 px of text. Keys are the sorted
	 * paragraph start Ys, and removing a key's index from mPaintMessages assumes each drawn
	 * paragraph got its own key.
	 */
	private void clearUp() {
		int lHeight = mScreenHeight;
		if (mPaintMaxY - mPaintMinY > lHeight * CLEARUP) {
			Log.d(LogTag, "Painted Message before Clean Up: " + mPaintMessages.size());
			Vector<Integer> lKeys = new Vector<Integer>();
			for (int k:mLineToPara.keySet()) {
				lKeys.add(k);
			}
			Collections.sort(lKeys);
			// f ends as the index of the last key above the screen (negative) and t as the first
			// key below the screen bottom; both stay -1 if there is none.
			int f = -1;
			int t = -1;
			for (int i = 0; i < lKeys.size(); ++i) {
				if (lKeys.elementAt(i) < 0 )
					f = i;
				if (lKeys.elementAt(i) > lHeight && t==-1) {
					t = i;
				}
			}
			// After this step, with the last negative key at index 12, indices 0 to 6 are removed
			// and mPaintMinY becomes key 7, keeping PRE_LOAD paragraphs fully above plus the one
			// crossing the top.
			f--;
			// The bottom is cut first, counting down, so indices below t stay valid; mPaintMaxY
			// becomes the start of the first removed paragraph.
			if (t != -1 && t + PRE_LOAD < lKeys.size()) {
				mPaintMaxY = lKeys.elementAt(t + PRE_LOAD);
			}
			for (int i = lKeys.size() - 1; t != -1 && i >= t + PRE_LOAD; --i) {
				mPaintMessages.remove(i);
				mLineToPara.remove(lKeys.elementAt(i));
			}
			if (f - PRE_LOAD >= 0) {
				mPaintMinY = lKeys.elementAt(f - PRE_LOAD + 1);
			}
			for (int i = f - PRE_LOAD; i >= 0; --i) {
				mPaintMessages.remove(i);
				mLineToPara.remove(lKeys.elementAt(i));
			}
			Log.d(LogTag, "Painted Message after Clean Up: " + mPaintMessages.size());
		}
	}	
	
	/**
	 * Records the paragraph's start Y, draws each wrapped line raised by the status bar height,
	 * and returns the Y after its last line.
	 */
	private float DrawParagraph(Canvas canvas, Paragraph message, float startX,
			float startY, int width, int lineHeight) {
		int i = 0;
		int lHeight = mScreenHeight;
		mLineToPara.put((int) startY, message);
		int length = message.message.length();
		boolean updated = false;
		// The paragraph becomes the progress paragraph only if it starts above the screen bottom
		// and below every paragraph recorded so far in this pass.
		if (startY < lHeight && startY > maxVisiableStartY) {
			updated = true;
			maxVisiableStartY = startY;
			mPercentageInfo.visiablePara = message;
			mPercentageInfo.visiableChar = 0;
		}		
		while (i < length) {
			int count = mPaint.breakText(message.message, i, length, true, width, null);
			count = ReaderUtil.wrapEnglishWord(message.message, i, length, count);
			canvas.drawText(message.message, i, i + count, startX, startY - mDisplaySettings.getStatusBarHeight(), mPaint);
			// Counts only characters on lines whose baseline is above the screen bottom.
			if (updated && startY < lHeight) {
				mPercentageInfo.visiableChar += count;
			}
			updateLeftTopPercentage(startY, message, i);
			// Tracks the smallest positive baseline for adjust.
			if ((startY > 0) && (startY < mAdjustedY)) {
				mAdjustedY = startY;				
			}
			i += count;								
			startY += lineHeight;
		}
		// An empty paragraph still takes one line height and counts one character.
		if (length == 0) {
			canvas.drawText("", startX, startY - mDisplaySettings.getStatusBarHeight(), mPaint);
			startY += lineHeight;
			updateLeftTopPercentage(startY, message, 0);
			if (updated) {
				mPercentageInfo.visiableChar++;
			}
		}
		return startY;
	}

	/**
	 * Accepts only lines whose baseline is at or below the first-line baseline (text size plus top
	 * padding, with EPS for float rounding), and keeps the smallest such baseline. Its position is
	 * stored 1-based, or 0 for an empty paragraph; with size 30 and padding 10, 39.9995 qualifies
	 * but 39.99 does not.
	 */
	private void updateLeftTopPercentage(float YOfFirstChar, Paragraph paragraph, int indexOfFirstChar) {
		Helper.checkNull(paragraph, "paragraph");
		Helper.checkNull(paragraph.message, "paragraph");
		if (YOfFirstChar >= mDisplaySettings.getSize() + getPaddingTop() - EPS) {
			if (YOfFirstChar < minPositiveStartY) {
				minPositiveStartY = YOfFirstChar;
				mLeftTopPercentAge.visiablePara = paragraph;
				if (paragraph.message.length() == 0) {
					mLeftTopPercentAge.visiableChar = 0;
				} else {
					mLeftTopPercentAge.visiableChar = indexOfFirstChar + 1;
				}
			}
		}
	}	
	
	/**
	 * Page-mode draw: extend the rectangle row until it covers the screen on both sides, draw text
	 * through the rectangles left to right, then drop rectangles that are unused or off screen and
	 * save where the first one starts.
	 */
	private void DrawTextRect(Canvas canvas) throws IOException {
		float minx = getPaddingLeft();
		float maxx = getPaddingLeft();
		if (mPaintRectangle.size() > 0) {
			minx = mPaintRectangle.get(0).lx;
			maxx = mPaintRectangle.get(mPaintRectangle.size() - 1).rx;
		}
		// New rectangles on the right only need drawing, because their text follows on from the
		// previous rectangle.
		while (maxx < mScreenWidth - getPaddingRight()) {
			if (mPaintRectangle.size() == 0) {
				mPaintRectangle.add(mBaseRect);				
			} else {
				mPaintRectangle.add(getNextRect(mPaintRectangle.get(mPaintRectangle.size() - 1), 1));
			}
			maxx =  mPaintRectangle.get(mPaintRectangle.size() - 1).rx;
		}
		// Each new rectangle on the left moves mMinimumParagraph back by one rectangle's lines, so
		// the drawing pass that follows starts earlier in the text.
		while (minx - EPS > getPaddingLeft()) {
			if (mPaintRectangle.size() == 0) {
				mPaintRectangle.add(mBaseRect);				
			} else {
				mPaintRectangle.add(0, getNextRect(mPaintRectangle.get(0), -1));				
			}
			minx =  mPaintRectangle.get(0).lx;
			FillRectUp(canvas, mPaintRectangle.get(0));
		}
		mReachEnd = false;
		// Draws from a copy, so mMinimumParagraph keeps its position until the end of this method.
		BrokenParagraph param = new BrokenParagraph(mMinimumParagraph);
		param.breakParagraph(mPaint, mBaseRect);
		int i;
		// Each rectangle is given the paragraph state it starts from, and DrawTextDown returns
		// where the next rectangle continues.
		for (i = 0; i < mPaintRectangle.size(); ++i){
			mPaintRectangle.get(i).setParagraph(param);
			mPaintRectangle.get(i).paragraph.breakParagraph(mPaint, mBaseRect);	
			
			param = DrawTextDown(canvas, mPaintRectangle.get(i), param, mDisplaySettings);
			
			// End of file: the end flag is set only when the rectangle that ran out starts at or
			// left of the left padding, that is, on the current page.
			if (param == null) {
				if(mPaintRectangle.get(i).lx <= getPaddingLeft()){
					mReachEnd = true;
				}
				break;
			}
		}		
		
		removeUnPaintRectangle();
		// Removes rectangles lying wholly outside the screen but always keeps at least one.
		for (i = 0; i < mPaintRectangle.size() && mPaintRectangle.size() > 1; ++i) {
			Rectangle rect = mPaintRectangle.get(i);			
			if (rect.rx < 0 || rect.lx > mScreenWidth || rect.ry < 0 || rect.ly > mScreenHeight) {
				mPaintRectangle.remove(i);
				i--;
			}
		}		 
		// The next draw starts from the leftmost remaining rectangle.
		mMinimumParagraph = mPaintRectangle.get(0).paragraph;
	}
	
	private void FillRectUp(Canvas canvas, Rectangle rectangle) throws IOException {		
	    float lineHeight = mDisplaySettings.getLineDis() + mDisplaySettings.getSize() ;
	    int linNumber = (int)(rectangle.getHeight() / lineHeight);
	    BrokenParagraph para = mMinimumParagraph;
		// Nothing to do when already at the first line of the file.
		if (mMinimumParagraph.startBytes != 0 || mMinimumParagraph.index > 0) {
			para.index--;
			for (int i = 0; i < linNumber; ++ i) {
				if (para.index >= para.mLines.size() || para.index < 0) {
					if (para.startBytes == 0) {
						return;
					} 
					Paragraph newParagraph = mReader.getParagraph(para.startBytes - 1);
					para = new BrokenParagraph(newParagraph);
					para.breakParagraph(mPaint, rectangle);
					mMinimumParagraph = para;
					para.index = para.mLines.size() - 1;
				}
				para.index--;				
			}
			// The loop steps one line past the target, and this step moves it back.
			mMinimumParagraph.index++;
		}
	}
	
	/**
	 * The mDisplaySettings parameter hides the field; the caller passes the field itself.
	 */
	private BrokenParagraph DrawTextDown(Canvas canvas,Rectangle rectangle, 
			BrokenParagraph paragraph, DisplaySettings mDisplaySettings) throws IOException{
		float lineHeight = mDisplaySettings.getLineDis() + mDisplaySettings.getSize() ;
	    // For example height 1230 with size 30 and line distance 10 gives 30 lines; baselines
	    // start one line height below the top.
	    int linNumber = (int)(rectangle.getHeight() / lineHeight);
		float startY = rectangle.ly + lineHeight;
		BrokenParagraph para = paragraph;
		for (int i = 0; i < linNumber; ++ i) {
			// When the current paragraph's lines run out, continue with the paragraph at the next
			// byte, or return null at end of file, leaving the lines already drawn.
			if (para.index >= para.mLines.size()) {
				if (para.startBytes + para.bytesCount >= mReader.length()){
					return null;					
				}
				Paragraph newParagraph = mReader.getParagraph(para.startBytes + para.bytesCount);
				para = new BrokenParagraph(newParagraph);
				para.breakParagraph(mPaint, rectangle);				
			}
			if (para.index < 0) {
				para.index = 0;
			}
			// A line's text runs from the previous line's end offset, or 0, to its own end offset.
			int start = para.index == 0 ? 
						0 : para.mLines.elementAt(para.index - 1);
			String str = para.message.substring(start, para.mLines.elementAt(para.index));
			canvas.drawText(str,rectangle.lx, startY - mDisplaySettings.getStatusBarHeight(),mPaint);
			// Only a rectangle that lies fully on screen reports progress.
			if (rectangle.lx >= 0 && rectangle.rx <= mScreenWidth) {
				mActivity.updateProgress(ReaderUtil.getProgress(getBookMarkFromBrokenParagraph(para)));
			}
			startY += lineHeight;
			para.index++;
		}
		// The index now points at the first line not yet drawn.
		return para;
	}

	/**
	 * @param Integer startPoint
	 */
	public void setStartPoint(int startPoint) {
		// Only stored here; nothing in this class reads it.
		this.mStartPoint = startPoint;
	}

	/**
	 * @return Integer startPoint 
	 */
	public int getStartPoint() {
		return mStartPoint;
	}
	
	/**
	 * @param float textSize
	 */
	public void setTextSize(float textSize) {
		mPaint.setTextSize(textSize);
	}	
	
	/**
	 * @return float mTextSize 
	 */
	public float getTextSize() {
		return mPaint.getTextSize();
	}
	
	/**
	 * @param int color
	 * Set the color of the character.
	 */
	public void setTextColor(int color) {
		mPaint.setColor(color);
	}

	/**
	 * @param Typeface typeface
	 */
	public void setTypeface(Typeface typeface) {
		mPaint.setTypeface(typeface);
	}

	/**
	 * @param distanceX
	 * @param distanceY
	 * Move the display region by distanceX and distanceY.
	 */	
	public void scrollBy(float distanceX, float distanceY) {	
		// Refuses moves past either end using the flags set by drawText. A negative distance moves
		// text down to show earlier text, so it needs mUpScroll. Each call replaces the pending
		// shift rather than adding to it, and the value is truncated to an int.
		if (mScrollable){
			if (!mUpScroll && distanceY < 0) {
				return;
			}
			if (!mDownScroll && distanceY > 0) {
				return;
			}
			mScrollY = (-(int) distanceY);
			invalidate();
		}
	}

	/**
	 * @param direction
	 * Turn to the last page or next page, depends on direction: -1 means last, 1 means next. 
	 */
	public void scrollByPage(int direction) {
		// One page is the screen height less the top padding; mScreenHeight is -1 until the first
		// draw.
		float distanceY = (mScreenHeight - getPaddingTop()) * direction; 
		scrollBy(0.0f, distanceY);
	}
	
	/**
	 * @param direction
	 * Turn to the last page or next page, depends on direction: -1 means last, 1 means next. 
	 */
	public void turnPage(int direction, Handler handler) {
		// Backward is refused at the very first line of the file and forward once the end was
		// reached; a forward turn moves the rectangles left by one screen width.
		if (direction == -1 && mPaintRectangle.size() > 0 
				&& mPaintRectangle.get(0).paragraph.startBytes == 0
				&& mPaintRectangle.get(0).paragraph.index <= 0) {			
			return;
		} else if (direction == 1 && mReachEnd) {
			return;
		}
		float x = -direction * mScreenWidth;
		new ScrollPageHandler(handler, x, 0).start();
	}

	/**
	 * Runs off the UI thread and posts each step through the handler, so scrollBy2 runs on the
	 * handler's thread.
	 */
	private class ScrollPageHandler extends Thread {
		static final int SCROLL_TIME = 300;
		final Handler handler;
		final float x;
		final float y;
		
		public ScrollPageHandler(Handler handler, float x, float y) {
			this.handler = handler;
			this.x = x;
			this.y = y;
		}
		
		@Override
		public void run() {
			// Five steps of 20% each add up to the full distance, with 300 / 5 = 60 ms between
			// them.
			float cofficient[] = { 0.2f, 0.2f, 0.2f, 0.2f, 0.2f };
			for (int i = 0; i < cofficient.length; ++ i) {
				try {
					final float coff = cofficient[i];
					Thread.sleep(SCROLL_TIME / cofficient.length);					
					handler.post(new Runnable() {							
						@Override
						public void run() {
							ReaderView.this.scrollBy2(coff * x, coff * y);						
						}
					});
				} catch (InterruptedException e) {
				}
			}
		}
		
	}
	
	
	/**
	 * @param distanceX
	 * @param distanceY
	 * Move the painted rectangles by distanceX and distanceY and redraw.
	 */
	public void scrollBy2(float distanceX, float distanceY) {
		// Shifts every rectangle; the redraw in DrawTextRect then adds or removes rectangles at
		// the edges.
		for (int i = 0; i<mPaintRectangle.size(); ++i) {
			mPaintRectangle.get(i).move(distanceX, distanceY);
		}
		invalidate();		
	}
	
	/**
	 * @param boolean status
	 * mScrollable decides whether scrollBy moves the display region.
	 */
	public void setScrollable(boolean status) {
		mScrollable = status;
	}
	
	public void setAdjustable(boolean status) {
		mAdjustable = status;
	}
	
	
	/**
	 * @return Bookmark
	 * Set a bookmark.
	 */
	public Bookmark mark() {
		// Null before the first draw, since no layout exists.
		if (!mIsOnDrawCalled) {
			return null;
		}
		if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) {
			// A bookmark not yet used by a draw is returned as it is.
			if (mBookmark == null) {
				removeUnPaintRectangle();
				// Prefers the first rectangle lying fully within the screen width, and falls back
				// to the last one.
				for (int i = 0; i < mPaintRectangle.size(); ++i) {
					if (mPaintRectangle.get(i).lx >= 0 
							&& mPaintRectangle.get(i).rx <= mScreenWidth) {
						return getBookMarkFromBrokenParagraph(mPaintRectangle.get(i).paragraph);
					}
				}
				if (mPaintRectangle.size() > 0) {
					return getBookMarkFromBrokenParagraph(mPaintRectangle
						.get(mPaintRectangle.size() -1 ).paragraph);
				}			
				return null;
			} else {
				return mBookmark;
			}
		} else {				
			// Scroll mode uses the top visible line; an IllegalArgumentException is reported with
			// layout details and gives null.
			Bookmark bookmark = null;
			try {
				bookmark = mLeftTopPercentAge.getBookmark();
			} catch (IllegalArgumentException e) {
				ExceptionHandler.sendMessageAsync(Thread.currentThread(), e,
						1, mReader.getFilePath() + "## minPositiveStartY=" + minPositiveStartY + "##mPaintMessages = " + 
								mPaintMessages + " mIsOnDrawCalled = " + mIsOnDrawCalled + " MOVE_MODE = " + mDisplaySettings.getMoveMode());				
			}
			return bookmark;
		}
	}
	
	/**
	 * Counts down so removals do not shift indices still to be checked.
	 */
	private void removeUnPaintRectangle() {
		for (int i = mPaintRectangle.size() - 1; i>=0; --i) {																		
			if (mPaintRectangle.get(i).paragraph == null) {
				mPaintRectangle.remove(i);								
			}		
		}
	}
	
	/**
	 * @param double percentage
	 * Move to specific percentage of the book.
	 * 
	 */
	public void scrollByPercentage(double percentage) {
		// Finds the paragraph at the given fraction of the file, estimates the character inside
		// it, and reopens there. Read and state errors leave the view unchanged.
		Paragraph paragraph = null;
		try {
			paragraph = mReader.getParagraph(percentage);
		} catch (IOException e) {
      	  	ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, "percent = " + percentage);
      	  	Toast.makeText(mActivity, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
      	  	return;
        } catch (IllegalStateException e) {
      	  	ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, "percent = " + percentage);
      	  	Toast.makeText(mActivity, R.string.failed_to_read_file, Toast.LENGTH_SHORT).show();
      	  	return;
        } catch (UnSupportedParagraphLengthException e) {
          ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, mReader.getFilePath());
          return;   	
        }
		// Fraction of the file that falls past the paragraph's start.
		double alpha = percentage - paragraph.startBytes * 1.0 / mReader.length();
		// Bytes past the start scaled to characters, assuming bytes spread evenly. For example
		// length 10000, fraction 0.5, start 4900, 200 bytes and 100 characters give about 50,
		// truncated.
		int visiableChar = (int) ((alpha * mReader.length()) / paragraph.bytesCount * paragraph.message.length());
		Bookmark lBookmark = new Bookmark(-1, mReader.getFilePath(), paragraph, visiableChar);
		refresh(lBookmark);
	}
	
	public void setMode(int mode) {
		mDisplaySettings.setMode(mode);
	}
	
	/**
	 * Needs a non-null bookmark and paragraph; all layout is discarded and the next draw starts
	 * from the bookmark.
	 */
	public void refresh(Bookmark bookmark) {
		Helper.checkNull(bookmark, "bookmark");
		Helper.checkNull(bookmark.markedParagrahp, "bookmark.markedParagrahp");
		mBookmark = bookmark;
		reset();
		invalidate();
	}
	
	/**
	 * Lists are created once and then only cleared; both scroll bounds start at the first-line
	 * baseline.
	 */
	private void reset() {
		if (mPaintMessages == null) {
			mPaintMessages = new Vector<Paragraph>();
		}
		if (mLineToPara == null) {
			mLineToPara = new TreeMap<Integer, Paragraph>();
		}
		mScrollY = 0;
		mAdjustedY = Integer.MAX_VALUE;
		mPaint.setAntiAlias(true);
		setTextSize(mDisplaySettings.getSize());
		setTextColor(mDisplaySettings.getScenario().textColor);
		setBackgroundColor(mDisplaySettings.getScenario().textBackground);
		// First baseline: top padding plus the text size, cut to an int.
		mPaintMinY = getPaddingTop() + (int) mDisplaySettings.getSize();
		mPaintMaxY = getPaddingTop() + (int) mDisplaySettings.getSize();
		mPaintRectangle.clear();
		mPaintMessages.clear();
		mLineToPara.clear();
		// Forces the next page-mode draw to rebuild the base rectangle with the current settings.
		mBaseRect = null;
	}
		
	/**
	 * If the topmost positive baseline sits above the text size, a shift is scheduled to bring it
	 * down to exactly that size; for example 12 with size 30 gives a shift of 18 and another draw.
	 */
	private void adjust() {
		if (mAdjustedY < mDisplaySettings.getSize()) {
			mScrollY = mDisplaySettings.getSize() - mAdjustedY;
			mAdjustedY = Integer.MAX_VALUE;
			invalidate();
		}
	}

	/**
	 * Scroll mode counts as at the start when scrolling up is not allowed.
	 */
	public boolean reachBegin() {
		if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) {
			// At the beginning when the page starts at the first line of the first paragraph.
			return (mPaintRectangle.size() > 0 
					&& mPaintRectangle.get(0).paragraph.startBytes == 0
					&& mPaintRectangle.get(0).paragraph.index <= 0);			
		} else {
			return !mUpScroll;
		}
	}
	
	/**
	 * Page mode uses the flag set by DrawTextRect; scroll mode counts as at the end when scrolling
	 * down is not allowed.
	 */
	public boolean reachEnd() {
		return (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) ? mReachEnd : !mDownScroll;
	}
	
}
