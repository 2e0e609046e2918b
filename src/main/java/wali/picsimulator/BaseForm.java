/*
 * Runs the main screen of an Android PIC microcontroller simulator, with an assembled-program
 * list, a tab bar with run controls, and a watch list of registers, memory or port pins. The
 * screen is built once, and startProgram then reassembles the source, loads it into the CPU model
 * and fills prebuilt row views that both list adapters return. A background thread wakes every 300
 * ms: while runMode is 2 it steps the CPU and posts a UI refresh, and once a scheduled time passes
 * it posts loading of interstitial and rewarded ads. Watch-row taps open popups whose command
 * strings come back through handleWatchCommand, which writes into the CPU and redraws. Ads, the
 * banner and the menu's remove-ad item depend on BillingManager's purchase and reward state.
 */
package wali.picsimulator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class BaseForm extends Activity implements RewardedVideoAdListener, BillingManager.BillingListener {

    /**
     * Product id handed to BillingManager.configure; the purchase it names turns off every ad path
     * in this class.
     */
    private final String removeAdProductId = "ad.remove";
    private final String adAppId = "ADMOB_APP_ID";
    private final String interstitialAdUnitId = "ADMOB_INTERSTITIAL_UNIT_ID";
    private final String bannerAdUnitId = "ADMOB_BANNER_UNIT_ID";
    private final String rewardedAdUnitId = "ADMOB_REWARDED_UNIT_ID";
    /**
     * View id given to the header bar so getContextView can find it as a popup anchor.
     */
    private final int headerBarId = 9233421;
    /**
     * View id given to the banner AdView so hideAdBanner can find and hide it after a purchase.
     */
    private final int adViewId = 3292322;
    private final int defaultAdInterval = 900;
    /**
     * Epoch second at which tickTimer posts loadAdRunnable; it is pushed far ahead afterwards so
     * the load happens once.
     */
    private long nextTickTime = 0;
    /**
     * Epoch second of the last interstitial or completed reward, compared against
     * adIntervalSeconds in showInterstitialIfDue.
     */
    private long lastAdShownTime = 0;
    /**
     * Epoch second recorded when a rewarded video closes with reward status 2; zero means no such
     * close has happened yet.
     */
    private long lastRewardTime = 0;
    /**
     * Minimum gap in seconds between non-forced interstitials and between rewarded-video reloads;
     * loadInterstitialAd sets it to 30 in test mode.
     */
    private long adIntervalSeconds = 900;
    private InterstitialAd interstitialAd = null;
    private RewardedVideoAd rewardedVideoAd = null;
    /**
     * Created on the UI thread during onCreate, so runnables posted from the timer thread run on
     * the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private final String appTitle = "PIC Simulator";
    /**
     * Volatile because the toolbar writes it on the UI thread while the timer thread reads it
     * every tick.
     */
    private volatile int runMode = 1; // 1: pause, 2: run
    private Thread timerThread = null;
    private int displayMode = 3; // 0: watch, 2: SFR, 3: SRAM, 4: port
    /**
     * Prebuilt rows for the program list, indexed by list position; kept and reused until a larger
     * program needs more.
     */
    private View[] programRows = null;
    /**
     * Prebuilt rows for the watch list, sized for the largest of the four watch modes so switching
     * tabs needs no new views.
     */
    private View[] watchRows = null;
    private TextView titleView = null;
    /**
     * Tab labels in tab order; the tab index becomes each label's tag and is mapped to a
     * displayMode in toolbarClickListener.
     */
    private TextView[] tabButtons = new TextView[4];
    /**
     * Index 0 restart, 1 step, 2 loop, 3 pause, matching the tags set in buildLayout.
     */
    private View[] controlButtons = new View[4];
    private String[] tabNames = new String[]{"Watch", "Sfr", "Sram", "IO"};
    private LinearLayout rootLayout = null;
    private ListView programList = null;
    private ListView watchList = null;
    /**
     * Millisecond time of the previous back press, used for the press-twice-to-exit window.
     */
    private long lastBackPressTime = 0;
    /**
     * Handles taps on watch rows; the row tag is "watch" plus the row index, so the index starts
     * at character 5.
     */
    private View.OnClickListener watchRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();//"watch" index
            // Tags shorter than six characters carry no index after the "watch" prefix, so the tap
            // is ignored.
            if (tag == null || tag.length() < 6) {
                return;
            }

            int index = TextParser.parseInt(tag.substring(5));

            // Port mode offers one toggle entry per pin; each command is "watchpin" plus the port
            // index plus the bit digit, e.g. port 1 bit 6 gives "watchpin16", which
            // handleWatchCommand reads back as two single characters.
            if (displayMode == 4) {

                String portName = "GP";
                // Baseline devices name their port GP; others use PA, PB and so on from the row
                // index.
                if (!PicDeviceTable.baselineCore) {
                    portName = "P" + (char) ('A' + index);
                }

                String s = "";

                for (int i = 0; i < 8; ++i) {
                    s += "[Toggle " + portName + String.valueOf(i) + ":watchpin" + String.valueOf(index) + String.valueOf(i) + "]";
                }
                PopupUi.showMenu(s, -1, getContextView());

            } else if (displayMode == 3 || displayMode == 2) {

                // Rows past the valid count for the current mode have no register behind them, so
                // the tap does nothing.
                if (index < 0 ||
                        (displayMode == 3 && index >= PicDeviceTable.rangeWriteIndex) ||
                        (displayMode == 2 && index >= PicDeviceTable.sfrCount)) {
                    return;
                }

                // SFR mode takes the address from recordValues and SRAM mode from gprAddresses;
                // both build a form whose Set command carries that address after the "watchsfr" or
                // "watchsram" prefix.
                if (displayMode == 2) {

                    int n = PicDeviceTable.recordValues[index];
                    String title = PicDeviceTable.recordNames[index] + " (addr - " + String.valueOf(n) + ")";
                    String val = String.valueOf(PicCpu.readFile(n, true));
                    PopupUi.showForm(0, title + "  = ", "[" + title + " : " + val + "]", "[Set:watchsfr" + String.valueOf(n) + "][Cancel]", getContextView());

                } else {

                    int n = PicDeviceTable.gprAddresses[index];
                    String title = "sram (addr - " + String.valueOf(n) + ")";
                    String val = String.valueOf(PicCpu.readFile(n, true));
                    PopupUi.showForm(0, title + " = ", "[" + title + " : " + val + "]", "[Set:watchsram" + String.valueOf(n) + "][Cancel]", getContextView());

                }
            } else if (displayMode == 0) {

                String title = "";
                String val = "";

                int n = 0;
                if (index == 0) {
                    title = "W";
                    n = -1;
                    val = String.valueOf(PicCpu.readSpecial(n));
                } else if (index == 1) {
                    title = "PC";
                    n = -2;
                    val = String.valueOf(PicCpu.readSpecial(n));
                } else if (index == 2) {
                    title = "STATUS";
                    n = -3;
                    val = String.valueOf(PicCpu.readSpecial(n));
                } else if (index >= 3 && index < 3 + AsmEditor.hintCount) {
                    n = AsmEditor.hintAddresses[index - 3];
                    title = AsmEditor.hintNames[index - 3] + " ( addr - " + String.valueOf(n) + ")";
                    val = String.valueOf(PicCpu.readFile(n, true));
                }

                // The negative codes travel in the Set command, so handleWatchCommand can send
                // them to writeSpecial instead of writeRegister.
                PopupUi.showForm(0, title + " = ", "[" + title + " : " + val + "]", "[Set:watchsfr" + String.valueOf(n) + "][Cancel]", getContextView());
            }
        }
    };
    /**
     * Only flagged program rows get this listener, tagged "row_" plus the source line index, so
     * the index starts at character 4.
     */
    private View.OnClickListener programRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();
            int index = TextParser.parseInt(tag.substring(4));
            // Bits 8 to 15 of a line flag hold a message index; the low bits pick the kind, e.g.
            // flag 0x0302 means error message 3.
            int flag = PicAssembler.lineFlags[index];

            index = (flag >> 8) & 0xff;
            // Checks run error, warning, end section, unrecognized, so a line with several flags
            // shows only the first match.
            if ((flag & 2) != 0) {

                PopupUi.showMessage(0, "Error", PicAssembler.getMessage(true, index), "[Back]", getContextView());
            } else if ((flag & 1) != 0) {
                PopupUi.showMessage(0, "Warning", PicAssembler.getMessage(false, index), "[Back]", getContextView());
            } else if ((flag & 0x10) != 0) {
                PopupUi.showMessage(0, "Info", "This line is in end section.", "[Back]", getContextView());
            } else if ((flag & 0x20) != 0) {
                PopupUi.showMessage(0, "Warning", "Assembler could not recognize this line", "[Back]", getContextView());
            }

        }
    };
    /**
     * Program-list position currently highlighted as the next instruction; position 0 is the
     * status row, so source line k sits at k+1.
     */
    int currentLine = 0;
    /**
     * Posted from the timer thread so the highlight and watch refresh run on the UI thread.
     */
    private Runnable refreshLineRunnable = new Runnable() {
        @Override
        public void run() {
            highlightCurrentLine();
        }
    };
    /**
     * Posted once by tickTimer so the ads are created on the UI thread.
     */
    private Runnable loadAdRunnable = new Runnable() {
        @Override
        public void run() {
            loadInterstitialAd();
        }
    };

    /**
     * A loaded rewarded video is shown at once, but only for unpurchased apps whose reward status
     * is non-zero.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        if (BillingManager.isPurchased()) {
            return;
        }
        if (BillingManager.getRewardStatus() == 0) {
            return;
        }

        if (BillingManager.isTestMode()) {
            PopupUi.showToast(this, "onRewardedVideoAdLoaded", true);
        }

        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * On close with reward status 2, stores the close time, which enables periodic reloads in
     * showInterstitialIfDue, and explains the reward rule with a remove-ad option.
     */
    @Override
    public void onRewardedVideoAdClosed() {

        if (BillingManager.isPurchased()) {
            return;
        }
        if (BillingManager.getRewardStatus() != 2) {
            return;
        }

        lastRewardTime = System.currentTimeMillis() / 1000;

        PopupUi.showMessage(
                0, "Warning", "As you have not removed ad by purchasing, you must view reward video once in few days.\n\nOtherwise, it will continue to show every time you run this app.\n\nIf you view a reward video completely, no further ad will be shown within few days.\n\nOtherwise, it will be shown continuously.", "[Remove ad:mn_remove_ad][Back]", getContextView());

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

        if (BillingManager.isTestMode()) {
            PopupUi.showToast(this, "onRewardedVideoFailedToLoad", true);
        }

    }

    /**
     * A completed reward resets BillingManager's reward time and also counts as an ad shown, so
     * the next non-forced interstitial waits a full interval.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {

        BillingManager.resetRewardTime();

        if (BillingManager.isTestMode()) {
            PopupUi.showToast(this, "onRewarded", true);
        }
        lastAdShownTime = System.currentTimeMillis() / 1000;
    }

    /**
     * A successful purchase removes the banner at once; the other ad paths check isPurchased each
     * time they run.
     */
    @Override
    public void onPurchaseResult(int requestCode, boolean isPurchased, boolean isFirstTry, String message) {
        PopupUi.showToast(this, (isPurchased ? "success" : "failure") + "\r\n" + message, true);
        if (isPurchased) {
            hideAdBanner();
        }
    }

    /**
     * Both adapters call this; it ignores convertView recycling and returns the prebuilt row for
     * the position, handing convertView back unchanged when the position is out of range.
     */
    private View getRowView(boolean isProgram, int position, View convertView) {

        View v = convertView;

        if (position < 0) {
            return v;
        }

        if (isProgram) {
            // Program rows count lineCount + labelCount + 3: status row, source lines, blank row,
            // label header, then the symbols.
            if (position >= AsmEditor.lineCount + AsmEditor.labelCount + 3) {
                return v;
            }

            v = programRows[position];

        } else {

            // This bounds check uses the array length rather than the current mode's row count;
            // getRowCount keeps positions within the current mode.
            if (position >= watchRows.length) {
                return v;
            }

            v = watchRows[position];
        }

        return v;
    }

    /**
     * Menu entries use the popup's "[Label:command]" form; the remove-ad entry appears only while
     * not purchased, and the font and wrap entries show the current settings.
     */
    private void showMenu(String name) {

        PopupUi.showMenu((!BillingManager.isPurchased() ? "[Remove ad:mn_remove_ad]" : "") + "[New asm:mn_new_asm][Open asm:mn_open_asm][Edit asm:mn_edit_asm][Save as:mn_save_as][Font size - " + AsmEditor.getFontSizeName() + ":mn_font][Line wrap - " + (AsmEditor.isLineWrap() ? "Disabled" : "Enabled") + ":mn_line_wrap][" + PicDeviceTable.selectedDevice + " Layout:mn_current_layout][MCU Layout:mn_mcu_list][Help:mn_help][Export list:mn_export_list][Export hex:mn_export_hex]", -1, getContextView());

    }

    /**
     * Modes 0, 2, 3 and 4 map to tab positions 0 to 3; any other value highlights tab 0. Rows are
     * rewritten with colors reset, then the list redraws.
     */
    private void setViewMode(int mode) {

        displayMode = mode;

        int p = 0;
        if (mode == 2) {
            p = 1;
        } else if (mode == 3) {
            p = 2;
        } else if (mode == 4) {
            p = 3;
        }

        for (int i = 0; i < 4; ++i) {
            tabButtons[i].setBackgroundColor((i == p ? Color.GRAY : Color.TRANSPARENT));
        }

        refreshRows(true);

        watchList.invalidateViews();

    }

    /**
     * Rewrites each visible watch row's name, address and value for the current mode. Text is set
     * only when it differs, so unchanged rows skip invalidation. With changeColorProperty false, a
     * changed value turns red and stays red until the next call with true resets the color.
     */
    private void refreshRows(boolean changeColorProperty) {

        boolean changed = false;
        // Row count per mode matches getRowCount for the watch list.
        int rows = AsmEditor.hintCount + 3;

        if (displayMode == 2) {
            rows = PicDeviceTable.sfrCount;
        } else if (displayMode == 3) {
            rows = PicDeviceTable.rangeWriteIndex;
        } else if (displayMode == 4) {
            rows = PicDeviceTable.portCount;
        }

        for (int row = 0; row < rows; ++row) {

            changed = changeColorProperty;

            View rowView = watchRows[row];

            // Ids 101 to 103 are the three columns that createRowLayout gives every row.
            TextView uiParam = (TextView) rowView.findViewById(101);
            TextView uiAddress = (TextView) rowView.findViewById(102);
            TextView uiValue = (TextView) rowView.findViewById(103);

            String s = "";
            String addrStr = "";
            String valueStr = "";
            int n = 0;

            if (displayMode == 2) {

                s = PicDeviceTable.recordNames[row];
                addrStr = NumberCodec.toHexString(PicDeviceTable.recordValues[row], 3);
                n = PicCpu.readFile(PicDeviceTable.recordValues[row], true);
                valueStr = NumberCodec.toHexString(n, 2) + " (" + String.valueOf(n) + ")";

            } else if (displayMode == 3) {

                s = "sram";
                addrStr = NumberCodec.toHexString(PicDeviceTable.gprAddresses[row], 3);
                n = PicCpu.readFile(PicDeviceTable.gprAddresses[row], true);
                valueStr = NumberCodec.toHexString(n, 2) + " (" + String.valueOf(n) + ")";

            } else if (displayMode == 4) {

                String bit = "";
                String bits = "";
                // The port mask marks which of the eight bits are real pins.
                n = PicDeviceTable.portMasks[row];

                int outValue = PicCpu.getPortValues()[row];
                int count = 8;

                if (PicDeviceTable.baselineCore) {
                    s = "GP";
                } else {
                    s = "PORT";
                }

                if (PicDeviceTable.baselineCore && PicDeviceTable.portCount > 1) {
                    s += (char) ('A' + row);
                } else if (PicDeviceTable.portCount > 1) {
                    s += (char) ('A' + row);
                }

                // one symbol per pin, most significant first; pins outside the mask get their own symbol
                for (int i = count - 1; i >= 0; --i) {

                    if ((n & (1 << i)) != 0) {

                        if ((outValue & (1 << i)) == 0) {
                            bit = "\u25A1";
                        } else {
                            bit = "\u25A0";
                        }

                        bits += bit;

                    } else {

                        bits += "\u25A3";

                    }

                }

                valueStr = bits;
            } else if (row == 0) {

                n = PicCpu.readSpecial(-1);
                s = "W";
                valueStr = NumberCodec.toHexString(n, 2) + " (" + String.valueOf(n) + ")";

            } else if (row == 1) {

                n = PicCpu.readSpecial(-2);
                s = "PC";
                valueStr = NumberCodec.toHexString(n, 3) + " (" + String.valueOf(n) + ")";

            } else if (row == 2) {

                s = "STATUS";
                n = PicCpu.readSpecial(-3);
                valueStr = NumberCodec.toHexString(n, 2);

                // Appends Z when bit 2 is set and C when bit 0 is set, e.g. STATUS 5 shows its hex
                // value followed by " Z C".
                if ((n & (1 << 2)) != 0) {
                    valueStr += " Z";
                }
                if ((n & (1 << 0)) != 0) {
                    valueStr += " C";
                }

            } else {

                // Hint rows start at row 3, after the three fixed W, PC and STATUS rows.
                s = AsmEditor.hintNames[row - 3];

                n = AsmEditor.hintAddresses[row - 3];
                addrStr = NumberCodec.toHexString(n, 3);

                n = PicCpu.readFile(n, true);
                valueStr = NumberCodec.toHexString(n, 2) + " (" + String.valueOf(n) + ")";

            }

            if (!s.equalsIgnoreCase(uiParam.getText().toString())) {
                uiParam.setText(s);
                changed = true;
            }

            if (!addrStr.equalsIgnoreCase(uiAddress.getText().toString())) {
                uiAddress.setText(addrStr);
                changed = true;
            }

            // Port values are always red; in other modes a recolor pass resets values to black,
            // clearing earlier change marks.
            if (changeColorProperty) {
                uiValue.setTextColor((displayMode == 4 ? Color.RED : Color.BLACK));
            }

            if (!valueStr.equalsIgnoreCase(uiValue.getText().toString())) {
                // Only an actual value change during a normal refresh marks the value red, which
                // shows what the last step or edit changed.
                if (displayMode != 4 && !changeColorProperty) {
                    uiValue.setTextColor(Color.RED);
                }
                uiValue.setText(valueStr);
                changed = true;
            }

            if (changed || changeColorProperty) {
                rowView.invalidate();
            }
        }

    }

    /**
     * Builds one horizontal row of three single-line columns with ids 101, 102 and 103. When the
     * flag is true each column takes a third of the screen width with fixed colors; program rows
     * pass false and get their widths in updateProgramRows.
     */
    private LinearLayout createRowLayout(boolean addClickListener) {

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView colParam = new TextView(this);
        TextView colAddress = new TextView(this);
        TextView colValue = new TextView(this);

        colParam.setId(101);
        colAddress.setId(102);
        colValue.setId(103);

        colParam.setMaxLines(1);
        colAddress.setMaxLines(1);
        colValue.setMaxLines(1);

        colParam.setPadding(10, 0, 0, 0);
        colAddress.setPadding(10, 0, 0, 0);
        colValue.setPadding(10, 0, 0, 0);

        rowLayout.addView(colParam);
        rowLayout.addView(colAddress);
        rowLayout.addView(colValue);

        if (addClickListener) {

            colParam.getLayoutParams().width = AsmEditor.screenWidth / 3;
            colAddress.getLayoutParams().width = AsmEditor.screenWidth / 3;
            colValue.getLayoutParams().width = AsmEditor.screenWidth / 3;

            colParam.setTextColor(Color.BLACK);
            colAddress.setTextColor(Color.DKGRAY);
            colValue.setTextColor(Color.BLACK);

        }

        return rowLayout;

    }

    /**
     * Used as both adapters' getCount, so it must agree with the row counts used by getRowView,
     * refreshRows and updateProgramRows.
     */
    private int getRowCount(boolean isProgram) {
        int rc;
        if (isProgram) {
            rc = AsmEditor.lineCount + AsmEditor.labelCount + 3;
        } else if (displayMode == 2) {
            rc = PicDeviceTable.sfrCount;
        } else if (displayMode == 3) {
            rc = PicDeviceTable.rangeWriteIndex;
        } else if (displayMode == 4) {
            rc = PicDeviceTable.portCount;
        } else {
            rc = AsmEditor.hintCount + 3;
        }

        return rc;
    }

    /**
     * Setup order matters: updateTitle needs titleView and programList from buildLayout, and it
     * calls startProgram, which creates the row arrays that updateTextSizes loops over.
     */
    private void initialize() {

        AsmEditor.init(this);

        BillingManager.configure(true, false,
                this,
                this,
                removeAdProductId,
                interstitialAdUnitId,
                bannerAdUnitId,
                rewardedAdUnitId,
                24
        );

        if (!BillingManager.isPurchased()) {
            // initialize AdMob
            MobileAds.initialize(this, adAppId);

            // First ad load is scheduled 60 to 119 seconds out, e.g. t = 1000 gives 1000 + 60 + 40
            // = 1100; test mode uses 5 seconds.
            long t = System.currentTimeMillis() / 1000;

            nextTickTime = t + 60 + Math.abs(t % 60);

            if (BillingManager.isTestMode()) {
                nextTickTime = t + 5;
            }
        } else {
            // Purchased installs push the ad tick about ten million seconds ahead, so tickTimer
            // never posts the ad load in practice.
            nextTickTime = System.currentTimeMillis() / 1000 + 10000000;
        }

        setContentView(buildLayout());
        updateTitle();
        updateTextSizes(true, true);

        // This thread ticks until onDestroy interrupts it.
        timerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (true) {
                    try {
                        // An interrupt from onDestroy makes sleep throw and ends the loop; an
                        // interrupt during tickTimer stays pending and ends it at the next sleep.
                        Thread.sleep(300);
                    } catch (Exception e) {
                        return;
                    }
                    // Runs on this background thread; tickTimer posts its UI work to uiHandler.
                    tickTimer();
                }
            }

        });
        timerThread.start();

    }

    /**
     * On API 23 and later, asks for storage write permission if not yet granted and returns false;
     * onRequestPermissionsResult with request code 2099 then finishes setup or exits.
     */
    private boolean checkStoragePermission() {

        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2099);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Creates and loads the interstitial, reloading it after each close, and creates the rewarded
     * video when the reward status is non-zero.
     */
    private void loadInterstitialAd() {

        if (!BillingManager.isPurchased()) {

            adIntervalSeconds = (BillingManager.isTestMode() ? 30 : 900);

            interstitialAd =
                    new InterstitialAd(this);
            interstitialAd.setAdUnitId(BillingManager.getInterstitialAdId());

            // Create ad listener
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    if (BillingManager.isTestMode()) {
                        PopupUi.showToastIfReady("onInterstitialAdLoaded", true);
                    }
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the interstitial ad is closed.
                    if (BillingManager.isTestMode()) {
                        PopupUi.showToastIfReady("onInterstitialAdClosed", true);
                    }
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            };

            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(adListener);

            // Backdates the last ad so the first non-forced interstitial is due after 30 seconds,
            // e.g. interval 900 and now 5000 give 4130, due once now passes 5030.
            lastAdShownTime = System.currentTimeMillis() / 1000 - adIntervalSeconds + 30;

            if (BillingManager.getRewardStatus() != 0) {

                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
                rewardedVideoAd.setRewardedVideoAdListener(this);
                rewardedVideoAd.loadAd(BillingManager.getRewardedAdId(), new AdRequest.Builder().build());

            }

            if (BillingManager.isTestMode()) {
                PopupUi.showToast(this, "admob initialized", true);
            }
        }
    }

    /**
     * Reassembles the current source, loads the code into the CPU model, pauses, and rebuilds or
     * reuses row views before redrawing both lists and offering a due interstitial.
     */
    private void startProgram() {

        AsmEditor.clearHints();
        PicAssembler.assemble(AsmEditor.sourceText, AsmEditor.defaultDevice);
        // The symbol count sets how many label rows follow the source lines in the program list.
        AsmEditor.labelCount = PicAssembler.getSymbolCount();

        // A false return from loadEvents means nothing executable was assembled; the message is
        // shown and the simulator stays paused.
        if (!PicCpu.loadEvents(PicAssembler.lineAddresses, PicAssembler.lineCodes, SourceTokenizer.getLineCount())) {
            runMode = 1; //pause
            PopupUi.showMessage(0, "Failure", "No executable code found !!!", "[Back]", getContextView());
        }

        runMode = 1;
        updateRunButtons();

        int rows = AsmEditor.lineCount + AsmEditor.labelCount + 3;

//CREATE LINES
        int addRows = 50;
        // The program row array grows only when a program needs more rows, with 50 spare rows to
        // avoid rebuilding on small growth.
        if (programRows == null || rows > programRows.length) {

            rows += addRows;

            programRows = new View[rows];
            for (int i = 0; i < programRows.length; ++i) {
                programRows[i] = createRowLayout(false);
            }
        }

//OR CREATE WATCH ROWS..
        rows = AsmEditor.hintCount + 3;
        if (PicDeviceTable.sfrCount > rows) {
            rows = PicDeviceTable.sfrCount;
        }
        if (PicDeviceTable.portCount > rows) {
            rows = PicDeviceTable.portCount;
        }
        if (PicDeviceTable.rangeWriteIndex > rows) {
            rows = PicDeviceTable.rangeWriteIndex;
        }

        addRows = 20;
        if (watchRows == null || rows > watchRows.length) {

            rows += addRows;

            watchRows = new View[rows];
            for (int i = 0; i < watchRows.length; ++i) {
                watchRows[i] = createRowLayout(true);
                watchRows[i].setTag("watch" + String.valueOf(i));
                watchRows[i].setOnClickListener(watchRowClickListener);
                watchRows[i].setClickable(true);
            }
        }

        updateProgramRows();
        programList.invalidateViews();

        // Every new program starts on the Watch tab.
        setViewMode(0);
        refreshRows(true);
        watchList.invalidateViews();

        highlightCurrentLine();
        showInterstitialIfDue(false);
    }

    /**
     * Step and loop show only while paused, pause only while running; restart is always visible.
     */
    private void updateRunButtons() {

        controlButtons[1].setVisibility(runMode == 1 ? View.VISIBLE : View.GONE);
        controlButtons[2].setVisibility(runMode == 1 ? View.VISIBLE : View.GONE);
        controlButtons[3].setVisibility(runMode == 2 ? View.VISIBLE : View.GONE);

    }

    /**
     * Fills program rows: row 0 shows the assembler status, rows 1 to lineCount show source lines
     * with their code, the next row is blank, then a header row and one row per symbol. Example:
     * 10 lines and 4 labels fill 17 rows, with symbols 0 to 3 at rows 13 to 16.
     */
    private void updateProgramRows() {
        int codeWidth = 0;
        String lineText = "";
        String codeText = "";
        String valueText = "";

        int valueWidth = 0;
        int lineColor = Color.BLACK;
        int codeColor = Color.BLACK;
        int rowColor = Color.TRANSPARENT;
        int valueColor = Color.BLACK;

        int rows = AsmEditor.lineCount + AsmEditor.labelCount + 3;

//Fill with source lines..
        for (int i = 0; i < rows; ++i) {

            rowColor = Color.TRANSPARENT;
            codeColor = Color.BLACK;
            valueColor = Color.BLACK;

            // Source rows give the code column 80% and hide the value column; the symbol part
            // splits it 48% and 32%, all after a 20% left column.
            if (i >= AsmEditor.lineCount + 1) {
                valueWidth = 32;
                codeWidth = 48;
            } else {
                valueWidth = 0;
                codeWidth = 80;
            }

            if (i >= AsmEditor.lineCount + 1) {
                lineText = "";
                lineColor = Color.BLACK;
            } else {

                // The left column shows the opcode in blue when the line assembled to code, else
                // the address in magenta when it has one, else nothing.
                if (i > 0 && PicAssembler.lineCodes[i - 1] >= 0) {
                    lineText = NumberCodec.toHexString(PicAssembler.lineCodes[i - 1], 4);
                    lineColor = Color.BLUE;
                } else {
                    if (i > 0 && PicAssembler.lineAddresses[i - 1] >= 0) {
                        lineText = NumberCodec.toHexString(PicAssembler.lineAddresses[i - 1], 4);
                        lineColor = Color.MAGENTA;
                    } else {
                        lineColor = Color.BLACK;
                        lineText = "";
                    }

                }
            }

            if (i <= AsmEditor.lineCount) {

                if (i == 0) {

                    codeText = PicAssembler.statusMessage;
                    valueText = "";
                    codeColor = Color.DKGRAY;
                    rowColor = Color.TRANSPARENT;

                } else {

                    codeText = AsmEditor.sourceLines[i - 1];
                    valueText = "";

                    int flags = PicAssembler.lineFlags[i - 1];
                    codeColor = Color.DKGRAY;

                    // Errors and unrecognized lines get a red background, warnings and end-section
                    // lines a yellow one; the same bits decide which message
                    // programRowClickListener shows.
                    if ((flags & 2) != 0) {
                        rowColor = 0xffff8080;
                    } else if ((flags & 0x20) != 0) {
                        rowColor = 0xffff8080;
                    } else if ((flags & 1) != 0) {
                        rowColor = 0xffffff80;
                    } else if ((flags & 0x10) != 0) {
                        rowColor = 0xffffff80;
                    }

                }

            } else if (i == AsmEditor.lineCount + 1) {
                codeText = "";
                valueText = "";
            } else if (i == AsmEditor.lineCount + 2) {

                codeColor = Color.BLACK;
                valueColor = Color.BLACK;

                codeText = "Label";
                valueText = "Addr or value";

            } else if (i > AsmEditor.lineCount + 1) {

                // Symbol values that parse as non-negative numbers show as hex plus decimal;
                // anything else shows the raw text.
                codeText = PicAssembler.getSymbolName(i - AsmEditor.lineCount - 3).toLowerCase();
                String s = PicAssembler.getSymbolValue(i - AsmEditor.lineCount - 3);
                valueText = s;

                int value = NumberCodec.parseNumber(s);
                if (value >= 0) {

                    valueText = NumberCodec.toHexString(value, 4) + " (" + String.valueOf(value) + ")";
                    codeColor = Color.DKGRAY;
                    valueColor = Color.DKGRAY;

                } else {
                    codeColor = Color.DKGRAY;
                    valueColor = Color.DKGRAY;
                }

            }

            TextView tvLine = (TextView) programRows[i].findViewById(101);
            TextView tvCode = (TextView) programRows[i].findViewById(102);
            TextView tvComment = (TextView) programRows[i].findViewById(103);

            tvComment.setVisibility((valueWidth > 0 ? View.VISIBLE : View.GONE));

            tvLine.getLayoutParams().width = AsmEditor.screenWidth * 20 / 100;
            tvCode.getLayoutParams().width = AsmEditor.screenWidth * codeWidth / 100;
            tvComment.getLayoutParams().width = AsmEditor.screenWidth * valueWidth / 100;

            tvLine.setText(lineText);
            tvLine.setTextColor(lineColor);

            tvCode.setText(codeText);
            tvCode.setTextColor(codeColor);

            tvComment.setText(valueText);
            tvComment.setTextColor(valueColor);

            programRows[i].setBackgroundColor(rowColor);

            // only lines with an error, warning or info flag get a background and react to clicks
            if (rowColor != Color.TRANSPARENT) {
                // The tag holds the source line index, one less than the row position because of
                // the status row.
                programRows[i].setTag("row_" + String.valueOf(i - 1));
                programRows[i].setOnClickListener(programRowClickListener);
            } else {
                programRows[i].setOnClickListener(null);
            }

        }

    }

    /**
     * Moves the gray highlight to the row of the next instruction, keeps it in view and refreshes
     * the watch values. Flagged rows are never painted gray, so their error and warning colors
     * stay.
     */
    private void highlightCurrentLine() {

        // With the status row alone there is nothing to highlight.
        if (programList.getCount() <= 1) {
            return;
        }

        // PicCpu.nextIndex is a source line index; adding 1 skips the status row.
        int current = PicCpu.nextIndex + 1;
        int firstIndex = programList.getFirstVisiblePosition();
        int lastIndex = programList.getLastVisiblePosition();

        //CLEAR CURRENT HIGHLIGHT
        if (currentLine >= 0 && currentLine < programRows.length && currentLine > 0 && PicAssembler.lineFlags[currentLine - 1] == 0) {
            programRows[currentLine].setBackgroundColor(Color.TRANSPARENT);
            programRows[currentLine].invalidate();
        }

        currentLine = current;

        //SET CURRENT HIGHLIGHT
        if (current >= 0 && current < programRows.length && current > 0 && PicAssembler.lineFlags[current - 1] == 0) {
            programRows[current].setBackgroundColor(Color.GRAY);
            programRows[current].invalidate();
        }

        //CHECK VISIBILITY
        if (current <= firstIndex + 1 || current >= lastIndex - 2) {
            programList.setSelection(current > 5 ? current - 5 : current);
        }

        refreshRows(false);

    }

    private void hideAdBanner() {
        View adView = findViewById(adViewId);
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the screen top to bottom: header bar with title and menu buttons, program list at two
     * thirds of the screen height less the header, optional banner, tab and control bar, then the
     * watch list filling the rest.
     */
    private LinearLayout buildLayout() {

        rootLayout = new LinearLayout(this);
        rootLayout.removeAllViews();
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // Bar height is 35 and button width 40, both scaled by screen density.
        int d = (int) (35 * AsmEditor.density);
        int dt = (int) (40 * AsmEditor.density);

        LinearLayout linearLayout = null;

        //FIRST ROW LAYOUT
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(Color.DKGRAY);
        linearLayout.setId(headerBarId);

        titleView = AsmEditor.createTextView(this, appTitle, "", 50, Gravity.CENTER, Color.WHITE, null);
        titleView.setWidth(AsmEditor.screenWidth - dt - dt - dt);

        // Both header buttons carry the "menu" tag, so either one opens the menu.
        linearLayout.addView(AsmEditor.createImageButton(this, R.drawable.empty, 0, 0, "menu", toolbarClickListener), dt, d);
        linearLayout.addView(titleView, AsmEditor.screenWidth - dt - dt, d);
        linearLayout.addView(AsmEditor.createImageButton(this, R.drawable.menu, 0, 0, "menu", toolbarClickListener), dt, d);

        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, d));
        rootLayout.addView(linearLayout);

        //SECOND ROW LAYOUT
        programList = new ListView(this);

        programList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return BaseForm.this.getRowCount(true);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup p) {
                return BaseForm.this.getRowView(true, position, convertView);
            }
        });

        programList.setScrollbarFadingEnabled(false);
        programList.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AsmEditor.screenHeight * 2 / 3 - d));

        programList.setDivider(new ColorDrawable(Color.LTGRAY));
        programList.setDividerHeight(1);

        rootLayout.addView(programList);

        //AD BANNER CREATION..
        if (!BillingManager.isPurchased()) {

            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.a);
            adView.setAdUnitId(BillingManager.getBannerAdId());
            adView.setId(adViewId);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            rootLayout.addView(adView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        //THIRD ROW LAYOUT
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setBackgroundColor(Color.LTGRAY);

        for (int i = 0; i < tabButtons.length; ++i) {
            tabButtons[i] = AsmEditor.createTextView(this, tabNames[i], String.valueOf(i), 12, Gravity.CENTER, Color.BLACK, toolbarClickListener);
            tabButtons[i].setWidth((AsmEditor.screenWidth - dt - dt - dt) / tabButtons.length);
            linearLayout.addView(tabButtons[i]);
        }

        controlButtons[0] = AsmEditor.createImageButton(this, R.drawable.restart, 0, 0, "start", toolbarClickListener);
        controlButtons[1] = AsmEditor.createImageButton(this, R.drawable.step, 0, 0, "step", toolbarClickListener);
        controlButtons[2] = AsmEditor.createImageButton(this, R.drawable.loop, 0, 0, "loop", toolbarClickListener);
        controlButtons[3] = AsmEditor.createImageButton(this, R.drawable.pause, 0, 0, "pause", toolbarClickListener);

        linearLayout.addView(controlButtons[0], dt, d);
        linearLayout.addView(controlButtons[1], dt, d);
        linearLayout.addView(controlButtons[2], dt, d);
        linearLayout.addView(controlButtons[3], dt, d);

        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, d));
        rootLayout.addView(linearLayout);

