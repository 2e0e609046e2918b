/*
 * Builds popup windows on top of an Android activity (menus, message boxes, input forms and list
 * rows filled in by a host callback) and sends taps on them back to that host. init must run
 * first: it stores the activity and callback, reads the display metrics and creates the
 * PopupWindow objects that showMenu, showMessage and showForm later fill with freshly built views.
 * Every clickable view carries a String tag: "mnu.", "msg." or "inp." plus a value for popup
 * buttons, or "group,item" for list rows. onClickListener reads that tag, dismisses the matching
 * popup and calls Callback.onSubmit or onItemClick. All state is static and shared, including the
 * inputItems and inputValues parse buffers that each show method overwrites.
 */
package wali.picsimulator;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class PopupUi {

    /**
     * Host activity stored by init; it is the context for every view built here, and its
     * getCurrentFocus is the fallback anchor when a show method gets a null anchor.
     */
    private static Activity activity = null;
    /**
     * Popup windows created once in init and reused; each show call only replaces the content view
     * and size, so showing a new menu or form replaces the previous one's content.
     */
    private static PopupWindow popMenu = null;
    private static PopupWindow popMessage = null;
    private static PopupWindow popForm = null;
    private static PopupWindow popAction = null;
    /**
     * Group number that groupAdapter asks the callback about; itemAdapter ignores it and always
     * uses group 0.
     */
    private static int listIndex = 0;
    private static LinearLayout layoutGroup = null;
    private static LinearLayout layoutSingle = null;
    /**
     * Root of the most recently built form; onClickListener searches it for EditText ids starting
     * at 200 when an "inp." button is tapped, so the values collected are those of the form built
     * last.
     */
    private static LinearLayout layoutForm = null;
    /**
     * Set only by init; the show methods return early and the view factories return null while it
     * is false.
     */
    private static boolean initialized = false;
    private static int apiLevel = 1;
    /**
     * Display density clamped by init to the range 1..3; showForm multiplies it by 30 to cap the
     * form's side padding, e.g. density 2 caps it at 60 px.
     */
    private static float scale = 0;
    /**
     * Screen size in pixels, read only in init; menu, form, message and row widths are all
     * computed as fractions of these two values.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Font loaded from assets in init, or null if loading threw; bindView switches typefaces only
     * when this is non-null.
     */
    private static Typeface defaultTypeface = null;
    /**
     * Size multiplier for bold row text, e.g. text level 1 gives (int)(1.2 * 14) = 16.
     */
    private static float boldSizeRate = 1.2f;

    // settings
    private static int textLevel = 0;
    /**
     * Text sizes and paddings indexed by textLevel; setMenuLevel keeps that index inside these
     * four-entry arrays, and both arrays must keep the same length.
     */
    private static int[] textSize = {12, 14, 16, 18};
    private static int[] textPadding = {2, 4, 6, 8};
    /**
     * Scratch buffers of 200 entries filled by TextParser; showMenu, showMessage and showForm all
     * overwrite them, so their contents are only meaningful within a single call.
     */
    private static String[] inputItems = new String[200];
    private static String[] inputValues = new String[200];
    /**
     * Public colors: colorBorder paints the one-pixel separators in menus and forms, colorSelected
     * and colorSelectedText mark the current menu entry. showForm and showMessage declare a local
     * colorText that hides the field of the same name.
     */
    public static int colorBorder = Color.LTGRAY;
    public static int colorText = Color.DKGRAY;
    public static int colorSelected = Color.rgb(128, 128, 64);
    public static int colorSelectedText = Color.WHITE;
    private static int colorDetail = Color.GRAY;

    /**
     * Shared short-click listener attached to every clickable view built here; it forwards to
     * onClickListener with longClick false.
     */
    private static View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupUi.onClickListener(false, v);
        }
    };

    /**
     * Returns true so the long press counts as handled.
     */
    private static View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            PopupUi.onClickListener(true, v);
            return true;
        }
    };

    /**
     * One CellData reused for every row; bindView resets it before each loadItem call, so values
     * set for one row do not carry over to the next.
     */
    private static CellData dat = new CellData();

    /**
     * Host callback set by init; both adapters report zero items while it is null.
     */
    private static Callback callback = null;

    /**
     * Adapter for the rows of group listIndex. getItem returns null because row content comes only
     * through callback.loadItem into CellData, and getView passes convertView to bindView so rows
     * are recycled.
     */
    private static BaseAdapter groupAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return callback != null ? callback.getItemCount(listIndex) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(listIndex, position, convertView);
        }
    };

    /**
     * Same as groupAdapter but fixed to group 0.
     */
    private static BaseAdapter itemAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return callback != null ? callback.getItemCount(0) : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bindView(0, position, convertView);
        }
    };

    //
    // create text field
    //
    private static EditText createEditText(int id, int type, int width, int gravity, int textcolor, int textsize, int paddingleft, int paddingtop, int paddingright, int paddingbottom) {
        // Returns null until init has run. The width argument is encoded: 1..100 is a percentage
        // of screen width (50 on a 1080 px screen gives 540), above 100 it is pixels plus 100 (700
        // gives 600 px), and anything else passes the WRAP_CONTENT constant.
        EditText et = null;
        if (initialized) {
            et = new EditText(activity);
            // A text size of zero or less keeps the EditText's default size.
            if (textsize > 0) {
                et.setTextSize(textsize);
            }
            et.setId(id);
            // TYPE_NULL falls back to plain text input, and suggestions are turned off for every
            // type.
            et.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (type == InputType.TYPE_NULL ? InputType.TYPE_CLASS_TEXT : type));
            et.setText("");
            et.setHint("Tap here");
            et.setSingleLine();
            et.setBackgroundResource(android.R.drawable.editbox_background_normal);
            et.setTextColor(textcolor);
            et.setGravity(gravity);
            if (width > 0 && width <= 100) et.setWidth(screenWidth * width / 100);
                else if (width > 100) et.setWidth(width - 100);
                else et.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            et.setPadding(paddingleft, paddingtop, paddingright, paddingbottom);
        }
        return et;
    }

    //
    // create text view
    //
    private static TextView createTextView(int id, String text, int width, int gravity, int textcolor, int textsize, int paddingleft, int paddingtop, int paddingright, int paddingbottom) {
        // Uses the same width encoding as createEditText, except that a width of zero or less
        // leaves the width alone; the text size is always applied.
        TextView tv = null;
        if (initialized) {
            tv = new TextView(activity);
            tv.setTextSize(textsize);
            tv.setId(id);
            tv.setText(text);
            tv.setTextColor(textcolor);
            tv.setGravity(gravity);
            if (width > 0 && width <= 100) tv.setWidth(screenWidth * width / 100);
                else if (width > 100) tv.setWidth(width - 100);
            tv.setPadding(paddingleft, paddingtop, paddingright, paddingbottom);
        }
        return tv;
    }
    
    //
    // show form
    //
    public static void showForm(int options, String title, String items, String buttons, View anchor) {
        // if not ready or no input item
        if (!initialized || items == null || items.length() <= 0) return;
        // init form layout
        layoutForm = new LinearLayout(activity);
        layoutForm.setOrientation(LinearLayout.VERTICAL);
        // Options bit 0x1 selects the dark theme (black background, light text, dark field frames)
        // and bit 0x2 makes the form fill the screen.
        boolean isTheme = (options & 0x1) != 0;
        boolean isFull = (options & 0x2) != 0;
        // if dark theme
        if (isTheme) layoutForm.setBackgroundColor(Color.BLACK);
        // init variables
        int padding = 0;
        int colorText = isTheme ? Color.LTGRAY : Color.DKGRAY;
        int fieldBackground = isTheme ? android.R.drawable.alert_dark_frame : android.R.drawable.editbox_background_normal;
        int buttonBackground = isTheme ? android.R.drawable.list_selector_background : android.R.drawable.btn_default_small;
        // Non-full forms take 5/6 of the width and 4/5 of the height, e.g. 900 x 1536 on a 1080 x
        // 1920 screen.
        int formWidth = isFull ? screenWidth : screenWidth * 5 / 6;
        int formHeight = isFull ? screenHeight : screenHeight * 4 / 5;
        // Title and button heights are measured as views are added, so the scroll view holding the
        // fields can be given whatever height is left.
        int actualTitleHeight = 0;
        int actualButtonHeight = 0;
        int actualContentHeight = 0;
        // if use title
        if (title != null && title.length() > 0) {
            // measure(0, 0) uses UNSPECIFIED specs, so the measured height is the title's natural
            // single-pass height.
            TextView tvTitle = createTextView(101, title, 0, Gravity.CENTER, Color.WHITE, 14, 10, 10, 10, 10);
            tvTitle.setClickable(false);
            tvTitle.setBackgroundColor(Color.DKGRAY);
            layoutForm.addView(tvTitle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvTitle.measure(0, 0);
            actualTitleHeight = tvTitle.getMeasuredHeight();
        }
        // parse input items
        int inputCount = TextParser.splitQuoted(items, '[', ']', inputItems, inputItems.length);
        // At least one field is always built, and at most 200, which matches the buffer size and
        // the 200 ids (from 200 upward) that onClickListener scans.
        if (inputCount <= 0) inputCount = 1;
        if (inputCount > 200) inputCount = 200;
        // input form
        padding = screenWidth / 10; if (padding >= (30 * scale)) padding = (int)(30 * scale);
        // Side padding is a tenth of the screen width, capped at 30 * scale; e.g. 1080 px at scale
        // 3 gives 108, capped to 90.
        LinearLayout inputForm = new LinearLayout(activity);
        inputForm.setOrientation(LinearLayout.VERTICAL);
        inputForm.setPadding(padding, 10, padding, 20);
        // add input fields
        for (int i = 0; i < inputCount; i++) {
            // parse
            int c = TextParser.split(inputItems[i], ':', inputValues, 4);
            // set default
            for (int x = c; x < 4; x++) inputValues[x] = "";
            // get type
            int inputType = inputValues[3].equalsIgnoreCase("num") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
            // add label and field
            TextView tv = createTextView(100 + i, inputValues[0], 100 + formWidth - padding * 2, Gravity.BOTTOM | Gravity.LEFT, colorText, 14, 5, 10, 5, 5);
            // Each item reads "label:default:hint:type"; missing parts are blanked first, and a
            // type of "num" (any case) gives a numeric keyboard. The width 100 + formWidth - 2 *
            // padding uses the pixel branch of the width encoding, and the id 200 + i is what the
            // submit handler looks up.
            EditText et =  createEditText(200 + i, inputType, 100 + formWidth - padding * 2, Gravity.CENTER, colorText, 14, 5, 7, 5, 7);
            et.setBackgroundResource(fieldBackground);
            // An empty default leaves the text empty so the hint shows.
            if (inputValues[1].length() > 0) et.setText(inputValues[1]);
            et.setHint(inputValues[2]);
            // add to layout
            inputForm.addView(tv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            inputForm.addView(et, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // add scroll for input items
        ScrollView scrollView = new ScrollView(activity);
        // Keeps the scrollbar visible so users can tell that more fields lie below.
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(inputForm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The scroll view sits between the title and the buttons; its height is fixed only after
        // all parts are measured.
        layoutForm.addView(scrollView);
        // if button exists
        if (buttons != null && buttons.length() > 0) {
            LinearLayout buttonform = new LinearLayout(activity);
            buttonform.setOrientation(LinearLayout.HORIZONTAL);
            buttonform.setGravity(Gravity.CENTER);
            // parse buttons
            int buttonCount = TextParser.splitQuoted(buttons, '[', ']', inputItems, inputItems.length);
            // The field definitions have already been consumed, so inputItems is reused for the
            // button list. The buttons share 4/5 of the form width, e.g. 900 px and 3 buttons
            // gives 240 px each.
            if (buttonCount <= 0) buttonCount = 1;
            int buttonWidth = formWidth * 4 / (buttonCount * 5);
            // add buttons
            for (int i = 0; i < buttonCount; i++) {
                // label and value are separated by the first colon
                int sep = inputItems[i].indexOf(':');
                // "OK:1" gives label OK and value "1"; "Cancel" gives value "". The "inp." tag
                // makes a tap collect all field values and pass this value to onSubmit.
                String label = sep < 0 ? inputItems[i] : inputItems[i].substring(0, sep);
                String value = sep < 0 ? "" : inputItems[i].substring(sep + 1);
                TextView tvButton = createTextView(100 + i, label, 25, Gravity.CENTER, colorText, 14, 5, 15, 5, 15);
                tvButton.setBackgroundResource(buttonBackground);
                tvButton.setTag("inp." + value);
                tvButton.setClickable(true);
                tvButton.setOnClickListener(onClick);
                buttonform.addView(tvButton, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Full-screen forms get a larger bottom padding under the buttons.
            buttonform.setPadding(0, 15, 0, isFull ? 40 : 10);
            View seperator = new View(activity);
            seperator.setBackgroundColor(colorBorder);
            layoutForm.addView(seperator, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            layoutForm.addView(buttonform, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonform.measure(0, 0);
            // Adds 1 for the one-pixel separator plus a 10 px allowance.
            actualButtonHeight = buttonform.getMeasuredHeight() + 1 + 10;
        }
        // show popup
        popForm.setContentView(layoutForm);
        popForm.setWidth(formWidth);
        // Measured without limits, so this is the height needed to show every field at once.
        scrollView.measure(0, 0);
        actualContentHeight = scrollView.getMeasuredHeight();
        // A full-screen form keeps the screen height and only shrinks the field area when the
        // parts would not fit.
        if (isFull) {
            if (actualContentHeight + actualTitleHeight + actualButtonHeight > formHeight) actualContentHeight = formHeight - actualTitleHeight - actualButtonHeight;
        }
        else {
            // The height of a non-full form is clamped between a third of the screen and
            // formHeight. E.g. on 1920 px a total of 400 is raised to 640; with a title of 80 and
            // buttons of 120, the fields get 440, never less than 60.
            int totalHeight = actualContentHeight + actualTitleHeight + actualButtonHeight;
            if (totalHeight > formHeight) totalHeight = formHeight;
            // formHeight = totalHeight sits after the if on the same line, so it runs every time.
            if (totalHeight < screenHeight / 3) totalHeight = screenHeight / 3; formHeight = totalHeight;
            actualContentHeight = formHeight - actualTitleHeight - actualButtonHeight;
            if (actualContentHeight < 60) actualContentHeight = 60;
        }
        // The layout params exist because scrollView was already added to layoutForm; setting the
        // height here limits the field area before showing.
        scrollView.getLayoutParams().height = actualContentHeight;
        popForm.setHeight(formHeight);
        // Shown centred; a null anchor falls back to the focused view of the activity.
        popForm.showAtLocation(anchor != null ? anchor : activity.getCurrentFocus(), Gravity.CENTER, 0, 0);
    }

    
    //
    //  *** PUBLIC FUNCTIONS ***
    //  

    //
    // show toast
    //
    public static void showToast(Activity a, String text, boolean long_) {
        // Works without init because the activity is passed in.
        Toast toast = Toast.makeText(a, text, (long_ ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
        toast.show();
    }

    // callback to the host
    interface Callback {
        /**
         * Number of rows in a group; the adapters call it with listIndex or with 0.
         */
        public int getItemCount(int group);
        /**
         * Fills the shared CellData for one row; returning false makes bindView return the
         * recycled view as it is.
         */
        public boolean loadItem(int group, int item, CellData data);
        /**
         * Receives the tag text after its four-character prefix, plus the bracketed field values
         * for form submits (empty for menus and messages).
         */
        public void onSubmit(String value, String subvalue);
        /**
         * Called for row taps; the return value closes the action popup, and only for groups other
         * than 0.
         */
        public boolean onItemClick(int group, int item, boolean longClick);
    }

    //
    // init
    //
    public static void init(Activity a, Callback call) {
        // Must run before any show call; calling it again replaces the activity, the callback and
        // all popup windows.
        activity = a;
        callback = call;
        initialized = true;
        apiLevel = Build.VERSION.SDK_INT;
        scale = activity.getResources().getDisplayMetrics().density;
        // Density is clamped so padding based on it stays between 1x and 3x of its base value.
        if (scale < 1) scale = 1;
        if (scale > 3) scale = 3;
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // init menu popup
        popMenu = new PopupWindow(activity);
        popMenu.setFocusable(true);
        popMenu.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
        // init simple message popup
        popMessage = new PopupWindow(activity);
        popMessage.setFocusable(true);
        popMessage.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
        // init form popup
        popForm = new PopupWindow(activity);
        popForm.setFocusable(true);
        popForm.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
        // init list group and item layout
        layoutGroup = new LinearLayout(activity);
        layoutSingle = new LinearLayout(activity);
        // init action list popup
        popAction = new PopupWindow(activity);
        popAction.setFocusable(true);
        popAction.setBackgroundDrawable(activity.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));
        // init default typeface
        try {
            // If the asset can't be loaded, defaultTypeface stays null and bindView then leaves
            // row typefaces untouched.
            defaultTypeface = Typeface.createFromAsset(activity.getApplicationContext().getAssets(), "fonts/alt.ttf");
        }
        catch (Exception ex) {
            // ignore
            defaultTypeface = null;
        }
    }

    //
    // show menu list
    //
    public static void showMenu(String items, int current, View anchor) {
        // if not ready
        if (!initialized) return;
        // create vertical layout
        LinearLayout menuLayout = new LinearLayout(activity);
        // The menu is rebuilt from scratch on every call; only the popMenu window is reused.
        menuLayout.setFocusable(true);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        // add scroll
        ScrollView menuScroll = new ScrollView(activity);
        menuScroll.setScrollbarFadingEnabled(false);
        // init parameters
        int tsize = textSize[textLevel];
        int tpadding = textPadding[textLevel] * 2;
        // Start width of 100 px, so a menu of very short labels is still at least 200 px wide once
        // the margin is added.
        int maxWidth = 100;
        // parse items
        int itemCount = TextParser.splitQuoted(items, '[', ']', inputItems, inputItems.length);
        // add items
        for (int i = 0; i < itemCount; i++) {
            // parse menu item
            int c = TextParser.split(inputItems[i], ':', inputValues, inputValues.length);
            // Each item reads "label:value"; empty entries are skipped and a missing value becomes
            // "". A skipped entry still uses its index i, so ids and the current highlight keep
            // their positions.
            if (c < 1) continue;
            if (c < 2) inputValues[1] = "";
            // if not first item
            if (i > 0) {
                // add seperator
                View seperator = new View(activity);
                seperator.setBackgroundColor(colorBorder);
                menuLayout.addView(seperator, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
            // create item
            TextView tv = createTextView(101 + i, inputValues[0], 0, Gravity.LEFT, Color.DKGRAY, tsize, 20, tpadding, 20, tpadding);
            // set tag
            tv.setTag("mnu." + inputValues[1]);
            // The "mnu." tag makes a tap dismiss the menu and pass the value to onSubmit.
            tv.setClickable(true);
            tv.setOnClickListener(onClick);
            // if selected
            if (i == current) {
                // current is a position in the item list; a value that matches no position
                // highlights nothing.
                tv.setBackgroundColor(colorSelected);
                tv.setTextColor(colorSelectedText);
            }
            else {
                tv.setBackgroundResource(android.R.drawable.menuitem_background);
            }
            // add to layout
            tv.measure(0, 0);
            // Tracks the widest label so the popup fits the longest entry.
            maxWidth = tv.getMeasuredWidth() > maxWidth ? tv.getMeasuredWidth() : maxWidth;
            menuLayout.addView(tv);
        }
        // measure height
        menuLayout.measure(0, 0);
        // Adds 20 px of height and 100 px of width as a margin, then caps width at 80% and height
        // at 70% of the screen; e.g. 1080 px wide caps the width at 864.
        int height = menuLayout.getMeasuredHeight() + 20;
        int width = maxWidth + 100;
        // if longer then screen width
        if (width > screenWidth * 80 / 100) width = screenWidth * 80 / 100;
        // if higher then screen height
        if (height > screenHeight * 70 / 100) height = screenHeight * 70 / 100;
        // set scroll
        menuScroll.addView(menuLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // set to popup and show
        popMenu.setContentView(menuScroll);
        popMenu.setWidth(width);
        popMenu.setHeight(height);
        // Menus open at the bottom centre of the window.
        popMenu.showAtLocation(anchor != null ? anchor : activity.getCurrentFocus(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //
    // show toast
    //
    public static void showToastIfReady(String text, boolean long_) {
        // Does nothing until init has stored an activity.
        if (initialized && activity != null) {
 		    Toast toast = Toast.makeText(activity, text, (long_ ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
		    toast.show();
        }
    }

 

    //
    // load item
    //
    static class CellData
    {
        /**
         * Row description filled by Callback.loadItem and read by bindView.
         */
        public boolean clickable;
        public boolean longClickable;
        public int type;
        public String title;
        public String subtitle;
        /**
         * titleWidth is the title's share of the text area in percent (0 means wrap content), and
         * padding is a percentage of the screen width.
         */
        public int titleWidth;
        public int padding;
        public int textColor;
        public int subTextColor;
        public int background;
        public Drawable icon;
        public boolean boldTitle;
        public boolean boldSubtitle;

        /**
         * Starts with the same defaults that reset applies before each row.
         */
        public CellData() {
            reset();
        }

        /**
         * Restores every field, so a callback that sets only some fields still gets these defaults
         * for the rest.
         */
        public void reset() {
            type = 0;
            title = "";
            subtitle = "";
            clickable = false;
            longClickable = false;
            textColor = Color.DKGRAY;
            subTextColor = Color.DKGRAY;
            background = 0xfff0f0f0;
            titleWidth = 0;
            padding = 5;
            boldTitle = false;
            boldSubtitle = false;
            icon = null;
        }
    }

    //
    // set menu text level
    //
    public static boolean setMenuLevel(int level) {
        // Out-of-range levels are rejected with false and leave textLevel unchanged.
        boolean result = false;
        if (level >= 0 && level < textSize.length) {
            textLevel = level;
            result = true;
        }
        return result;
    }

    //
    // *** INTERNAL FUNCTIONS ***
    //  
    private static View bindView(int group, int item, View convertView) {
        // if not ready
        if (!initialized) return null;
        // if doesn't have callback
        if (callback == null) return null;
        // init view
        View v = convertView;
        // clear item-related data
        dat.reset();
        // load
        if (callback.loadItem(group, item, dat)) {
            // get style (0x01: image only, 0x08: two rows, 0x10: single row, 0x20: left icon, 0x40: right icon)
            int style = dat.type;
            // Style bits from dat.type: 0x08 two text rows, 0x10 single row, 0x20 left icon, 0x40
            // right icon; exactly 1 means image only. Text size and padding follow textLevel.
            int tsize = textSize[textLevel];
            int tpadding = textPadding[textLevel];
            // Row padding is a percentage of the screen width, e.g. the default 5 on 1080 px gives
            // 54 px.
            int padding = dat.padding * screenWidth / 100;
            boolean singleRow = (style & 0x10) != 0;
            boolean twoRows = (style & 0x08) != 0;
            int leftPadding = padding;
            int rightPadding = 5;
            // The right side gets only 5 px when two texts sit side by side (0x08 without 0x10);
            // every other style uses the full padding.
            if (singleRow || !twoRows) rightPadding = padding;
            boolean leftIcon = (style & 0x20) != 0;
            boolean rightIcon = (style & 0x40) != 0;
            // left icon takes precedence over right icon
            if (leftIcon) rightIcon = false;
            // The side that shows an icon gets no text padding, since the icon view already takes
            // that space.
            if (leftIcon) leftPadding = 0;
            if (rightIcon) rightPadding = 0;
            // if doesn't have view
            if (v == null) {
                // create layout
                LinearLayout row = new LinearLayout(activity);
                // A new row is left image, text layout (top and bottom text) and right image. The
                // fixed ids 9001 to 9005 let later calls find the children inside a recycled
                // convertView, which is therefore expected to have been built here.
                row.setOrientation(LinearLayout.HORIZONTAL);
                // create left icon view
                ImageView leftImage = new ImageView(activity);
                leftImage.setId(9001);
                leftImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // create right icon view
                ImageView rightImage = new ImageView(activity);
                rightImage.setId(9002);
                rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // create two-text layout
                LinearLayout textLayout = new LinearLayout(activity);
                textLayout.setId(9003);
                // create top text view
                TextView topText = new TextView(activity);
                topText.setId(9004);
                textLayout.addView(topText);
                // create bottom text view
                TextView bottomText = new TextView(activity);
                bottomText.setId(9005);
                textLayout.addView(bottomText);
                // add to row
                row.addView(leftImage);
                row.addView(textLayout);
                row.addView(rightImage);
                // set layout to view
                v = row;
            }
            // set option to row
            v.setClickable(dat.clickable);
            // The "group,item" tag is what onClickListener parses to call onItemClick.
            v.setTag(String.valueOf(group) + "," + String.valueOf(item));
            if (dat.clickable) v.setOnClickListener(onClick);
            v.setLongClickable(dat.longClickable);
            if (dat.longClickable) v.setOnLongClickListener(onLongClick);
            // A background of 0 means transparent.
            v.setBackgroundColor(dat.background == 0 ? Color.TRANSPARENT : dat.background);
            // find two-text layout
            LinearLayout textLayout = v.findViewById(9003);
            // find left icon view
            ImageView leftImage = v.findViewById(9001);
            // find right icon view
            ImageView rightImage = v.findViewById(9002);
            // find top text view
            TextView topText = v.findViewById(9004);
            // find bottom text view
            TextView bottomText = v.findViewById(9005);
            // if image only
            if (style == 1) {
                // hide two-text layout and right icon
                textLayout.setVisibility(View.GONE);
                // Only a type of exactly 1 takes this path; the image spans the whole screen width
                // at its natural height.
                rightImage.setVisibility(View.GONE);
                // set to left icon
                leftImage.setVisibility(View.VISIBLE);
                leftImage.setPadding(0, 0, 0, 0);
                leftImage.getLayoutParams().width = screenWidth;
                leftImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                leftImage.setImageDrawable(dat.icon);
            }
            // text and icons
            else {
                // show two-text layout
                textLayout.setVisibility(View.VISIBLE);
                // set defaut icon size
                leftImage.getLayoutParams().width = screenWidth * 15 / 100;
                // Icons take 15% of the screen width each, e.g. 162 px on 1080 px, at full row
                // height.
                leftImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                rightImage.getLayoutParams().width = screenWidth * 15 / 100;
                rightImage.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                // show or hide bottom text view
                bottomText.setVisibility(twoRows ? View.VISIBLE : View.GONE);
                // set orientation
                textLayout.setOrientation(twoRows && singleRow ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                // show or hide left icon
                leftImage.setVisibility(leftIcon ? View.VISIBLE : View.GONE);
                // show or hide right icon
                rightImage.setVisibility(rightIcon ? View.VISIBLE : View.GONE);
                // calculate text layout width
                int layoutWidth = screenWidth;
                // E.g. 1080 px with a left icon: 918, minus left 0 and right 54 padding, gives 864
                // px for the text.
                if (leftIcon || rightIcon) layoutWidth = layoutWidth * 85 / 100;
                layoutWidth -= (leftPadding + rightPadding);
                textLayout.getLayoutParams().width = layoutWidth;
                // always init icons except about single image
                if (leftIcon) {
                    // The same dat.icon goes to whichever side is shown; the hidden side is
                    // cleared so a recycled row shows no old image.
                    leftImage.setImageDrawable(dat.icon);
                }
                else {
                    leftImage.setImageDrawable(null);
                }
                if (rightIcon) {
                    rightImage.setImageDrawable(dat.icon);
                }
                else {
                    rightImage.setImageDrawable(null);
                }
                // init bold
                int boldTitle = 0;
                // 0 leaves the typeface alone (no custom font), 1 uses the custom font at the
                // enlarged size, 2 resets to the default typeface; this keeps recycled rows from
                // keeping an earlier row's font.
                int boldSubtitle = 0;
                if (PopupUi.defaultTypeface != null) {
                    boldTitle = dat.boldTitle ? 1 : 2;
                    boldSubtitle = dat.boldSubtitle ? 1 : 2;
                }
                // set bold typeface to top text
                if (dat.boldTitle && PopupUi.defaultTypeface != null) {
                    topText.setTypeface(PopupUi.defaultTypeface);
                }
                else if (PopupUi.defaultTypeface != null) {
                    topText.setTypeface(null);
                }
                // set top text
                topText.setText(dat.title);
                topText.setTextColor(dat.textColor);
                // Bold titles grow by boldSizeRate, e.g. 16 becomes 19.
                if (boldTitle == 1) {
                    topText.setTypeface(PopupUi.defaultTypeface);
                    topText.setTextSize((int)(boldSizeRate * tsize));
                }
                else {
                    if (boldTitle == 2) topText.setTypeface(null);
                    topText.setTextSize(tsize);
                }
                // set position of the top text
                if (twoRows && singleRow) {
                    // Styles with both 0x08 and 0x10 stack a centred title above the subtitle;
                    // each gets the full text width and half the padding on the side where they
                    // meet.
                    topText.setPadding(leftPadding, tpadding, rightPadding, tpadding / 2);
                    topText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    topText.getLayoutParams().width = layoutWidth;
                }
                else {
                    // Side by side, titleWidth splits the text width, e.g. 40 on 864 px gives the
                    // title 345 and the subtitle 518; 0 lets both wrap their content.
                    topText.setPadding(leftPadding, tpadding, 0, tpadding);
                    topText.setGravity(Gravity.LEFT);
                    // specified width or full width
                    if (twoRows) {
                        // specified width
                        if (dat.titleWidth == 0) topText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        else topText.getLayoutParams().width = dat.titleWidth * layoutWidth / 100;
                    }
                    // full width
                    else {
                        topText.getLayoutParams().width = layoutWidth;
                    }
                }
                // if use two rows
                if (twoRows) {
                    // The subtitle is filled only for two-row styles; otherwise it is hidden
                    // above.
                    bottomText.setText(dat.subtitle);
                    bottomText.setTextColor(dat.subTextColor);
                    if (boldSubtitle == 1) {
                        bottomText.setTypeface(PopupUi.defaultTypeface);
                        bottomText.setTextSize((int)(boldSizeRate * tsize));
                    }
                    else {
                        if (boldSubtitle == 2) bottomText.setTypeface(null);
                        bottomText.setTextSize(tsize);
                    }
                    // set position of the bottom text
                    if (singleRow) {
                        // In the stacked layout the subtitle mirrors the title: half padding on
                        // top, full padding below.
                        bottomText.setPadding(leftPadding, tpadding / 2, rightPadding, tpadding);
                        bottomText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        bottomText.getLayoutParams().width = layoutWidth;
                    }
                    else {
                        bottomText.setPadding(leftPadding, tpadding, 0, tpadding);
                        bottomText.setGravity(Gravity.LEFT);
                        // specified width or full width 
                        if (dat.titleWidth == 0) bottomText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        else bottomText.getLayoutParams().width = (100 - dat.titleWidth) * layoutWidth / 100;
                    }
                }
            }
        }
        // Returns null before init or without a callback, and the unchanged convertView (possibly
        // null) when loadItem returns false.
        return v;
    }

    //
    // show simple alert
    //
    public static void showMessage(int options, String title, String text, String buttons, View anchor) {
        // if not ready
        if (!initialized) return;
        // if no parameters or title or text
        if (title == null || text == null || title.length() <= 0 || text.length() <= 0) return;
        // initial data
        boolean isTheme = (options & 0x1) != 0;
        // Bit 0x1 selects dark text colours and a black background.
        int colorText = isTheme ? Color.LTGRAY : Color.BLACK;
        // init window size
        int windowWidth = screenWidth * 9 / 10;
        // The window is 90% of the screen wide and between a quarter and two thirds of the screen
        // tall, e.g. 480 to 1280 px on a 1920 px screen.
        int windowMinHeight = screenHeight / 4;
        int windowMaxHeight = screenHeight * 2 / 3;
        // init view
        TextView tvTitle = createTextView(101, title, 0, Gravity.CENTER, Color.BLACK, 16, 10, 10, 10, 10);
        // The title reuses the small button background as a header.
        tvTitle.setBackgroundResource(android.R.drawable.btn_default_small);
        // if buttons exist
        LinearLayout buttonRow = null;
        if (buttons != null && buttons.length() > 0) {
            buttonRow = new LinearLayout(activity);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setGravity(Gravity.CENTER);
            // parse buttons
            int buttonCount = TextParser.splitQuoted(buttons, '[', ']', inputItems, inputItems.length);
            // add buttons
            if (buttonCount <= 0) buttonCount = 1;
            // Button items follow the same "label:value" format as form buttons, but carry the
            // "msg." tag, so a tap closes only the message.
            for (int i = 0; i < buttonCount; i++) {
                // label and value are separated by the first colon
                int sep = inputItems[i].indexOf(':');
                String label = sep < 0 ? inputItems[i] : inputItems[i].substring(0, sep);
                String value = sep < 0 ? "" : inputItems[i].substring(sep + 1);
                TextView tv = createTextView(100 + i, label, 25, Gravity.CENTER, Color.BLACK, 16, 5, 5, 5, 5);
                tv.setBackgroundResource(android.R.drawable.btn_default_small);
                tv.setTag("msg." + value);
                tv.setClickable(true);
                tv.setOnClickListener(onClick);
                // Buttons split the window width minus 20 px equally.
                buttonRow.addView(tv, (windowWidth - 20) / buttonCount, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // initi text
        TextView tvText = createTextView(102, text, 0, Gravity.CENTER_VERTICAL | Gravity.LEFT, colorText, 14, 10, 5, 10, 5);
        tvText.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        // measure view
        tvTitle.measure(0, 0);
        int titleHeight = tvTitle.getMeasuredHeight();
        // The text is measured at exactly the window width, so the height reflects line wrapping;
        // the title and buttons are measured unconstrained.
        tvText.measure(View.MeasureSpec.makeMeasureSpec(windowWidth, View.MeasureSpec.EXACTLY), 0);
        int textHeight = tvText.getMeasuredHeight();
        int buttonsHeight = 0;
        if (buttonRow != null) {
            buttonRow.measure(0, 0);
            buttonsHeight = buttonRow.getMeasuredHeight();
        }
        // create layout and add views
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(isTheme ? Color.BLACK : 0xffffffa0);
        layout.addView(tvTitle, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Too tall: the text goes into a scroll view given the leftover height. Too short: the
        // text is stretched so the window reaches its minimum height. Otherwise the text keeps its
        // natural height.
        if (titleHeight + textHeight + buttonsHeight > windowMaxHeight) {
            // add scroll view
            ScrollView scrollView = new ScrollView(activity);
            scrollView.setScrollbarFadingEnabled(false);
            scrollView.addView(tvText, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(scrollView, windowWidth, windowMaxHeight - titleHeight - buttonsHeight);
        }
        else if (titleHeight + textHeight + buttonsHeight < windowMinHeight) {
            layout.addView(tvText, windowWidth, windowMinHeight - titleHeight - buttonsHeight);
        }
        else {
            layout.addView(tvText, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // add buttons
        if (buttonRow != null) layout.addView(buttonRow, windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // show popup
        layout.measure(0, 0);
        // The popup takes the measured layout size plus 10 px of height.
        popMessage.setContentView(layout);
        popMessage.setWidth(layout.getMeasuredWidth());
        popMessage.setHeight(layout.getMeasuredHeight() + 10);
        popMessage.showAtLocation(anchor != null ? anchor : activity.getCurrentFocus(), Gravity.CENTER, 0, 0);
    }

    //
    // on click
    //
    private static void onClickListener(boolean longClick, View v) {
        // get tag
        String tag = (String)v.getTag();
        // Untagged views and empty tags are ignored.
        if (tag == null || tag.length() <= 0) return;
        String values = "";
        // For form buttons, scans EditTexts from id 200 until the first missing one and wraps each
        // text in brackets, e.g. fields "ab" and "" give "[ab][]".
        if (tag.startsWith("inp.")) {
            for (int i = 0; i < 200; i++) {
                try {
                    EditText et = layoutForm.findViewById(200 + i);
                    if (et != null) {
                        values = values + "[" + et.getText().toString() + "]";
                    }
                    else {
                        break;
                    }
                }
                catch (Exception ex) {
                    break;
                }
            }
        }
        // if menu or input form item was selected
        if (tag.startsWith("mnu.") || tag.startsWith("inp.") || tag.startsWith("msg.")) {
            // hide popup
            try {
                // Only the popup matching the prefix is dismissed; any failure is swallowed so the
                // callback still runs.
                if (tag.startsWith("mnu.") && popMenu != null) popMenu.dismiss();
                else if (tag.startsWith("inp.") && popForm != null) popForm.dismiss();
                else if (tag.startsWith("msg.") && popMessage != null) popMessage.dismiss();
            }
            catch (Exception ex) {
                ;
            }
            // fire custom event
            try {
                // Passes the tag without its four-character prefix, e.g. "mnu.open" gives "open".
                callback.onSubmit(tag.substring(4), values);
            }
            catch (Exception ex) {
                ;
            }
        }
        // if list item was selected
        else {
            // Row tags look like "3,7", giving group 3 and item 7; the comma must follow at least
            // one character, and parse errors are swallowed.
            int comma = tag.indexOf(',');
            if (comma > 0) {
                try {
                    int group = Integer.parseInt(tag.substring(0, comma));
                    int item = Integer.parseInt(tag.substring(comma + 1));
                    boolean closePopup = callback.onItemClick(group, item, longClick);
                    // Rows of group 0 never close the action popup, whatever the callback returns.
                    if (group != 0 && closePopup) popAction.dismiss();
                }
                catch (Exception ex) {
                }
            }
        }
    }

}
