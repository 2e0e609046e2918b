/*
 * Holds the Android editor and file handling for PIC assembler source, all in static state shared
 * by every method, so init must run first. init stores the BaseForm, reads screen metrics and
 * saved preferences, loads the last source file (falling back to temp.asm, then to a generated
 * template) and splits it into sourceLines. Dialog buttons and PopupUi submissions send string
 * commands to handleCommand, which opens the full-screen editor, save prompts, file chooser,
 * device dialogs and font or line-wrap settings. Every save or file load replaces sourceText and
 * re-splits it with parseLines. The listing and hex exporters pair sourceLines with PicAssembler's
 * per-line addresses and codes, and while editing a row of word hints follows the character just
 * typed.
 */
package wali.picsimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Static-only helper: nothing is created as an instance, and its public fields are open to other
 * classes as well as to the dialogs and listeners below.
 */
public class AsmEditor {

	// Pointer to BaseForm
	private static BaseForm form = null;

	/**
	 * Public resources
	 */
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	/**
	 * Screen size and density are overwritten by init from the display metrics; the values here
	 * only apply before init runs.
	 */
	public static float density = 1.0f;

	/**
	 * fontSizeIndex is kept within 0..3 by loadPreferences and the mn_font command, so the lookup
	 * stays inside fontSizes.
	 */
	public static int getFontSize(){
		return fontSizes[fontSizeIndex];
	}

	// Create ImageView
	public static ImageView createImageButton(Activity c, int bkRes, int padX, int padY, String tag, View.OnClickListener l) {
		// Create result
		ImageView button=null;

		// Check param
		if (c!=null) {
			// Create ImageView
			button = new ImageView(c);
			button.setBackgroundResource(bkRes);
			button.setAdjustViewBounds(true);
			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.setTag(tag);
			// padX and padY are padding around the image, not its size. Returns null when no activity is
			// given.
			button.setPadding(padX, padY, padX, padY);
			button.setClickable(true);
			button.setOnClickListener(l);
		}

		// Return result
		return button;
	}

	/**
	 * Builds a padded, menu-style TextView for labels, dialog buttons and hint slots; the tag is
	 * what buttonListener and hintClickListener pass on or parse, and a null listener leaves the
	 * view not clickable. Returns null when no activity is given.
	 */
	public static TextView createTextView(Activity c, String text, String tag, int size_percent, int gravity, int color, View.OnClickListener l) {
		// Create result
		TextView tv=null;

		// Check param
		if (c!=null) {
			// Create textview
			tv = new TextView(c);
			tv.setText(text);
			tv.setTextSize(AsmEditor.getFontSize());
			tv.setTextColor(color);
			tv.setGravity(gravity);
			// size_percent fixes the width as a share of screen width, e.g. 20 on a 1080 px screen
			// gives 1080 * 20 / 100 = 216 px; 0 or anything above 100 leaves the width to the
			// layout.
			if ((size_percent>0)&&(size_percent<=100)){
				tv.setWidth((screenWidth * size_percent) / 100);
			}
			tv.setPadding(10, 10, 10, 10);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			if ((tag!=null)&&(tag.length()>0)) {
				tv.setTag(tag);
			}
			tv.setBackgroundResource(android.R.drawable.menuitem_background);
			// Set listener
			if (l!=null) {
				tv.setClickable(true);
				tv.setOnClickListener(l);
			} else {
				tv.setClickable(false);
			}
		}

		// Return result
		return tv;
	}

	/**
	 * Returns the last path segment, optionally without its extension, or an empty string when the
	 * path is null, empty or has no separator. For example /x/PicSimulator/test.asm gives test
	 * with remove_ext and test.asm without it.
	 */
	public static String baseName(String path, boolean remove_ext) {
		// Create result
		String result="";

		// Process
		if ((path != null) && (path.length() > 0)) {
			int p = path.lastIndexOf(File.separator);
			if (p < 0) {
				result = "";
			} else {
				if (!remove_ext) {
					result = path.substring(p + File.separator.length());
				} else {
					int dotp = path.lastIndexOf('.');
					// A dot at or before the first character of the name is not an extension: in
					// /a.b/file the last dot sits in a directory, and in /dir/.hidden it starts
					// the name, so both keep the whole segment.
					if (dotp <= p + File.separator.length()) {
						result = path.substring(p + File.separator.length());
					} else {
						result = path.substring(p + File.separator.length(), dotp);
					}
				}
			}
		}

		// Return result
		return result;
	}


	/**
	 * Common editor resources
	 */
	private static int[] fontSizes = { 12, 14, 16, 18 };
	/**
	 * Display names paired index for index with fontSizes; the mn_font menu lists them and
	 * getFontSizeName returns one.
	 */
	private static String[] fontSizeNames = { "Small", "Normal", "Medium", "Large" };
	/**
	 * Index into fontSizes; 1 (Normal, 14) is the default and the fallback for any out-of-range
	 * value.
	 */
	private static int fontSizeIndex = 1;
	/**
	 * Either 0 or 1, toggled by mn_line_wrap, saved as line_wrap and read through isLineWrap.
	 */
	private static int lineWrap = 0;
	public static String defaultDevice = "PIC16F84";
	/**
	 * Device picked in the MCU list but not yet the default; showMcuList sets it and the Set as
	 * default MCU button copies it into defaultDevice.
	 */
	private static String pendingDevice = defaultDevice;
	private static String projectDir = "";
	/**
	 * Full path of the open source file; it is saved as last_asm and decides where saves and the
	 * .lst and .hex exports go.
	 */
	public static String currentFile = "";
	/**
	 * Whole source as last loaded or saved; the editor compares against it to detect changes, and
	 * parseLines splits it.
	 */
	public static String sourceText = "";
	/**
	 * Trimmed lines filled by parseLines; only the first lineCount entries are current, and 2000
	 * is also the line limit parseLines enforces.
	 */
	public static String[] sourceLines = new String[2000];
	public static int lineCount = 0;
	public static int labelCount = 0;
	/**
	 * Emptied at the start of each readFile or writeFile call and set to a message on failure;
	 * callers test its length to decide whether to report success.
	 */
	public static String lastError = "";
	private static LinearLayout hintsRow = null;
	private static Dialog deviceDialog = null;
	private static Dialog editDialog = null;
	private static Dialog confirmDialog = null;
	public static int hintCount = 0;
	/**
	 * Parallel with hintAddresses: entry i names an address, filled by addHint up to 100 entries;
	 * clearHints only resets hintCount.
	 */
	public static String[] hintNames = new String[100];
	public static int[] hintAddresses = new int[100];
	private static TextView[] hintViews = null;
	private static PopupMenu hintMenu = null;
	/**
	 * Words in the hint menu, in the order buildHintMenu adds them; updateHints scans the first
	 * hintItemCount entries by first letter.
	 */
	private static String[] hintItems = new String[200];
	private static int hintItemCount = 0;
	private static EditText editor = null;
	/**
	 * True while the editor holds a new, unsaved file; it decides the confirm dialog's wording,
	 * whether a name is asked for, and whether Back always prompts.
	 */
	private static boolean newFileMode = false;
	private static String newFilePath = "";
	private static EditText fileNameInput = null;
	/**
	 * Keeps the text watcher from refreshing hints while openEditor fills the editor with its
	 * initial text.
	 */
	private static boolean txtWatchEnabled = false;
	/**
	 * Number for the next noname-N.asm default name; it advances only when a new file is actually
	 * saved and is persisted as noname_next.
	 */
	private static int untitledIndex = 1;

