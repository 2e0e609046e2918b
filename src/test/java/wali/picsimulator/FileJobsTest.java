/*
 * Robolectric tests of the file menu jobs: new, edit, save as, view settings, help and export.
 * They drive the dialogs through Screen helpers and read the written files straight from storage.
 * Closing the editor with back is what triggers the save questions, and saving reassembles the
 * text, so the listing status shows the device in the new source. Settings and the current file
 * are kept for the next Screen.start.
 */
package wali.picsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wali.picsimulator.Screen.cell;

import android.app.Dialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Screen.file(name).toPath()));
    }

    private static void back(Dialog editor) {
        // Both key down and key up are sent, as the dialog sees a full back press; idle then runs
        // the work it posted.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.idle();
    }

    @Test
    public void newAsmOffersHintsAndSavesUnderTheGivenName() throws Exception {
        Screen.start();
        Screen.menu("New asm");
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText text = Screen.first(editor.getWindow().getDecorView(), EditText.class);
        assertTrue(text.getText().toString().startsWith("include \"p16f84.inc\"\n\norg 0\n    goto main\n"));
        text.setSelection(0);
        // With the caret after a typed m, tapping the hint movf replaces that prefix and adds a
        // space: m becomes movf followed by the rest.
        text.getText().insert(0, "m");
        Screen.tap("movf");
        assertTrue(text.getText().toString().startsWith("movf include"));
        // The Hints popup lists symbols such as COUNT, and choosing one inserts it at the caret.
        Screen.tap("Hints");
        PopupMenu hints = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < hints.getMenu().size(); i++) {
            if (hints.getMenu().getItem(i).toString().equals("COUNT")) {
                shadowOf(hints).getOnMenuItemClickListener().onMenuItemClick(hints.getMenu().getItem(i));
            }
        }
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("movf COUNT include"));
        // On back, a new file asks for a name before saving.
        text.setText("\tprocessor 16f628a\n\tnop\n");
        back(editor);
        assertTrue(Screen.find("Enter new file name") != null);
        Screen.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("mine");
        Screen.tap("Save");
        // The saved text loses its leading tab and trailing newline, and saving reassembles it
        // with the device it names.
        assertEquals("processor 16f628a\n\tnop", read("mine.asm"));
        assertEquals("No error using P16F628A", cell(0, 0, 1));

        Screen.menu("New asm");
        back(ShadowDialog.getLatestDialog());
        EditText name = Screen.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The next new file is offered the name noname-2.asm.
        assertEquals("noname-2.asm", name.getText().toString());
        // An empty name saves nothing, so the folder holds only the two samples and mine.asm.
        name.setText("");
        Screen.tap("Save");
        assertEquals(List.of("blink.asm", "mine.asm", "temp.asm"), List.of(Screen.file("").list()).stream().sorted().toList());
    }

    @Test
    public void editAsksToSaveAChangeAndKeepsTheFileOnNoOrCancel() throws Exception {
        Screen.start();
        String saved = read("temp.asm");
        Screen.menu("Edit asm");
        Dialog editor = ShadowDialog.getLatestDialog();
        // Back with no change closes the editor without asking.
        back(editor);
        assertFalse(editor.isShowing());

        Screen.menu("Edit asm");
        editor = ShadowDialog.getLatestDialog();
        EditText text = Screen.first(editor.getWindow().getDecorView(), EditText.class);
        text.setText("\tprocessor 12f675\n\tmovlw 1\n");
        back(editor);
        assertTrue(Screen.find("Save file?") != null);
        // Cancel keeps the editor open with the change; No closes it and leaves the file as it
        // was.
        Screen.tap("Cancel");
        assertTrue(editor.isShowing());
        back(editor);
        Screen.tap("No");
        assertFalse(editor.isShowing());
        assertEquals(saved, read("temp.asm"));

        Screen.menu("Edit asm");
        editor = ShadowDialog.getLatestDialog();
        Screen.first(editor.getWindow().getDecorView(), EditText.class).setText("\tprocessor 12f675\n\tmovlw 1\n");
        back(editor);
        // Yes writes the trimmed text and reassembles it.
        Screen.tap("Yes");
        assertEquals("processor 12f675\n\tmovlw 1", read("temp.asm"));
        assertEquals("No error using P12F675", cell(0, 0, 1));
    }

    @Test
    public void saveAsWritesACopyAndMakesItCurrent() throws Exception {
        Screen.start();
        Screen.menu("Save as");
        // An empty name is refused with a message that Back closes.
        Screen.enter("", "Save");
        assertTrue(Screen.find("Invalid file name !!!") != null);
        Screen.tap("Back");
        Screen.menu("Save as");
        EditText name = Screen.first(Screen.find("Enter new file name").getRootView(), EditText.class);
        // The offered name adds 2 to the current base name.
        assertEquals("temp2.asm", name.getText().toString());
        Screen.tap("Save");
        // Saving reports the full path, writes an equal copy and makes it the file opened at the
        // next start.
        assertTrue(Screen.find("File saved to \"" + Screen.file("temp2.asm") + "\"") != null);
        assertEquals(read("temp.asm"), read("temp2.asm"));
        Screen.start();
        assertTrue(Screen.find("PIC Simulator - temp2.asm") != null);
    }

    @Test
    public void fontSizeAndLineWrapChangeTheListingAndAreKept() {
        Screen.start();
        TextView line = (TextView) Screen.row(0, 2).findViewById(102);
        // Listing text view 102 allows two lines until line wrap is changed.
        assertEquals(2, line.getMaxLines());
        Screen.menu("Font size - Normal");
        Screen.tap("Large");
        Screen.menu("Line wrap - Enabled");
        float density = Screen.form.getResources().getDisplayMetrics().density;
        // Large is 18 units scaled by screen density, so with density 1.5 the size is 27 pixels.
        assertEquals(18 * density, line.getTextSize(), 0.01);
        assertEquals(1, line.getMaxLines());
        Screen.start();
        line = (TextView) Screen.row(0, 2).findViewById(102);
        assertEquals(18 * density, line.getTextSize(), 0.01);
        assertEquals(1, line.getMaxLines());
        assertTrue(Screen.find("Font size - Large") == null);
    }

    @Test
    public void helpShowsTheHelpPage() throws Exception {
        Screen.start();
        Screen.menu("Help");
        WebView page = Screen.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // Help loads the bundled help.html asset into a WebView.
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(new String(Screen.form.getAssets().open("help.html").readAllBytes()).contains("<b>processor</b>"));
    }

    @Test
    public void exportListWritesStatusLinesAndLabels() throws Exception {
        Screen.start();
        Screen.menu("Export list");
        // The list file goes next to the source with the lst extension; its first line holds the
        // status as a comment.
        assertTrue(Screen.find("List file saved to \"" + Screen.file("temp.lst") + "\"") != null);
        String[] list = read("temp.lst").split("\n");
        assertEquals("    ;No error using P16F84", list[0]);
        assertEquals("0000    2805    goto main", list[7]);
        // Code lines show a four-digit hex address, the hex code, the trimmed source and any
        // comment; a label table follows the code.
        assertEquals("0005    1683    bsf STATUS, RP0     ; bank 1", list[13]);
        assertEquals("    Label        Address/Value", list[25]);
        assertEquals("    MAIN    5", list[27]);
    }

    @Test
    public void exportHexWritesIntelHexOfTheListedCodes() throws Exception {
        Screen.start();
        Screen.menu("Export hex");
        assertTrue(Screen.find("Hex file saved to \"" + Screen.file("temp.hex") + "\"") != null);
        String[] hex = read("temp.hex").split("\n");
        // Each record is colon, byte count, address, type, data and checksum; this first one sets
        // the upper address to 0.
        assertEquals(":020000040000FA", hex[0]);
        // Words are written low byte first: goto main, 0x2805 at address 0, becomes 0528.
        assertEquals(":020000000528D1", hex[1]);
        // Record addresses count bytes, so word 4 starts at 0008.
        assertTrue(hex[2], hex[2].startsWith(":10000800" + "0900" + "8316" + "8601" + "8312"));
        // The file ends with the end-of-file record.
        assertEquals(":00000001FF", hex[hex.length - 1]);
        for (String record : hex) {
            int sum = 0;
            for (int i = 1; i < record.length(); i += 2) {
                sum += Integer.parseInt(record.substring(i, i + 2), 16);
            }
            // All bytes of a record, checksum included, must sum to 0 modulo 256: 02 + 00 + 00 +
            // 04 + 00 + 00 + FA = 0x100.
            assertEquals(record, 0, sum & 0xff);
        }
    }
}
