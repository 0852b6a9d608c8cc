/*
 * Browses the device file system in a list and lets the user open, select, share, rename, delete,
 * cut, copy and paste files and create folders. Every navigation and reload goes through
 * getAllFilesOfDir, which sets currentDir, builds fresh rows and installs a new adapter, so any
 * change on disk shows after reloading the current directory. A long press enters selection mode;
 * while it lasts, taps toggle rows and the floating buttons switch roles, and cancelSelection
 * leaves it and reloads. Cut and copy keep selectedFiles after leaving selection mode, so paste,
 * pressed later in another directory, hands them and currentDir to a background task. On API level
 * M and later, listing waits for the storage permission.
 */
package com.lanrovan.filemanager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.lanrovan.filemanager.cl.AdReqBuilder;
import com.lanrovan.filemanager.cl.ExecutionListener;
import com.lanrovan.filemanager.cl.FileComparator;
import com.lanrovan.filemanager.cl.Identifiers;
import com.lanrovan.filemanager.cl.MainRowData;
import com.lanrovan.filemanager.cl.RecyclerTouchListener;
import com.lanrovan.filemanager.task.CutCopyTask;
import com.lanrovan.filemanager.task.DeleteTask;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("RestrictedApi")
public class MainActivity extends AppCompatActivity
{

	/**
	 * The create-folder button doubles as the share button in selection mode: startSelection and
	 * cancelSelection swap its icon, and its click handler checks IS_SELECTION_MODE. The other
	 * buttons are shown or hidden as selection mode and the cut, copy and paste cycle go on.
	 */
	private FloatingActionButton floatingActionButton_create_folder, floatingActionButton_cut,
			floatingActionButton_copy, floatingActionButton_paste,
			floatingActionButton_rename, floatingActionButton_delete;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	private RecyclerView listView;
	private FilesAdapter adapter;
	private ArrayList<File> currentPath = new ArrayList<>();
	/**
	 * Absolute files picked in selection mode, in the order they were picked.
	 * cancelSelection(false) keeps them for a later paste, while cancelSelection(true) and a
	 * finished paste empty the list.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<>();
	/**
	 * Full row list of the current directory, replaced by each getAllFilesOfDir call. Rename and
	 * share scan this list, not the search-narrowed rows that the adapter shows.
	 */
	private ArrayList<MainRowData> filesList;
	/**
	 * Null until the first listing, which the permission request can delay; goParent and the
	 * create-folder dialog test for it.
	 */
	private File currentDir = null;
	/**
	 * Decides whether a tap opens or toggles a row, whether back navigates or cancels the
	 * selection, and whether the create-folder button creates or shares.
	 */
	private boolean IS_SELECTION_MODE = false;
	/**
	 * Set by the cut and copy buttons and handed to CutCopyTask when paste is pressed; nothing
	 * resets it afterwards.
	 */
	private int CURRENT_ACTION = Identifiers.ACTION_NONE;
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int READ_EXTERNAL_STORAGE_PERMISSION_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = findViewById(R.id.toolbar);
		progressBar = findViewById(R.id.progressBar);
		setSupportActionBar(toolbar);

		floatingActionButton_create_folder = findViewById(R.id.button_floating_create_folder);