	/**
	 * Records a name for an address. STATUS, W and PC are refused by exact, case-sensitive match,
	 * and a name for which NumberCodec.parseNumber returns zero or more is stored wrapped in
	 * brackets.
	 */
	public static void addHint(String hint, int address) {
		if ((hint != null) && (!hint.equals("STATUS"))
				&& (!hint.equals("W"))
				&& (!hint.equals("PC"))) {
			// Check if it is an integer number
			if (NumberCodec.parseNumber(hint) >= 0) {
				// Add [ ]
				hint = "[" + hint + "]";
			}
			// Once 100 names are held, nothing changes, not even the address of an existing name.
			// Names are matched ignoring case, and a match only updates its address.
			if (hintCount < 100) {
				for (int tmp = 0; tmp < hintCount; tmp++) {
					if (hint.equalsIgnoreCase(hintNames[tmp])) {
						hintAddresses[tmp]=address;
						return;
					}
				}
				hintNames[hintCount] = hint;
				hintAddresses[hintCount] = address;
				hintCount++;
			}
		}
	}
	/**
	 * Must run before the other methods: it stores the BaseForm they check for or use, and routes
	 * PopupUi submissions to handleCommand while the list callbacks report no items.
	 */
	public static void init(BaseForm baseForm){
		// Keep pointer to BaseForm
		form = baseForm;

		// Init popup ui
		PopupUi.init(form, new PopupUi.Callback() {

			@Override
			public void onSubmit(String command, String data) {
				// PopupUi submissions, such as btn_copy_file from the save-as form, enter
				// handleCommand here with their data.
				AsmEditor.handleCommand(command, data);
			}

			@Override
			public int getItemCount(int count) {
				return 0;
			}

			@Override
			public boolean loadItem(int index, int column, PopupUi.CellData data) {
				return false;
			}

			@Override
			public boolean onItemClick(int index, int column, boolean last) {
				return false;
			}
		});

		PopupUi.setMenuLevel(0);

		// Get dimension params
		screenWidth = form.getResources().getDisplayMetrics().widthPixels;
		screenHeight = form.getResources().getDisplayMetrics().heightPixels;
		density = form.getResources().getDisplayMetrics().density;

		// Build hint views
		int hintSlots = (int) (screenWidth/(density*70));
		// One hint slot per 70 dp of screen width, clamped to 4..10. 1080 px at density 3 gives
		// 1080 / 210 = 5.
		if (hintSlots<4) hintSlots=4;
		if (hintSlots>10) hintSlots=10;
		hintViews = new TextView[hintSlots];

		// Build default project dir
		projectDir = Environment.getExternalStorageDirectory() + File.separator + "PicSimulator";

		// Extract sample files
		try {
			// Sample extraction runs before preferences are read, and its exceptions are swallowed
			// so a missing asset does not stop start-up.
			extractSamples();
		} catch (Exception e) {
		}

		// Load user preference
		loadPreferences();

		// Check font size
		PopupUi.setMenuLevel(fontSizeIndex);

		// Load current asm file
		sourceText = readFile(currentFile, false);
		// readFile returns an empty string, not null, on failure, so a missing last file falls
		// back to temp.asm in the project folder and then to the defaultSource template;
		// currentFile stays pointing at temp.asm in both fallbacks.
		if ((sourceText == null) || (sourceText.length() <= 0)) {
			currentFile = projectDir + File.separator + "temp.asm";
			sourceText = readFile(currentFile, false);
			if ((sourceText == null) || (sourceText.length() <= 0)) {
				sourceText = defaultSource();
			}
		}
		// Initialize hints
		clearHints();

		// Break down asm file to lines
		parseLines(false);
	}
	/**
	 * Draws the selected device as a chip outline with labelled pin groups into a bitmap, then
	 * shows it above a flash, SRAM and SFR summary in a scrolling dialog. Nothing is shown before
	 * init or unless PicDeviceTable has more than one group. editable adds a Set as default MCU
	 * button; both buttons carry tags that buttonListener sends to handleCommand.
	 */
	public static void showDeviceDialog(boolean editable) {
		// Check param
		if ((form != null) && (PicDeviceTable.groupCount > 1)) {
			// Create bitmap
			int div=(int)density;
			// The bitmap is sized in density-independent units by dividing by the integer density,
			// never less than 1; at density 2.75 div is 2.
			if (div<1) div=1;
			int width = screenWidth / div + 60;
			int height = screenHeight * 3 / (4 * div);
			// Up to 18 groups use a two-sided package with groupCount / 2 rows 20 units apart plus
			// two rows of margin: 18 groups give (9 + 2) * 20 = 220 high. Larger counts use a
			// square bitmap with pins on four sides.
			if (PicDeviceTable.groupCount <= 18) {
				height = (PicDeviceTable.groupCount / 2 + 2) * 20;
			} else {
				width = height = width + 60;
			}
			Bitmap bmp = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_4444);
			bmp.setDensity(div);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bmp);
			canvas.setDensity(div);
			Paint p1 = new Paint();
			Paint p2 = new Paint();
			p1.setStyle(Paint.Style.FILL);
			p1.setColor(Color.WHITE);
			canvas.drawRect(0, 0, width, height, p1);
			p1.setStyle(Paint.Style.STROKE);
			p2.setAntiAlias(true);
			p2.setTextSize(16);
			// Draw mcu
			if (PicDeviceTable.groupCount <= 18) {
				p1.setColor(Color.DKGRAY);
				p2.setColor(Color.BLACK);
				// The body is 120 units wide and centred; left labels are right-aligned to its
				// left, right labels left-aligned to its right.
				int x1 = width/2-60;
				int x2 = width/2+60;
				canvas.drawRect(x1, 15, x2, height - 20 + 5, p1);
				// Groups run down the left side from index 0 and back up the right from the last
				// index, so with 18 groups the left holds 0..8 and the right, top to bottom, 17
				// down to 9.
				for (int tmp = 0; tmp < (PicDeviceTable.groupCount / 2); tmp++) {
					int y = tmp * 20 + 20 + 10;
					// Left pin
					canvas.drawRect(x1 - 15, y - 4, x1 + 5, y + 4, p1);
					p2.setTextAlign(Align.RIGHT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[tmp]), x1 - 20, y + 5, p2);
					// Right pin
					canvas.drawRect(x2 - 5, y - 4, x2 + 15, y + 4, p1);
					p2.setTextAlign(Align.LEFT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[PicDeviceTable.groupCount - tmp - 1]), x2 + 20, y + 5, p2);
				}
				// Draw mcu name
				canvas.rotate(-90, width/2, height/2);
				// After the -90 degree rotation about the centre the device name runs along the
				// body's long axis.
				p2.setTextAlign(Align.CENTER);
				canvas.drawText(PicDeviceTable.selectedDevice, width/2, height/2 + (int)(5*density), p2);
			} else {
				p1.setColor(Color.DKGRAY);
				p2.setColor(Color.BLACK);
				// The square body's half side is (groupCount / 8) * 20 + 10, so 44 groups give 110
				// units either side of centre, room for groupCount / 4 rows of 20 per side.
				int x1 = width/2-(PicDeviceTable.groupCount/8)*20-10;
				int y1 = height/2-(PicDeviceTable.groupCount/8)*20-10;
				int x4 = width/2+(PicDeviceTable.groupCount/8)*20+10;
				canvas.drawRect(x1, y1-5, x4, height/2+(PicDeviceTable.groupCount/8)*20+10+5, p1);
				// First pass, unrotated: the left side gets groups 0 to n/4 - 1 and the right side
				// counts down from n*3/4 - 1, so with 44 groups the left holds 0..10 and the right
				// 32 down to 22.
				for (int tmp = 0; tmp < (PicDeviceTable.groupCount / 4); tmp++) {
					int y = tmp * 20 + y1 + 10;
					// Left pin
					canvas.drawRect(x1 - 15, y - 4, x1 + 5, y + 4, p1);
					p2.setTextAlign(Align.RIGHT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[tmp]), x1 - 20, y + 5, p2);
					// Right pin
					canvas.drawRect(x4 - 5, y - 4, x4 + 15, y + 4, p1);
					p2.setTextAlign(Align.LEFT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[PicDeviceTable.groupCount * 3 / 4 - tmp - 1]), x4 + 20, y + 5, p2);
				}
				// Draw mcu name
				canvas.rotate(-90, width/2, height/2);
				p2.setTextAlign(Align.CENTER);
				canvas.drawText(PicDeviceTable.selectedDevice, width/2, height/2, p2);
				// Draw other half
				for (int tmp = 0; tmp < (PicDeviceTable.groupCount / 4); tmp++) {
					// The same geometry drawn in the rotated canvas puts these labels on the other
					// two sides: with 44 groups one gets 11..21 and the other 43 down to 33, so
					// all 44 indexes are drawn once.
					int y = tmp * 20 + y1 + 10;
					// Left pin
					canvas.drawRect(x1 - 15, y - 4, x1 + 5, y + 4, p1);
					p2.setTextAlign(Align.RIGHT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[(PicDeviceTable.groupCount / 4) + tmp]), x1 - 20, y + 5, p2);
					// Right pin
					canvas.drawRect(x4 - 5, y - 4, x4 + 15, y + 4, p1);
					p2.setTextAlign(Align.LEFT);
					canvas.drawText(cleanPinList(PicDeviceTable.groups[PicDeviceTable.groupCount - tmp - 1]), x4 + 20, y + 5, p2);
				}
			}
			// Build sfr list
			String list = "Flash size: " + String.valueOf(PicDeviceTable.flashSize) + "\n";
			list = list + "Sram size: " + String.valueOf(PicDeviceTable.sramSize) + "\n";
			list = list + "Sfr count: " + String.valueOf(PicDeviceTable.sfrCount) + "\n";
			list = list + "Sfr list: " + "\n";
			// sfrCount is the number of entries in recordNames and recordValues.
			int sfrCount=PicDeviceTable.sfrCount;
			for (int tmp = 0; tmp < sfrCount; tmp++) {
				if (tmp>0){
					list = list + ", ";
				}
				// Each SFR appears as its name and its value in three hex digits, e.g. a value of
				// 3 gives name(0x003), separated by commas.
				list = list + PicDeviceTable.recordNames[tmp] + "(0x" + NumberCodec.toHexString(PicDeviceTable.recordValues[tmp], 3) + ")";
			}
			// Build result
			deviceDialog = new Dialog(form);
			deviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			deviceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			LinearLayout lo=new LinearLayout(form);
			lo.setOrientation(LinearLayout.VERTICAL);
			lo.setGravity(Gravity.CENTER);
			lo.addView(createTextView(form, PicDeviceTable.selectedDevice, "", 100, Gravity.CENTER, Color.BLACK, null), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Of the calls here, only the MCU-list one passes true, right after setting
			// pendingDevice, which this button's command then makes the default.
			if (editable){
				lo.addView(createTextView(form, "Set as default MCU", "dlg_device_layout_ok", 100, Gravity.CENTER, Color.BLACK, buttonListener), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			lo.addView(createTextView(form, "Back", "dlg_device_layout_cancel", 100, Gravity.CENTER, Color.BLACK, buttonListener));
			ImageView view=new ImageView(form);
			view.setImageBitmap(bmp);
			view.setAdjustViewBounds(true);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			lo.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			//============AD BEGIN===========
			if (!BillingManager.isPurchased()) {
				AdView adView = new AdView(form);
				adView.setAdSize(AdSize.a);
				adView.setAdUnitId(BillingManager.getBannerAdId());
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
				lo.addView(adView, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			//============AD END===========

			lo.addView(createTextView(form, list, "", 100, Gravity.LEFT, Color.BLACK, null), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ScrollView sv = new ScrollView(form);
			sv.setScrollbarFadingEnabled(false);
			sv.addView(lo, ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT);
			deviceDialog.addContentView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					form.showInterstitialIfDue(false);
				}
			});

			deviceDialog.show();
		}
	}
	/**
	 * Creates the file if needed and replaces its contents with the text's bytes in the platform
	 * default charset. Returns true only after a complete write; on failure it leaves a message in
	 * lastError and, with verbose, shows it. Before init it returns false and leaves lastError
	 * untouched.
	 */
	public static boolean writeFile(String path, String text, boolean verbose) {
		// Create result
		boolean result=false;

		// Check param
		if (form != null) {
			// Write
			lastError = "";
			try {
				File file = new File(path);
				if (!file.exists()) {
					// A failed create is recorded in lastError, which the check below uses to skip
					// the write.
					if (!file.createNewFile()) {
						lastError = "Cannot create file \"" + path + "\" !!!";
						if (verbose) {
							PopupUi.showMessage(0, "File write error", "Cannot create file \"" + path + "\"", "[Back]", form.getContextView());
						}
					}
				}
				if (lastError.length() <= 0) {
					FileOutputStream fs = new FileOutputStream(file);
					try {
						fs.write(text.getBytes());
						fs.flush();
					} finally {
						fs.close();
					}
					result=true;
				}
			} catch (Exception ex) {
				lastError = "Error writing file \"" + path + "\" !!!\n\n" + ex.getMessage();
				if (verbose) {
					PopupUi.showMessage(0, "File write error", "Path: " + path + "\n\n" + ex.getMessage(), "[Back]", form.getContextView());
				}
			}
		}

		// Return result
		return result;
	}
	private static String cleanPinList(String text) {
		// Create result
		String result = "";

		// Process
		if ((text != null) && (text.length() > 1)) {
			result = text.trim();
			if (result.startsWith(",")) result = result.substring(1);
			if (result.endsWith(",")) result = result.substring(0, result.length() - 1);
			result = result.replace(',', '/');
		}

		// Return result
		return result;
	}
	/**
	 * Reads a file into a String byte by byte. Returns an empty string, never null, when the path
	 * is empty, the read throws or init has not run; the first two also set lastError and, with
	 * verbose, show a message.
	 */
	public static String readFile(String path, boolean verbose) {
		// Create result
		String text="";

		// Check param
		if (form != null) {
			// Read file
			lastError = "";
			if ((path!=null)&&(path.length()>0)) {
				// A bare name without any separator is looked up in the PicSimulator folder on
				// external storage, so test.asm means that folder's test.asm.
				if (path.lastIndexOf(File.separator)<0){
					path = Environment.getExternalStorageDirectory()+File.separator+"PicSimulator"+File.separator+path;
				}
				File file = new File(path);
				try {
					FileInputStream fs = new FileInputStream(file);
					// available() sizes a single read; the 100 spare bytes let the CR-LF check
					// below look one byte past the last one read.
					int size=fs.available();
					byte[] data = new byte[size + 100];
					size = fs.read(data, 0, size);
					fs.close();
					text = "";
					for (int tmp=0; tmp<size; tmp++) {
						// Tabs become a space, CR LF keeps only the LF, a lone CR becomes LF, and
						// other bytes from 8 to 127 are copied as characters. Bytes of 128 and
						// above are negative as Java bytes and are dropped with control codes
						// below 8.
						if (data[tmp]==9) {
							text=text+" ";
						} else if ((data[tmp]==13)&&(data[tmp+1]==10)){
							// Bypass /r/n
						} else if (data[tmp]==13){
							text=text+"\n";
						} else if ((data[tmp]>=8)&&(data[tmp]<128)) {
							text=text+(char)data[tmp];
						}
					}
				} catch (Exception ex) {
					lastError = "Error reading file \"" + path + "\" !!!\n\n" + ex.getMessage();
					if (verbose) {
						PopupUi.showMessage(0, "Error", "Error reading file\n" + path + "\n\n" + ex.getMessage(), "[Back]", form.getContextView());
					}
					text = "";
				}
			} else {
				lastError = "File name is empty or null !!!";
				if (verbose) {
					PopupUi.showMessage(0, "File read error", "File name is empty or null !!!", "[Back]", form.getContextView());
				}
				text = "";
			}
		}

		// Return result
		return text;
	}
	/**
	 * Refreshes the hint row for the character just typed: slot 0 always reads Hints, and for a
	 * letter the other slots get, in menu order, the lowercased hint items starting with it,
	 * ignoring case, with unused slots cleared. A non-letter clears slots 1 onward without
	 * touching the editor, which is why openEditor can call it with a space before the editor
	 * exists.
	 */
	private static void updateHints(char ch) {
		// Check
		if (hintMenu == null) {
			buildHintMenu();
		}

		// Update hint
		hintViews[0].setText("Hints");
		if ((ch >= 'a') && (ch <= 'z')) {
			ch = (char) (ch - 'a' + 'A');
		}
		if ((ch >= 'A') && (ch <= 'Z')) {
			// Build hint list
			int initial = -1;
			int n = 1;
			if (editor.getSelectionStart() >= 0) {
				// Matches fill slots in hintItems order until the slots run out, so with five
				// slots at most four words show; with a negative selection start the slots keep
				// their old text.
				for (int tmp = 0; (tmp < hintItemCount) && (n < hintViews.length); tmp++) {
					if ((hintItems[tmp] != null) && (hintItems[tmp].length() > 0)) {
						initial = hintItems[tmp].charAt(0);
						if ((initial >= 'a') && (initial <= 'z')) {
							initial = initial - 'a' + 'A';
						}
						if (initial == ch) {
							hintViews[n].setText(hintItems[tmp].toLowerCase());
							n++;
						}
					}
				}
				while (n < hintViews.length) {
					hintViews[n].setText("");
					n++;
				}
			}
		} else {
			// Reset all
			for (int tmp = 1; tmp < hintViews.length; tmp++) {
				hintViews[tmp].setText("");
			}
		}
	}
	/**
	 * Dispatcher for the string commands from PopupUi, dialog buttons and the confirm dialog; case
	 * is ignored except for the watch and mn_font prefixes, and nothing happens before init or for
	 * an empty command.
	 */
	private static void handleCommand(String command, String data) {
		// Check param
		if ((form != null) && (command != null) && (command.length() > 0)) {
			// Process normal command
			if (command.startsWith("watch")) {
				// Delegate to watch
				form.handleWatchCommand(command, data);
			} else if (command.equalsIgnoreCase("dlg_device_layout_ok")) {
				// Makes the device picked in showMcuList the default, persists it and reparses
				// with notification; later templates from defaultSource use it.
				deviceDialog.dismiss();
				defaultDevice = pendingDevice;
				savePreferences();
				parseLines(true);
			} else if (command.equalsIgnoreCase("editconfirmyes")||command.equalsIgnoreCase("editconfirmno")||command.equalsIgnoreCase("editconfirmcancel")) {
				// Get file name
				String newFileName = "";
				// The name is read before the confirm dialog is dismissed; fileNameInput only
				// exists in new-file mode. Cancel then leaves the editor open, No closes it
				// without writing, and Yes closes it and saves.
				if (newFileMode) {
					newFileName = fileNameInput.getText().toString();
				}

				// Dismiss
				confirmDialog.dismiss();

				// Process
				if (!command.equalsIgnoreCase("editconfirmcancel")) {
					// Get text
					String asmText = editor.getText().toString();
					// Dismiss
					editDialog.dismiss();

					// Process
					if (command.equalsIgnoreCase("editconfirmyes")) {
						// Write new file or old file
						if (newFileMode) {
							// Check length
							if ((newFileName == null) || (newFileName.length() <= 0)) {
								// File name is empty
								return;
							}
							// Write file
							if (!newFileName.endsWith(".asm")) {
								// A name without .asm gets it appended, e.g. blink becomes
								// blink.asm; the new file is always placed in projectDir.
								newFileName = newFileName + ".asm";
							}
							currentFile = projectDir + File.separator + newFileName;
							// The counter advances only for a saved new file so the next default
							// name differs; the preferences store it together with the new
							// currentFile.
							untitledIndex++;
							savePreferences();
						}
						// Write file
						sourceText = asmText.trim();
						// Trimming drops the blank lines openEditor appended; the text is reparsed
						// after the write whether or not it succeeded, so memory holds the edited
						// source either way.
						writeFile(currentFile, sourceText, true);
						parseLines(true);
					}
				}
			} else if (command.equalsIgnoreCase("mn_remove_ad")) {
				String msg="After purchasing this item, advertisement will be removed from your app permanently.\n\nIf you have already purchased this item, please click RESTORE\n\n";
				String items="[Purchase:mn_remove_ad2][Restore:mn_remove_ad3]";
				if (BillingManager.isDebugMode()){
					items = items + "[Consume:mn_remove_ad4]";
				}
				PopupUi.showMessage(0, "Remove ad", msg, items, form.getContextView());
			} else if (command.equalsIgnoreCase("mn_remove_ad2")) {
				BillingManager.buyItem(form);
			} else if (command.equalsIgnoreCase("mn_remove_ad3")) {
				BillingManager.checkOwnedItems(form);
			} else if (command.equalsIgnoreCase("mn_remove_ad4")) {
				BillingManager.consumeItem(form);
			} else if (command.equalsIgnoreCase("dlg_device_layout_cancel")) {
				deviceDialog.dismiss();
			} else if (command.equalsIgnoreCase("mn_save_as")) {
				saveAs();
			} else if (command.equalsIgnoreCase("mn_open_asm")) {
				openFile();
			} else if (command.equalsIgnoreCase("mn_new_asm")) {
				openEditor(true);
			} else if (command.equalsIgnoreCase("mn_edit_asm")) {
				openEditor(false);
			} else if (command.equalsIgnoreCase("mn_help")) {
				showHelp();
			} else if (command.equalsIgnoreCase("mn_line_wrap")) {
				// Switch line wrap
				lineWrap=(lineWrap==0)?1:0;
				// Notif editor to update text view
				form.updateTextSizes(false, true);
				savePreferences();
			} else if (command.startsWith("mn_font")) {
				// Set editor menu
				if (command.length() <= 7) {
					// With no index after mn_font, a menu lists the sizes, each item carrying
					// mn_font0 to mn_font3 as its command, with the current index passed in.
					String items="";
					for (int tmp=0; tmp<fontSizes.length; tmp++) {
						items = items + "[" + fontSizeNames[tmp] + ":mn_font" + String.valueOf(tmp) + "]";
					}
					PopupUi.showMenu(items, fontSizeIndex, form.getContextView());
				} else {
					// Set font size
					fontSizeIndex = TextParser.parseInt(command.substring(7));
					// The index is parsed from the text after mn_font, e.g. mn_font2 selects 16;
					// anything out of range falls back to 1.
					if ((fontSizeIndex < 0) || (fontSizeIndex >= fontSizes.length)) {
						fontSizeIndex = 1;
					}
					// Notif form to update display text size
					form.updateTextSizes(true, false);
					PopupUi.setMenuLevel(fontSizeIndex);
					// Save preference
					savePreferences();
				}
			} else if (command.equalsIgnoreCase("mn_current_layout")) {
				showDeviceDialog(false);
			} else if (command.equalsIgnoreCase("mn_mcu_list")) {
				showMcuList();
			} else if (command.equalsIgnoreCase("mn_export_list")) {
				exportListing();
			} else if (command.equalsIgnoreCase("mn_export_hex")) {
				exportHex();
			} else if (command.equalsIgnoreCase("btn_copy_file")) {
				String[] fields=new String[2];
				// data holds the save-as form's fields in brackets, and the first is treated as
				// the new file name.
				if (TextParser.splitQuoted(data, '[', ']', fields, fields.length)>0) {
					if ((fields[0]!=null)&&(fields[0].length()>0)) {
						// Build new path
						String newFilePath=currentFile;
						// The copy goes beside the current file, e.g. current /d/a.asm with name b
						// gives /d/b.asm; with no separator in currentFile it goes to projectDir.
						int separatorIndex=newFilePath.lastIndexOf(File.separator);
						if (separatorIndex<0) {
							newFilePath = projectDir + File.separator;
						} else {
							newFilePath = newFilePath.substring(0, separatorIndex+File.separator.length());
						}
						newFilePath = newFilePath + fields[0];
						// Save extension
						if (!fields[0].toLowerCase().endsWith(".asm")) {
							newFilePath=newFilePath+".asm";
						}
						// Write file
						writeFile(newFilePath, sourceText, true);
						// Get status
						if (lastError.length()>0) {
							// currentFile switches to the copy only after a successful write, so a
							// failed save-as leaves the open file unchanged.
							return;
						}
						currentFile = newFilePath;
						savePreferences();
						PopupUi.showMessage(0, "File saved", "File saved to \"" + currentFile + "\"", "[Back]", form.getContextView());
					} else {
						PopupUi.showMessage(0, "Error", "Invalid file name !!!", "[Back]", form.getContextView());
					}
				}
			}
		}
	}

	/**
	 * Opens a full-screen black editor dialog with a hint row above the text field. isNew starts
	 * from the template and the new-file save flow; otherwise it edits sourceText for currentFile.
	 * Closing goes through the Back key handler below and the confirm dialog's commands.
	 */
	public static void openEditor(boolean isNew) {
		// Check param
		if (form!=null) {
			// Clear hint data	
			hintMenu = null;
			// Dropping the menu makes the next updateHints rebuild it, so assembler symbols from
			// the latest build are included.
			hintItemCount = 0;

			// Reset new file variables
			newFileMode = isNew;
			if (isNew) {
				newFilePath = projectDir + File.separator + "noname-" + String.valueOf(untitledIndex) + ".asm";
			} else {
				newFilePath = currentFile;
			}

			// Init edit dialog
			if (form != null) {
				// Disabled so setText below does not fire hint updates; it is re-enabled only
				// after the dialog is shown.
				txtWatchEnabled=false;
				// Create linout
				LinearLayout lo = new LinearLayout(form);
				lo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				lo.setOrientation(LinearLayout.VERTICAL);
				lo.setBackgroundColor(Color.BLACK);

				// Add watch hints
				int textSize=getFontSize();
				boolean lineWrap=isLineWrap();
				// hintsRow must exist before updateHints runs, because buildHintMenu anchors its
				// popup on it.
				hintsRow = new LinearLayout(form);
				hintsRow.setOrientation(LinearLayout.HORIZONTAL);
				hintsRow.setBackgroundColor(Color.DKGRAY);
				hintsRow.setGravity(Gravity.CENTER);
				// Each slot is tagged sug.N with its index, which hintClickListener parses back,
				// and takes an equal share of the width.
				for (int tmp = 0; tmp < hintViews.length; tmp++) {
					// Create hint view
					hintViews[tmp] = createTextView(form, "", "sug." + String.valueOf(tmp), 100 / hintViews.length, Gravity.CENTER, Color.YELLOW, hintClickListener);
					hintViews[tmp].setMaxLines(1);
					hintViews[tmp].setPadding(5,5,5,5);
					// Add hint
					hintsRow.addView(hintViews[tmp]);
				}
				// Reset hint views
				updateHints(' ');
				lo.addView(hintsRow);

				// Create editor
				editor = new EditText(form);
				editor.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if ((txtWatchEnabled)&&(s!=null)) {
							// Check changed position
							int pos=start+count-1;
							// The last inserted character sits at start + count - 1: typing m at
							// offset 10 gives 10 + 1 - 1 = 10. A deletion has count 0 and points
							// at the character before it; positions outside the text reset the
							// hints.
							if ((pos>=0)&&(pos<s.length())) {
								updateHints(s.charAt(pos));
							} else {
								updateHints(' ');
							}
						}
					}
				});
				editor.setBackgroundColor(Color.BLACK);
				if (isNew) {
					// Blank lines give room below the source; both the change check and the save
					// trim them off.
					editor.setText(defaultSource() + "\n\n\n\n\n\n\n\n\n\n\n");
				} else {
					editor.setText(sourceText + "\n\n\n\n\n\n\n\n\n\n\n");
				}
				editor.setTextColor(Color.WHITE);
				editor.setGravity(Gravity.LEFT);
				editor.setSingleLine(false);
				editor.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editor.setMaxLines(500);
				editor.setTextSize(textSize);
				editor.setHorizontallyScrolling(lineWrap);
				editor.setHorizontalScrollBarEnabled(lineWrap);
				editor.setVerticalScrollBarEnabled(true);
				editor.setMovementMethod(ScrollingMovementMethod.getInstance());
				editor.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				editor.setPadding(10, 10, 10, 0);
				lo.addView(editor,  LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lo.setPadding(0, 0, 0, 0);

				// Create alert dialog
				editDialog = new AlertDialog.Builder(form, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setView(lo).create();
				editDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
				// Back with no change lets the dialog close normally; otherwise the key is
				// consumed and the confirm dialog decides.
				editDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {       
					@Override
			        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			        	// Process escape key only
			            if ((keyCode == KeyEvent.KEYCODE_BACK)&&(event.getAction() == KeyEvent.ACTION_DOWN)) {
			            	// If the new file has existed, ask user to save
			            	// Else compare with existed text file
			            	if (!newFileMode) {
			            		// Compare 
			            		String newText=editor.getText().toString().trim();
			                	// Both sides are trimmed, so only edits beyond leading or trailing
			                	// whitespace count as a change; a new file always prompts.
			                	if (sourceText.trim().compareTo(newText)==0) {
			                		// No change, just allow normal back operation
			                		return false;
			                	}
			            	} 
			            	// This is a new file (with any length), or content has changed
			            	// Ask user to save and then allow normal back operation
			            	showConfirmDialog();
			            	return true;
			            }
			            // Propge event
			            return false;
			        }
			    }); 
				editDialog.show();
				txtWatchEnabled=true;
			}
		}
	}
	public static String getFontSizeName() {
		return fontSizeNames[fontSizeIndex];
	}
	public static boolean isLineWrap() {
		return (lineWrap==0)?false:true;
	}
	/**
	 * Adds a word to the hint popup and, up to 200 entries, to hintItems; nothing happens until
	 * buildHintMenu has created the menu. With checkIfExisted a word already present, ignoring
	 * case, is skipped. Past 200 items the menu still grows but updateHints no longer sees them.
	 */
	private static void addHintItem(String text, boolean checkIfExisted) {
		// Add to menu
		if (hintMenu != null) {
			// Check if existed
			if (checkIfExisted) {
				int n = 0;
				for (; n < hintItemCount; n++) {
					if (hintItems[n].equalsIgnoreCase(text)) {
						break;
					}
				}
				if (n < hintItemCount) {
					// Bypass this item
					return;
				}
			}

			// Add to menu
			hintMenu.getMenu().add(text);

			// Add to array
			if (hintItemCount < hintItems.length) {
				hintItems[hintItemCount] = text;
				hintItemCount++;
			}
		}
	}
	/**
	 * Shows help.html from the app's assets in a WebView inside a plain dialog.
	 */
	public static void showHelp() {
		if (form!=null) {
			WebView webview=new WebView(form);
			Dialog dialog = new AlertDialog.Builder(form).setView(webview).create(); 
	        webview.loadUrl("file:///android_asset/help.html");
	        dialog.show();
		}
	}
	/**
	 * Splits sourceText at each newline into trimmed lines, stopping at 2000. The loop runs one
	 * step past the end so a last line without newline is kept: a\nb gives a and b, while a\n
	 * gives a and an empty line that the trailing trim removes. Empty text ends with lineCount 0.
	 */
	private static void parseLines(boolean notif) {
		// Break down to lines
		lineCount = 0;
		for (int tmp = 0, pos = 0; (tmp <= sourceText.length()) && (lineCount < 2000); tmp++) {
			if ((tmp >= sourceText.length()) || (sourceText.charAt(tmp) == '\n')) {
				sourceLines[lineCount] = sourceText.substring(pos, tmp).trim();
				lineCount++;
				pos = tmp + 1;
			}
		}
		while ((lineCount > 0) && (sourceLines[lineCount - 1].length() <= 0)) {
			lineCount--;
		}
		if (notif){
			form.updateTitle();
		}
	}
	
	/**
	 * Lists every known device in a popup with the current default checked; choosing one shows its
	 * layout with the option to make it default.
	 */
	public static void showMcuList() {
		if (form!=null) {
			// Create popup menu
			PopupMenu popup = new PopupMenu(new ContextThemeWrapper(form, R.style.popup_menu_style), form.getContextView());
			// Build list
			for (int tmp = 0; tmp < PicDeviceTable.deviceNames.length; tmp++) {
				MenuItem item = popup.getMenu().add(PicDeviceTable.deviceNames[tmp]);
				if ((defaultDevice!=null)&&(defaultDevice.equalsIgnoreCase(PicDeviceTable.deviceNames[tmp]))){
					item.setCheckable(true);
					item.setChecked(true);
				}
			}
			// Build listener
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The picked device is selected only while showDeviceDialog builds its bitmap
					// and text, then the previous selection is restored, so browsing leaves the
					// active device as it was.
					pendingDevice=item.toString();
					String last = PicDeviceTable.selectedDevice;
					PicDeviceTable.selectDevice(pendingDevice, true);
					showDeviceDialog(true);
					PicDeviceTable.selectDevice(last, true);
					return false;
				}
			});
			// Show popup
			popup.show();
		}
	}
	/**
	 * Only resets the count; old names stay in the arrays until later addHint calls overwrite
	 * them.
	 */
	public static void clearHints(){
		hintCount = 0;
	}
	/**
	 * Opens a file chooser in projectDir. A file ending in .asm, any case, becomes current, is
	 * persisted, loaded verbosely and reparsed with notification; any other file only produces a
	 * message.
	 */
	public static void openFile() {
		if (form != null) {
			// Create dialog
			File f = new File(projectDir, "");
			FileChooserDialog dialog = new FileChooserDialog(form, f);
			dialog.addFileSelectListener(new FileChooserDialog.FileSelectListener() {
				@Override
				public void onFileSelected(File file) {
					// Process file selection
					String name = file.toString();
					if ((name != null) && (name.length() > 0) && (name.toLowerCase().endsWith(".asm"))) {
						currentFile = name;
						savePreferences();
						sourceText = readFile(currentFile, true);
						parseLines(true);
					} else {
						PopupUi.showMessage(0, "Invalid file", "Invalid file: " + name, "[Back]", form.getContextView());
					}
				}
			});
			dialog.show();
		}
	}
	/**
	 * Proposes the current base name plus 2.asm, e.g. test.asm suggests test2.asm; Save sends
	 * btn_copy_file with the entered name to handleCommand. Needs init to have run.
	 */
	public static void saveAs() {
		// Get current name
		String name=baseName(currentFile,true)+"2.asm";
		PopupUi.showForm(0, "Enter new file name", "[:" + name + "]", "[Save:btn_copy_file][Cancel]", form.getContextView());
	}
	/**
	 * Writes a listing next to the source: row 0 is a comment with the assembler status, then each
	 * source line prefixed by its 4-digit hex address and code where set, a blank row, a header
	 * and one row per label. Rows total lineCount + labelCount + 3, so labelCount must match the
	 * symbols PicAssembler can name.
	 */
	public static void exportListing() {
		// Check param
		if (form != null) {
			// Build listing text
			String listing = "";
			for (int tmp = 0; tmp < (lineCount + labelCount + 3); tmp++) {
				// Row tmp shows source line tmp - 1. A line with an address prints it, a line with
				// a code prints that too, a line with neither gets 4 spaces, and rows past the
				// source get 4 spaces of indent.
				if (tmp < (lineCount + 1)) {
					if ((tmp > 0) && (PicAssembler.lineAddresses[tmp - 1] >= 0)) {
						listing = listing + NumberCodec.toHexString(PicAssembler.lineAddresses[tmp - 1], 4) + "    ";
					}
					if ((tmp > 0) && (PicAssembler.lineCodes[tmp - 1] >= 0)) {
						listing = listing + NumberCodec.toHexString(PicAssembler.lineCodes[tmp - 1], 4) + "    ";
					} else if ((tmp <= 0) || (PicAssembler.lineAddresses[tmp - 1] < 0)) {
						listing = listing + "    ";
					}
				} else {
					listing = listing + "    ";
				}
				if (tmp <= lineCount) {
					if (tmp == 0) {
						listing = listing + ";" + PicAssembler.statusMessage;
					} else {
						listing = listing + sourceLines[tmp - 1];
					}
				} else if (tmp == (lineCount + 1)) {
					// Empty line
				} else if (tmp == (lineCount + 2)) {
					listing = listing + "Label        Address/Value";
				} else if (tmp > (lineCount + 1)) {
					// Symbol rows start at lineCount + 3, so symbol index 0 lands there.
					listing = listing + PicAssembler.getSymbolName(tmp - lineCount - 3) + "    ";
					listing = listing + PicAssembler.getSymbolValue(tmp - lineCount - 3);
				}
				listing = listing + "\n";
			}
			// Build file name
			String listFile = currentFile;
			// Only .asm, .s and .S are replaced, e.g. /d/test.asm becomes /d/test.lst; any other
			// name gets .lst appended.
			if (listFile.endsWith(".asm")) {
				listFile = listFile.substring(0, listFile.lastIndexOf(".asm")) + ".lst";
			} else if (listFile.endsWith(".s")) {
				listFile = listFile.substring(0, listFile.lastIndexOf(".s")) + ".lst";
			} else if (listFile.endsWith(".S")) {
				listFile = listFile.substring(0, listFile.lastIndexOf(".S")) + ".lst";
			} else {
				listFile = listFile + ".lst";
			}
			// Write file
			writeFile(listFile, listing, true);
			if (lastError.length() > 0) {
				return;
			}
			PopupUi.showMessage(0, "Successful", "List file saved to \"" + listFile + "\"", "[OK]", form.getContextView());
		}
	}

	/**
	 * Writes Intel HEX next to the source: an extended linear address record of zero first, one
	 * data record per run of up to 8 consecutive instruction words, and the end-of-file record
	 * last. Word addresses are doubled into byte addresses, and each word is written low byte
	 * first.
	 */
	public static void exportHex() {
		// Check param
		if (form != null) {
			// Add first line
			String hexFile = ":020000040000FA\n";
			// Build other line
			for (int tmp = 0; tmp < lineCount; tmp++) {
				// Only lines with both an address and a code start or extend a record; other lines
				// are passed over without ending the run.
				if ((PicAssembler.lineAddresses[tmp] >= 0) && (PicAssembler.lineCodes[tmp] >= 0)) {
					int startAddress = PicAssembler.lineAddresses[tmp];
					int code[] = new int[16];
					int dataLen = 1;
					code[0] = PicAssembler.lineCodes[tmp];
					int tmp2 = tmp + 1;
					for (; tmp2 < lineCount; tmp2++) {
						if ((PicAssembler.lineAddresses[tmp2] >= 0) && (PicAssembler.lineCodes[tmp2] >= 0)) {
							// A coded line continues the run only at the next word address;
							// otherwise tmp is set so the outer loop resumes at that line.
							if (PicAssembler.lineAddresses[tmp2] == (startAddress + dataLen)) {
								code[dataLen] = PicAssembler.lineCodes[tmp2];
								dataLen++;
								// A record holds at most 8 words, 16 data bytes; the outer loop
								// then continues after the last word used.
								if (dataLen >= 8) {
									tmp = tmp2;
									break;
								}
							} else {
								tmp = tmp2 - 1;
								break;
							}
						}
					}
					// All remaining lines were consumed
					if (tmp2 >= lineCount) {
						// Running off the end sets tmp to lineCount so the outer loop stops once
						// this record is written.
						tmp = tmp2;
					}
					// Write data
					String line = NumberCodec.toHexString(dataLen * 2, 2) + NumberCodec.toHexString((startAddress * 2), 4) + "00";
					// Example: word 0x2805 at address 0 gives 02, 0000, 00, then 05 and 28, i.e.
					// 020000000528.
					for (tmp2 = 0; tmp2 < dataLen; tmp2++) {
						line = line + NumberCodec.toHexString(code[tmp2] & 0xff, 2);
						line = line + NumberCodec.toHexString((code[tmp2] >> 8) & 0xff, 2);
					}
					// The checksum covers length, address, type and data bytes: 02 + 00 + 00 + 00
					// + 05 + 28 = 47, and 256 - 47 = 209, written D1.
					hexFile = hexFile + ":" + line + NumberCodec.toHexString(checksum(line), 2) + "\n";
				}
			}
			hexFile = hexFile + ":00000001FF\n";
			// Build file name
			String targetFile = currentFile;
			if (targetFile.endsWith(".asm")) {
				targetFile = targetFile.substring(0, targetFile.lastIndexOf(".asm")) + ".hex";
			} else if (targetFile.endsWith(".s")) {
				targetFile = targetFile.substring(0, targetFile.lastIndexOf(".s")) + ".hex";
			} else if (targetFile.endsWith(".S")) {
				targetFile = targetFile.substring(0, targetFile.lastIndexOf(".S")) + ".hex";
			} else {
				targetFile = targetFile + ".hex";
			}
			// Write file
			writeFile(targetFile, hexFile, true);
			if (lastError.length() > 0) {
				return;
			}
			PopupUi.showMessage(0, "Successful", "Hex file saved to \"" + targetFile + "\"", "[OK]", form.getContextView());
		}
	}
	/**
	 * Sums each pair of hex digits as one byte and returns the two's complement of the low 8 bits.
	 * For 0200000028FF the bytes total 2 + 40 + 255 = 297, 297 % 256 = 41 and 256 - 41 = 215 (D7).
	 * A trailing odd digit is ignored.
	 */
	private static int checksum(String data) {
		int result = 0;
		for (int tmp = 0; tmp < (data.length() - 1); tmp += 2) {
			// High nibble (non-hex characters count as zero)
			int value = data.charAt(tmp);
			if ((value >= '0') && (value <= '9')) {
				result += (value - '0') * 16;
			} else if ((value >= 'A') && (value <= 'F')) {
				result += (value - 'A' + 10) * 16;
			} else if ((value >= 'a') && (value <= 'f')) {
				result += (value - 'a' + 10) * 16;
			}
			// Low nibble
			value = data.charAt(tmp + 1);
			if ((value >= '0') && (value <= '9')) {
				result += value - '0';
			} else if ((value >= 'A') && (value <= 'F')) {
				result += value - 'A' + 10;
			} else if ((value >= 'a') && (value <= 'f')) {
				result += value - 'a' + 10;
			}
		}
		// When the sum is a multiple of 256 this gives 256, which the mask turns into 0.
		result = 256 - (result % 256);
		return (result & 0xff);
	}
	/**
	 * Reads the five settings from the private pref store, then resets the font index to 1 and
	 * lineWrap to 0 when out of range. Uses form, so only after init stores it.
	 */
	private static void loadPreferences() {
		// Get default device
		defaultDevice = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).getString("default_device", "PIC16F84");
		currentFile = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).getString("last_asm", "");
		untitledIndex = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).getInt("noname_next", 1);
		fontSizeIndex = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).getInt("font_size", 1);
		lineWrap = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).getInt("line_wrap", 0);
		// Check
		if ((fontSizeIndex < 0) || (fontSizeIndex >= fontSizes.length)) {
			fontSizeIndex = 1;
		}
		if ((lineWrap < 0) || (lineWrap > 1)) {
			lineWrap = 0;
		}
	}
	/**
	 * Writes all five settings together with a synchronous commit; callers save after any one of
	 * them changes.
	 */
	private static void savePreferences() {
		// Save settings
		SharedPreferences.Editor editor = form.getSharedPreferences("pref", BaseForm.MODE_PRIVATE).edit();
		editor.putString("default_device", defaultDevice);
		editor.putString("last_asm", currentFile);
		editor.putInt("noname_next", untitledIndex);
		editor.putInt("font_size", fontSizeIndex);
		editor.putInt("line_wrap", lineWrap);
		editor.commit();
	}
	/**
	 * Template for new files: the include name is the default device lowercased with pic replaced
	 * by p, so PIC16F84 gives p16f84.inc, followed by org 0 and a loop jumping to main.
	 */
	private static String defaultSource() {
		return "include \"" + defaultDevice.toLowerCase().replace("pic", "p") + ".inc\"\n\n" + "org 0\n" + "    goto main\n\n" + "main:\n" + "    goto main\n\n";
	}
	/**
	 * Dialog buttons carry their command as the view tag, which goes to handleCommand with empty
	 * data.
	 */
	private static View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleCommand((String) v.getTag(), "");
		}
	};
	/**
	 * Inserts the chosen hint at the cursor without replacing anything: New line inserts a
	 * newline, ; is followed by a newline, and any other word by a space.
	 */
	private static PopupMenu.OnMenuItemClickListener hintMenuListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Get selection
			String selection = item.toString();
			if ((selection != null) && (selection.length() > 0)) {
				// Get current index
				int cursor = editor.getSelectionStart();
				if (cursor >= 0) {
					String text = selection;
					if (selection.equalsIgnoreCase("new line")){
						text="\n";
					} else if (selection.equalsIgnoreCase(";")){
						text=text+"\n";
					} else {
						text=text+" ";
					}
					editor.getText().insert(cursor, text);
				}
			}
			return false;
		}
	};
	/**
	 * Creates the hint popup on hintsRow and fills it in this order: equ, F, New line, device
	 * mnemonics, SFR names, assembler symbols, digits 0 to 9, processor, ; and ,. updateHints
	 * shows matches in the same order, so for a given letter mnemonics come before SFR names.
	 */
	private static void buildHintMenu() {
		// Prepare list
		hintMenu = new PopupMenu(new ContextThemeWrapper(form, R.style.popup_menu_style), hintsRow);
		hintMenu.setOnMenuItemClickListener(hintMenuListener);

		// Add hint items
		addHintItem("equ", false);
		addHintItem("F", false);
		addHintItem("New line", false);
		// Only mnemonics are checked for duplicates; SFR names and symbols may repeat earlier
		// words.
		for (int tmp = 0; tmp < PicDeviceTable.instructionCount; tmp++) {
			addHintItem(PicDeviceTable.mnemonics[tmp].toLowerCase(), true);
		}

		for (int tmp = 0; tmp < PicDeviceTable.sfrCount; tmp++) {
			addHintItem(PicDeviceTable.recordNames[tmp].toLowerCase(), false);
		}

		for (int tmp = 0; tmp < PicAssembler.getSymbolCount(); tmp++) {
			addHintItem(PicAssembler.getSymbolName(tmp), false);
		}

		for (int tmp = 0; tmp < 10; tmp++) {
			addHintItem(String.valueOf(tmp), false);
		}
		addHintItem("processor", false);
		addHintItem(";", false);
		addHintItem(",", false);
	}
	/**
	 * Handles taps on hint slots. Tags read sug.N, so the text after the fourth character is the
	 * slot index. The Hints slot opens the full popup; any other slot replaces the character just
	 * before the cursor, normally the letter that produced the hints, with its word.
	 */
	private static View.OnClickListener hintClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Get tag
			String tag = (String) view.getTag();
			// Check if this is a smart box
			if ((tag == null)||(tag.length()<5)) return;
			// Convert to value
			int pos=TextParser.parseInt(tag.substring(4));
			if ((pos<0)||(pos>=hintViews.length)) return;
			// Get text
			String text = hintViews[pos].getText().toString();

			// Check                         
			if (text.equalsIgnoreCase("hints")) {
				// Show popup menu, create if necessary
				if (hintMenu == null) {
					buildHintMenu();
				}
				hintMenu.show();
			} else {
				// Get cursor position
				int cursor = editor.getSelectionStart();
				// Nothing happens with the cursor at the start; New line inserts CR LF, ; gets CR
				// LF after it, and other words get a trailing space.
				if (cursor > 0) {
					String newText=text;
					if (text.equalsIgnoreCase("new line")){
						newText="\r\n";
					} else if (text.equalsIgnoreCase(";")){
						newText=newText+"\r\n";
					} else {
						newText=newText+" ";
					}
					editor.getText().replace(cursor - 1, cursor, newText);
				}
			}
		}
	};
	/**
	 * Builds the save prompt shown when leaving a changed or new file: a name field prefilled with
	 * noname-N.asm in new-file mode, otherwise a modified-file message, then three buttons whose
	 * tags reach handleCommand through buttonListener.
	 */
	private static void showConfirmDialog() {
		int uiWidth = AsmEditor.screenWidth * 9 / 10;
		LinearLayout layout = new LinearLayout(form);
		layout.setBackgroundColor(Color.LTGRAY);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Warning
    	TextView title=createTextView(form, (newFileMode)?"Enter new file name":"Save file?", "", 0, Gravity.LEFT, Color.BLACK, null);
		title.setBackgroundResource(android.R.drawable.btn_default_small);
		layout.addView(title, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Context
		if (newFileMode) {
			fileNameInput = new EditText(form);
			fileNameInput.setText("noname-" + String.valueOf(untitledIndex) + ".asm");
			layout.addView(fileNameInput, uiWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		} else {
	    	TextView message=createTextView(form, "\nFile has been modified.\n\nDo you want to save?\n\n", "", 0, Gravity.CENTER, Color.BLACK, null);
	    	message.setBackgroundColor(Color.LTGRAY);
			layout.addView(message, uiWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		// Buttons
		LinearLayout buttonRow = new LinearLayout(form);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);
		String[] itemTexts={ ((newFileMode)?"Save":"Yes"), ((newFileMode)?"Don't save":"No"), "Cancel" };
		String[] itemTags={ "editconfirmyes", "editconfirmno", "editconfirmcancel" };
		for (int tmp=0; tmp<itemTexts.length; tmp++) {
			TextView tv = createTextView(form, itemTexts[tmp], itemTags[tmp], 0, Gravity.CENTER, Color.BLACK, buttonListener);
			tv.setWidth(uiWidth / 3);
			tv.setBackgroundResource(android.R.drawable.btn_default_small);
			buttonRow.addView(tv);
		}
		layout.addView(buttonRow, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Create dialog
		confirmDialog = new AlertDialog.Builder(form).setView(layout).create();
		confirmDialog.show();
	}
	/**
	 * Unpacks samples.txt from the assets into the PicSimulator folder, only when that folder does
	 * not exist yet, so samples are written once and later edits to them are kept. Returns false
	 * before init or when storage is not mounted, true otherwise.
	 */
	private static boolean extractSamples(){
		// Create result
		boolean result=false;

		// Check param
		if (form==null) return result;
		// Check if external memory is ready
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return result;
		}
		// Get path
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"PicSimulator");
		// An existing folder ends extraction at once; mkdirs runs only for a new folder.
		if (path.exists()) {
			return true;
		} else {
			path.mkdirs();
		}
		// Read asset file
		int size=0;
		byte[] data=null;
		try {
			//get a handle to the asset's stream
		    InputStream stream= form.getAssets().open("samples.txt");        
			data=new byte[stream.available()+100];
			size=stream.read(data);
			stream.close();			
		} catch (Exception ex) {
		}
		// Extract
		for (int tmp=0; tmp<size; tmp++) {
			// The asset is a series of entries: a line starting with ## holding the file name,
			// then the content up to the next ## or the end. Names are lowercased and trimmed, and
			// an entry with an empty name is skipped.
			if ((data[tmp]=='#')&&(data[tmp+1]=='#')) {
				// Get file name
				String name="";
				for (tmp+=2; (tmp<size)&&(data[tmp]!='\n'); tmp++) {
					name=name+(char)data[tmp];
				}
				tmp++;
				// Process
				name=name.toLowerCase().trim();
				if (name.length()>0) {
					// Find end
					int end=tmp;
					// end stops on the next ## pair, so that marker is not written into the file.
					while ((end<size)&&((data[end]!='#')||(data[end+1]!='#'))) {
						end++;
					}
					// Save file
					try {
						File file=new File(path, name);
						FileOutputStream fs = new FileOutputStream(file);
						try {
							fs.write(data, tmp, end-tmp);
						} finally {
							fs.close();
						}
					} catch (Exception ex) {
						String tmp2 = ex.getMessage();
					}
					// Setting tmp to end - 1 makes the loop's increment land on the next ##
					// marker.
					tmp=end - 1;
				}
			}
		}
		// Return result
		return true;
	}
}
