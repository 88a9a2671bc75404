/*
 * Opens one plain-text file in a ReaderView and lets the user page, scroll and tune the display.
 * The file is either a whole imported book or one chapter file of a serialized book, and reading
 * resumes from a bookmark or from an estimated position. Gestures and the volume keys turn or
 * scroll pages; at either end of a serialized chapter, the activity relaunches itself for the
 * neighbouring chapter and finishes the current instance. A bottom floating menu swaps one panel
 * at a time into a shared frame: text size, brightness and night mode, bookmarks, jump, and page
 * or scroll mode. mDisplayStatus holds the bar bit flags and mSeekBarStatus holds the open panel.
 * The single DisplaySettings object is loaded from the activity preferences in initSettings and
 * saved back in onPause, together with the current-position bookmark; for serialized books on a
 * network, a background task prefetches chapter files.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common.ExceptionHandler;
import com.xiaomi.reader.fileaccess.ParagraphReader;
import com.xiaomi.reader.fileaccess.TxtParagraphReader;
import com.xiaomi.reader.provider.ReaderProviderAdapter;
import com.xiaomi.reader.widget.WidgetRefresh;
import com.xiaomi.reader.widget.Widget_2x4;
import com.xiaomi.reader.widget.Widget_4x4;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A activity represent the document reader
 */
public class ParagraphReaderActivity extends Activity {
    
    /**
     * Older text-size preference key. It is never read for a value; onPause only deletes it, while
     * the size itself is written and read under REF_SIZE2.
     */
    private final static String REF_SIZE = "text_size";
    
    private final static String REF_SIZE2 = "text_size_2";
    
    /**
     * Item id of the single entry that setJumpLianZai adds to the chapter list's long-press menu;
     * onContextItemSelected reacts to that menu by downloading the pressed chapter.
     */
    private final static int DOWNLOAD = 1;
    
    private final static String REF_DIAPLAY_MODE = "display_mode";

    private final static String REF_SCREEN_BRIGHTNESS = "screen_brightness";

    private final static String REF_MOVE_MODE = "move_mode";
    
    /**
     * Intent extra key for the direction a chapter was entered in. It defaults to true; false
     * makes onCreate scroll the chapter close to its end, so moving backwards lands at the end of
     * the previous chapter instead of its top.
     */
    private final static String DIRECTION = "move_direction";
    
    /**
     * Book type taken from the intent. FICTION_LIANZAI turns on chapter navigation, chapter
     * recovery, the chapter list and prefetching; any other type is read as a single file at
     * mPath.
     */
    private int mBookType;
    
    /**
     * Book row loaded by id in onCreate. It can be null when the database has no such book, so its
     * uses either check for null or fall back to mChapter.bookId.
     */
    private FictionInfo mFictionInfo;
    
    /**
     * Chapter being read. When onCreate builds it, only bookId and chapterIndex are filled; those
     * two values anchor the next/previous lookups, the bookmarks and the prefetch range.
     */
    private Chapter mChapter;

    /**
     * Reading position in per-mille, written by updateProgress (0.456 becomes 456). It stays -1
     * until the first update, which the jump panel has to tolerate.
     */
    private int mPercentage = -1;
    
    /**
     * Bookmark list loaded lazily the first time the bookmark panel opens. It is shared with
     * BookmarksAdapter, so additions in the panel and deletions in the dialog change both this
     * list and the database.
     */
    private ArrayList<Bookmark> mBookmarks;
    
    /**
     * Chapters of the book as the provider returns them. The move methods and the prefetch task
     * scan it as if it were sorted by ascending chapterIndex. The list can be null; the chapter
     * panel and the move methods check for that, but the prefetch task does not.
     */
    private ArrayList<Chapter> mChapters;
    
    /**
     * Path of the file on screen. It keys the per-file current bookmark and, for books that are
     * not serialized, the bookmark list; recovery in onCreate can replace the intent's value.
     */
    private String mPath;
    
    private DisplaySettings mDisplaySettings;
    
    /**
     * Handler created on the main thread. A message carrying a Chapter in msg.obj opens that
     * chapter. The same handler is passed to turnPage and to the chapter download, and
     * ScrollThread posts scroll steps through it.
     */
    private Handler mHandler;

    private ReaderView readerView;

    /**
     * Bit flags that are OR-ed into mDisplayStatus: STATUS_STATUS_BAR shows the system status bar
     * and STATUS_FLOATING_BAR shows the bottom menu. STATUS_NONE means both are hidden.
     */
    private static final int STATUS_NONE = 0x00;
    
    private static final int STATUS_STATUS_BAR = 0x01;
    
    private static final int STATUS_FLOATING_BAR = 0x02;
    
    private int mDisplayStatus = STATUS_NONE;

    /**
     * Panel ids kept in mSeekBarStatus and dispatched by setOperationBar. They are compared only
     * for equality, never tested as bit masks, so each one only needs to differ from the others.
     */
    private static final int SEEK_STATUS_NONE = 0x00;

    private static final int SEEK_STATUS_TEXT_SIZE = 0x01;
    
    private static final int SEEK_STATUS_SCREEN_BRIGHTNESS = 0x03;
    
    private static final int OPERATION_STATUS_BOOKMARK = 0x05;
    
    /**
     * Not a panel of its own. Passing it to setOperationBar resets the button highlights and
     * records a status that matches no button, so the next button tap opens a panel again.
     */
    private static final int OPERATION_STATUS_FLOATING = 0x21;
    
    private static final int JUMP_STATUS = 0x09;
    
    private static final int SETTING_STATUS = 0x11;
    
    /**
     * Layout ids of the panels. Only READER_JUMP_SEEK is used, in getView; the other panel
     * builders inflate their layouts directly by resource id.
     */
    private static final int READER_TEXT_SIZE_OPERATION = R.layout.reader_text_size;
    
    private static final int READER_BRIGHTNESS_OPERATION = R.layout.reader_brightness;

    private final static int READER_BOOKMARK_OPERATION = R.layout.reader_bookmark_operation;
    
    private static final int READER_JUMP_SEEK = R.layout.reader_jump_seek;
    
    private static final int READER_SETTING = R.layout.reader_setting;
    
    private int mSeekBarStatus = SEEK_STATUS_NONE;

    /**
     * Key in the default preferences. Only whether the key is present is checked; the boolean
     * stored under it is never read.
     */
    private static final String FIRST_TIME_STARTED = "preader_1st_start";

    private GestureDetector mGestureDetector;

    /**
     * Prefetch task. It is created only for serialized books when a connection is active and stays
     * null otherwise; onDestroy checks for null before cancelling it.
     */
    private ChapterFileDownloadTask downloadTask;

    /**
     * Pattern handed to android.text.format.DateFormat to show bookmark times in the bookmark
     * dialog.
     */
    public static final CharSequence DATE_FORMAT = "yyyy-MM-dd hh:mm";

    /**
     * Percent format with exactly two decimals: it multiplies by 100, so 0.4567 is shown as 45.67%
     * in the separators of the default locale.
     */
    public static final NumberFormat mFormater;
    /**
     * Number format with exactly two decimals used by the jump panel both to write the percent
     * field and to parse what the user types. Using one formatter for both keeps the decimal
     * separator the same on the way out and on the way in.
     */
    private static final NumberFormat mSeekFormater;
    