		floatingActionButton_cut = findViewById(R.id.button_floating_cut);
		floatingActionButton_cut.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passing false keeps selectedFiles and shows the paste button, so the user can
				// move to the destination directory before pasting; the reload in cancelSelection
				// drops the check marks but not the stored files.
				CURRENT_ACTION = Identifiers.ACTION_CUT;
				cancelSelection(false);
			}
		});

		floatingActionButton_copy = findViewById(R.id.button_floating_copy);
		floatingActionButton_copy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CURRENT_ACTION = Identifiers.ACTION_COPY;
				cancelSelection(false);
			}
		});

		floatingActionButton_rename = findViewById(R.id.button_floating_rename);
		floatingActionButton_rename.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the first selected row found gets the dialog; the tap handler hides the
				// rename button once more than one file is selected.
				for (final MainRowData row : filesList)
				{
					if (row.isSelected())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

						final EditText edittext = new EditText(MainActivity.this);
						edittext.setText(row.getTitle());
						builder.setMessage(getResources().getString(R.string.enter_name));
						builder.setView(edittext);
						builder.setPositiveButton(getResources().getString(R.string.rename), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								File src = row.getAbsoluteFile();
								// The typed name is resolved inside the same parent directory, so
								// a name containing a slash points into a subdirectory of it.
								File dst = new File(row.getAbsoluteFile().getParent(), edittext.getText().toString());
								// Another entry that has the new name already is kept; a change of
								// case alone, which finds the same entry on some storage, renames.
								if (!dst.exists() || src.getName().equalsIgnoreCase(dst.getName()))
									src.renameTo(dst);
								// Runs whether or not the rename happened; it clears the selection
								// and reloads, so the list shows the names now on disk.
								cancelSelection(true);
							}
						});

						// Cancel only closes the dialog and leaves selection mode as it was.
						builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});

						builder.show();
						break;
					}
				}
			}
		});

		floatingActionButton_paste = findViewById(R.id.button_floating_paste);
		floatingActionButton_paste.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hidden at once, so the same selection is not pasted twice while the task runs;
				// only another cut or copy shows it again.
				floatingActionButton_paste.setVisibility(View.GONE);
				// The task is given selectedFiles and the directory shown at this moment as the
				// destination, and CURRENT_ACTION carries which of the cut and copy buttons was
				// pressed.
				final CutCopyTask task = new CutCopyTask(MainActivity.this, selectedFiles, currentDir, CURRENT_ACTION);
				progressBar.setVisibility(View.VISIBLE);
				task.setListener(new ExecutionListener()
				{
					@Override
					public void onExecuted()
					{
						// Runs when the task reports completion through the listener; its isFailed
						// flag chooses between the failure and done messages.
						Toast.makeText(MainActivity.this, getResources().getString(task.isFailed() ? R.string.failed : R.string.done), Toast.LENGTH_SHORT).show();
						progressBar.setVisibility(View.GONE);
						// The pasted files leave the selection, and the reload lists them.
						selectedFiles.clear();
						getAllFilesOfDir(currentDir);
					}
				});
				task.execute();
			}
		});

		floatingActionButton_delete = findViewById(R.id.button_floating_delete);
		floatingActionButton_delete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Deleting needs a confirmation; cancelling keeps selection mode and the selected
				// files.
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setMessage(getResources().getString(R.string.delete_sure))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// DeleteTask works on selectedFiles; its listener hides the
								// progress bar, reports the outcome and, through
								// cancelSelection(true), empties the selection and reloads the
								// directory.
								final DeleteTask task = new DeleteTask(MainActivity.this, selectedFiles);
								progressBar.setVisibility(View.VISIBLE);
								task.setListener(new ExecutionListener()
								{
									@Override
									public void onExecuted()
									{
										progressBar.setVisibility(View.GONE);
										Toast.makeText(MainActivity.this, getResources().getString(task.isFailed() ? R.string.failed : R.string.done), Toast.LENGTH_SHORT).show();
										cancelSelection(true);
									}
								});
								task.execute();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{

							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		listView = findViewById(R.id.listView);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		listView.setLayoutManager(layoutManager);
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		// The on-screen back control calls goParent(false), so at the root it stays put, while the
		// hardware back key finishes the activity there.
		findViewById(R.id.view_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goParent(false);
			}
		});

		listView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), listView,
				new RecyclerTouchListener.ClickListener()
				{
					@Override
					public void onClick(View view, final int position)
					{
						// The position is in the rows shown, which a search may have narrowed.
						ArrayList<MainRowData> filesList = adapter.rowData;
						if (!IS_SELECTION_MODE)
						{
							// A folder tap lists that folder, after appending the directory being
							// left to currentPath.
							if (filesList.get(position).isDirectory())
							{
								currentPath.add(currentDir);
								getAllFilesOfDir(filesList.get(position).getAbsoluteFile());
							}
							else
							{

								// Files are opened with ACTION_VIEW and a MIME type looked up from
								// the extension; an extension the map does not know gives a null
								// type.
								MimeTypeMap singleton = MimeTypeMap.getSingleton();
								Intent intent = new Intent(Intent.ACTION_VIEW);
								String extension = filesList.get(position).getExtension();
								// MimeTypeMap expects the extension without its leading dot
								if (extension != null && extension.startsWith("."))
									extension = extension.substring(1);
								String type = singleton.getMimeTypeFromExtension(extension);
								intent.setDataAndType(Uri.fromFile(filesList.get(position).getAbsoluteFile()), type);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								// This call replaces the file URI set above with a content URI
								// from the FileProvider registered under the package name plus
								// ".provider", and the read grant below lets the chosen app open
								// it.
								intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", filesList.get(position).getAbsoluteFile()), type);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

								// When no app handles the type, the exception is caught and a
								// toast is shown instead.
								try
								{
									startActivity(intent);
								}
								catch (ActivityNotFoundException e)
								{
									Toast.makeText(MainActivity.this, R.string.toast_no_app_handle, Toast.LENGTH_SHORT).show();
								}

							}
						}
						else
						{
							// Toggles the tapped row: its file enters or leaves selectedFiles
							// according to the row's flag before the flag flips, which keeps the
							// two in step.
							if (!filesList.get(position).isSelected())
								selectedFiles.add(filesList.get(position).getAbsoluteFile());
							else
								selectedFiles.remove(filesList.get(position).getAbsoluteFile());
							filesList.get(position).setSelected(!filesList.get(position).isSelected());
							if (adapter != null)
								adapter.notifyDataSetChanged();

							// The count of selected files sets the mode: zero leaves selection
							// mode and reloads, one shows rename, more hide it. Selecting a second
							// file hides rename; deselecting it again shows it.
							if (selectedFiles.size() == 0)
								cancelSelection(true);
							else if (selectedFiles.size() == 1)
								floatingActionButton_rename.setVisibility(View.VISIBLE);
							else if (selectedFiles.size() > 1)
								floatingActionButton_rename.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLongClick(View view, int position)
					{
						// Uses the shown rows like the tap handler; it marks the row, adds its
						// file and enters selection mode, whose adapter refresh draws the check
						// mark.
						ArrayList<MainRowData> filesList = adapter.rowData;
						filesList.get(position).setSelected(true);
						selectedFiles.add(filesList.get(position).getAbsoluteFile());
						startSelection();
					}
				}));


		new DrawerBuilder().withActivity(this).build();

		// Called only after the list view has its layout manager, because the first listing
		// installs the adapter on it.
		init();

		floatingActionButton_create_folder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!IS_SELECTION_MODE)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

					final EditText edittext = new EditText(MainActivity.this);
					builder.setMessage(getResources().getString(R.string.enter_name));
					builder.setTitle(getResources().getString(R.string.create_folder));
					builder.setView(edittext);
					builder.setPositiveButton(getResources().getString(R.string.create), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (currentDir != null)
							{
								// mkdirs also creates intermediate folders, so the name "a/b"
								// creates both a and a/b. An empty name resolves to currentDir
								// itself, which exists, so nothing is created.
								String name = edittext.getText().toString();
								String path = currentDir.getAbsolutePath() + "/" + name;
								File folder = new File(path);
								folder.mkdirs();
								getAllFilesOfDir(currentDir);
							}
						}
					});

					builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
						}
					});

					builder.show();
				}
				else
				{
					// In selection mode this button shares the selected files
					ArrayList<Uri> message = new ArrayList<>();
					for (MainRowData row : filesList)
					{
						if (row.isSelected())
						{
							message.add(FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", row.getAbsoluteFile()));
						}
					}

					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, message);
					intent.setType("*/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(intent, "Share files to.."));
				}
			}
		});

		// Loads the banner ad with the request built by AdReqBuilder.
		AdView mAdView = findViewById(R.id.adView);
		mAdView.loadAd(AdReqBuilder.get());
	}

	/**
	 * On API level M and later, without the write permission, both storage permissions are
	 * requested and init returns; onRequestPermissionsResult calls it again once the first is
	 * granted. Otherwise it lists the external storage directory when it is mounted, even
	 * read-only, or else the file-system root, and only then builds the drawer, so only the call
	 * that lists builds it.
	 */
	private void init()
	{

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						READ_EXTERNAL_STORAGE_PERMISSION_CODE);
				return;
			}

		}

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
			getAllFilesOfDir(Environment.getExternalStorageDirectory());
		else
			getAllFilesOfDir(new File("/"));
		prepareNavDrawer();
	}

	/**
	 * grantResults[0] answers READ_EXTERNAL_STORAGE, the first permission requested; when it is
	 * granted, init checks again and lists. A denial leaves nothing listed and currentDir null.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);

		switch (requestCode)
		{

			case READ_EXTERNAL_STORAGE_PERMISSION_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					init();
				}
				break;
		}
	}

	/**
	 * Each drawer entry carries an Identifiers constant that the click listener maps to a
	 * directory: the home entry lists the file-system root, the SD card entry the external storage
	 * directory, and the rest the matching public directories. Any click empties currentPath
	 * first. Returning false leaves the click unconsumed, so the drawer library's default handling
	 * goes on.
	 */
	private void prepareNavDrawer()
	{
		new DrawerBuilder()
				.withActivity(this)
				.withToolbar(toolbar)
				.withTranslucentStatusBar(false)
				.addDrawerItems(
						new SecondaryDrawerItem().withIdentifier(Identifiers.SD_CARD).withIcon(R.drawable.sdcard).withName(R.string.folder_sd_card),
						new DividerDrawerItem(),
						new SecondaryDrawerItem().withIdentifier(Identifiers.FOLDER_HOME).withIcon(R.drawable.folder_home).withName(R.string.folder_home),
						new SecondaryDrawerItem().withIdentifier(Identifiers.FOLDER_DCIM).withIcon(R.drawable.folder_dcim).withName(R.string.folder_dcim),
						new SecondaryDrawerItem().withIdentifier(Identifiers.FOLDER_DOWNLOADS).withIcon(R.drawable.folder_downloads).withName(R.string.folder_downloads),
						new SecondaryDrawerItem().withIdentifier(Identifiers.FOLDER_PICTURES).withIcon(R.drawable.folder_pictures).withName(R.string.folder_pictures)
				)
				.withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener()
				{
					@Override
					public boolean onItemClick(View view, int position, IDrawerItem drawerItem)
					{
						currentPath.clear();
						if (drawerItem.getIdentifier() == Identifiers.FOLDER_HOME)
						{
							getAllFilesOfDir(new File("/"));
						}
						else if (drawerItem.getIdentifier() == Identifiers.SD_CARD)
						{
							getAllFilesOfDir(Environment.getExternalStorageDirectory());
						}
						else if (drawerItem.getIdentifier() == Identifiers.FOLDER_DOWNLOADS)
						{
							getAllFilesOfDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
						}
						else if (drawerItem.getIdentifier() == Identifiers.FOLDER_PICTURES)
						{
							getAllFilesOfDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
						}
						else if (drawerItem.getIdentifier() == Identifiers.FOLDER_DCIM)
						{
							getAllFilesOfDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
						}
						return false;
					}
				})
				.build();
	}

	/**
	 * Records the directory, builds a new row per entry in FileComparator order and installs a new
	 * adapter, which drops any search filter. The subtitle shows the last two path segments:
	 * "/storage/emulated/0" splits into "", "storage", "emulated", "0" and shows "emulated/0",
	 * while "/" splits into nothing and is shown whole.
	 */
	private void getAllFilesOfDir(File directory)
	{
		currentDir = directory;
		filesList = new ArrayList<>();
		String[] path = directory.getAbsolutePath().split("/");
		if (path.length == 0)
			getSupportActionBar().setSubtitle(directory.getAbsolutePath());
		else
			getSupportActionBar().setSubtitle(path[path.length - 2] + "/" + path[path.length - 1]);
		// listFiles gives null for an unreadable path or one that is not a directory; the list
		// then stays empty and the empty view is shown.
		File[] files = directory.listFiles();
		if (files != null)
		{
			Arrays.sort(files, new FileComparator());
			for (File file : files)
			{
				if (file != null)
				{
					MainRowData data = new MainRowData();
					data.setTitle(file.getName());
					// The subtitle is filled in when the row is bound: a child count or a size.
					data.setSubtitle("");
					data.setIsDirectory(file.isDirectory());
					data.setAbsoluteFile(file.getAbsoluteFile());
					if (file.isFile())
					{
						try
						{
							// The extension runs from the last dot in the whole path, dot
							// included, so "/sdcard/a.pdf" gives ".pdf". With no dot anywhere in
							// the path, lastIndexOf gives -1, substring throws, and the catch
							// leaves the extension unset.
							data.setExtension(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")));
						}
						catch (Exception e)
						{
						}
					}
					filesList.add(data);
				}
			}
		}
		adapter = new FilesAdapter(filesList);
		listView.setAdapter(adapter);
		if (filesList.size() == 0)
		{
			findViewById(R.id.empty).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.empty).setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does not call the superclass, so back closes the activity only at the file-system root, and
	 * does nothing while currentDir is null.
	 */
	@Override
	public void onBackPressed()
	{
		goParent(true);
	}


	/**
	 * Cuts the last segment out of the path string to get the parent. For "/storage/emulated/0"
	 * the segment "0" starts at index 18, leaving "/storage/emulated/", which File reads as
	 * "/storage/emulated"; from "/storage" the result is "/". At "/" the split is empty, so it
	 * finishes only when finishIfRoot is set. In selection mode it cancels the selection instead
	 * of moving.
	 */
	private void goParent(boolean finishIfRoot)
	{

		if (currentDir != null)
		{
			if (!IS_SELECTION_MODE)
			{
				String currentAbsolutePath = currentDir.getAbsolutePath();
				String[] path = currentAbsolutePath.split("/");
				if (path.length == 0)
				{
					if (finishIfRoot)
						finish();
					return;
				}

				String lastFolder = path[path.length - 1];
				int indexOfFolder = currentAbsolutePath.lastIndexOf(path[path.length - 1]);
				String parentPath = currentAbsolutePath.substring(0, indexOfFolder) + currentAbsolutePath.substring(indexOfFolder + lastFolder.length());
				getAllFilesOfDir(new File(parentPath));
			}
			else
			{
				cancelSelection(true);
			}
		}
	}

	/**
	 * The adapter refresh draws check marks for rows already flagged; the create-folder button
	 * turns into share and the four edit buttons appear.
	 */
	private void startSelection()
	{
		IS_SELECTION_MODE = true;
		if(adapter != null)
		adapter.notifyDataSetChanged();
		floatingActionButton_create_folder.setImageResource(R.drawable.ic_share);
		floatingActionButton_cut.setVisibility(View.VISIBLE);
		floatingActionButton_copy.setVisibility(View.VISIBLE);
		floatingActionButton_rename.setVisibility(View.VISIBLE);
		floatingActionButton_delete.setVisibility(View.VISIBLE);
	}

	/**
	 * With false, used by cut and copy, the files stay in selectedFiles and paste appears; with
	 * true they are dropped. The reload builds new rows, so every check mark disappears and the
	 * list reflects changes on disk.
	 */
	private void cancelSelection(boolean clearSelectedData)
	{
		IS_SELECTION_MODE = false;
		if (!clearSelectedData)
			floatingActionButton_paste.setVisibility(View.VISIBLE);
		else
			selectedFiles.clear();

		floatingActionButton_cut.setVisibility(View.GONE);
		floatingActionButton_copy.setVisibility(View.GONE);
		floatingActionButton_rename.setVisibility(View.GONE);
		floatingActionButton_delete.setVisibility(View.GONE);
		floatingActionButton_create_folder.setImageResource(R.drawable.folder);
		getAllFilesOfDir(currentDir);
	}

	/**
	 * Adapter for rows in mainlist
	 */
	class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener, Filterable
	{

		/**
		 * originalData is the list given at construction and stays the source for every search;
		 * rowData is what is shown and is replaced by each filter result. Both start as the same
		 * list.
		 */
		ArrayList<MainRowData> rowData, originalData;

		public FilesAdapter(ArrayList<MainRowData> rowData)
		{
			this.rowData = rowData;
			this.originalData = rowData;
		}

		/**
		 * Formats a byte count with one decimal, using the default locale's separator. With si,
		 * 1536 gives exp 1 from log(1536)/log(1000) and prints "1.5 kB"; without si the unit is
		 * 1024 and the prefix gains an "i", giving "1.5 KiB". Counts below the unit print as plain
		 * bytes, such as "999 B".
		 */
		public String humanReadableByteCount(long bytes, boolean si)
		{
			int unit = si ? 1000 : 1024;
			if (bytes < unit) return bytes + " B";
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
			return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
		{
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_main_row, viewGroup, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position)
		{
			MainRowData data = rowData.get(position);
			// The row that the holder shows, for a thumbnail that comes later
			holder.imageView.setTag(data);
			holder.txtDesc.setText(data.getSubtitle());
			holder.txtTitle.setText(data.getTitle());
			// A zero image id makes the icon depend on the row kind and extension; the comparisons
			// are case-sensitive, so ".JPG" gets the generic file icon.
			if (data.getImageId() == 0)
			{
				if (data.isDirectory())
					holder.imageView.setImageResource(R.drawable.folder);
				else
				{
					if (data.getExtension() != null)
					{
						if (data.getExtension().equals(".doc") || data.getExtension().equals(".docx"))
						{
							holder.imageView.setImageResource(R.drawable.doc);
						}
						else if (data.getExtension().equals(".xls") || data.getExtension().equals(".xlsx"))
						{
							holder.imageView.setImageResource(R.drawable.xls);
						}
						else if (data.getExtension().equals(".pdf"))
						{
							holder.imageView.setImageResource(R.drawable.pdf);
						}
						else if (data.getExtension().equals(".txt"))
						{
							holder.imageView.setImageResource(R.drawable.txt);
						}
						else if (data.getExtension().equals(".rar"))
						{
							holder.imageView.setImageResource(R.drawable.rar);
						}
						else if (data.getExtension().equals(".zip"))
						{
							holder.imageView.setImageResource(R.drawable.zip);
						}
						else if (data.getExtension().equals(".html"))
						{
							holder.imageView.setImageResource(R.drawable.html);
						}
						else if (data.getExtension().equals(".mp3"))
						{
							holder.imageView.setImageResource(R.drawable.mp3);
						}
						else if (data.getExtension().equals(".png") || data.getExtension().equals(".jpg"))
						{
							// Only .png and .jpg get a thumbnail, decoded off the main thread; no
							// icon is set here, so the view keeps its previous image until the
							// task's result arrives.
							new LoadImageTask(data).execute(holder);
						}
						else
							holder.imageView.setImageResource(R.drawable.file);
					}
					else
						holder.imageView.setImageResource(R.drawable.file);
				}
			}
			else
			{
				holder.imageView.setImageResource(data.getImageId());
			}

			if (data.isSelected())
				holder.checkBoxImageView.setVisibility(View.VISIBLE);
			else
				holder.checkBoxImageView.setVisibility(View.GONE);
			// Replaces the subtitle set above. A folder shows its entry count: when listFiles
			// returns null for an unreadable folder, reading its length throws and the catch
			// leaves the count at 0. Files show their size in SI units.
			if (data.isDirectory())
			{
				long count = 0;
				try
				{
					count = data.getAbsoluteFile().listFiles().length;
				}
				catch (Exception e)
				{
				}

				holder.txtDesc.setText(getResources().getString(R.string.row_sub_files, count));
			}
			else
			{
				holder.txtDesc.setText(humanReadableByteCount(data.getAbsoluteFile().length(), true));
			}
		}


		/**
		 * Counts rowData, so a search shrinks the list and click positions refer to the narrowed
		 * rows.
		 */
		@Override
		public int getItemCount()
		{
			return rowData.size();
		}

		/**
		 * Row views register the adapter as their click listener, but taps are handled by the
		 * RecyclerTouchListener set up in onCreate, and this handler does nothing.
		 */
		@Override
		public void onClick(View v)
		{
		}

		/**
		 * Returns true, reporting the long click as handled.
		 */
		@Override
		public boolean onLongClick(View v)
		{
			return true;
		}

		@Override
		public Filter getFilter()
		{
			return new Filter()
			{
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results)
				{

					// Runs on the main thread after filtering; replacing rowData and notifying
					// redraws the narrowed list, while originalData stays as it was.
					rowData = (ArrayList<MainRowData>) results.values;
					notifyDataSetChanged();
				}


				// Runs on a worker thread. Matching is a lowercase prefix test on the title: "do"
				// keeps "Download" and "docs" but not "MyDocs". A null or empty query restores
				// originalData.
				@Override
				protected FilterResults performFiltering(CharSequence constraint)
				{

					FilterResults results = new FilterResults();
					if (constraint == null || constraint.length() == 0)
					{
						results.values = originalData;
						results.count = originalData.size();
					}
					else
					{
						ArrayList<MainRowData> filterResultsData = new ArrayList<>();

						constraint = constraint.toString().toLowerCase();
						for (int i = 0; i < originalData.size(); i++)
						{
							MainRowData data = originalData.get(i);
							if (data.getTitle().toLowerCase().startsWith(constraint.toString()))
							{
								filterResultsData.add(data);
							}
						}
						results.count = filterResultsData.size();
						results.values = filterResultsData;
					}
					return results;
				}
			};
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			TextView txtTitle, txtDesc;
			ImageView imageView, checkBoxImageView;

			/**
			 * Finds the title, subtitle, icon and check mark views of one listview_main_row row
			 * once, so binding reuses them.
			 */
			public ViewHolder(View v)
			{
				super(v);
				v.setOnClickListener(FilesAdapter.this);
				v.setOnLongClickListener(FilesAdapter.this);
				txtDesc = v.findViewById(R.id.subtitle);
				txtTitle = v.findViewById(R.id.title);
				imageView = v.findViewById(R.id.icon);
				checkBoxImageView = v.findViewById(R.id.checkbox);
			}
		}

		/**
		 * Decodes the whole image file in the background, then scales and centre-crops it to a 64
		 * by 64 thumbnail; the holder arrives as the execute argument.
		 */
		public class LoadImageTask extends AsyncTask<ViewHolder, Void, Bitmap>
		{

			private ViewHolder holder;
			/**
			 * The row the task was started for, compared by identity with the holder's tag. Each
			 * reload builds new rows, so a thumbnail started before a reload is never applied.
			 */
			private MainRowData rowItem;

			public LoadImageTask(MainRowData rowItem)
			{
				this.rowItem = rowItem;
			}

			@Override
			protected Bitmap doInBackground(ViewHolder... holders)
			{
				holder = holders[0];
				return ThumbnailUtils.extractThumbnail(
						BitmapFactory.decodeFile(rowItem.getAbsoluteFile().getAbsolutePath()),
						64,
						64);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap)
			{
				super.onPostExecute(bitmap);
				// A recycled holder that shows another row by now keeps that row's icon.
				if (holder.imageView.getTag() == rowItem)
					holder.imageView.setImageBitmap(bitmap);
			}
		}
	}


	/**
	 * Hooks the search action view to the system search setup and filters the current adapter on
	 * every change of text. An adapter installed by later navigation starts unfiltered, even while
	 * query text remains. Returning false from submit leaves the default handling to the
	 * SearchView.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		MenuItem menuItem = menu.findItem(R.id.action_search);
		SearchManager manager = (SearchManager) getSystemService(SEARCH_SERVICE);
		SearchView searchView = null;
		if (menuItem != null)
			searchView = (SearchView) menuItem.getActionView();
		if (searchView != null)
			searchView.setSearchableInfo(manager.getSearchableInfo(getComponentName()));


		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				if (adapter != null)
					adapter.getFilter().filter(newText);
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The about item opens AboutActivity; every item is also passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.item_about:
				startActivity(new Intent(this, AboutActivity.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
