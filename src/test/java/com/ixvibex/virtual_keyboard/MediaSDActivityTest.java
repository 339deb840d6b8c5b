/*
 * Builds a fixed tree under external storage, a picker folder with one subfolder and five files of
 * different extensions, then opens MediaSDActivity on it with an action extra and a start path.
 * Rows are read by asking the list adapter for each view and its file_name label, so tests see
 * labels as shown on screen. Clicks on rows, buttons and dialog buttons drive browsing, folder
 * creation, deletion and the result intent. One test checks what each mode lists and which extra
 * key a pick returns; the other covers navigation and both dialogs.
 */
package com.ixvibex.virtual_keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSDActivityTest {

    private File dir;

    @Before
    public void files() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "picker");
        // mkdirs also creates picker itself, giving the files below a parent folder.
        new File(dir, "sub").mkdirs();
        for (String name : new String[]{"a.ini", "b.txt", "c.db", "d.p12", "e.json"})
            new File(dir, name).createNewFile();
    }

    /**
     * Each call builds and sets up a new activity; the action extra picks the mode and searchPath
     * the folder listed first.
     */
    private MediaSDActivity open(int action) {
        Intent in = new Intent().putExtra("action", action).putExtra("searchPath", dir.getPath());
        return Robolectric.buildActivity(MediaSDActivity.class, in).setup().get();
    }

    private static View row(MediaSDActivity a, int i) {
        ListView list = a.findViewById(R.id.list);
        // A null convertView makes the adapter build a fresh row for index i, so its labels and
        // click handling are those bound for that entry.
        return list.getAdapter().getView(i, null, list);
    }

    // labels of the listed rows ("" is the parent row)
    private static List<String> names(MediaSDActivity a) {
        ListView list = a.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) row(a, i).findViewById(R.id.file_name)).getText().toString());
        return names;
    }

    @Test
    public void modesFilterFilesAndPickReturnsExtras() {
        // Row 0 is the parent with an empty label and folders end in a slash; each mode lists only
        // its own extension, so b.txt and e.json never show.
        assertEquals(Arrays.asList("", "a.ini", "sub/"), names(open(MediaSDActivity.SEARCH_INI)));
        assertEquals(Arrays.asList("", "c.db", "sub/"), names(open(MediaSDActivity.SEARCH_DB)));
        assertEquals(Arrays.asList("", "d.p12", "sub/"), names(open(MediaSDActivity.SEARCH_KEYSTORE)));

        // a picked file comes back under the key of its extension, with the folder shown
        MediaSDActivity a = open(MediaSDActivity.SEARCH_INI);
        assertEquals(View.GONE, a.findViewById(R.id.choose_dir).getVisibility());
        // Row 1 is the first entry after the parent, a.ini here; clicking it sets RESULT_OK and
        // finishes the activity.
        row(a, 1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new File(dir, "a.ini").getPath(), shadowOf(a).getResultIntent().getStringExtra("fileName"));
        assertEquals(dir.getPath(), shadowOf(a).getResultIntent().getStringExtra("searchPath"));
        assertTrue(a.isFinishing());

        MediaSDActivity db = open(MediaSDActivity.SEARCH_DB);
        row(db, 1).performClick();
        // A db pick comes back under dbName, where the ini pick used fileName.
        assertEquals(new File(dir, "c.db").getPath(), shadowOf(db).getResultIntent().getStringExtra("dbName"));

        // directory mode lists folders only and returns the folder shown
        MediaSDActivity d = open(MediaSDActivity.SEARCH_DIR);
        assertEquals(Arrays.asList("", "sub/"), names(d));
        // In directory mode clicking a folder row enters it instead of returning; choose_dir then
        // returns the shown path under backupDir.
        row(d, 1).performClick();
        assertEquals(new File(dir, "sub").getPath(), ((TextView) d.findViewById(R.id.path)).getText().toString());
        d.findViewById(R.id.choose_dir).performClick();
        assertEquals(new File(dir, "sub").getPath(), shadowOf(d).getResultIntent().getStringExtra("backupDir"));
    }

    @Test
    public void browsesCreatesFolderAndDeletesFile() {
        MediaSDActivity a = open(MediaSDActivity.SEARCH_INI);
        // parent row, then home
        row(a, 0).performClick();
        assertEquals(dir.getParent(), ((TextView) a.findViewById(R.id.path)).getText().toString());
        a.findViewById(R.id.browse_home).performClick();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                ((TextView) a.findViewById(R.id.path)).getText().toString());
        // The root's contents are not fixed by the test, so the row of picker/ is found by its
        // label.
        row(a, names(a).indexOf("picker/")).performClick();

        a.findViewById(R.id.create_dir).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_entry)).setText("nuova");
        // The main looper is idled after the positive button so posted work runs before the folder
        // and the list are checked; the new folder lists between a.ini and sub/.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new File(dir, "nuova").isDirectory());
        assertEquals(Arrays.asList("", "a.ini", "nuova/", "sub/"), names(a));

        // Each row has its own delete view; its dialog asks with the cancellare string, the file
        // name and a question mark.
        row(a, 1).findViewById(R.id.file_delete).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.cancellare) + " a.ini?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(dir, "a.ini").exists());
        assertEquals(Arrays.asList("", "nuova/", "sub/"), names(a));
    }
}
