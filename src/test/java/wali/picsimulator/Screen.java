/*
 * Helpers that drive BaseForm under Robolectric the way a user would. start launches the activity
 * and keeps it in the static form, which menu, toolbar, list and the row and cell readers all use,
 * so start must run before any of them. Every tap ends by idling the main looper, so that work a
 * click posts, such as showing a dialog, is done before the next lookup. Views are found by their
 * exact shown text across all windows with the newest first, by tag or by fixed ids, and list
 * cells are read from row views that the adapter builds afresh.
 */
package wali.picsimulator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives the app as a user: starts it, taps what shows on screen and reads the lists. */
class Screen {
    /**
     * Null until start has run; the helpers that use it throw NullPointerException before then.
     */
    static BaseForm form;
    static ActivityController<BaseForm> controller;

    /** Starts BaseForm from the launcher and grants the storage permission when it asks. */
    static BaseForm start() {
        // Set before setup, because setup runs the activity's create and resume, which see this
        // storage state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(BaseForm.class).setup();
        form = controller.get();
        // Null when the activity asked for no permission during setup, and then nothing is
        // granted.
        if (shadowOf(form).getLastRequestedPermission() != null) {
            String[] asked = shadowOf(form).getLastRequestedPermission().requestedPermissions;
            // Granting in the shadow application makes later permission checks pass, but
            // Robolectric records the request without calling the activity back, so the result is
            // delivered by hand on the next line.
            shadowOf(form.getApplication()).grantPermissions(asked);
            form.onRequestPermissionsResult(2099, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        // Runs whatever the permission result posted to the main looper before the form is handed
        // back.
        idle();
        return form;
    }

    static void idle() {
        // Runs the tasks that are due on the main looper now; until then, posted work such as the
        // result of a click stays queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File file(String name) {
        // Only builds the path under the external storage root; the file need not exist.
        return new File(Environment.getExternalStorageDirectory(), "PicSimulator/" + name);
    }

    /** The last shown view, in any window, whose text is the given one. */
    static TextView find(String text) {
        // The root views come in the order their windows were added, so scanning from the end
        // prefers a dialog or popup over the activity beneath it.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            TextView found = find(windows.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TextView find(View view, String text) {
        // The whole text must match, not part of it, and isShown skips a view that is hidden
        // itself or under a hidden parent; within one window the first match in depth-first child
        // order wins.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the text shown in a view and its children. */
    static String text(View view) {
        // Buttons and fields count as TextViews too; for a layout holding TextViews "A" and "B"
        // the result is "A\nB\n".
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    /** The first view of a type in a view and its children. */
    static <T extends View> T first(View view, Class<T> type) {
        // The search goes no deeper once a view has the type, so first(listView, ListView.class)
        // returns listView itself.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? type.cast(view) : null;
    }

    static void tap(String text) {
        // Throws NullPointerException when no shown view in any window has this text.
        find(text).performClick();
        idle();
    }

    /** Taps the header's menu button, then the menu item. */
    static void menu(String item) {
        form.findViewById(9233421).findViewWithTag("menu").performClick();
        tap(item);
    }

    /** Types into the field of the form on top, then taps the button. */
    static void enter(String value, String button) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The topmost window, a dialog when one is open, must hold a view with id 200, or setText
        // throws NullPointerException.
        EditText field = windows.get(windows.size() - 1).findViewById(200);
        field.setText(value);
        tap(button);
    }

    static void toolbar(String tag) {
        // Searches the whole decor view for the tag; a missing tag gives a NullPointerException.
        form.getWindow().getDecorView().findViewWithTag(tag).performClick();
        idle();
    }

    static ListView list(int index) {
        // The first child of the content frame is the root of the activity's own layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
        // Index 0 picks child 1 and any other index picks the last child; with four children,
        // list(1) gives child 3.
        return (ListView) root.getChildAt(index == 0 ? 1 : root.getChildCount() - 1);
    }

    /** Opens a file of PicSimulator/ through Open asm and its chooser. */
    static void open(String name) {
        menu("Open asm");
        // The last AlertDialog created, which the click on Open asm has just shown.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The item is chosen by its position in the chooser's item array, found by an exact match
        // on name.
        shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf(name));
        idle();
    }

    /** The position of the first row of a list whose first column reads name. */
    static int find(int list, String name) {
        for (int i = 0; i < list(list).getAdapter().getCount(); i++) {
            // Both column 0 and column 1 are compared; -1 means no row matched.
            if (cell(list, i, 0).equals(name) || cell(list, i, 1).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** A row of the listing (0) or of the watch list (1). */
    static View row(int list, int position) {
        // No recycled view is passed, so the row is built from the adapter's current data, not
        // taken from the screen.
        return list(list).getAdapter().getView(position, null, list(list));
    }

    /** The text of a column (0, 1, 2) of a row. */
    static String cell(int list, int position, int column) {
        // Columns 0, 1 and 2 have ids 101, 102 and 103, so column 2 reads the view with id 103.
        return ((TextView) row(list, position).findViewById(101 + column)).getText().toString();
    }
}
