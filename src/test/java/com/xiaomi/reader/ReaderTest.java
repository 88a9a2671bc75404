/*
 * Tests opening text books in the reader and two low-level readers it relies on. Books are written
 * to the fake card and registered, then opened with the READER intent. The tests check the drawn
 * lines, the detected encoding saved to the provider, open notices sent to the stub server, page
 * turns and resuming at the saved page, and refusing missing or empty files. Separate tests read
 * long UTF-16LE paragraphs with TxtParagraphReader and check that BufferedRandomAccessFile reports
 * the end of a file.
 */
package com.xiaomi.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.xiaomi.reader.fileaccess.BufferedRandomAccessFile;
import com.xiaomi.reader.fileaccess.TxtParagraphReader;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.xshare.common.reader.Paragraph;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

public class ReaderTest extends ReaderTestCase {
    private static Intent read(long id, File book) {
        // The id is put as a long extra and type 1 marks a local text file, as in the provider
        // rows the tests add.
        return new Intent("com.xiaomi.reader.READER").putExtra("book_id", id)
                .putExtra("book_type", 1).putExtra("book_path", book.getPath());
    }

    @Test
    public void opensGbkAndUtf8BooksWithTheirText() throws Exception {
        String text = "第一章 海港\n"
                + "渔船在雾来之前回到了港口。玛拉在港口的石墙上一艘一艘地数着它们。\n".repeat(20);
        File gbk = writeFile("Books/gbk.txt", text, "GBK");
        File utf8 = writeFile("Books/utf8.txt", text, "UTF-8");
        addBook(1, "gbk", 1, gbk.getPath());
        addBook(2, "utf8", 1, utf8.getPath());
        startServer();

        for (Activity reader : new Activity[] { start(read(1, gbk)), start(read(2, utf8)) }) {
            List<String> page = draw(reader.findViewById(R.id.text_reader));
            assertEquals("第一章 海港", page.get(0));
            assertTrue(page.get(1), page.get(1).startsWith("渔船在雾来之前回到了港口。"));
        }
        // The GBK file is recorded as GB18030, a superset of GBK, while the UTF-8 one keeps its
        // own name.
        assertEquals("GB18030", ReaderProviderAdapter.getBook(app, 1).encoding);
        assertEquals("UTF-8", ReaderProviderAdapter.getBook(app, 2).encoding);

        // Each opened book sends one notice, two in all; the first is nov.open for book 1, the one
        // opened first.
        idleUntil("the notices", () -> server.requests("/service").size() == 2);
        StubServer.Request notice = server.requests("/service").get(0);
        assertEquals("nov.open", notice.params.get("do"));
        assertEquals("1", notice.params.get("m_id"));
    }

    @Test
    public void turnsPagesAndReopensWhereItWasLeft() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append(String.format("Line %03d of the book.\n", i));
        }
        File book = writeFile("Books/long.txt", text.toString(), "UTF-8");
        addBook(3, "long", 1, book.getPath());
        Activity reader = start(read(3, book));
        ReaderView view = reader.findViewById(R.id.text_reader);
        List<String> first = draw(view);
        assertEquals("Line 000 of the book.", first.get(0));

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idleUntil("the next page", () -> {
            List<String> page = draw(view);
            // The page is ready when it shows as many lines as the first but starts with a
            // different line.
            return page.size() == first.size() && !page.get(0).equals(first.get(0));
        });
        String second = draw(view).get(0);
        assertEquals(String.format("Line %03d of the book.", first.size()), second);

        leave(reader);
        // Leaving saves the position, so a fresh reader starts on the second page.
        assertEquals(second, draw(start(read(3, book)).findViewById(R.id.text_reader)).get(0));
    }

    @Test
    public void refusesAMissingOrEmptyFile() throws Exception {
        File empty = writeFile("Books/empty.txt", "", "UTF-8");
        for (File book : new File[] { new File(sdcard, "Books/gone.txt"), empty }) {
            Activity reader = start(read(4, book));
            // For both a missing and an empty file, the reader finishes at once after showing the
            // toast.
            assertTrue(reader.isFinishing());
            assertEquals("The book file cannot be opened", ShadowToast.getTextOfLatestToast());
            // Clearing the toasts makes each pass check its own message rather than the previous
            // one.
            ShadowToast.reset();
        }
    }

    @Test
    public void readsLongUtf16LinesWithFullWidthPunctuationWhole() throws Exception {
        // 13 characters times 360 is 4,680 characters, or 9,360 bytes in UTF-16, one long
        // paragraph with no line break.
        String first = "你好，世界！真的吗？是的：".repeat(360);
        File book = new File(sdcard, "utf16.txt");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(("\uFEFF" + first + "\n第二行。\n").getBytes("UTF-16LE"));
        }
        String encoding = ReaderUtil.detectEncode(book.getPath());
        assertEquals("UTF-16LE", encoding);
        TxtParagraphReader reader = new TxtParagraphReader(book.getPath(), encoding);
        Paragraph line = reader.getParagraph(0);
        // The byte-order mark stays at the start of the first paragraph's text.
        assertEquals("\uFEFF" + first, line.message);
        // startBytes plus bytesCount is the byte offset where the next paragraph starts, so
        // reading from there yields the second line.
        assertEquals("第二行。", reader.getParagraph(line.startBytes + line.bytesCount).message);
    }

    @Test
    public void reportsTheEndOfTheFileToABlockRead() throws Exception {
        File book = writeFile("Books/end.txt", "abc", "UTF-8");
        try (BufferedRandomAccessFile file = new BufferedRandomAccessFile(book.getPath(), "r", "UTF-8")) {
            byte[] buffer = new byte[8];
            // The first read returns the 3 bytes available, though 8 were asked for, and the next
            // returns -1 at the end of the file.
            assertEquals(3, file.read(buffer, 0, 8));
            assertEquals(-1, file.read(buffer, 0, 8));
        }
    }
}
