/*
 * Feeds MainAdapter four hand-built rows over real files in a temporary folder and reads the views
 * it makes through getView inside a ListView. It checks titles, subtitles and icons, then a reused
 * row view that must keep the folder icon when a stale thumbnail arrives, then name-prefix
 * filtering. The second test checks the static size formatter in SI and binary units.
 */
package com.lanrovan.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrovan.filemanager.adapter.MainAdapter;
import com.lanrovan.filemanager.cl.MainRowData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** MainAdapter in a ListView, then the size units that the rows of both adapters rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainAdapterTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void makesRowsLikeTheListAndFiltersByNamePrefix() throws Exception {
        File docs = temporaryFolder.newFolder("Docs");
        new File(docs, "one.txt").createNewFile();
        File data = temporaryFolder.newFile("data.zip");
        // 1500 zero bytes show as 1.5 kB.
        Files.write(data.toPath(), new byte[1500]);
        File song = temporaryFolder.newFile("adagio.mp3");
        File pic = new File(temporaryFolder.getRoot(), "pic.png");
        Files.copy(new File("src/main/res/drawable/doc.png").toPath(), pic.toPath());
        ArrayList<MainRowData> rows = new ArrayList<>();
        rows.add(row(docs, null));
        rows.add(row(data, ".zip"));
        rows.add(row(song, ".mp3"));
        rows.add(row(pic, ".png"));
        Context context = RuntimeEnvironment.getApplication();
        MainAdapter adapter = new MainAdapter(context, rows);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        View folderRow = adapter.getView(0, null, listView);
        assertEquals("Docs", ((TextView) folderRow.findViewById(R.id.title)).getText().toString());
        // The folder holds one file and still reads "1 files".
        assertEquals("1 files", ((TextView) folderRow.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(R.drawable.folder, icon(folderRow));
        View fileRow = adapter.getView(1, null, listView);
        assertEquals("1.5 kB", ((TextView) fileRow.findViewById(R.id.subtitle)).getText().toString());
        assertEquals(R.drawable.zip, icon(fileRow));
        // The row view of pic.png reused for the folder before its thumbnail comes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View reused = adapter.getView(3, null, listView);
        // The pic.png view is passed as convertView for the folder, so the adapter rebinds it; the
        // idle then delivers the late bitmap, which must not replace the folder icon.
        adapter.getView(0, reused, listView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.folder, icon(reused));

        // "D" keeps Docs and data.zip; adagio.mp3 holds a d only inside its name, so it drops out.
        adapter.getFilter().filter("D");
        // Filter results arrive from another thread, so the count is polled until it leaves 4.
        Start.idleUntil(() -> adapter.getCount() != 4);
        assertEquals(2, adapter.getCount());
        // After filtering, positions index the filtered rows: 1 is data.zip.
        assertEquals(data, ((MainRowData) adapter.getItem(1)).getAbsoluteFile());
    }

    @Test
    public void sizesUseSiOrBinaryUnitsFromOneUnitUp() {
        assertEquals("999 B", MainAdapter.humanReadableByteCount(999, true));
        // 1000 is the first value in kB with SI units; below it bytes print as a whole number.
        assertEquals("1.0 kB", MainAdapter.humanReadableByteCount(1000, true));
        assertEquals("1.0 KiB", MainAdapter.humanReadableByteCount(1024, false));
        // Long.MAX_VALUE, about 9.22e18 bytes, is 9.2 EB with SI units.
        assertEquals("9.2 EB", MainAdapter.humanReadableByteCount(Long.MAX_VALUE, true));
    }

    private static MainRowData row(File file, String extension) {
        MainRowData row = new MainRowData();
        row.setTitle(file.getName());
        // Only title, type, file and extension are set; the folder's subtitle still comes out as
        // "1 files".
        row.setIsDirectory(file.isDirectory());
        row.setAbsoluteFile(file);
        row.setExtension(extension);
        return row;
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
