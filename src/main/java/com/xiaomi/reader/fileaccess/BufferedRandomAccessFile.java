/*
 * Adds a read buffer to RandomAccessFile and reads text lines in a chosen encoding, GBK when none
 * is given. mFilePointer is the file position just past the buffered bytes, so the logical
 * position is mFilePointer - mBufferEnd + mBufferPointer. A seek inside the buffered range only
 * moves mBufferPointer; any other seek moves the file and empties the buffer. getNextLine and
 * skipLine first scan the buffer for an encoded "\r" or "\n". When the buffer runs out first, they
 * read byte by byte into a growable ByteArray and throw UnSupportedParagraphLengthException past
 * MAX_BYTE_PER_PARAGRAPH bytes. A "\r" followed by "\n" counts as one terminator.
 */
package com.xiaomi.reader.fileaccess;

import java.io.IOException;
import java.io.RandomAccessFile;

@SuppressWarnings("deprecation")
public class BufferedRandomAccessFile extends RandomAccessFile {

	public static final String SLASH_N = "\n";
	public static final String SLASH_R = "\r";	
	private int BUF_SIZE = 8192;	
	private int mBufferEnd = 0;	
	private int mBufferPointer = 0;
	private long mFilePointer = 0;	
	private String mEncode = null;	
	private int MAX_BYTE_PER_PARAGRAPH = 10000;
	private static final int BYTE_BUFFER = 17;
	private final byte[] pattern_n;
	private final byte[] pattern_r;
	
	private byte[] buffer;
	/**
	 * Growable byte list; when full it grows from n to 2n+1 bytes, e.g. 17 to 35 to 71.
	 */
	private class ByteArray {
		private int mCurrentPos = 0;
		private byte[] mBuffer = null;
		public ByteArray() {
			mBuffer = new byte[BYTE_BUFFER];
		}

		public void add(byte b) {
			if(mCurrentPos == mBuffer.length) {
				byte[] newBuffer = new byte[(mBuffer.length<<1) + 1];
				System.arraycopy(mBuffer, 0, newBuffer, 0, mCurrentPos);
				newBuffer[mCurrentPos++] = b;
				mBuffer = newBuffer;
			} else {
				mBuffer[mCurrentPos++] = b;
			}
		}
		public byte[] getArray() {
			return mBuffer;
		}
		public int length() {
			return mCurrentPos;
		}
		public boolean endWithPattern(byte[] pattern) {
			if(mCurrentPos < pattern.length) {
				return false;
			}
			return endWith(mBuffer, mCurrentPos - pattern.length, mCurrentPos-1, pattern);
		}
	}

	public BufferedRandomAccessFile(String filename, String mode, int size, String encoding) throws IOException {
		super(filename, mode);	
		invalidate();
		BUF_SIZE = size;
		buffer = new byte[BUF_SIZE];
		mEncode = encoding!=null?encoding:"GBK";		
		// Terminators are matched as byte sequences in the file's encoding, so they may be longer
		// than one byte.
		pattern_n = SLASH_N.getBytes(mEncode);
		pattern_r = SLASH_R.getBytes(mEncode);
	}
	
	public BufferedRandomAccessFile(String filename, String mode, String encoding) throws IOException {
		this(filename, mode, 8192, encoding);
	}
	
	public BufferedRandomAccessFile(String filename, String mode, int size) throws IOException {
		this(filename, mode, size, null);
	}

	@Override
	public final int read() throws IOException {
		if( mBufferPointer >= mBufferEnd ) {
			if( fillBuffer()<0 ) {
				return -1;
			}
		}
		if( mBufferEnd==0 ) {
			return -1;
		}
		return buffer[mBufferPointer++] & 0xff;
	}

	private int fillBuffer() throws IOException {
		int n = super.read(buffer, 0, BUF_SIZE);
		if( n>=0 ) {
			mFilePointer += n;
			mBufferEnd = n;
			mBufferPointer = 0;
		}
		return n;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// A request that fits in the buffered remainder is copied in one step; otherwise bytes
		// come one at a time through read(), which refills as needed, and at end of file the count
		// read so far is returned, or -1 if nothing was read.
		int leftover = mBufferEnd - mBufferPointer;
		if( len > leftover ) {			
			for( int i=0; i<len; i++ ) {
				int c = read();
				if( c != -1 ) {
					b[off+i] = (byte)c;
				}
				else {
					len = i == 0 ? -1 : i;
					break;
				}
			}
		}
		else {
			System.arraycopy(buffer, mBufferPointer, b, off, len);
			mBufferPointer += len;			
		}
		return len;
	}
	
	private void invalidate() throws IOException {
		mBufferEnd = 0;
		mBufferPointer = 0;
		mFilePointer = super.getFilePointer();
	}

	@Override
	public long getFilePointer() throws IOException {
		return mFilePointer - mBufferEnd + mBufferPointer; 
	}