    static {
        mFormater = NumberFormat.getPercentInstance();
        mFormater.setMaximumFractionDigits(2);
        mFormater.setMinimumFractionDigits(2);
        mSeekFormater = NumberFormat.getNumberInstance();
        mSeekFormater.setMaximumFractionDigits(2);
        mSeekFormater.setMinimumFractionDigits(2);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before the findViewById calls below, because they search
        // this layout.
        setContentView(R.layout.reader_page_reader);
        
        // turn the screen full and keep it on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // get created views 
        readerView = (ReaderView) this.findViewById(R.id.text_reader);
        
        // apply the settings
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Settings start in day mode with the screen density. initSettings then overrides them
        // from the activity preferences and applies the saved brightness to the window before any
        // text is laid out.
        mDisplaySettings = new DisplaySettings(metrics.density, DisplaySettings.MODE_DAYTIME);
        initSettings();
        
        // the handler which makes the time interval between the page turn 
        mHandler = new Handler() {
            // Each message carries the chapter to open in msg.obj; startNewChapter relaunches the
            // activity for it with the forward direction.
            @Override
            public void handleMessage(Message msg) {
                Chapter chapter = (Chapter) msg.obj;
                startNewChapter(chapter);
            }
        };
        
        Intent sourceIntent = getIntent();

        // Fetch book information from intent
        mBookType = sourceIntent.getIntExtra("book_type", FictionInfo.FICTION_IMPORTED);
        // Both the id and the index default to -1 when the extra is missing. Later code treats a
        // book id of -1 as having no book-wide bookmarks.
        long bookId = sourceIntent.getLongExtra("book_id", -1);
        int chapterIndex = sourceIntent.getIntExtra("chapter_index", -1);
        mPath = sourceIntent.getStringExtra("book_path");
        boolean shortcut = sourceIntent.getBooleanExtra("reader_book_shortcut", false);
        // Only shortcuts for serialized books reopen at the saved position. Without a saved
        // bookmark, the intent's chapter index and path stay.
        if (shortcut && mBookType == FictionInfo.FICTION_LIANZAI) {
            // recovery from shortcut
            Bookmark currentMark = ReaderProviderAdapter.getCurrentBookmark(this, bookId);
            if(currentMark != null)
            {
                chapterIndex = currentMark.chapterIndex;
                mPath = currentMark.path;
            }
        }
        
        // the moving direction of chapter
        boolean moveforward = sourceIntent.getBooleanExtra(DIRECTION, true);
        
        // get chapters list and book from database
        mChapters = ReaderProviderAdapter.getChapters(this, bookId);
        // Either result can be null. A missing book only triggers the broadcast below; onCreate
        // carries on, and later code relies on mChapter.bookId instead of the book row.
        mFictionInfo = ReaderProviderAdapter.getBook(this, bookId);
        
        // send local broadcast ...
        if(mFictionInfo == null)
        {
            // Only a notification is sent; the activity is not closed here.
            ReaderXShareAdapter.sendBookMissedBroadcast(this, bookId);
        }

        // get the recovery chapter
        RecoveryChapter recoveryChapter = new RecoveryChapter(this, bookId, chapterIndex, mPath);
        
        // Initialize current chapter
        if (mBookType == FictionInfo.FICTION_LIANZAI) {
            // When RecoveryChapter reports the requested chapter as present, the intent's index is
            // used as is, with the title and URL left null.
            if (recoveryChapter.isCurrentChapterExist()) {
                mChapter = new Chapter(bookId, chapterIndex, null, null);
            } else {                			
                // if chapter not exist, try to recover the chapter
                
                // verify if sdcard busy
                if (Helper.isSDCardBusy()) {
                    // Recovery reads storage, so a busy SD card closes the activity with
                    // RESULT_CANCELED before any lookup.
                    Toast.makeText(this, R.string.setting_error_by_sdcard_busy, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                    this.finish();
                    return;
                }
                // find the recent chapter
                mChapter = recoveryChapter.getRecentChapter();
                
                // start download chapter, if no recent chapter is found
                if (mChapter == null) {        				
                    // With no fallback chapter to show, the requested chapter is fetched from the
                    // database so a download can start. The activity finishes whether or not the
                    // call throws, so the user returns to the previous screen while the download
                    // runs.
                    mChapter = ReaderProviderAdapter.getChapter(this, bookId, chapterIndex);
                    try{
                        NetworkHelper.startDownloadLianZaiBook(this, mFictionInfo, mChapter);
                    }catch(IllegalArgumentException e){
                        finish();
                    }

                    this.finish();
                    return;
                }

                // get the recent path to open, show error message
                mPath = recoveryChapter.getRecentChapterPath();
                // The fallback file now in mPath is the one opened. The dialog names the requested
                // chapter and offers to retry its download or move on to the next chapter.
                showErrorDialog(ReaderProviderAdapter.getChapter(this, bookId, chapterIndex));
            }
        } else {
            // case of tongbu book ...
            if (mPath == null) {
                // path can't be null
                Toast.makeText(this, R.string.reader_file_path_error, Toast.LENGTH_SHORT).show();
                // Imported books need an explicit path; the activity closes with RESULT_CANCELED
                // before anything is built.
                setResult(RESULT_CANCELED);
                this.finish();
                return;
            }
            
            // verify if the file exists, and zero size is invalid 
            File newFile = new File(mPath);
            // Besides missing and empty files, a file that NetworkHelper.canRead rejects also ends
            // the activity here, before a reader is built.
            if (!newFile.exists() || newFile.length() == 0 || !NetworkHelper.canRead(mPath)) {
                Toast.makeText(this, R.string.reader_file_path_error, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                this.finish();
                return;
            }
            // Imported books keep the intent's chapter index, which is -1 when the extra is
            // absent.
            mChapter = new Chapter(bookId, chapterIndex, null, null);
        }
        
        // Initialize the bookmark, no current bookmark
        long bookmarkId = sourceIntent.getLongExtra("bookmark_id", -1);
        Bookmark bookmark = null;
        // An explicit bookmark id in the intent takes priority. Otherwise the saved current
        // position for this file is used, and a null result is passed to the view as is.
        if (bookmarkId != -1) {
            bookmark = ReaderProviderAdapter.getBookmarkById(this, bookmarkId);
        }
        else {
            bookmark = ReaderProviderAdapter.getCurrentBookmark(this, mPath);
        }
        
        // Initialize the paragraph reader
        ParagraphReader reader = null;
        try {
            // The encoding stored on the book row is reused. When it is empty, the file is scanned
            // once and the result is saved back to the row, so later opens skip detection; books
            // without a row are scanned every time.
            String encoding = (mFictionInfo != null) ? mFictionInfo.encoding : null;
            if (TextUtils.isEmpty(encoding)) {
                encoding = ReaderUtil.detectEncode(mPath);
                if (mFictionInfo != null) {
                    mFictionInfo.encoding = encoding;
                    ReaderProviderAdapter.updateBookEncoding(this, mFictionInfo, encoding);
                }
            }
            reader = new TxtParagraphReader(mPath, encoding);
        } catch (IOException e) {
            // An open failure is reported asynchronously, with the path attached, and the activity
            // closes with RESULT_CANCELED.
            ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, "File: " + mPath);
            setResult(RESULT_CANCELED);
            this.finish();
            return;
        }
        readerView.init(reader, mDisplaySettings, bookmark, this);
        
        // recovery from last
        if (recoveryChapter.isCurrentChapterExist() && !moveforward) {
            // Entered backwards: the view jumps close to the end. Example: a 10000-byte file gives
            // 1 - 250/10000 = 0.975.
            double percent = getEstimatePercentageForLastPage(mPath);
            readerView.scrollByPercentage(percent);
        }

        // Initialize gesture detector
        mGestureDetector = new GestureDetector(new MyGestureDetectorListener(mHandler));

        // start prefetching work
        if (mBookType == FictionInfo.FICTION_LIANZAI && NetworkHelper.isConnectivityActive(this)) {
            // Prefetch runs only for serialized books with a network connection; onDestroy cancels
            // it.
            downloadTask = new ChapterFileDownloadTask();
            // Runs on a background thread. It reads mChapters and mChapter, which must not be
            // replaced while it runs.
            downloadTask.execute();
        }

        // Verify if first launched
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the key's presence is checked, and it is written right after the hint, so the hint
        // appears at most once until the preferences are cleared.
        if (!preference.contains(FIRST_TIME_STARTED)) {
            onFirstTimeStart();
            Editor edit = preference.edit();
            edit.putBoolean(FIRST_TIME_STARTED, true);
            edit.commit();
        }

    }
    
    /**
     * 
     * 当第一次启动时，显示此对话框。可以引导用户拖放Widget。
     */
    public void onFirstTimeStart() {
        // Nothing is shown when either home-screen widget size is already placed. Otherwise the
        // add_widget layout appears in a tip dialog whose confirm button only closes it.
        if(Helper.checkWidgetExist(this, Widget_2x4.class) || Helper.checkWidgetExist(this, Widget_4x4.class))
            return;
        View view = LayoutInflater.from(this).inflate(R.layout.add_widget, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.xiaomi_tips)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
               
            }
        }).setView(view)
        .create();
        dialog.show();
    }

    /**
     * Return the estimated percentage of book
     */
    private double getEstimatePercentageForLastPage(String path) {
        // Divides the fixed 250 by the file length in bytes and returns one minus the quotient, a
        // fraction near the end. Example: a 5000-byte file gives 1 - 0.05 = 0.95. Files of 250
        // bytes or less are capped at 1 and give 0, the start.
        float textSize = 250;
        File file = new File(path);
        float percent;
        
        // calculate estimate precentage
        percent = textSize / file.length();
        // Caps the quotient at 1 so the result never goes below 0.
        if (percent >= 1.0) {
            percent = 1.0f;
        }
        return 1.0f - percent;
    }

    /**
     * Set the display status of reader, include status bar, floating bar and screen status
     * @param status
     */
    private void setStatus(int status) {
        // The two bits are applied independently: a clear status-bar bit makes the window full
        // screen, and a clear floating bit hides the bottom menu and closes any open panel.
        mDisplayStatus = status;
        // status bar
        if ((STATUS_STATUS_BAR & mDisplayStatus) == 0) {
            setScreenMode(true);
        } else {
            setScreenMode(false);
        }
        // Floating bar
        if ((STATUS_FLOATING_BAR & mDisplayStatus) == 0) {
            setFloatingMenuStatus(false);
        }
        else {
            setFloatingMenuStatus(true);
        }
    }
    
    /**
     * Set the floating menu's visibility.
     * @param visibility
     */
    private void setFloatingMenuStatus(boolean visibility) {
        // Button listeners are attached again each time the menu is shown. Hiding the menu plays
        // the exit animation and also clears the panel through setOperationBar(SEEK_STATUS_NONE).
        LinearLayout bottomButton = (LinearLayout)findViewById(R.id.bottom_buttons);
        if (visibility) {
            bottomButton.setVisibility(View.VISIBLE);
            bottomButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_enter_y_bottom_up_fade_in));
            
            // Text size
            TextView changeTextSize = (TextView)bottomButton.findViewById(R.id.change_text_size);
            changeTextSize.setOnClickListener(new OnStatusListener(SEEK_STATUS_TEXT_SIZE));
            // Brightness
            TextView screenBrightness = (TextView)bottomButton.findViewById(R.id.screen_brightness);
            screenBrightness.setOnClickListener(new OnStatusListener(SEEK_STATUS_SCREEN_BRIGHTNESS));
            // Bookmark
            TextView bookmark = (TextView)bottomButton.findViewById(R.id.bookmark);
            bookmark.setOnClickListener(new OnStatusListener(OPERATION_STATUS_BOOKMARK));
            // Jump
            TextView jumpTo = (TextView)bottomButton.findViewById(R.id.jump_to);
            jumpTo.setOnClickListener(new OnStatusListener(JUMP_STATUS));
            // For serialized books this button opens the chapter list instead of the percent jump.
            if (mBookType == FictionInfo.FICTION_LIANZAI) {
                jumpTo.setText(R.string.chapter);
            }
            // Setting
            TextView settingMode = (TextView)bottomButton.findViewById(R.id.setting_mode);
            settingMode.setOnClickListener(new OnStatusListener(SETTING_STATUS));
        }
        else {
            bottomButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_leave_y_bottom_down_fade_out));
            bottomButton.setVisibility(View.GONE);
            setOperationBar(SEEK_STATUS_NONE);
        }
    }
    
    /**
     * Show the operation bar, and also finish the job
     */
    private void setTextSizeSeekBar(final FrameLayout seekLayout, final ImageView seekLayoutBottom, final TextView changeTextSize) {
        // Highlights the pressed button with the alternate icon and white text. The size panel is
        // then inflated into the frame that setOperationBar has just emptied.
        changeTextSize.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_text_size_2, 0, 0);
        changeTextSize.setTextColor(Color.WHITE);
        seekLayoutBottom.setImageResource(R.drawable.reader_text_size_bg);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.reader_text_size, seekLayout, true);

        // Set seek bar progress
        final SeekBar seekBar = (SeekBar)seekLayout.findViewById(android.R.id.progress);
        // Progress 0 to 100 maps linearly onto the range from minSize to maxSize. Example: with
        // min 20, max 60 and size 30, the bar starts at 100 * (10 / 40) = 25.
        final float sizeDiff = mDisplaySettings.getMaxSize() - mDisplaySettings.getMinSize();
        final float minSize = mDisplaySettings.getMinSize();
        seekBar.setProgress((int)(100 * ((mDisplaySettings.getSize() - minSize) / sizeDiff)));
        
        // Set listeners
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                /**
                 * attach the actual progress to the parent
                 */
                float currentSize = mDisplaySettings.getMinSize() + progress * sizeDiff / 100;
                // Example: progress 50 with min 20 and max 60 gives size 40. The text is laid out
                // again from the current mark, so the reading position holds while the size
                // changes. Calls to setProgress from the buttons below also land here.
                mDisplaySettings.setSize(currentSize);
                Bookmark bookmark = readerView.mark();
                if(bookmark!=null) readerView.refresh(bookmark);
            }
            
        });
        
        /**
         * Register two buttons for flipping the text size ... 
         */
        ImageView textSizeSub = (ImageView)findViewById(R.id.text_size_sub);
        
        textSizeSub.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // One size unit smaller, turned into progress and pushed through the seek bar so
                // that its listener applies it. Example: with min 20, max 60 and size 30, progress
                // is 100 * 9 / 40 = 22.5, set as 22. A result less than one unit above zero snaps
                // to 0.
                float textSize = mDisplaySettings.getSize() - 1;
                float progress = 100 * ((textSize - mDisplaySettings.getMinSize())/ sizeDiff);
                float gap = 100/sizeDiff;
                if(progress - gap < 0){
                	progress=0;
                }
                seekBar.setProgress((int)progress);
            }
        });
        
        ImageView textSizePlus = (ImageView)findViewById(R.id.text_size_plus);
        
        textSizePlus.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // One size unit larger, through the seek bar as well. A result within one unit of
                // the top (gap = 100 / sizeDiff) snaps to 100, so the maximum size can be reached.
                float textSize = mDisplaySettings.getSize() + 1;
                float progress = 100 * ((textSize - mDisplaySettings.getMinSize())/ sizeDiff);
                float gap = 100/sizeDiff;
                if(progress + gap > 100){
                	progress=100;
                }
                seekBar.setProgress((int)progress);
            }
        });
        
    }
    
    /**
     * Show the operation bar, and also finish the job
     */
    private void setBrightnessSeekBar(final FrameLayout seekLayout, final ImageView seekLayoutBottom, final TextView changeScreenBrightness) {
        // Highlights the brightness button and inflates the brightness panel into the shared
        // frame.
        changeScreenBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_screen_brightness_2, 0, 0);
        changeScreenBrightness.setTextColor(Color.WHITE);
        seekLayoutBottom.setImageResource(R.drawable.reader_brightness_bg);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.reader_brightness, seekLayout, true);
        
        // Set seek bar progress
        final SeekBar seekBar = (SeekBar)seekLayout.findViewById(android.R.id.progress);
        
        // The switch icon mirrors the current mode: on means night and off means day; other mode
        // values leave the icon unchanged.
        ImageView switchImage = (ImageView)findViewById(R.id.night_mode_switch);
        int displayMode = mDisplaySettings.getMode();
        if(displayMode == DisplaySettings.MODE_DAYTIME){
            switchImage.setImageResource(R.drawable.reader_switch_off);
        }
        else if(displayMode == DisplaySettings.MODE_NIGHT){
            switchImage.setImageResource(R.drawable.reader_switch_on);
        }
        switchImage.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {
                ImageView img = (ImageView)v;
                // setOperationBar(OPERATION_STATUS_FLOATING), called just below, resets the button
                // highlights and records a status matching no button while this panel stays open,
                // so the next tap on the brightness button rebuilds the panel instead of closing
                // it.
                int displayMode = mDisplaySettings.getMode();
                
                // update operation status
                setOperationBar(OPERATION_STATUS_FLOATING);
                
                // Only the two known modes toggle. The view is then refreshed from its current
                // mark so the text is drawn again in the new mode at the same place.
                if(displayMode == DisplaySettings.MODE_DAYTIME){
                    mDisplaySettings.setMode(DisplaySettings.MODE_NIGHT);
                    img.setImageResource(R.drawable.reader_switch_on);
                }
                else if(displayMode == DisplaySettings.MODE_NIGHT){
                    mDisplaySettings.setMode(DisplaySettings.MODE_DAYTIME);
                    img.setImageResource(R.drawable.reader_switch_off);
                }

                // refresh reader view
                Bookmark bookmark = readerView.mark();
                if(bookmark!=null) readerView.refresh(bookmark);
            }
            
        });
        
        // Set initial progress
        seekBar.setProgress((int)(100 * mDisplaySettings.getBrightness()));
        // The listener is attached after the initial setProgress, so showing the stored value does
        // not store and apply it a second time.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                /**
                 * The brightness value is between 0 and 1.
                 * We use float type to calculate.
                 */
                if(progress<=DisplaySettings.MIN_WINDOWS_BRIGHTNESS) progress = DisplaySettings.MIN_WINDOWS_BRIGHTNESS;
                // Example: progress 70 stores 0.70 and sets it on the window at once. The clamp
                // above keeps progress at MIN_WINDOWS_BRIGHTNESS or higher.
                mDisplaySettings.setBrightness(progress/100f);
                SetWindowBrightness(mDisplaySettings.getBrightness());
            }
        });
        
        /**
         * Register two buttons for changing the brightness ... 
         */
        ImageView textSizeSub = (ImageView)findViewById(R.id.brightness_sub);
        
        textSizeSub.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // One percent darker, routed through the seek bar so that its listener stores and
                // applies the value. Example: 0.50 gives progress 49.
                float progress = 100 * mDisplaySettings.getBrightness();
                progress -= 1;
                if(progress < DisplaySettings.MIN_WINDOWS_BRIGHTNESS) progress = DisplaySettings.MIN_WINDOWS_BRIGHTNESS;
                seekBar.setProgress((int) progress);
            }
        });
        
        ImageView textSizePlus = (ImageView)findViewById(R.id.brightness_plus);
        
        textSizePlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // One percent brighter, capped at 100 so the value stays at most 1.0.
                float progress = 100 * mDisplaySettings.getBrightness();
                progress += 1;
                if(progress > 100) progress = 100;
                seekBar.setProgress((int) progress);
            }
        });
        
    }

    /**
     * Show the bookmark bar.
     */
    private void setBookmarkOperationstatus(FrameLayout seekLayout, ImageView seekLayoutBottom, TextView bookmarkOperation) {
        // Loaded once per activity. Serialized books with a valid id list bookmarks for the whole
        // book; others list them by file path.
        if (mBookmarks == null) {
            if(mBookType == FictionInfo.FICTION_LIANZAI && mChapter.bookId!=-1){
                mBookmarks = ReaderProviderAdapter.getBookmarks(this, mChapter.bookId);            
            }else{
                mBookmarks = ReaderProviderAdapter.getBookmarks(this, mPath);
            }
        }

        // Highlights the bookmark button; the list itself is loaded by the lines above, only on
        // the first open.
        bookmarkOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_bookmark_operation_2, 0, 0);
        bookmarkOperation.setTextColor(Color.WHITE);
        seekLayoutBottom.setImageResource(R.drawable.reader_bookmark_operation_bg);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.reader_bookmark_operation, seekLayout, true);
        
        View topLayout = findViewById(R.id.top_floating_menu);
        // add bookmark to database
        TextView addBookmark = (TextView)topLayout.findViewById(R.id.shortcut_add_bookmark);
        addBookmark.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {

                // update current status
                setOperationBar(SEEK_STATUS_NONE);
                
                // add the mark of current chapter to database
                Bookmark mark = readerView.mark();
                if (mark != null) {
                    // The mark is added to the in-memory list, tagged with the book id (the book
                    // row's id, else the chapter's) and the chapter index, and then stored. The
                    // list and the database hold the same object.
                    mBookmarks.add(mark);
                    mark.setBookAndChapter(mFictionInfo != null ? mFictionInfo.id : mChapter.bookId, mChapter.chapterIndex);
                    ReaderProviderAdapter.addBookmark(ParagraphReaderActivity.this, mark);
                    Toast.makeText(ParagraphReaderActivity.this, R.string.mark_success, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // list bookmark to alertDialog
        TextView myBookmarks = (TextView)topLayout.findViewById(R.id.my_bookmarks);
        myBookmarks.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // update current status
                setOperationBar(SEEK_STATUS_NONE);
                
                // pop up alert dialog
                if (mBookmarks.size()==0) {
                    Toast.makeText(ParagraphReaderActivity.this, R.string.no_bookmarks, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The dialog is created before the adapter, so that every row can dismiss it;
                    // the adapter works directly on mBookmarks.
                    View view = LayoutInflater.from(ParagraphReaderActivity.this).inflate(R.layout.reader_bookmarks, null, false);
                    ListView marks = (ListView) view.findViewById(R.id.book_list_view);
                    AlertDialog dialog = new AlertDialog.Builder(ParagraphReaderActivity.this)
                    .setView(view).setTitle(R.string.my_bookmarker)
                    .create();
                    
                    // set the list adapter
                    marks.setAdapter(new BookmarksAdapter(ParagraphReaderActivity.this, R.layout.reader_bookmark_item, mBookmarks, dialog));
                    dialog.show();
                }
            }
        });
        
    }
    
    /**
     * Show the jump bar
     */
    private void setJumpstatus(final FrameLayout seekLayout, final ImageView seekLayoutBottom, final TextView jumpOperation) {
        // Highlights the jump button. Serialized books get a chapter list and other books a
        // percent jump.
        jumpOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_jump_to_2, 0, 0);
        jumpOperation.setTextColor(Color.WHITE);
        seekLayoutBottom.setImageResource(R.drawable.reader_jump_bg);
        
        // if is lian zai
        if (mBookType == FictionInfo.FICTION_LIANZAI) {
            setJumpLianZai(seekLayout);
        }
        else {
            setJumpWholeBook(seekLayout);
        }
        
    }
    
    /**
     * Set jump for split file
     */
    private void setJumpLianZai(final FrameLayout seekLayout) {
            // Without loaded chapters, only a toast is shown and the panel stays empty.
            if (mChapters != null) {
                // Ends on the last row whose index matches the current chapter, or 0 when the
                // current chapter is not in the list.
                int selectPosition = 0;
                final int chapterCount = mChapters.size();
                for (int indexOfChapter = 0; indexOfChapter < chapterCount; indexOfChapter++) {
                    if (mChapters.get(indexOfChapter).chapterIndex == mChapter.chapterIndex) {
                        selectPosition = indexOfChapter;
                    }
                }
                
                // set up reading jumping list view
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // With attachToRoot set to true, inflate returns seekLayout itself, so the list is
                // looked up inside the frame.
                ListView chapterList = (ListView)layoutInflater.inflate(R.layout.reader_chapter_list_2, seekLayout, true).findViewById(R.id.chapter_list_view);
                
                ChapterAdapter chapterAdapter = new ChapterAdapter(this, R.layout.reader_chapter_list_item, mChapters);
                chapterList.setAdapter(chapterAdapter);
                
                // locate current chapter
                chapterList.setSelection(selectPosition);
                // Setting this listener makes list rows respond to long presses. The single item
                // reads re-download when the chapter file already exists and download otherwise.
                chapterList.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

                    @Override
                    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                        AdapterView.AdapterContextMenuInfo info;
                        try {
                            // A menu info of another type produces no menu at all.
                            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                        } catch (ClassCastException e) {
                            return;
                        }
                        int position = info.position;
                        Chapter chapter = mChapters.get(position);
                        final String chapterPath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
                        if (new File(chapterPath).exists()) {
                            menu.add(Menu.NONE, DOWNLOAD, Menu.NONE, R.string.re_download_chapter);
                        } else {
                            menu.add(Menu.NONE, DOWNLOAD, Menu.NONE, R.string.download_chapter);
                        }
                    }
                });
                chapterList.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        Chapter chapter = mChapters.get(position);
                        final String chapterPath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
                        // A readable chapter opens in a new instance of this activity, and this
                        // one finishes. An unreadable chapter starts a background download unless
                        // a download for that path is already running.
                        if (NetworkHelper.canRead(chapterPath)) {
                            // if can read, show next chapter ...
                            Intent intent = new Intent("com.xiaomi.reader.READER");
                            intent.putExtra("book_type", FictionInfo.FICTION_LIANZAI);
                            intent.putExtra("book_id", chapter.bookId);
                            intent.putExtra("chapter_index", chapter.chapterIndex);
                            intent.putExtra("book_path", chapterPath);
                            startActivity(intent);
                            finish();
                        } else {
                            // if not, try to download the chapter file
                            if (!NetworkHelper.isDownloading(chapterPath)) {
                                new ChapterDownloadTask(ParagraphReaderActivity.this, chapter, Helper.createLianZaiRootDir(mFictionInfo), 
                                        chapterPath, true).execute();
                            }
                        }
                    }

                });
            } else {
                Toast.makeText(this, R.string.reader_loading_chapters, Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Picks the chapter from the long-pressed row's position and starts its download,
        // returning true to consume the selection. A menu info that is not an adapter one returns
        // false.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        int position = info.position;
        Chapter chapter = mChapters.get(position);
        NetworkHelper.startDownloadLianZaiBook(this, mFictionInfo, chapter);
        return true;
    }    
 
    /**
     * A jump method specially designed for TongBu book
     */
    private void setJumpWholeBook(final FrameLayout seekLayout) {
        // get the current bookmark
        final Bookmark bookmark = readerView.mark();
        // jump to 
        final View lView = getView(seekLayout);
        // getView returns the frame the jump layout was attached to, so the lookups below search
        // the whole panel.
        lView.setVisibility(View.VISIBLE);
        
        TextView confirm = (TextView)lView.findViewById(R.id.reader_jump_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setStatus(STATUS_NONE);     /*所点确认后要隐藏全部的菜单，不点就不需要隐藏*/
                
                EditText lPercentText = (EditText)lView.findViewById(R.id.percent_num);
                String lTextPercent = lPercentText.getText().toString();
                // The text is read in the locale format it was written in. If it is not a number,
                // the current position is used (per-mille turned into a fraction). While
                // mPercentage is still -1 that gives -0.001, which the range check below rejects.
                // Typed text is a percent, so "45.6" becomes 0.456.
                double lPercentage = ((double)mPercentage) / 1000;
                try {
                    lPercentage = mSeekFormater.parse(lTextPercent).doubleValue()/100;
                } catch(ParseException e) {
                    Toast.makeText(ParagraphReaderActivity.this, R.string.invalid_progress, Toast.LENGTH_SHORT).show();
                }
                
                // Accepts 0 to 1 inclusive, that is 0% to 100% typed. The menus were already
                // hidden at the top of the click, so a rejected value only shows the toast.
                if(lPercentage < 0 || lPercentage >1){
                    Toast.makeText(ParagraphReaderActivity.this, R.string.invalid_progress, Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    readerView.scrollByPercentage(lPercentage);
                }               
            }
        });
        TextView cancel = (TextView)lView.findViewById(R.id.reader_jump_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Closes the panel and returns to the mark taken when the panel opened, which
                // undoes any scrolling done with the seek bar.
                setOperationBar(SEEK_STATUS_NONE);
                // refresh the view
                if(bookmark!=null)
                    readerView.refresh(bookmark);
            }
        });
        
    }
    
    /**
     * set settings 
     */
    private void setSettingStatus(FrameLayout seekLayout, ImageView seekLayoutBottom, TextView settingOperation) {
        // Highlights the settings button and inflates the settings panel into the shared frame.
        settingOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_setting_operation_2, 0, 0);
        settingOperation.setTextColor(Color.WHITE);
        seekLayoutBottom.setImageResource(R.drawable.reader_setting_bg);
        
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        layoutInflater.inflate(R.layout.reader_setting, seekLayout, true);

        final int moveMode = mDisplaySettings.getMoveMode();
        
        // The mark is taken once, when the panel opens, and every later toggle refreshes to it, so
        // the text is laid out again under the new move mode at that same place.
        final Bookmark mark = readerView.mark();
        // setting up the movemode
        final ImageView flipChange = (ImageView)findViewById(R.id.change_fliping_setting);
        // Page mode (pages turned with turnPage) shows the switch as on; scroll mode shows it as
        // off.
        if(moveMode == DisplaySettings.MOVE_MODE_PAGE){
            flipChange.setImageResource(R.drawable.reader_switch_on);
        }
        else if(moveMode == DisplaySettings.MOVE_MODE_SCROLL){
            flipChange.setImageResource(R.drawable.reader_switch_off);
        }
        flipChange.setOnClickListener(new OnClickListener(){
            
            public void onClick(View view){
                ImageView img = (ImageView)view;
                int moveMode = mDisplaySettings.getMoveMode();
                if(moveMode == DisplaySettings.MOVE_MODE_PAGE)
                {
                    img.setImageResource(R.drawable.reader_switch_off);
                    mDisplaySettings.setMoveMode(DisplaySettings.MOVE_MODE_SCROLL);
                }
                else if(moveMode == DisplaySettings.MOVE_MODE_SCROLL)
                {
                    img.setImageResource(R.drawable.reader_switch_on);
                    mDisplaySettings.setMoveMode(DisplaySettings.MOVE_MODE_PAGE);
                }
                // refresh the reader
                if(mark!=null) readerView.refresh(mark);
            }
        });
        
        // Report feedback button
        final View reportView = findViewById(R.id.book_report);
        // Report appears only for serialized and downloaded books with book info, because
        // OnReportClick reads mFictionInfo without a null check.
        if (mFictionInfo != null && (mBookType == FictionInfo.FICTION_LIANZAI
                || mBookType == FictionInfo.FICTION_XHSARE)) {
            reportView.setOnClickListener(new OnReportClick());
            reportView.setVisibility(View.VISIBLE);
        } else {
            reportView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Click listener for the buttons of the floating menu
     *
     */
    private class OnStatusListener implements OnClickListener{

        /**
         * The panel id this button stands for.
         */
        private int mStatus;
        
        public OnStatusListener(int status) {
            mStatus = status;
        }
        
        @Override
        public void onClick(View v) {
            // Tapping the button of the open panel closes the panel; any other button swaps its
            // own panel in.
            if (mSeekBarStatus == mStatus) {
                setOperationBar(SEEK_STATUS_NONE);
            } else {
                setOperationBar(mStatus);
            }
        }
    }
    
    private void setOperationBar(int seekStatus) {
        // Each call first resets all five buttons to their selector icon and the
        // white_80_transparent colour; the panel builder then highlights the chosen one again.
        mSeekBarStatus = seekStatus;
        FrameLayout seekLayout = (FrameLayout)findViewById(R.id.operation_layout);
        LinearLayout bottomButton = (LinearLayout)findViewById(R.id.bottom_buttons);
        ImageView seekLayoutBottom = (ImageView)findViewById(R.id.seek_layout_bottom_bg);
        
        TextView changeTextSize = (TextView)bottomButton.findViewById(R.id.change_text_size);
        TextView changeScreenBrightness = (TextView)bottomButton.findViewById(R.id.screen_brightness);
        TextView bookmarkOperation = (TextView)bottomButton.findViewById(R.id.bookmark);
        TextView jumpOperation = (TextView)bottomButton.findViewById(R.id.jump_to);
        TextView settingOperation = (TextView)bottomButton.findViewById(R.id.setting_mode);
        
        changeTextSize.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_text_size_selector, 0, 0);
        changeScreenBrightness.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_screen_brightness_selector, 0, 0);
        bookmarkOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_bookmark_operation_selector, 0, 0);
        jumpOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_jump_to_selector, 0, 0);
        settingOperation.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.reader_setting_selector, 0, 0);
        changeTextSize.setTextColor(this.getResources().getColor(R.color.white_80_transparent));
        changeScreenBrightness.setTextColor(this.getResources().getColor(R.color.white_80_transparent));
        bookmarkOperation.setTextColor(this.getResources().getColor(R.color.white_80_transparent));
        jumpOperation.setTextColor(this.getResources().getColor(R.color.white_80_transparent));
        settingOperation.setTextColor(this.getResources().getColor(R.color.white_80_transparent));
        
        // SEEK_STATUS_NONE hides the panel. OPERATION_STATUS_FLOATING keeps the current panel but
        // still resets the buttons above and records the status. Any other value rebuilds the panel
        // from scratch.
        if (seekStatus == SEEK_STATUS_NONE) {
            seekLayout.setVisibility(View.GONE);
            seekLayoutBottom.setVisibility(View.GONE);
        }
        //if the status is OPERATION_STATUS_FLOATING then do nothing
        else if(OPERATION_STATUS_FLOATING!=seekStatus){
            // Old panel views are removed so that the frame only ever holds one panel. The empty
            // click listener makes the frame consume taps on its empty parts.
            seekLayout.removeAllViews();
            seekLayout.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    // do nothing
                }
            });
            seekLayout.setVisibility(View.VISIBLE);
            seekLayoutBottom.setVisibility(View.VISIBLE);
            switch (seekStatus) {
            case SEEK_STATUS_NONE:
                break;
            case SEEK_STATUS_TEXT_SIZE: 
                setTextSizeSeekBar(seekLayout, seekLayoutBottom, changeTextSize);
                break;
            case SEEK_STATUS_SCREEN_BRIGHTNESS: 
                setBrightnessSeekBar(seekLayout, seekLayoutBottom, changeScreenBrightness);
                break;
            case OPERATION_STATUS_BOOKMARK:
                setBookmarkOperationstatus(seekLayout, seekLayoutBottom, bookmarkOperation);
                break;
            case JUMP_STATUS:
                setJumpstatus(seekLayout, seekLayoutBottom, jumpOperation);
                break;
            case SETTING_STATUS:
                setSettingStatus(seekLayout, seekLayoutBottom, settingOperation);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Change the screen display mode
     * @param fullScreen
     */
    private void setScreenMode(boolean fullScreen) {
        // Records the choice in the settings and swaps the window flags, so FLAG_FULLSCREEN and
        // FLAG_FORCE_NOT_FULLSCREEN are not both set.
        mDisplaySettings.setStatusBar(fullScreen);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    
    /**
     * Initialize the settings in preference, current settings include text size, display mode, and screen brightness 
     */
    private void initSettings() {
        // Reads the activity-private preferences, the same file that onPause writes.
        SharedPreferences lReferences = getPreferences(Context.MODE_PRIVATE);
        int displayMode = lReferences.getInt(REF_DIAPLAY_MODE, DisplaySettings.MODE_DAYTIME);
        // Defaults: day mode, 18 scaled by density (36 px at density 2.0), brightness 0.5 and page
        // mode. Size is read from REF_SIZE2; onPause deletes the older REF_SIZE key.
        float textSize = lReferences.getFloat(REF_SIZE2, 18*getResources().getDisplayMetrics().density);
        
        float brightness = lReferences.getFloat(REF_SCREEN_BRIGHTNESS, 0.5f);
        int moveMode = lReferences.getInt(REF_MOVE_MODE, DisplaySettings.MOVE_MODE_PAGE);
        mDisplaySettings.setMoveMode(moveMode);
        mDisplaySettings.setMode(displayMode);
        mDisplaySettings.setBrightness(brightness);
        mDisplaySettings.setSize(textSize);
        // The window gets the value read back from the settings object rather than the raw
        // preference, so whatever setBrightness keeps is what is applied.
        SetWindowBrightness(mDisplaySettings.getBrightness());
    }
    
    /**
     * Set the screen brightness from 0.0 to 1.0. 
     * @param valueIn
     */
    private void SetWindowBrightness(float valueIn) {
        // Changes only this window's brightness through its layout params; the system brightness
        // setting stays as it was.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = valueIn;
        getWindow().setAttributes(layoutParams);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press first turns scrolling back on, undoing the freeze set by a long press.
        readerView.setScrollable(true);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:{
            // Back first closes whatever is shown and only leaves, with RESULT_OK, when nothing is
            // open.
            if (mDisplayStatus == STATUS_NONE) {
                setResult(RESULT_OK);
                this.finish();
            } else {
                setStatus(STATUS_NONE);
            }
            return true;
        }
        case KeyEvent.KEYCODE_MENU: {
            if ((STATUS_FLOATING_BAR & mDisplayStatus) != 0) {
                setStatus(STATUS_NONE);
            } else {
                // The status bar and the bottom menu appear together.
                setStatus(STATUS_STATUS_BAR | STATUS_FLOATING_BAR);
            }
            // Breaks instead of returning, so super.onKeyDown still handles the menu key after the
            // status changes.
            break;
        }
        case KeyEvent.KEYCODE_VOLUME_UP: {
            // Volume keys page instead of changing the volume. Open bars close first; at the start
            // of a chapter the previous chapter opens; otherwise the view goes one page back, by
            // turnPage in page mode or by scrolling in scroll mode.
            if (mDisplayStatus != STATUS_NONE) {
                setStatus(STATUS_NONE);
            } else if(readerView.reachBegin()){
                onMoveBackforward(mChapter);
            } else if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) {
                readerView.turnPage(-1, mHandler);
            } else {
                readerView.setAdjustable(true);
                readerView.scrollByPage(-1);
            }
            return true;
        }
        case KeyEvent.KEYCODE_VOLUME_DOWN: {
            // Mirror of volume up: close the bars, open the next chapter at the end, or move one
            // page forward in the current move mode.
            if (mDisplayStatus != STATUS_NONE) {
                setStatus(STATUS_NONE);
            } else if(readerView.reachEnd()) {
                    onMoveForward(mChapter);
            } else if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE){
                readerView.turnPage(1, mHandler);
            } else {
                readerView.setAdjustable(true);
                readerView.scrollByPage(1);
            }
            return true;
        }
        default: {
            // Do nothing
        }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the views do not handle reach the gesture detector, and its result decides
        // whether the event counts as handled.
        return mGestureDetector.onTouchEvent(event);
    }
    
    /**
     * Fills the jump panel from mPercentage: per-mille 456 shows 45.60 in the field and sets the
     * bar to 456. The bar is read as per-mille, so progress/1000.0 gives the fraction to scroll
     * to.
     */
    private View getView(FrameLayout seekLayout) {
        View lView = LayoutInflater.from(this).inflate(READER_JUMP_SEEK, seekLayout, true);
        final EditText lPercentAge = (EditText)lView.findViewById(R.id.percent_num);
        lPercentAge.setText(mSeekFormater.format(mPercentage/10.0));
        SeekBar lSeekBar = (SeekBar)lView.findViewById(R.id.seek_bar);
        lSeekBar.setProgress(mPercentage);
        lSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release scrolls to the final bar value. Example: progress 456 scrolls to 0.456.
                int position = seekBar.getProgress();
                readerView.scrollByPercentage(position/1000.0);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The field follows the bar on every change, user-made or not; only drags by the
                // user scroll the text, while setProgress from code updates the field only.
                lPercentAge.setText(mSeekFormater.format(progress/10.0));
                if(fromUser){
                    readerView.scrollByPercentage(progress/1000.0);
                }
            }
        });
        return lView;
    }
    
    public double getProgress(Bookmark aBookmark) {
        // Delegates to ReaderUtil; the bookmark dialog shows the same figure for each row.
        return ReaderUtil.getProgress(aBookmark);
    }
    
    public void updateProgress(double progress) {
        // Truncates to whole per-mille: 0.4567 becomes 456, and 1.0 becomes 1000.
        mPercentage = (int)(1000 * progress);
    }
    
    public void showProgress() {
        // Example: 456 becomes 0.456 and is shown as 45.60% at the bottom right.
        Toast toast = Toast.makeText(this, mFormater.format(((double)mPercentage)/1000) , Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM|Gravity.RIGHT, 0, 0);
        toast.show();
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Volume key releases are consumed as well, so the pair never reaches the default volume
        // handling.
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return true;
        default:
            return super.onKeyUp(keyCode, event);
        }
    }
    
    /**
     * Turns detector callbacks into page turns, scrolls, chapter switches and menu toggles. Taps
     * are split into zones by H_MARGIN and V_MARGIN, and flings in scroll mode animate through
     * ScrollThread.
     */
    public class MyGestureDetectorListener implements GestureDetector.OnGestureListener{
        
        /**
         * Used both as the minimum fling speed in px/s and as the speed ScrollThread removes at
         * each step.
         */
        private static final int THRESHOLD = 100;
        
        private static final long SLEEP_MSEC = 40;     /* step 40ms */
        
        /**
         * Deceleration in the slow-phase stopping distance v * v / (2 * ACCELERATION).
         */
        private static final double ACCELERATION = 2500.0;     /* 2500 pixels/sec*sec */
        
        /**
         * SLEEP_MSEC expressed in seconds; the two have to change together.
         */
        private static final double SLEEP_SEC = 0.04;       /* step 40ms */
        
        /**
         * A scroll step shorter than this ends the fling loop.
         */
        private static final double eps = 1.0E-4;

        /**
         * Handler on the main thread. ScrollThread posts its steps through it, so ReaderView is
         * only touched from the UI thread.
         */
        private final Handler mHandler;
        
        /**
         * The left and right 30% of the width, and the top and bottom 35% of the height, are back
         * and forward zones; the center area opens the menus.
         */
        private float H_MARGIN = 0.30f;
        
        private float V_MARGIN = 0.35f;

        public MyGestureDetectorListener(final Handler handler) {
            mHandler = handler;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
            // Page mode reads horizontal flings faster than 100 px/s. A rightward fling (positive
            // velocityX) goes back and a leftward one goes forward. If menus are open, the fling
            // only closes them.
            if (mDisplaySettings.getMoveMode() == DisplaySettings.MOVE_MODE_PAGE) {
                if(mDisplayStatus != STATUS_NONE) {
                    setStatus(STATUS_NONE);
                }else if (velocityX > THRESHOLD) {
                    // A back fling turns the page first and checks the start afterwards, while a
                    // forward fling checks the end first; in both cases a chapter edge opens the
                    // neighbouring chapter.
                    readerView.turnPage(-1, mHandler);
                    if (readerView.reachBegin()) {
                        onMoveBackforward(mChapter);
                    }
                } else if (velocityX < -THRESHOLD) {
                    if (readerView.reachEnd()) {
                        onMoveForward(mChapter);
                    } else {
                        readerView.turnPage(1, mHandler);
                    }
                }
            } else {

                // reader view set scrollable
                readerView.setScrollable(true);
                
                // at the bounds of the chapter, move to the neighbour chapter
                if (velocityY > THRESHOLD) {
                    // A downward fling (positive velocityY) at the top opens the previous chapter,
                    // and an upward one at the bottom opens the next. Any other fling becomes an
                    // animated scroll.
                    if (readerView.reachBegin()) {
                        onMoveBackforward(mChapter);
                        return true;
                    }
                } else if (velocityY < -THRESHOLD) {
                    if (readerView.reachEnd()) {
                        onMoveForward(mChapter);
                        return true;
                    }
                }
                
                // run scroll Thread
                new ScrollThread(velocityY).start();
                
            }
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
            // Shows the position toast and freezes scrolling until the next key, scroll or tap
            // turns it back on.
            showProgress();
            readerView.setScrollable(false);
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            readerView.setScrollable(true);
            // The detector's distances go straight to the view; distanceY is positive when the
            // finger moves up.
            readerView.scrollBy(distanceX, distanceY);
            return true;
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            readerView.setScrollable(true);
            // A tap while the floating menu is open only closes it; the tap position matters only
            // when the menu is closed.
            if ((mDisplayStatus & STATUS_FLOATING_BAR) != 0) {
                setStatus(STATUS_NONE);
            } else {
                // judge the sense region of whether going to last page or next page
                int lWidth = readerView.getWidth();
                int lHeight = readerView.getHeight();
                // Tap position as fractions of the view size. Example: width 480 and x 100 give
                // 0.21, below 0.30, so the tap goes back.
                float ratio_h=e.getX()/lWidth;
                float ratio_v=e.getY()/lHeight;
                // Horizontal zones are tested first, so a tap in a corner counts as left or right.
                if(DisplaySettings.MOVE_MODE_SCROLL == mDisplaySettings.getMoveMode()) {
                   if(ratio_h<H_MARGIN) {
                       readerView.setAdjustable(true);
                       readerView.scrollByPage(-1);
                       if (readerView.reachBegin()) {
                           onMoveBackforward(mChapter);
                           return true;
                       }
                   }else if(ratio_h>(1-H_MARGIN)){
                       readerView.setAdjustable(true);
                       if (readerView.reachEnd()) {
                           onMoveForward(mChapter);
                           return true;
                       }
                       readerView.scrollByPage(1);
                   }else if(ratio_v<V_MARGIN){
                       readerView.setAdjustable(true);
                       if (readerView.reachBegin()) {
                           onMoveBackforward(mChapter);
                           return true;
                       }
                       readerView.scrollByPage(-1);
                   }else if(ratio_v>(1-V_MARGIN)){
                       readerView.setAdjustable(true);
                       if (readerView.reachEnd()) {
                           onMoveForward(mChapter);
                           return true;
                       }
                       readerView.scrollByPage(1);
                   }
                }
                //page mode
                else {
                     if(ratio_h<H_MARGIN) {
                            if (readerView.reachBegin()) {
                                onMoveBackforward(mChapter);
                                return true;
                            }
                            readerView.turnPage(-1, mHandler);
                        }else if(ratio_h>(1-H_MARGIN)){
                            if (readerView.reachEnd()) {
                                onMoveForward(mChapter);
                                return true;
                            }
                            readerView.turnPage(1, mHandler);
                        }else if(ratio_v<V_MARGIN){
                            if (readerView.reachBegin()) {
                                onMoveBackforward(mChapter);
                                return true;
                            }
                            readerView.turnPage(-1, mHandler);
                        }else if(ratio_v>(1-V_MARGIN)){
                            if (readerView.reachEnd()) {
                                onMoveForward(mChapter);
                                return true;
                            }
                            readerView.turnPage(1, mHandler);
                        }
                }
                // if touch middle area, show menu
                if(ratio_h>=H_MARGIN&&ratio_h<=(1-H_MARGIN)&&ratio_v>=V_MARGIN&&ratio_v<=(1-V_MARGIN)){
                    // Shows both the status bar and the bottom menu.
                    setStatus(STATUS_STATUS_BAR | STATUS_FLOATING_BAR);
                }
            }
            return true;
        }
        
      /**
       * Simulates fling deceleration off the UI thread. Every 40 ms it computes a step distance,
       * posts it to the handler and lowers the speed by THRESHOLD, stopping once a step is shorter
       * than eps.
       */
      private class ScrollThread extends Thread {
          
          private float vy;
          
          /**
           * Sign of each scroll step: an upward fling (negative velocity) scrolls with +1, and
           * anything else with -1.
           */
          int positive = 1;

          /**
           * vy always ends up non-negative; the direction lives in positive alone.
           */
          public ScrollThread(float velocityY) {
              this.vy = velocityY;
              // don't use the function of Math.abs
              if(velocityY < 0){
                  vy = -velocityY;
              }else{
                  positive = -1;
              }
          }

          @Override
          public void run() {
                double v, dis;
                do {
                    try {
                        Thread.sleep(SLEEP_MSEC);
                    } catch (InterruptedException e) {
                        // An interrupted sleep goes straight to the next round without taking a
                        // step.
                        continue;
                    }
                    v = vy;
                    // Above 100 px/s the step is (v - 50) * 0.04 px; at or below it, the step is
                    // the whole stopping distance v * v / 5000. Example: v 1000 moves 38 px, later
                    // v 100 moves 2 px, and then v 0 gives 0, which ends the loop.
                    if (THRESHOLD >= v) {
                        dis = vy * vy / 2 / ACCELERATION;
                    } else {
                        dis = (v - THRESHOLD / 2.0) * SLEEP_SEC;
                    }
                    // The step is too small to matter, so the loop ends here.
                    if (Math.abs(dis) < eps) {
                        mHandler.post(new Runnable() {
                            public void run() {
                            }
                          });
                          break;
                    }
                    // Each step is posted to the UI thread rather than applied here, with
                    // adjustable set to false for the fling steps.
                    mHandler.post(new ScrollHandler((float)(dis*positive),false));
                    // The speed falls by a fixed 100 per step and is floored at 0, so the loop
                    // always reaches a zero step and stops.
                    vy -= THRESHOLD;
                    if (vy < 0) {
                        vy = 0;
                    }
                } while (true);
          }
          
          /**
           * Runs on the UI thread: it sets the adjust flag and then scrolls vertically by one
           * step.
           */
          private class ScrollHandler implements Runnable {

              private boolean adjustable;
              private float dis;
              
              public ScrollHandler(float dis, boolean adjustable) {
                  this.dis = dis;
                  this.adjustable = adjustable;
              }
              
            @Override
            public void run() {
                readerView.setAdjustable(adjustable);
                readerView.scrollBy(0, dis);
            }
              
          }
      }
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Dismiss floating menu when menu closed
        setStatus(STATUS_NONE);
        super.onOptionsMenuClosed(menu);
    }

    @Override
    protected void onPause() {
        // Save the current settings for display
        SharedPreferences lReferences = getPreferences(Context.MODE_PRIVATE);
        Editor editor = lReferences.edit();
        if (lReferences.contains(REF_SIZE)) {
            editor.remove(REF_SIZE);
        }
        editor.putInt(REF_DIAPLAY_MODE, mDisplaySettings.getMode());
        editor.putFloat(REF_SIZE2, mDisplaySettings.getSize());
        editor.putFloat(REF_SCREEN_BRIGHTNESS, mDisplaySettings.getBrightness());
        editor.putInt(REF_MOVE_MODE, mDisplaySettings.getMoveMode());
        editor.commit();
        
        // Remember the current reading position
        Bookmark localBookmark = ReaderProviderAdapter.getCurrentBookmark(this, mPath);
        Bookmark currentBookmark = readerView.mark();
        // The old per-file position is deleted only when a valid new mark will replace it, so a
        // failed mark keeps the last saved position.
        if(localBookmark != null && currentBookmark != null && currentBookmark.markedParagrahp != null) {
            ReaderProviderAdapter.deleteBookmark(this, localBookmark);
        }
        if(currentBookmark != null && currentBookmark.markedParagrahp != null) {
            currentBookmark.setBookAndChapter(mFictionInfo != null ? mFictionInfo.id : mChapter.bookId, mChapter.chapterIndex);
            // For serialized books the book-wide current mark is cleared too, leaving one current
            // position per book, which shortcut launches read back by book id in onCreate.
            if (mBookType == FictionInfo.FICTION_LIANZAI) {
                ReaderProviderAdapter.deleteCurrentBookmark(this, mChapter.bookId);
            }
            ReaderProviderAdapter.addCurrentBookmark(this, currentBookmark);
        }
        // Widgets are refreshed after the bookmark writes above.
        WidgetRefresh.refreshWidget(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        
        // Notify the server that the book is opened
        ServerNotifyInfo notifyInfo = new ServerNotifyInfo("nov.open", String.valueOf(mChapter.bookId));
        // Sends the open notice on every resume, not only the first one, using the book id held in
        // mChapter.
        NetworkHelper.notifyServer(notifyInfo, this.getString(R.string.url_domain), "reader", UNIDManager.instance().getUNID());
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Opening the options menu also shows the status bar and the bottom menu;
        // onOptionsMenuClosed hides them again.
        setStatus(STATUS_STATUS_BAR | STATUS_FLOATING_BAR);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Counts the chapters with a smaller index than the current one and opens the one just before
     * the first that is not smaller, entered backwards. Example: indexes 1, 2 and 5 with current 5
     * stop at position 2, so index 2 opens. From the first chapter nothing happens.
     */
    private void onMoveBackforward(Chapter chapter) {
        if (mBookType == FictionInfo.FICTION_LIANZAI && mChapters != null) {
            int index = 0;
            int chapterSize = mChapters.size();
            for (; index < chapterSize && mChapters.get(index).chapterIndex < chapter.chapterIndex; 
                index++) {
            
            }
            index -= 1;
            if (index >= 0) {
                Chapter selectedChapter = mChapters.get(index);
                startNewChapter(selectedChapter, false);
            }
        }
    }
    
    /**
     * Opens the first chapter whose index is above the current one. Example: indexes 1, 2 and 5
     * with current 2 open index 5. After the last chapter, or for books that are not serialized,
     * nothing happens.
     */
    private void onMoveForward(Chapter chapter) {
        if (mBookType == FictionInfo.FICTION_LIANZAI && mChapters != null) {
            int index = 0;
            int chapterSize = mChapters.size();
            for (; index < chapterSize && mChapters.get(index).chapterIndex <= chapter.chapterIndex; 
                index++) {
            
            }
            if (index < chapterSize) {
                Chapter selectedChapter = mChapters.get(index);
                startNewChapter(selectedChapter);
            }
        }
    }

    /**
     * 
     * show the error dialog. If there is error when opening a chapter, 
     * it will ask  user whether to retry or open the next chapter.
     * @param selectedChapter
     */
    private void showErrorDialog(final Chapter selectedChapter) {
        // No dialog for a null chapter. Retry passes mHandler to the download, the handler whose
        // messages open the chapter they carry; Next moves past the failed chapter.
        if(selectedChapter != null){
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.reader_chapter_error, selectedChapter.title))
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
               
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NetworkHelper.startDownloadLianZaiChapter(ParagraphReaderActivity.this, mHandler, mFictionInfo, selectedChapter);
                }
            })
            .setNeutralButton(R.string.next_chapter, new DialogInterface.OnClickListener() {
               
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onMoveForward(selectedChapter);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
        }
    }
    
    private void startNewChapter(Chapter chapter) {
        // The default direction is forward, which opens the chapter at its top.
        startNewChapter(chapter, true);
    }
    
    


    /**
     * Opens a chapter by relaunching this activity with the chapter's file path and direction and
     * then finishing this instance. The file is not checked here; recovery in onCreate deals with
     * a missing one.
     */
    private void startNewChapter(Chapter chapter, boolean moveForward) {
        String filePath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
        Intent intent = new Intent("com.xiaomi.reader.READER");
        intent.putExtra("book_type", FictionInfo.FICTION_LIANZAI);
        intent.putExtra("book_id", chapter.bookId);
        intent.putExtra("chapter_index", chapter.chapterIndex);
        intent.putExtra("book_path", filePath);
        intent.putExtra(DIRECTION, moveForward);
        // tell the user which chapter begins
        String currentChapter = getString(R.string.begin_to_read, chapter.title);
        Toast.makeText(this, currentChapter, Toast.LENGTH_SHORT).show();
        
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onDestroy() {
        // cancel(false) lets a fetch already running finish. The loop then sees isCancelled and
        // stops before the next chapter, and the previous chapter is skipped.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            downloadTask.cancel(false);
        }
        super.onDestroy();
    }



    /**
     * Adapter of the bookmark list dialog
     *
     */
    private class BookmarksAdapter extends ArrayAdapter<Bookmark> {
        
        /**
         * Rows show each bookmark's sample text, percent and time. ArrayAdapter keeps the
         * mBookmarks list it is given, so removals here also change the bookmark panel's list.
         */
        private final LayoutInflater mInflater;
        
        private final int mTextViewResourceId;

        private AlertDialog mDialog;
        
        public BookmarksAdapter(Context context, int textViewResourceId, List<Bookmark> objects, AlertDialog dialog) {
            super(context, textViewResourceId, objects);
            mTextViewResourceId = textViewResourceId;
            mInflater = LayoutInflater.from(context);
            mDialog = dialog;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            // Reuses recycled row views; the listeners are replaced on every bind, so a reused row
            // never acts for its old bookmark.
            if (convertView == null) {
                view = mInflater.inflate(mTextViewResourceId, parent, false);
            } else {
                view = convertView;
            }
            final Bookmark bookmark = getItem(position);
            // The row position is captured for the delete button; after each removal
            // notifyDataSetChanged binds the rows again, so the positions stay in step with the
            // list.
            final int bookmarkIndex = position;
            TextView markText = (TextView)view.findViewById(R.id.mark_text);
            TextView markPercent = (TextView)view.findViewById(R.id.mark_percent);
            TextView markTime = (TextView)view.findViewById(R.id.mark_time);
            ImageView delete = (ImageView)view.findViewById(R.id.mark_delete);
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Deletes from the database first and then from the shared list. Removing the
                    // last bookmark closes the menus and the dialog instead of showing an empty
                    // list.
                    ReaderProviderAdapter.deleteBookmark(ParagraphReaderActivity.this, mBookmarks.get(bookmarkIndex));
                    mBookmarks.remove(bookmarkIndex);
                    if (mBookmarks.size() == 0) {
                        setStatus(STATUS_NONE);
                        mDialog.dismiss();
                    } else {
                        notifyDataSetChanged();                        
                    }
                }
            });
            markText.setText(bookmark.getSample());
            // Uses the same ReaderUtil figure as getProgress: 0.1234 is shown as [12.34%].
            markPercent.setText("[" + mFormater.format(ReaderUtil.getProgress(bookmark)) + "]");
            markTime.setText(DateFormat.format(DATE_FORMAT, bookmark.getTime()));
            
            view.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // reset the operation statue
                    setStatus(STATUS_NONE);
                    // dismiss the alert dialog
                    mDialog.dismiss();
                    // A bookmark in the open file only moves the view. One in another file
                    // relaunches the activity with its bookmark id, so onCreate opens that file at
                    // the bookmark.
                    if (mPath.equals(bookmark.path)) {
                        readerView.refresh(bookmark);
                    } else {
                        Intent intent = new Intent("com.xiaomi.reader.READER");
                        intent.putExtra("book_type", FictionInfo.FICTION_LIANZAI);
                        intent.putExtra("book_id", bookmark.bookId);
                        intent.putExtra("chapter_index", bookmark.chapterIndex);
                        intent.putExtra("book_path", bookmark.path);
                        intent.putExtra("bookmark_id", bookmark.id);
                        startActivity(intent);
                        finish();
                    }
                }
            });
            return view;
        }
    };
        
    /**
     * Chapter rows for the jump panel. The status shows downloading while a fetch runs, buffered
     * when the file is readable, and blank otherwise.
     */
    public class ChapterAdapter extends ArrayAdapter<Chapter> {
        
        private final LayoutInflater mInflater;
        
        public ChapterAdapter(Context context, int textViewResourceId, List<Chapter> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are always inflated from the chapter item layout, whatever resource id the
                // constructor was given.
                view = mInflater.inflate(R.layout.reader_chapter_list_item, parent, false);
            }
            Chapter chapter = getItem(position);
            // fill listview child content

            TextView chapterTitle = (TextView)view.findViewById(R.id.chapter_title);
            chapterTitle.setText(chapter.title);
            
            TextView chapterStatus = (TextView)view.findViewById(R.id.chapter_file_status);
            final String chapterPath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
            if (NetworkHelper.isDownloading(chapterPath)) {
                chapterStatus.setText(R.string.downloading);
            } else {
                if (NetworkHelper.canRead(chapterPath)) {
                    chapterStatus.setText(R.string.reader_chapter_buffered);
                } else {
                    chapterStatus.setText(null);
                }
            }
            return view;
        }
    }



    // Prefetches the chapter files, each download is tried up to 3 times
    private class ChapterFileDownloadTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Walks the list in order and fetches every chapter with an index above the current
            // one whose file is missing. An existing file counts as done, and three failed tries
            // just move on to the next chapter.
            int size = mChapters.size();
            for (int i = 0; i < size; ++i) {
                Chapter chapter = mChapters.get(i);
                if (chapter.chapterIndex > mChapter.chapterIndex) {
                    String filePath = Helper.getBookChapterFilePath(mFictionInfo, chapter.chapterIndex);
                    File chapterFile = new File(filePath);
                    if (!chapterFile.isFile()) {
                        for (int m = 0; m < 3; ++m) {
                            try {
                                NetworkHelper.fetchFile(chapter.remoteUrl, filePath);
                                break;
                            } catch (IOException ioe) {
                                // go to next round
                            }
                        }
                    }
                    // Checked after each later chapter, fetched or not, so away from Wi-Fi the
                    // loop fetches at most one chapter before stopping.
                    if (!NetworkHelper.isWIFIConnected(ParagraphReaderActivity.this) || isCancelled()) {
                        break;
                    }
                }
            }
            // The previous chapter is fetched even after the loop above breaks early, unless the
            // task was cancelled.
            if (!isCancelled()) {
                downloadPrevChapter();
            }
            return null;
        }
        
        // Download previous chapter
        private void downloadPrevChapter() {
            // The previous chapter is the list entry just before the current one; there is none
            // when the current chapter is first or not in the list.
            int size = mChapters.size();
            Chapter prevChapter = null;
            for(int i = 0; i < size; i ++) {
                Chapter chapter = mChapters.get(i);
                if(chapter.chapterIndex == mChapter.chapterIndex) {
                    if(i > 0) {
                        prevChapter = mChapters.get(i - 1);
                    }
                    break;
                }
            }
            if(prevChapter != null) {
                String filePath = Helper.getBookChapterFilePath(mFictionInfo, prevChapter.chapterIndex);
                File chapterFile = new File(filePath);
                // An existing file is kept; otherwise up to three fetch tries, with failures
                // ignored.
                if (!chapterFile.isFile()) {
                    for (int m = 0; m < 3; ++m) {
                        try {
                            NetworkHelper.fetchFile(prevChapter.remoteUrl, filePath);
                            break;
                        } catch (IOException ioe) {
                            // go to next round
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Starts the report screen with the book id and name. For serialized books, the chapter's
     * remote URL is added when its row is found in the database.
     */
    private class OnReportClick implements OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("com.xiaomi.reader.REPORT_ERROR");
            intent.putExtra("reource_id", mFictionInfo.id);
            intent.putExtra("resource_name", mFictionInfo.name);
            if (mBookType == FictionInfo.FICTION_LIANZAI && mChapter != null) {
                Chapter chapter = ReaderProviderAdapter.getChapter(ParagraphReaderActivity.this, mChapter.bookId, mChapter.chapterIndex);
                if (chapter != null) {
                    String url = chapter.remoteUrl;
                    intent.putExtra("resource_extra", url);
                }
            }

            startActivity(intent);
        }

    }


}
