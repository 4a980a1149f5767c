/*
 * Browses the file system as a list of tappable rows and returns a chosen directory, or in pick
 * mode a chosen file, to the caller as an intent extra under the app_cfg_param_bcp_path key.
 * onCreate wires the buttons and the start path, then listDirectory rebuilds every row for a path,
 * using addRow to build each row's icon and label. Each row stores its target path in its content
 * description, and its click listener reads that back to navigate; pathView's content description
 * holds the full path of the directory on screen. currentPath is the shared state that is reloaded
 * after a menu action, a new folder or a configuration change.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import common.AppDefaults;
import app.core.UiHelper;
import app.core.FileMenuDialog;
import app.core.NameEditDialog;

////////////////////////////////////////////////////////////////////////////
//																		  //
//							FileManagerActivity							  //
//									EXTENDS									  //
//						    Activity                            		  //
//									    									  //
//																		  //
////////////////////////////////////////////////////////////////////////////
public class FileManagerActivity extends Activity {

   Activity activity = this;

	/**
	 * Root of the browsable tree: the path bar shows paths relative to it, and onCreate falls back
	 * to it when the start path is missing or too short.
	 */
	private String rootPath = "/mnt";
	private String currentPath  = this.rootPath;
	/**
	 * Value of the "md" intent extra that turns on pick mode, where files are filtered by the "sf"
	 * suffix and tapping a matching file returns it.
	 */
	public static int pickMode = 2;

	private TextView pathView;
	private   LinearLayout rowsLayout = null;
	private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams indentedRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	private int iconPadding = 0;

	// --------------------------------------------------------------------
	// listDirectory : List files in the given directory
	//                 and add navigation up option
	// --------------------------------------------------------------------
	private void listDirectory(String path) {

		// Recorded first so that menu callbacks, the add button and onConfigurationChanged reload
		// the directory now on screen.
		this.currentPath = path;
		int disp_width = getWindowManager().getDefaultDisplay().getWidth() - 2;

		/* Path shown relative to the root */
		String navStr = "" + path.replace(this.rootPath, "");

		// Removing the root gives the shown path, e.g. "/mnt/sdcard/Docs" becomes "/sdcard/Docs";
		// the root itself becomes empty and is shown as "/".
		if (navStr.equals(""))
			navStr = "/";

		File f;
		ArrayList<String> pathList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();

		/* List files in the given path */
		f = new File(path);

		/* Add the current path to the navigation bar */
		this.pathView.setText(navStr);
		// The full path kept here is what the OK button returns and what a picked file's name is
		// appended to.
		this.pathView.setContentDescription(f.getPath());

		/* Navigate to higher level */
		this.rowsLayout.removeAllViews();

		// Navigation rows are built below the root, and also when the root is the external storage
		// directory; they are a Default shortcut and, except at the external storage directory
		// itself, a ".." row pointing to the parent.
		if ((!path.equals(this.rootPath)) || (path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))) {

			LinearLayout lnr	; lnr = new LinearLayout(getApplicationContext());
			TextView fn_tview	; fn_tview = new TextView(getApplicationContext());

			File dir	;
			String dirname;

			// The Default folder lies under external storage when AppDefaults allows it, otherwise
			// under the first app-specific external files directory; it is created if missing, and
			// a failure to create it is ignored.
			dirname = ((new AppDefaults()).canUseExternalStorage(getApplicationContext()))? Environment.getExternalStorageDirectory().getAbsolutePath() : androidx.core.content.ContextCompat.getExternalFilesDirs(getApplicationContext(),null)[0].getAbsolutePath();
			dirname = dirname+File.separator+getString(R.string.app_defaultFilesDirName);
			dir = new File(dirname);
			if (!dir.isDirectory()) {
				try {dir.mkdirs();}
				catch (Exception e) {}
			}
			lnr.setContentDescription(dirname);
			addRow(lnr, fn_tview, getString(R.string.text_Default), disp_width, R.drawable.ic_folder );
			fn_tview.setTextColor(UiHelper.getThemeAttrColor(this.activity, R.attr.textOrangeColor));
			lnr.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listDirectory(v.getContentDescription().toString());
				}
			});

			TextView separator = new TextView(getApplicationContext());
			separator.setBackgroundColor(0x88AFAFAF);
			separator.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.form_Hseparator_line));
			rowsLayout.addView(separator, separatorParams);

			if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {

			lnr 	= new LinearLayout(getApplicationContext());
			fn_tview = new TextView(getApplicationContext());

			lnr.setContentDescription(f.getParent());
			addRow(lnr, fn_tview, "..", disp_width, R.drawable.ic_folder );

			lnr.setOnClickListener(new OnClickListener()  {
				@Override
				public void onClick(View v) {
						listDirectory(v.getContentDescription().toString());
				}
			});
			}
		}
		// A missing path stops here, so only the navigation rows built above, if any, are shown.
		if (!f.exists())
			return;

		/* List the files */
		File[] files = f.listFiles();
		// listFiles returns null when the path is not a readable directory; otherwise entries are
		// sorted case-insensitively by absolute path, which within one directory orders them by
		// name, e.g. "b.txt" before "C.txt".
		if (files == null)
			return;
		else
			Arrays.sort(files, new PathComparator());

		for (int i = 0; i < files.length; i++) {
			final File file = files[i];
			if (file == null)
				continue;

			/* Add a row for each writable directory */
			if (file.isDirectory() && (file.canWrite())) {

            // Reached only for writable directories; an unwritable directory falls to the else
            // branch, fails its canWrite check too, and gets no row.
            LinearLayout lnr 	; lnr = new LinearLayout(getApplicationContext());
            TextView fn_tview	; fn_tview = new TextView(getApplicationContext());

            lnr.setContentDescription(file.getPath());
            // A folder named osmdroid is labelled with its name followed by the text_theMapC
            // string, with colons removed, in parentheses.
            addRow(lnr, fn_tview, (file.getName() != null && file.getName().equals("osmdroid"))? (file.getName()+" ( "+getString(R.string.text_theMapC).replace(":","")+" )"):file.getName(), disp_width, R.drawable.ic_folder);

				lnr.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
							listDirectory(v.getContentDescription().toString());
					}
				});

				lnr.setOnLongClickListener( new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The callback reloads the current directory when the menu reports arg1 of
						// 1, so a change made through the menu shows at once; paths of two
						// characters or fewer are not reloaded.
						FileMenuDialog.showFileMenu(activity, file, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.arg1 == 1 && currentPath!= null && currentPath.length()>2) listDirectory(currentPath);
								return false;
							}
						});
						return false;
					}
				});

			} else {

				/* Add a row for each writable file; in pick mode only files with the requested suffix */
				if ((file.canWrite())
						&& (!getIntent().hasExtra("md") || !getIntent().hasExtra("sf") || (getIntent().getIntExtra("md", -1) != pickMode) || (file.getName().endsWith(getIntent().getStringExtra("sf")) ) ) ) {

               // Writable files are shown unless pick mode is active, meaning both "md" and "sf"
               // are present and "md" equals pickMode; in that case the name must also end with
               // the "sf" value, e.g. with ".db", "a.db" is shown and "a.txt" is not.
               LinearLayout lnr 	; lnr = new LinearLayout(getApplicationContext());
               TextView fn_tview	; fn_tview = new TextView(getApplicationContext());

            lnr.setContentDescription(file.getPath());
            addRow(lnr, fn_tview, file.getName(), disp_width, R.drawable.ic_file );
				lnr.setOnLongClickListener( new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						FileMenuDialog.showFileMenu(activity, file, new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								if (msg.arg1 == 1 && currentPath!= null && currentPath.length()>2) listDirectory(currentPath);
								return false;
							}
						});
						return false;
					}
				});

						// The default click does nothing, so tapping a file outside pick mode
						// leaves the screen unchanged; a matching file in pick mode gets this
						// listener replaced below.
						lnr.setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {}
                  });

					if ( getIntent().hasExtra("md") && (getIntent().hasExtra("sf") && (getIntent().getIntExtra("md", -1) == pickMode) && file.getName().endsWith(getIntent().getStringExtra("sf")))) {
						lnr.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {Intent intent = new Intent();
									// Returns the shown directory plus the file name under the
									// same key the OK button uses, then closes the activity.
									intent.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path),pathView.getContentDescription().toString()+File.separator+file.getName());
									setResult(RESULT_OK, intent);
									finish();
								}
						});
					}
				}
			}
		}
	}

	/**
	 * Builds one row from an icon and a styled label and appends it to rowsLayout, so rows appear
	 * in call order; the caller passes in the row and the label so it can set the click target and
	 * the colour afterwards.
	 */
	private void addRow (LinearLayout lnr, TextView fn_tview, String txt, int disp_width, int resource){
		ImageView icon; icon = new ImageView(getApplicationContext());
		icon.setImageResource(resource);

		icon.setPadding(0, iconPadding, 0, iconPadding);

		lnr.setBackgroundResource(R.drawable.td_row_selector);

		fn_tview.setPadding(2 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
		UiHelper.applyTextStyle(activity,fn_tview,R.style.fc_fileName_style);
		fn_tview.setTextColor(UiHelper.getThemeAttrColor(this, R.attr.textWhiteColor));

		// A minimum width equal to the full display width stretches the label across the row.
		fn_tview.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());
		fn_tview.setText(txt);

		lnr.addView(icon, wrapParams);
		lnr.addView(fn_tview, wrapParams);
		rowsLayout.addView(lnr, rowParams);
	}

	/**
	 * Orders files by absolute path, ignoring case; listDirectory sorts with it before building
	 * rows.
	 */
	public static class PathComparator implements Comparator<File> {
		public int compare(File left, File right) {
			return left.getAbsolutePath().compareToIgnoreCase(right.getAbsolutePath());
		}
	}

	///////////////////////////////

	public boolean onDialogButton( View view ) {
		// OK returns the directory held in pathView's content description with RESULT_OK; any
		// other button, such as cancel, returns RESULT_CANCELED with an empty intent; in both
		// cases the activity closes.
		int id = view.getId();

		if (id == R.id.ok_btn) {
			Intent intent = new Intent();
			intent.putExtra(getResources().getString(R.string.app_cfg_param_bcp_path),pathView.getContentDescription().toString());
			setResult(RESULT_OK, intent);
		}
		else
			setResult(RESULT_CANCELED, new Intent());
		finish();
		return false;
	}

	// -------------------------------------------------------------------- //	
	// onConfigurationChanged: rebuild the listing of the current path       //
	// -------------------------------------------------------------------- //	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the rows for currentPath, because label widths are taken from the display width
		// when the rows are built.
		super.onConfigurationChanged(newConfig);
		listDirectory(this.currentPath);
	}

	/////////////// Init ///////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The theme is applied before the content view is set so that inflated views use it;
		// requestWindowFeature must also come before setContentView, as Android requires.
		UiHelper.applyTheme(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fm_layout);

      pathView = (TextView) findViewById(R.id.fm_path);

      rowsLayout = (LinearLayout) findViewById(R.id.data_rows);

		// The shared layout params are configured here, before listDirectory first runs at the end
		// of onCreate.
		rowParams.setMargins(0, 0, 0, 0);
		rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		indentedRowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);
		indentedRowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		wrapParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 3, 0, 0, 0);
		wrapParams.height = LayoutParams.WRAP_CONTENT;
		wrapParams.width = LayoutParams.WRAP_CONTENT;
		wrapParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		separatorParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

      findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            onDialogButton(v);
         }
      });

      findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            onDialogButton(v);
         }
      });

		// The caller may pass a start directory under the same key that is used for the result.
		if (getIntent().hasExtra(getResources().getString(R.string.app_cfg_param_bcp_path)))
			currentPath  = getIntent().getStringExtra(getResources().getString(R.string.app_cfg_param_bcp_path));

		// The folder-creation button is shown when AppDefaults allows external storage and the
		// activity is not in pick mode.
		if ((new AppDefaults()).canUseExternalStorage(getApplicationContext())&& (getIntent().getIntExtra("md",-1) != FileManagerActivity.pickMode)) {
			findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
			findViewById(R.id.add_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentPath != null && !currentPath.isEmpty()) {

						// The dialog proposes app_defaultFilesDirName as the name; on OK a
						// non-empty name is trimmed and created as a folder in currentPath, a
						// failed mkdir is ignored, and the list is reloaded.
						NameEditDialog.showNameEditDialog(activity, getString(R.string.text_Create) + " ?", getString(R.string.app_defaultFilesDirName), new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {

										if (msg.arg1 == R.id.ok_btn) {
											if (!(msg.obj instanceof String) || (((String) msg.obj).isEmpty()))
												return false;
											final File fnew = new File(currentPath + File.separator + ((String)msg.obj).trim() );
											try {fnew.mkdir();} catch (Exception e){};
											listDirectory(currentPath);
										}
										return false;
									}
								}
						);
					}
				}
			});
		}
		// A null path, or one of two characters or fewer such as "/", falls back to rootPath,
		// "/mnt".
		if ((currentPath == null) || !(currentPath.length() > 2)) currentPath  = rootPath;
		listDirectory(currentPath);
	}
}