	@Override
	public void seek(long pos) throws IOException {
		// Example: with mFilePointer 8192 and mBufferEnd 8192, seek(8000) gives n 192 and sets
		// mBufferPointer to 8000 with no file access, while seek(9000) gives a negative n and
		// seeks the file.
		int n = (int)(mFilePointer - pos);
		if( n>=0 && n<=mBufferEnd ) { 
			mBufferPointer = mBufferEnd - n;
		} 
		else {
			super.seek(pos);
			invalidate();
		}
	}

	public final String getNextLine() throws IOException {
		if( mBufferEnd-mBufferPointer <= 0 ) {
			if (fillBuffer()<0) {				
				return null;
			}
		}
		String str=null;
		for (int i=mBufferPointer; i<mBufferEnd; i++) {
			// Tested at each i, so the earliest terminator wins; the returned text excludes the
			// terminator bytes.
			if(endWith(buffer, mBufferPointer, i, pattern_r)) {
				int length = i-pattern_r.length-mBufferPointer+1;
				str = new String(buffer, mBufferPointer, length, mEncode);
				mBufferPointer = i+1;
				// A "\r" may be followed by "\n"; consuming it keeps a CRLF from producing an
				// extra empty line.
				skipPatternN();
				return str;
			} else if(endWith(buffer, mBufferPointer, i, pattern_n)) {
				int length = i-pattern_n.length-mBufferPointer+1;
				str = new String(buffer, mBufferPointer, length, mEncode);
				mBufferPointer = i+1;
				return str;
			}
		}

		// Reached when the buffer ends mid-line; read() refills the buffer as it goes, and this
		// local shadows the buffer field.
		ByteArray buffer = new ByteArray();
		while(true) {
			int c = read();
			if(c==-1) {
				break;
			} else {
				buffer.add((byte) c);
				if(buffer.endWithPattern(pattern_r)) {
					skipPatternN();
					str = new String(buffer.getArray(), 0, buffer.length()-pattern_n.length, mEncode);
					return str;
				}
				if(buffer.endWithPattern(pattern_n)) {
					str = new String(buffer.getArray(), 0, buffer.length()-pattern_n.length, mEncode);
					return str;
				}
			}
			if(buffer.length()>MAX_BYTE_PER_PARAGRAPH) {
				throw new UnSupportedParagraphLengthException();
			}
		}
		// At end of file, null means no bytes were left; otherwise the unterminated last line is
		// returned whole.
		if(buffer.length() == 0) {
			return null;
		}
		return new String(buffer.getArray(), 0, buffer.length(), mEncode);
	}
	
	/**
	 * 跳过pattern_n字符串
	 * Bytes read that do not match pattern_n are put back.
	 * @throws IOException 
	 */
	private void skipPatternN() throws IOException {
		int i=0;
		boolean mismatch = false;
		for(i=0; i<pattern_n.length;) {
			int c = read();
			if(c==-1) {
				break;
			}
			++i;
			if ((byte) c != pattern_n[i-1]) {
				mismatch = true;
				break;
			}
		}
		// Puts back the i bytes read when they do not form a full "\n", including the mismatching
		// byte, so the next line starts intact.
		if(mismatch || i<pattern_n.length) {
			seek(getFilePointer()-i);
		}
	}

	/**
	 * True when buffer[lowIndex..upIndex] is at least as long as b and its last b.length bytes
	 * equal b.
	 */
	private boolean endWith(byte[] buffer, int lowIndex, int upIndex, byte[] b) {
		int length = upIndex-lowIndex+1;
		if(length>=b.length) {
			for(int i=lowIndex+length-b.length, j=0; i<=upIndex; ++i, ++j) {
				if(buffer[i]!=b[j]) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Like getNextLine but returns the number of bytes consumed, terminator included, or -1 at end
	 * of file.
	 */
	public int skipLine() throws IOException {		
		if( mBufferEnd-mBufferPointer <= 0 ) {
			if (fillBuffer()<0) {				
				return -1;
			}
		}
		long beginPos = getFilePointer();
		for(int i=mBufferPointer; i<mBufferEnd; ++i) {
			if(endWith(buffer, mBufferPointer, i, pattern_r)) {
				mBufferPointer = i + 1;
				skipPatternN();
				return (int) (getFilePointer() - beginPos);
			} else if(endWith(buffer, mBufferPointer, i, pattern_n)) {
				mBufferPointer = i + 1;
				return (int) (getFilePointer() - beginPos);
			}
		}
		ByteArray buffer = new ByteArray();
		while(true) {
			int c = read();
			if (c==-1) {
				// At end of file the count is the bytes gathered here, which equals what was
				// consumed, since the buffer scan above moved nothing.
				return buffer.length();
			}
			buffer.add((byte) c);
			if(buffer.endWithPattern(pattern_r)) {
				skipPatternN();
				return (int) (getFilePointer() - beginPos);
			} else if(buffer.endWithPattern(pattern_n)) {
				return (int) (getFilePointer() - beginPos);
			} else if(buffer.length()>MAX_BYTE_PER_PARAGRAPH) {
				throw new UnSupportedParagraphLengthException();
			}
		}
	}
}
