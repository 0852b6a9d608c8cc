/*
 * Drives MainActivity under Robolectric against a temporary folder that Start.launch mounts as
 * external storage, so each test first builds its files on disk, then launches and acts as a user
 * would. Touches go through press, which sends real down and up events to the list so that the row
 * listener's tap and long-press detection runs. Clicks and dialog answers are each followed by an
 * idle of the main looper, because the activity posts its results there. Assertions read the
 * toolbar subtitle, the titles of the laid-out rows, toasts, started intents and the files on
 * disk.
 */
package com.lanrovan.filemanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One test for each feature of MainActivity, then the rules those features rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh folder for each test, deleted afterwards, so files never carry over between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File storage;
    /**
     * Set by each test through Start.launch and read by every helper, so helpers fail before a
     * launch.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Named storage so that subtitle checks can rely on the last path part being "storage".
        storage = temporaryFolder.newFolder("storage");
    }

    @Test
    public void asksForStorageThenListsFoldersFirstByNameIgnoringCase() throws IOException {
        write("b.txt", "");
        write("C.txt", "");
        folder("a");
        folder("B");
        activity = Start.launch(storage, true);
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // Folders come before files, each group sorted ignoring case: B follows a and b.txt
        // precedes C.txt, where plain String order would put the capitals first.
        assertEquals(Arrays.asList("a", "B", "b.txt", "C.txt"), rows());
        // The subtitle is the parent folder's name and the folder's own name joined by a slash,
        // such as "junit123/storage".
        assertEquals(storage.getParentFile().getName() + "/storage", subtitle());
    }

    @Test
    public void deniedListsNothingEmptyShowsTheEmptyViewUnmountedListsTheRoot() {
        activity = Start.launch(storage, false);
        // Denied: nothing is listed and no adapter is set.
        assertNull(list().getAdapter());
        // After the grant the folder is listed; it is empty, so the empty view shows.
        grantAgain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // Unmounted storage makes the activity list the file system root, which has entries, so
        // the empty view hides.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        grantAgain();
        assertEquals("/", subtitle());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void rowsShowIconCountSizeThumbnailAndCheckMark() throws IOException {
        write("d/one.txt", "");
        write("d/two.txt", "");
        // 1500 NUL chars are one byte each in UTF-8, a 1500-byte file shown as 1.5 kB.
        write("k.pdf", new String(new char[1500]));
        write("noext", "");
        // A real PNG copied from the app's resources, so a thumbnail can be decoded; the path is
        // relative to the project folder.
        Files.copy(new File("src/main/res/drawable/doc.png").toPath(), new File(storage, "pic.png").toPath());
        activity = Start.launch(storage, true);
        // Rows are d, k.pdf, noext, pic.png; the folder's subtitle counts its two entries.
        assertEquals("2 files", subtitleOf(0));
        assertEquals("1.5 kB", subtitleOf(1));
        assertEquals(R.drawable.folder, iconOf(0));
        assertEquals(R.drawable.pdf, iconOf(1));
        // noext has no extension, so it gets the plain file icon.
        assertEquals(R.drawable.file, iconOf(2));
        assertTrue(((ImageView) row(3).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        // A holder bound to pic.png, then recycled for the folder before the thumbnail comes.
        MainActivity.FilesAdapter adapter = (MainActivity.FilesAdapter) list().getAdapter();
        MainActivity.FilesAdapter.ViewHolder holder = (MainActivity.FilesAdapter.ViewHolder) list().findViewHolderForAdapterPosition(0);
        // Binding pic.png starts its thumbnail, whose result waits on the looper; rebinding the
        // same holder to the folder before idling lets that bitmap arrive late, and the folder
        // icon must remain.
        adapter.onBindViewHolder(holder, 3);
        adapter.onBindViewHolder(holder, 0);
        idle();
        assertEquals(R.drawable.folder, iconOf(0));
        // Selects k.pdf, so only row 1's check box shows.
        longPress(1);
        assertEquals(View.GONE, row(0).findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void tapOpensFolderBackViewAndBackKeyGoToParent() throws IOException {
        folder("a/b");
        activity = Start.launch(storage, true);
        tap(0);
        assertEquals("storage/a", subtitle());
        tap(0);
        assertEquals("a/b", subtitle());
        click(R.id.view_back);
        assertEquals("storage/a", subtitle());
        activity.onBackPressed();
        assertEquals(storage.getParentFile().getName() + "/storage", subtitle());
    }

    @Test
    public void atTheRootOnlyTheBackKeyClosesAndInSelectionBackOnlyLeavesIt() {
        activity = Start.launch(storage, true);
        // Goes up with the back view until the subtitle is "/", capped at 20 steps so the loop
        // always ends.
        for (int i = 0; i < 20 && !"/".equals(subtitle()); i++) {
            click(R.id.view_back);
        }
        assertEquals("/", subtitle());
        // At the root the back view does nothing; only the back key finishes the activity, as
        // below.
        click(R.id.view_back);
        assertFalse(activity.isFinishing());
        // Selects the root's first entry; the first back key then only ends the selection.
        longPress(0);
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.button_floating_cut).getVisibility());
        assertEquals("/", subtitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOnFileViewsItThroughTheProviderOrToastsWithNoApp() throws IOException {
        write("a.txt", "A");
        activity = Start.launch(storage, true);
        tap(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file goes out as a content Uri of the app's provider authority with read permission
        // granted, and read then confirms the provider serves its bytes.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.lanrovan.filemanager.provider", intent.getData().getAuthority());
        assertEquals("text/plain", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("A", read(intent.getData()));
        // With this, Robolectric's startActivity throws when no activity resolves the intent, and
        // the test expects the toast instead of a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(0);
        assertEquals(activity.getString(R.string.toast_no_app_handle), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSelectsTapsToggleAndTheLastUnselectLeaves() throws IOException {
        write("a.txt", "");
        write("b.txt", "");
        activity = Start.launch(storage, true);
        longPress(0);
        // One selected row shows all four action buttons.
        for (int id : new int[]{R.id.button_floating_cut, R.id.button_floating_copy, R.id.button_floating_rename, R.id.button_floating_delete}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // A second selected row hides rename, which acts on one row.
        tap(1);
        assertEquals(View.GONE, activity.findViewById(R.id.button_floating_rename).getVisibility());
        // Unselecting b.txt brings rename back.
        tap(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_floating_rename).getVisibility());
        // Unselecting the last row leaves selection mode, so the actions hide.
        tap(0);
        assertEquals(View.GONE, activity.findViewById(R.id.button_floating_cut).getVisibility());
    }

    @Test
    public void createFolderMakesItAndAnEmptyNameNothing() {
        activity = Start.launch(storage, true);
        click(R.id.button_floating_create_folder);
        answerDialog("New");
        assertTrue(new File(storage, "New").isDirectory());
        assertEquals(Arrays.asList("New"), rows());
        click(R.id.button_floating_create_folder);
        // An empty name creates nothing, so the folder still holds only New.
        answerDialog("");
        assertEquals(1, storage.list().length);
    }

    @Test
    public void renameGivesTheSelectedRowTheNewName() throws IOException {
        write("a.txt", "A");
        activity = Start.launch(storage, true);
        longPress(0);
        click(R.id.button_floating_rename);
        answerDialog("b.txt");
        assertFalse(new File(storage, "a.txt").exists());
        assertEquals("A", new String(Files.readAllBytes(new File(storage, "b.txt").toPath())));
        assertEquals(Arrays.asList("b.txt"), rows());
        // A name that another file has already keeps that file.
        write("c.txt", "C");
        longPress(0);
        click(R.id.button_floating_rename);
        // Renaming b.txt to c.txt must leave c.txt's content "C" in place.
        answerDialog("c.txt");
        assertEquals("C", new String(Files.readAllBytes(new File(storage, "c.txt").toPath())));
    }

    @Test
    public void copyPastesCopiesAndThePastedFilesLeaveTheSelection() throws IOException {
        pasteIntoTarget(R.id.button_floating_copy);
        // Inside target the folder d is listed before a.txt.
        assertEquals(Arrays.asList("d", "a.txt"), rows());
        assertTrue(new File(storage, "target/d/inner.txt").isFile());
        assertTrue(new File(storage, "a.txt").isFile());
        assertTrue(new File(storage, "d/inner.txt").isFile());
        // Row 1 in target is the pasted a.txt; deleting it removes only the copy.
        longPress(1);
        click(R.id.button_floating_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("d"), rows());
        assertTrue(new File(storage, "a.txt").isFile());
        assertTrue(new File(storage, "d").isDirectory());
        // Pasted into the folder that holds it, the file keeps its content and the paste fails.
        click(R.id.view_back);
        // Back in storage the rows are d, target, a.txt, so position 2 is a.txt, and the paste
        // goes into the folder it is in.
        longPress(2);
        click(R.id.button_floating_copy);
        click(R.id.button_floating_paste);
        assertEquals("A", new String(Files.readAllBytes(new File(storage, "a.txt").toPath())));
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutPastesAndRemovesTheOriginals() throws IOException {
        pasteIntoTarget(R.id.button_floating_cut);
        assertEquals(Arrays.asList("d", "a.txt"), rows());
        assertTrue(new File(storage, "target/d/inner.txt").isFile());
        // Cut removes both originals, d with its content.
        assertFalse(new File(storage, "a.txt").exists());
        assertFalse(new File(storage, "d").exists());
        // A folder cut and pasted into itself stays, and the paste fails.
        longPress(0);
        click(R.id.button_floating_cut);
        tap(0);
        click(R.id.button_floating_paste);
        assertTrue(new File(storage, "target/d/inner.txt").isFile());
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheSelectionOnlyWhenConfirmed() throws IOException {
        write("a.txt", "");
        write("d/inner.txt", "");
        write("keep.txt", "");
        activity = Start.launch(storage, true);
        // Rows are d, a.txt, keep.txt: this selects a.txt and then d.
        longPress(1);
        tap(0);
        click(R.id.button_floating_delete);
        // The negative button cancels, so all three entries stay.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, storage.list().length);
        click(R.id.button_floating_delete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button deletes a.txt and d with its content, leaving keep.txt on disk and
        // in the list.
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(storage.list()));
        assertEquals(Arrays.asList("keep.txt"), rows());
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAReadableContentUriPerSelectedFile() throws IOException {
        write("a.txt", "A");
        write("b.txt", "B");
        activity = Start.launch(storage, true);
        longPress(0);
        tap(1);
        // With rows selected this button acts as share, starting a chooser around one
        // ACTION_SEND_MULTIPLE intent.
        click(R.id.button_floating_create_folder);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Each Uri reads back its file's content through the content resolver.
        assertEquals("A", read(uris.get(0)));
        assertEquals("B", read(uris.get(1)));
    }

    @Test
    public void searchShowsNamesStartingWithTheTextAndTapsActOnTheShownRow() throws Exception {
        folder("adir");
        folder("bdir");
        write("Ball.txt", "");
        write("cab.txt", "");
        activity = Start.launch(storage, true);
        click(R.id.action_search);
        // The click expands the search item, so its action view is the SearchView.
        SearchView searchView = (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
        // Filtering runs on the Filter's own thread, outside the AsyncTask executor, so results
        // are polled for with idleUntil.
        searchView.setQuery("B", false);
        Start.idleUntil(() -> rows().size() == 2);
        // "B" matches as a name prefix ignoring case: bdir and Ball.txt, not cab.txt, whose b is
        // inside the name.
        assertEquals(Arrays.asList("bdir", "Ball.txt"), rows());
        searchView.setQuery("", false);
        Start.idleUntil(() -> rows().size() == 4);
        assertEquals(4, rows().size());
        searchView.setQuery("b", false);
        Start.idleUntil(() -> rows().size() == 2);
        // In the filtered list row 0 is bdir, so the tap must open bdir and not adir, which held
        // position 0 before.
        tap(0);
        assertEquals("storage/bdir", subtitle());
    }

    @Test
    public void drawerListsStorageRootAndPublicFolders() {
        activity = Start.launch(storage, true);
        String storageSubtitle = storage.getParentFile().getName() + "/storage";
        // Indexed by drawer position; launch points the public folders at storage, so they show as
        // storage/DCIM and so on, and position 1 is never clicked, so its slot is null.
        String[] expected = {storageSubtitle, null, "/", "storage/DCIM", "storage/Download", "storage/Pictures"};
        for (int position : new int[]{2, 3, 4, 5, 0}) {
            // Clicks every ImageButton in the toolbar, which includes the drawer toggle, to open
            // the drawer before each pick.
            for (int i = 0; i < toolbar().getChildCount(); i++) {
                if (toolbar().getChildAt(i) instanceof ImageButton) {
                    toolbar().getChildAt(i).performClick();
                }
            }
            idle();
            drawerList().findViewHolderForAdapterPosition(position).itemView.performClick();
            idle();
            assertEquals(expected[position], subtitle());
        }
    }

    @Test
    public void bannerGetsTheRequestWithNonPersonalizedExtras() {
        activity = Start.launch(storage, true);
        AdView adView = activity.findViewById(R.id.adView);
        // Read back from the stub AdRequest, which keeps the bundle under the AdMobAdapter class
        // as key.
        Bundle extras = adView.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        assertEquals(1, extras.getInt("rdp"));
    }

    /** Copies or cuts a.txt and d (holding inner.txt), then pastes them into the folder target. */
    private void pasteIntoTarget(int button) throws IOException {
        write("a.txt", "A");
        write("d/inner.txt", "I");
        folder("target");
        activity = Start.launch(storage, true);
        // Rows are d, target, a.txt: selects a.txt, then d, applies the action and opens target.
        longPress(2);
        tap(0);
        click(button);
        tap(1);
        activity.findViewById(R.id.button_floating_paste).performClick();
        // The bar still shows before the idle, so the paste finishes only when its result reaches
        // the main looper.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(activity.getString(R.string.done), ShadowToast.getTextOfLatestToast());
    }

    private void write(String path, String text) throws IOException {
        File file = new File(storage, path);
        // Creates parent folders so paths such as d/inner.txt work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void folder(String path) {
        new File(storage, path).mkdirs();
    }

    private String read(Uri uri) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void grantAgain() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // A fresh int[2] holds zeros, PERMISSION_GRANTED for both, and the result is delivered by
        // hand, since Robolectric never calls back.
        activity.onRequestPermissionsResult(1, permissions, new int[2]);
        idle();
    }

    private void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void answerDialog(String text) {
        AlertDialog dialog = latestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Toolbar toolbar() {
        return activity.findViewById(R.id.toolbar);
    }

    private String subtitle() {
        CharSequence subtitle = toolbar().getSubtitle();
        // Null when no subtitle is set, so tests can compare with null.
        return subtitle == null ? null : subtitle.toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listView);
    }

    private View row(int position) {
        // Throws NullPointerException for a position not laid out, since
        // findViewHolderForAdapterPosition then returns null.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Only rows laid out on screen are read, in display order; a long list would give just its
        // visible part.
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String subtitleOf(int position) {
        return ((TextView) row(position).findViewById(R.id.subtitle)).getText().toString();
    }

    private int iconOf(int position) {
        // Robolectric's shadow tells which drawable resource the icon was created from.
        return shadowOf(((ImageView) row(position).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** A press on the row's middle, held for the given time: a tap or a long press. */
    private void press(int position, long millis) {
        View row = row(position);
        float x = (row.getLeft() + row.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        // Both events share this down time; the up's event time is read after the wait, so the
        // detector sees the hold.
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 1000 ms exceeds the long-press timeout, so onLongPress fires before the up; 0 ms makes a
        // plain tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A pause, as a user makes, so that the next tap is no double tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void tap(int position) {
        press(position, 0);
    }

    private void longPress(int position) {
        press(position, 1000);
    }

    /** The list of the drawer with items: the last child of the outer drawer layout. */
    private RecyclerView drawerList() {
        // The first child of the content frame is the outer drawer layout built around the
        // activity's layout.
        ViewGroup drawerLayout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return drawerLayout.getChildAt(drawerLayout.getChildCount() - 1)
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view);
    }
}