//FOURTH ROW LAYOUT
        watchList = new ListView(this);
        watchList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return BaseForm.this.getRowCount(false);
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup p) {
                return BaseForm.this.getRowView(false, position, convertView);
            }
        });

        watchList.setScrollbarFadingEnabled(false);
        watchList.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

        watchList.setDivider(new ColorDrawable(Color.GRAY));
        watchList.setDividerHeight(1);

        rootLayout.addView(watchList);

        rootLayout.setBackgroundColor(Color.WHITE);

        return rootLayout;

    }

    /**
     * Applies commands from the watch popups: "watchpin" plus port and bit digits toggles a pin,
     * while "watchsfr" or "watchsram" plus an address writes param to that register. Negative
     * addresses, the W, PC and STATUS codes, go to writeSpecial.
     */
    public void handleWatchCommand(String cmd, String param) {

        if (cmd.startsWith("watchpin")) {
            if (cmd.length() < 10) {
                return;
            }
            char ch1, ch2;
            ch1 = cmd.charAt(8);
            ch2 = cmd.charAt(9);
            // Each digit is taken from a single character, so only ports and bits 0 to 9 can be
            // addressed.
            PicCpu.setPortBit(ch1 - '0', ch2 - '0');
            highlightCurrentLine();
            return;
        }

        if (cmd.startsWith("watchsfr") || cmd.startsWith("watchsram")) {

            int n = 0;
            int value = TextParser.parseInt(param);

            if (cmd.startsWith("watchsfr")) {
                if (cmd.length() < 9) {
                    return;
                }
                n = TextParser.parseInt(cmd.substring(8));
            }

            if (cmd.startsWith("watchsram")) {
                if (cmd.length() < 10) {
                    return;
                }
                n = TextParser.parseInt(cmd.substring(9));
            }

            if (n < 0) {
                PicCpu.writeSpecial(n, value);
            } else {
                PicCpu.writeRegister(n, value);
            }

            highlightCurrentLine();

            return;
        }

    }

    /**
     * Shows the interstitial when loaded and either forced or more than adIntervalSeconds since
     * the last ad; otherwise, with reward status 2, it may reload the rewarded video, which
     * onRewardedVideoAdLoaded then shows.
     */
    public void showInterstitialIfDue(boolean force) {

        if (BillingManager.isPurchased()) {
            return;
        }

        if (rewardedVideoAd == null && interstitialAd == null) {
            return;
        }

        long t = System.currentTimeMillis() / 1000;
        boolean interstitial = false;

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (force) {
                interstitial = true;
            } else {
                // Math.abs makes a clock set backwards count as elapsed time rather than blocking
                // ads.
                if (Math.abs(t - lastAdShownTime) > adIntervalSeconds) {
                    interstitial = true;
                }
            }
        }

        if (interstitial) {

            lastAdShownTime = t;
            interstitialAd.show();

        } else {

            if (BillingManager.getRewardStatus() == 2) {

                // lastRewardTime stays 0 until onRewardedVideoAdClosed has run with reward status 2.
                // From then on the rewarded video is reloaded at most once per adIntervalSeconds.
                // Math.abs keeps a clock set backwards from counting as a short gap.
                if (lastRewardTime != 0 && Math.abs(t - lastRewardTime) > adIntervalSeconds) {
                    lastRewardTime = t;
                    rewardedVideoAd.loadAd(BillingManager.getRewardedAdId(), new AdRequest.Builder().build());
                }
            }
        }
    }

    /**
     * Applies the current font size to every program and watch row and caps tab labels at 14. The
     * line-wrap setting only changes the middle column's max lines; the loops stop at the first
     * null row.
     */
    public void updateTextSizes(boolean changeTextSize, boolean changeLineWrap) {

        boolean wrap = AsmEditor.isLineWrap();
        int textSize = AsmEditor.getFontSize();

        for (int i = 0; i < programRows.length; ++i) {

            View uiView = programRows[i];
            if (uiView == null) {
                break;
            }

            TextView uiParam = (TextView) uiView.findViewById(101);
            TextView uiAddress = (TextView) uiView.findViewById(102);
            TextView uiValue = (TextView) uiView.findViewById(103);

            if (changeTextSize) {

                if (uiParam != null) {
                    uiParam.setTextSize(textSize);
                }

                if (uiAddress != null) {
                    uiAddress.setTextSize(textSize);
                }

                if (uiValue != null) {
                    uiValue.setTextSize(textSize);
                }
            }

            if (changeLineWrap && uiAddress != null) {
                uiAddress.setMaxLines(wrap ? 1 : 2);
            }
        }

        if (changeTextSize) {

            for (int i = 0; i < tabButtons.length; ++i) {

                if (tabButtons[i] == null) {
                    break;
                }

                tabButtons[i].setTextSize(textSize <= 14 ? textSize : 14);
                tabButtons[i].invalidate();
            }

            for (int i = 0; i < watchRows.length; ++i) {

                View uiView = watchRows[i];
                if (uiView == null) {
                    break;
                }

                TextView uiParam = (TextView) uiView.findViewById(101);
                TextView uiAddress = (TextView) uiView.findViewById(102);
                TextView uiValue = (TextView) uiView.findViewById(103);

                if (uiParam != null) {
                    uiParam.setTextSize(textSize);
                }

                if (uiAddress != null) {
                    uiAddress.setTextSize(textSize);
                }

                if (uiValue != null) {
                    uiValue.setTextSize(textSize);
                }

            }

            programList.invalidateViews();
            watchList.invalidateViews();
        } else {
            programList.invalidateViews();
        }

    }

    /**
     * Shows the file name without its path, keeping only the last 18 characters behind "..." when
     * longer; e.g. a 26-character name shows its final 18. Every call also reassembles via
     * startProgram.
     */
    public void updateTitle() {

        String title = AsmEditor.currentFile;

        if (title == null || title.length() <= 0) {
            title = "UNKNOWN";
        } else {
            if (title.indexOf('/') >= 0) {
                title = title.substring(title.lastIndexOf('/') + 1);
            }
            if (title.length() > 18) {
                title = "..." + title.substring(title.length() - 18);
            }
        }

        titleView.setText(appTitle + " - " + title);

        startProgram();

    }

    /**
     * Runs one CPU instruction; it is called from both the toolbar and the timer thread.
     */
    public void stepSimulator() {

        PicCpu.step();

    }

    /**
     * Called every 300 ms on the timer thread. The ad tick runs once and pushes nextTickTime about
     * a million seconds ahead; otherwise a running simulator steps once and posts a refresh.
     */
    public void tickTimer() {

        long t = System.currentTimeMillis() / 1000;

        if (t >= nextTickTime) {

            nextTickTime = System.currentTimeMillis() / 1000 + 1000000;
            uiHandler.post(loadAdRunnable);

        } else {

            if (runMode == 2) {
                stepSimulator();
                uiHandler.post(refreshLineRunnable);
            }
        }

    }

    /**
     * Popups anchor on the header bar, falling back to the focused view when the bar is missing,
     * as on the permission screen.
     */
    public View getContextView() {

        View v = findViewById(headerBarId);

        if (v == null) {
            v = getCurrentFocus();
        }

        return v;

    }

    /**
     * Dispatches on view tags: menu, start, step, loop and pause, while a numeric tag is a tab
     * index mapped to displayMode 0, 2, 3 or 4.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String tag = (String) v.getTag();
            if (tag == null || tag.length() <= 0) {
                return;
            }

            if (tag.equalsIgnoreCase("menu")) {

                showMenu("");

            } else if (tag.equalsIgnoreCase("start")) {

                startProgram();

            } else if (tag.equalsIgnoreCase("step")) {

                // A manual step redraws immediately, since the timer thread only refreshes while
                // running.
                stepSimulator();
                highlightCurrentLine();

            } else if (tag.equalsIgnoreCase("loop")) {

                runMode = 2;
                updateRunButtons();

            } else if (tag.equalsIgnoreCase("pause")) {

                runMode = 1;
                updateRunButtons();

            } else {

                int index = TextParser.parseInt(tag);

                if (index == 0) {
                    setViewMode(0);
                } else if (index == 1) {
                    setViewMode(2);
                } else if (index == 2) {
                    setViewMode(3);
                } else if (index == 3) {
                    setViewMode(4);
                }

            }

        }
    };

    /**
     * Billing results go to BillingManager first while not purchased; the framework handles any
     * result it does not take.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (BillingManager.isPurchased()) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (!BillingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A second back press within 5 seconds forces a loaded interstitial and then exits; a first
     * press only shows a hint.
     */
    @Override
    public void onBackPressed() {

        long t = System.currentTimeMillis();

        if (t - lastBackPressTime < 5000) {
            showInterstitialIfDue(true);
            super.onBackPressed();
        } else {
            lastBackPressTime = t;
            PopupUi.showToast(this, "Press again to exit", true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without permission, a notice replaces the screen until onRequestPermissionsResult runs
        // initialize or exits.
        if (checkStoragePermission()) {
            initialize();
        } else {
            TextView uiPopup = new TextView(this);
            uiPopup.setText("To run PIC Simulator, you must GRANT ACCESS TO SDCARD");
            uiPopup.setTextSize(18);
            uiPopup.setTextColor(Color.BLACK);
            uiPopup.setBackgroundColor(Color.LTGRAY);
            uiPopup.setPadding(20, 20, 20, 20);
            uiPopup.setGravity(Gravity.CENTER);
            uiPopup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
            setContentView(uiPopup);

        }
    }

    /**
     * Interrupting the timer thread ends its loop so it stops stepping and posting after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (timerThread != null) {
            timerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning false stops the system options menu; the app's own popup menu opens instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        showMenu("main");
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        boolean permissionGranted = false;

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }

        // Only request code 2099 from checkStoragePermission is handled; a denial ends the
        // process, a grant runs the setup skipped in onCreate.
        if (requestCode == 2099) {
            if (!permissionGranted) {
                System.exit(1);
            } else {
                initialize();
            }
        }
    }

}
