/*
 * Robolectric tests that drive the whole app through the Screen helpers and check what the user
 * would see. Screen.start brings up the main form, kept in Screen.form, and the tests then tap
 * toolbar buttons, menus and rows. They read back list cells with cell(list, row, column), where
 * list 0 is the source listing and list 1 is the register tab in use. Files written during one
 * step, such as the current asm file and the chosen default device, carry over into the next
 * Screen.start within a test.
 */
package wali.picsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static wali.picsimulator.Screen.cell;
import static wali.picsimulator.Screen.form;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startAsksForStorageThenUnpacksSamplesAndShowsTheMainScreen() throws Exception {
        // The mounted state lets the first form find external storage; it then shows only a
        // message and asks for write permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseForm waiting = Robolectric.buildActivity(BaseForm.class).setup().get();
        // The message is the first child of the content view while the app waits for the
        // permission.
        TextView message = (TextView) ((ViewGroup) waiting.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("To run PIC Simulator, you must GRANT ACCESS TO SDCARD", message.getText().toString());
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(waiting).getLastRequestedPermission().requestedPermissions[0]);

        // Once started, the two sample sources must exist on storage and temp.asm is the file
        // opened first.
        Screen.start();
        assertTrue(Screen.file("temp.asm").exists() && Screen.file("blink.asm").exists());
        assertEquals("PIC Simulator - temp.asm", ((TextView) Screen.find("PIC Simulator - temp.asm")).getText().toString());
        // Row 0 of the listing holds the assembler status line in column 1, and source lines
        // follow from row 1, so the include line is row 2.
        assertEquals("No error using P16F84", cell(0, 0, 1));
        assertEquals("include \"p16f84.inc\"", cell(0, 2, 1));
        for (String tab : new String[] {"Watch", "Sfr", "Sram", "IO"}) {
            assertTrue(tab, Screen.find(tab) != null);
        }
        // The Watch list starts with W in row 0 and STATUS in row 2; row 1 is PC, as the tab test
        // shows.
        assertEquals("W", cell(1, 0, 0));
        assertEquals("STATUS", cell(1, 2, 0));

        // Counting timer threads before and after a recreate, with time for the old form to stop,
        // checks that recreating leaves no extra ticking thread behind.
        int timers = timerThreads();
        Screen.controller.recreate();
        Thread.sleep(600);
        assertEquals(timers, timerThreads());
    }

    /** The running threads that tick a BaseForm's timer. */
    private static int timerThreads() {
        int count = 0;
        // A thread counts once, at its first frame from a nested class of BaseForm, even if more
        // such frames follow.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("wali.picsimulator.BaseForm$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void backTwiceEndsTheApp() {
        Screen.start();
        // The first back only warns with a toast; the second back within the same session finishes
        // the form.
        form.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    /**
     * Listing rows are assumed to have a ColorDrawable background; another drawable type would
     * make this cast throw.
     */
    private static int background(int row) {
        return ((ColorDrawable) Screen.row(0, row).getBackground()).getColor();
    }

    @Test
    public void stepGreysTheNextLineLoopRunsPauseStopsRestartResets() throws Exception {
        Screen.start();
        // Grey marks the line that runs next; at start that is row 7, and one step moves the
        // marker to row 13, skipping the rows between.
        assertEquals(Color.GRAY, background(7));
        Screen.toolbar("step");
        assertEquals(Color.TRANSPARENT, background(7));
        assertEquals(Color.GRAY, background(13));
        for (int i = 0; i < 6; i++) {
            Screen.toolbar("step");
        }
        assertEquals(Color.GRAY, background(20));
        // After seven steps W holds 1, shown as two hex digits with the decimal value in brackets,
        // and the W text view with id 103 is drawn red.
        assertEquals("01 (1)", cell(1, 0, 2));
        assertEquals(Color.RED, ((TextView) Screen.row(1, 0).findViewById(103)).getCurrentTextColor());
        // find(1, name) returns the row index of a register in list 1; column 1 holds its address,
        // here 00C.
        int count = Screen.find(1, "COUNT");
        assertEquals("00C", cell(1, count, 1));

        // The loop runs on a timer thread, so each wait is followed by idle to run the UI updates
        // it posted.
        Screen.toolbar("loop");
        Thread.sleep(1500);
        Screen.idle();
        Screen.toolbar("pause");
        Thread.sleep(400);
        Screen.idle();
        // Having run for over a second, COUNT must have moved away from 01; an unchanged value 700
        // ms later shows pause stopped the timer.
        String paused = cell(1, count, 2);
        assertFalse(paused, paused.startsWith("01 "));
        Thread.sleep(700);
        Screen.idle();
        assertEquals(paused, cell(1, count, 2));

        // Start resets the program: PC is back to 000 and the grey marker returns to row 7.
        Screen.toolbar("start");
        assertEquals("000 (0)", cell(1, 1, 2));
        assertEquals(Color.GRAY, background(7));
    }

    @Test
    public void watchSfrSramAndIoTabsShowTheDeviceState() {
        Screen.start();
        assertEquals("PC", cell(1, 1, 0));
        assertEquals("18", cell(1, 2, 2));
        // Toolbar buttons 1, 2 and 3 switch list 1 to the Sfr, Sram and IO tabs, and 0 returns to
        // Watch.
        Screen.toolbar("1");
        assertEquals("STATUS", cell(1, 3, 0));
        assertEquals("086", cell(1, Screen.find(1, "TRISB"), 1));
        Screen.toolbar("2");
        // The Sram tab has one row per byte of PIC16F84 RAM, 68 rows, and the last row sits at
        // address 04F.
        assertEquals(68, Screen.list(1).getAdapter().getCount());
        assertEquals("sram", cell(1, 0, 0));
        assertEquals("04F", cell(1, 67, 1));
        Screen.toolbar("3");
        assertEquals("PORTA", cell(1, 0, 0));
        // The IO tab shows each port as eight symbols, one per bit.
        assertEquals("\u25A3\u25A3\u25A3\u25A0\u25A0\u25A0\u25A0\u25A0", cell(1, 0, 2));
        assertEquals("PORTB", cell(1, 1, 0));
    }

    @Test
    public void tappingARowSetsItsValue() {
        Screen.start();
        // Tapping a row asks for a value, entered in decimal: 7 shows as 07 (7) and 42 as 2A (42).
        Screen.row(1, 0).performClick();
        Screen.enter("7", "Set");
        assertEquals("07 (7)", cell(1, 0, 2));
        Screen.toolbar("2");
        Screen.row(1, 0).performClick();
        Screen.enter("42", "Set");
        assertEquals("2A (42)", cell(1, 0, 2));
        // Row 0 of the Sram tab and the Watch row COUNT show the same byte, so a value set in one
        // appears in the other.
        Screen.toolbar("0");
        assertEquals("2A (42)", cell(1, Screen.find(1, "COUNT"), 2));
    }

    @Test
    public void togglingInputPinsSetsTheInterruptFlags() {
        Screen.start();
        Screen.toolbar("3");
        // Tapping a port row offers one toggle per pin; toggling PB0 changes the last symbol of
        // the PORTB pattern.
        Screen.row(1, 1).performClick();
        Screen.tap("Toggle PB0");
        assertEquals("\u25A0\u25A0\u25A0\u25A0\u25A0\u25A0\u25A0\u25A1", cell(1, 1, 2));
        Screen.toolbar("1");
        int intcon = Screen.find(1, "INTCON");
        String before = cell(1, intcon, 2);
        Screen.toolbar("3");
        Screen.row(1, 1).performClick();
        Screen.tap("Toggle PB0");
        Screen.row(1, 1).performClick();
        Screen.tap("Toggle PB4");
        Screen.toolbar("1");
        // The first two characters of the value are hex; OR with 3 requires bits 0 and 1 of INTCON
        // to be set on top of what was set before, so a value that was 00 must read 03.
        assertEquals(Integer.parseInt(before.substring(0, 2), 16) | 3, Integer.parseInt(cell(1, intcon, 2).substring(0, 2), 16));
    }

    static void write(String name, String text) throws Exception {
        // Parent folders are created first so that names such as sub/x.asm can be written; an
        // existing file is overwritten.
        Screen.file(name).getParentFile().mkdirs();
        Files.write(Screen.file(name).toPath(), text.getBytes());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listingColoursErrorWarningEndAndUnknownRowsAndTellsTheirMessages() throws Exception {
        Screen.start();
        write("bad.asm", "\tprocessor 16f84\nstart equ 5\nstart equ 6\n\tfoo bar baz\n\tgoto nowhere\n\tend\n\tnop\n");
        Screen.open("bad.asm");
        assertEquals("1 errors !!! using P16F84", cell(0, 0, 1));
        // Backgrounds are ARGB: 0xffffff80 marks rows 3 and 7, 0xffff8080 marks rows 4 and 5.
        assertEquals(0xffffff80, background(3));
        assertEquals(0xffff8080, background(4));
        assertEquals(0xffff8080, background(5));
        assertEquals(0xffffff80, background(7));
        // Tapping a marked row opens a message naming its problem; Back closes it before the next
        // row is tapped.
        Screen.row(0, 5).performClick();
        assertTrue(Screen.find("Undefined symbol 'NOWHERE' !!!") != null);
        Screen.tap("Back");
        Screen.row(0, 3).performClick();
        assertTrue(Screen.find("Symbol 'START' already declared !!!") != null);
        Screen.tap("Back");
        Screen.row(0, 4).performClick();
        assertTrue(Screen.find("Assembler could not recognize this line") != null);
        Screen.tap("Back");
        Screen.row(0, 7).performClick();
        assertTrue(Screen.find("This line is in end section.") != null);
        // A label table follows the source rows, with its header in row 9; START shows 0006 (6),
        // the value from the second equ.
        assertEquals("Label", cell(0, 9, 1));
        assertEquals("start", cell(0, 10, 1));
        assertEquals("0006 (6)", cell(0, 10, 2));

        Screen.tap("Back");
        // A message too long for the screen is placed inside a ScrollView.
        PopupUi.showMessage(0, "Info", "word ".repeat(400), "[Back]", form.getContextView());
        assertTrue(Screen.find("word ".repeat(400)).getParent() instanceof ScrollView);
    }

    @Test
    public void openLoadsAnAsmFileEntersFoldersRefusesOtherFilesAndIsKeptForTheNextStart() throws Exception {
        Screen.start();
        // Opening blink.asm assembles it at once and puts its name in the title.
        Screen.open("blink.asm");
        assertEquals("No error using P12F508", cell(0, 0, 1));
        assertTrue(Screen.find("PIC Simulator - blink.asm") != null);

        write("notes.txt", "text");
        // A file without the asm extension is refused with a message naming its full path.
        Screen.open("notes.txt");
        assertTrue(Screen.find("Invalid file: " + Screen.file("notes.txt")) != null);

        write("sub/x.asm", "\tprocessor 16f628a\n\tnop\n");
        // Opening a folder shows a chooser titled with its path; picking x.asm there assembles it
        // with the device it names.
        Screen.open("sub");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Screen.file("sub").getPath(), shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf("x.asm"));
        Screen.idle();
        assertEquals("No error using P16F628A", cell(0, 0, 1));

        // The last opened file is remembered, so the next start reopens x.asm.
        Screen.start();
        assertTrue(Screen.find("PIC Simulator - x.asm") != null);
    }

    @Test
    public void layoutDialogDrawsTheDevicePinsAndListsItsSizesAndRegisters() {
        Screen.start();
        Screen.menu("PIC16F84 Layout");
        Dialog layout = ShadowDialog.getLatestDialog();
        // Screen.text gathers the dialog's text: the device name, the Back button, then the sizes
        // and the register list with hex addresses.
        String text = Screen.text(layout.getWindow().getDecorView());
        assertTrue(text, text.startsWith("PIC16F84\nBack\n"));
        assertTrue(text, text.contains("Flash size: 1024\nSram size: 68\nSfr count: 16\nSfr list: \nINDF(0x000), TMR0(0x001), PCL(0x002), STATUS(0x003)"));
        ImageView pins = Screen.first(layout.getWindow().getDecorView(), ImageView.class);
        // The pin drawing is 20 pixels per row of pin pairs plus two rows: 18 pins give (9 + 2) ×
        // 20 = 220.
        assertEquals((18 / 2 + 2) * 20, ((BitmapDrawable) pins.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void mcuListShowsAnyDeviceLayoutAndSetsTheDefaultDevice() throws Exception {
        Screen.start();
        // A source with no processor line uses the default device, P16F84 at first.
        write("plain.asm", "\tmovlw 5\n");
        Screen.open("plain.asm");
        assertEquals("No error using P16F84", cell(0, 0, 1));
        Screen.menu("MCU Layout");
        PopupMenu list = ShadowPopupMenu.getLatestPopupMenu();
        // The popup holds one item per entry of PicDeviceTable.deviceNames, in the same order, so
        // the index of a name finds its item.
        assertEquals(PicDeviceTable.deviceNames.length, list.getMenu().size());
        MenuItem item = list.getMenu().getItem(Arrays.asList(PicDeviceTable.deviceNames).indexOf("PIC16F877A"));
        shadowOf(list).getOnMenuItemClickListener().onMenuItemClick(item);
        String text = Screen.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(text, text.startsWith("PIC16F877A\nSet as default MCU\nBack\n"));
        assertTrue(text, text.contains("Flash size: 8192\nSram size: 368\n"));
        // Only showing another device's layout leaves the listing as it was.
        assertTrue(Screen.find("No error using P16F84") != null);
        // Setting the default reassembles the current file with PIC16F877A, and the next start
        // keeps that default.
        Screen.tap("Set as default MCU");
        assertEquals("No error using P16F877A", cell(0, 0, 1));
        Screen.start();
        assertEquals("No error using P16F877A", cell(0, 0, 1));
    }

    @Test
    public void theEmptyBannerPlaceLeavesTheTabsAndWatchListOnScreen() {
        Screen.start();
        // View 3292322 is the banner place: visible but zero in height.
        View banner = form.findViewById(3292322);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getHeight());
        int[] watch = new int[2];
        Screen.list(1).getLocationInWindow(watch);
        // The first Watch row must end above the bottom of the window, so the tabs and list are
        // not pushed off screen.
        assertTrue(watch[1] + Screen.row(1, 0).getHeight() < form.getWindow().getDecorView().getHeight());
    }
}
