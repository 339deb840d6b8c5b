/*
 * Lets the user browse the device file system and pick a file or directory, then hands the choice
 * back to the calling activity as a result intent. The caller's extras set a search mode
 * ("action") and an optional start directory ("searchPath"). getDir rebuilds five parallel lists
 * for one directory, filtered by that mode, and gives them to BrowseAdapter, which draws each row
 * and wires its tap and delete handlers. searchPath is the shared state: each navigation updates
 * it, and folder creation, refreshes and every result read it.
 */
package com.ixvibex.virtual_keyboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class MediaSDActivity extends Activity
{
	////////////////////////////////////////////////////////////////////////////////////////////
	/// costanti di tipo di ricerca per invocare l'activity
	/**
	 * ricerca per selezionare file txt
	 */
	public static final int SEARCH_TXT = 1;
	/**
	 * ricerca per selezionare immagini
	 */
	public static final int SEARCH_IMG = 2;
	/**
	 * ricerca per selezionare files .db e .db3
	 */
	public static final int SEARCH_DB = 3;
	/**
	 * ricerca per la backup dir
	 */
	public static final int SEARCH_DIR = 4;
	/**
	 * ricerca per keystore .p12
	 */
	public static final int SEARCH_KEYSTORE = 5;
	/**
	 * ricerca per file .json
	 */
	public static final int SEARCH_JSON = 6;
	/**
	 * ricerca per files .ini
	 */
	public static final int SEARCH_INI = 7;
	/////////////////////////////////////////////////////////////////////////
	
	private ListView listview;
	private TextView myPath;
	/**
	 * Row kinds kept in type, one per row; the adapter picks the icon from them and hides the
	 * delete button only for TYPE_DIR.
	 */
	private static final int TYPE_DIR = 0, 
                             TYPE_FILE = 1, 
                             TYPE_IMG = 2,
	                         TYPE_DB = 3;
	/**
	 * Parallel lists rebuilt by each getDir call: index i of item, path, type, sizes and dates
	 * describes the same row, so every row must append to all five in step or the adapter reads
	 * another row's data or runs past the end.
	 */
	private ArrayList<String> item = null;
	private ArrayList<String> path = null;
	private ArrayList<Integer> type = null;
	private ArrayList<String> sizes = null;
	private ArrayList<String> dates = null;
	/**
	 * Label of the parent-directory row; the adapter spots that row by comparing its name to this
	 * value, then shows the folder-up icon with an empty label.
	 */
	private String FOLDER_UP = "../";
	Context ctx = this;
	/**
	 * Search mode from the "action" extra; getDir lists only files whose extension fits it. If
	 * extras exist without the key, getInt gives 0, which matches no mode, so only directories are
	 * listed.
	 */
	int action = SEARCH_IMG; //defaul: selezione immagine
	/**
	 * Directory currently shown; it is the parent for new folders, the directory re-listed after a
	 * delete or a photo, and it is returned with every result.
	 */
	String searchPath = null;
	/**
	 * getDir adds no "../" row when the path equals exactly this string.
	 */
	String root = "/";
	int TAKE_PICTURE = 11;
	
	/**Called when the activity is first created. */
	@Override
   public void onCreate(Bundle savedInstanceState)
   {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
    		this.action = extras.getInt("action");
    		this.searchPath = extras.getString("searchPath");
        }

		// The layout must be set before the views are looked up and before getDir runs, because
		// getDir writes into myPath and listview.
		setContentView(R.layout.imageselector);
		myPath = (TextView) findViewById(R.id.path);
		
		listview = (ListView) findViewById(R.id.list);
		listview.setItemsCanFocus(true);
		
		if(searchPath == null)
			getDir(Environment.getExternalStorageDirectory().getAbsolutePath());
		else
			getDir(searchPath); //path di ricerca passato dall'esterno
		
		//close
		findViewById(R.id.imageselector_close).setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   finish();
	           }
	     });
			
		//root
		findViewById(R.id.browse_root).setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   if(!getDir(root))
        		   errorToast(ctx, R.string.error_reading_dir);
           }
        });
	     
		//home
	    findViewById(R.id.browse_home).setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   getDir(Environment.getExternalStorageDirectory().getAbsolutePath());
           }
        });
        
	    //SD card
		findViewById(R.id.browse_sd).setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   trySDPaths();
	           }
	    });
		
		//USB drive
		findViewById(R.id.browse_usb).setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
				tryUSBPaths();
	           }
	    });
	    
		//create new directory
	    findViewById(R.id.create_dir).setOnClickListener(new View.OnClickListener() {
	           public void onClick(View v) {
	        	   createDir();
	           }
	    });
	    
	    Button buttonDir = (Button) findViewById(R.id.choose_dir); 
	    // The choose-directory button is shown and wired only in directory-search mode; otherwise
	    // it keeps the layout's visibility.
	    if(action == SEARCH_DIR) {
	    	buttonDir.setVisibility(View.VISIBLE);
	    	buttonDir.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			chooseDir();
	    		}
	    	});
	    }
	    
	    ImageButton bPicture = (ImageButton)findViewById(R.id.take_picture);

   }

	/**
	 * Opens the first candidate mount point that exists and is readable, trying them in order, so
	 * earlier entries win when several exist; if none qualifies, the current listing stays and an
	 * error toast is shown.
	 */
	private void trySDPaths() {
		// percorsi noti della scheda SD esterna, provati in ordine
		String known_paths[] = {
				"/storage/sdcard1",
				"/storage/extsdcard",
				"/storage/sdcard0/external_sdcard ",
				"/mnt/external_sd",
				"/storage/external_SD",
				"/storage/ext_sd",
				"/storage/removable/sdcard1",
				"/mnt/extsdcard",
				"/mnt/sdcard/external_sd",
				"/mnt/emmc",
				//sd extension in /data
				"/data/sdext",
				"/data/sdext2",
				"/data/sdext3",
				"/data/sdext4",
		};

		for(String path: known_paths) {
			final File testDir = new File(path);
			if(testDir.exists() && testDir.canRead()) {
				getDir(path);
				return;
			}
		}
		errorToast(ctx, R.string.error_reading_dir);
		return;
	}

	/**
	 * Same first-match search as trySDPaths, over common USB mount points.
	 */
	private void tryUSBPaths() {
		// percorsi noti dei drive USB, provati in ordine
		String known_paths[] = {
				"/mnt/usb_storage",
				"/mnt/udisk",
				"/udisk",
				"/mnt/usbdisk",
				"/storage/usb0",
				"/storage/usb1",
				"/storage/usb2",
		};

		for(String path: known_paths) {
			final File testDir = new File(path);
			if(testDir.exists() && testDir.canRead()) {
				getDir(path);
				return;
			}
		}
		errorToast(ctx, R.string.error_reading_dir);
		return;
	}
	
	/**
	 * Asks for a folder name, creates it inside searchPath and re-lists that directory so the new
	 * folder appears. An empty name does nothing; if mkdir fails, for example because the name
	 * exists or the parent is not writable, it only prints to standard output.
	 */
	private void createDir() {
		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.alert_dialog_text_entry, null);
		new AlertDialog.Builder(this)
		.setTitle("nome nuova cartella")
		.setView(textEntryView)
		.setPositiveButton(com.ixvibex.core.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				EditText edit = (EditText)textEntryView.findViewById(R.id.text_entry);
				InputMethodManager imm = (InputMethodManager) ctx.getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit, 0);
				if (edit.getText().length() > 0) {
					String dirName = edit.getText().toString();
					File dir = new File(searchPath+"/"+dirName);
					if(dir.mkdir())
						getDir(searchPath);
					else
						System.out.println("ERRORE!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
			}
		})
		.setNegativeButton(com.ixvibex.pos.fiscal.italy.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Noop.
			}
		})
		.create().show();
	}

	//ritorna la lista di files nella directory corrente
	private boolean getDir(String dirPath)
    {
		// Returns true once dirPath is listed. The lists are replaced, not cleared, so the adapter
		// on screen keeps its old lists until the new adapter is set.
		item = new ArrayList<String>();
		path = new ArrayList<String>();
		type = new ArrayList<Integer>();
		dates = new ArrayList<String>();
		sizes = new ArrayList<String>();
		
		final File f = new File(dirPath);
		// A missing path lists the external storage directory instead and returns false, so
		// callers know the requested path was not shown.
		if(!f.exists())
		{
			//se il percorso non esiste, usa la root (o la directory iniziale?)
			getDir(Environment.getExternalStorageDirectory().getAbsolutePath());
			return false;
		}

		final File[] files = f.listFiles();
		// searchPath is set as soon as the directory exists, even if listing it then fails and the
		// previous rows stay on screen.
		searchPath = dirPath;
		if(files == null)
		{
			errorToast(ctx, R.string.error_reading_dir);
			return false;
		}

		// File sorts by path name, so directories and files are interleaved in case-sensitive
		// lexical order, e.g. "B.jpg" before "a.jpg".
		Arrays.sort(files);
		myPath.setText(dirPath);
		// The "../" row points at the parent directory and has an empty date and size.
		if(!dirPath.equals(root))
		{
			item.add(FOLDER_UP);
			path.add(f.getParent());
			type.add(TYPE_DIR);
			dates.add("");
			sizes.add("");
		}
			
		for(int i=0; i < files.length; i++)
		{
			final File file = files[i];
			              
			// Directories are listed in every mode so the user can navigate; only plain files are
			// filtered by extension.
			if(file.isDirectory())
			{
				item.add(file.getName() + "/");
				path.add(file.getPath());
				// lastModified is in milliseconds, while getDateTimeString expects seconds.
				dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
				sizes.add("");
				type.add(TYPE_DIR);
			}
			else //è un file
			{
				final String fileName = file.getName();
				// Image mode accepts four extensions in all-lower or all-upper case only, so
				// "Photo.Jpg" is not listed. In SEARCH_DIR or an unknown mode no branch below
				// matches, so only directories appear.
				if(action == SEARCH_IMG)
				{
					if(fileName.endsWith(".jpeg") || fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".gif")
							|| fileName.endsWith(".JPEG") || fileName.endsWith(".JPG") || fileName.endsWith(".PNG") || fileName.endsWith(".GIF"))
					{
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						// Size is shown in whole kilobytes by integer division: 1,500 bytes shows
						// "1 KB", and anything under 1,024 bytes shows "0 KB".
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_IMG);
					}
				}
				//selezione file .ini
				else if(action == SEARCH_INI)
				{
					if(fileName.endsWith(".ini"))
					{
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_FILE); //usa l'icona "file"
					}
				}
				//selezione file di tipo testo
				else if(action == SEARCH_TXT)
				{
					if(fileName.endsWith(".txt") || fileName.endsWith(".xls")) {
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_FILE); //usa l'icona "file"
					}
				}
				else if(action == SEARCH_DB)
				{
					if(fileName.endsWith(".db") || fileName.endsWith(".db3"))
					{
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_DB);
					}
				}
				else if(action == SEARCH_KEYSTORE)
				{
					if(fileName.endsWith(".p12"))
					{
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_FILE);
					}
				}
				else if(action == SEARCH_JSON)
				{
					if(fileName.endsWith(".json"))
					{
						item.add(fileName);
						path.add(file.getPath());
						dates.add(Utils.getDateTimeString(file.lastModified() / 1000));
						sizes.add(Long.toString(file.length() / 1024) + " KB");
						type.add(TYPE_FILE);
					}
				}
			}
		}
		// The adapter keeps these same lists, so the next getDir call must assign new lists rather
		// than change these.
		BrowseAdapter _adapter = new BrowseAdapter(ctx, item, path, type, dates, sizes);
		listview.setAdapter(_adapter);
		
		return true;
	}

	void chooseDir() {
		Intent intent = new Intent();
		intent.putExtra("backupDir", searchPath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	//apre la fotocamera
	void takePicture() {

		// Has a camera app save a photo into the shown directory, or into external storage if none
		// is set, with a random name from 0.jpeg to 19999.jpeg.
		String pictureDir = searchPath; //usa la corrente
		if(searchPath == null)
			pictureDir = Environment.getExternalStorageDirectory().getAbsolutePath(); //usa la root (o la directory iniziale?)

		Random r = new Random();
		String filename = r.nextInt(20000) + ".jpeg";
		File file = new File(pictureDir, filename);

		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any camera return, saved or cancelled, re-lists the directory so a new photo appears;
		// the result code is not checked.
		if(requestCode == TAKE_PICTURE) {
			if(searchPath == null)
				getDir(Environment.getExternalStorageDirectory().getAbsolutePath());
			else
				getDir(searchPath);
		}
	}
	
	/**
	 * Shows msg, a string resource id, in a custom long toast placed 50 pixels above the bottom,
	 * with the Roboto Light font asset loaded again on each call. It is static and uses only the
	 * context it is given.
	 */
	public static void errorToast(Context ctx, int msg) {
    	
    	LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(LAYOUT_INFLATER_SERVICE);
    	View layout = inflater.inflate(R.layout.error_toast, null);
		
    	Typeface roboto = Typeface.createFromAsset(ctx.getAssets(), "fonts/roboto/Roboto-Light.ttf");
    	
    	TextView text = (TextView) layout.findViewById(R.id.error_toast_text);
		text.setText(ctx.getString(msg));
		text.setTypeface(roboto);

		Toast toast = new Toast(ctx);
		toast.setGravity(Gravity.BOTTOM, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
    	
    }
	
	/**
	 * Adapter over the five lists from one getDir call, with the row position indexing all of
	 * them; getItem returns the position itself, not an entry.
	 */
	private class BrowseAdapter extends BaseAdapter {
		private Context activity;
		private ArrayList<String> filenames;
		private ArrayList<String> filepaths;
		private ArrayList<Integer> filetypes;
		private ArrayList<String> filedates;
		private ArrayList<String> filesizes;
		private LayoutInflater inflater=null;
		
		public BrowseAdapter(Context a, ArrayList<String> fn, ArrayList<String> fp, ArrayList<Integer> ft, ArrayList<String> fd, ArrayList<String> fs) {
			activity = a;
			filenames = fn;
			filepaths = fp;
			filetypes = ft;
			filedates = fd;
			filesizes = fs;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
        public int getCount() {
            return filenames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is ignored, so a new row is inflated on every call and an image file is
            // decoded again each time its row is shown.
            View vi = inflater.inflate(R.layout.sdlistrow, null);
            TextView text = (TextView)vi.findViewById(R.id.file_name);
            text.setText(filenames.get(position));
            ((TextView)vi.findViewById(R.id.file_date)).setText(filedates.get(position));
            ((TextView)vi.findViewById(R.id.file_size)).setText(filesizes.get(position));
            
            ImageView image=(ImageView)vi.findViewById(R.id.file_icon);
            ImageButton delete = (ImageButton)vi.findViewById(R.id.file_delete);
            try {
	            // Directory rows hide the delete button, and the "../" row also clears its label
	            // so only its icon shows.
	            if(filetypes.get(position).equals(TYPE_DIR)) {
	            	if(filenames.get(position).equals(FOLDER_UP)) {
	            		image.setImageResource(R.drawable.folder_up_yellow);
	            		text.setText("");
	            	}
	            	else
	            		image.setImageResource(R.drawable.folder_yellow);
	            	delete.setVisibility(View.INVISIBLE);
	            } else if(filetypes.get(position).equals(TYPE_IMG)) {
	            	
	            	// The stream is never read: opening it throws FileNotFoundException for a
	            	// missing or unreadable file, which leads to the placeholder icon, while
	            	// decodeFile reads the path on its own.
	            	FileInputStream fis = new FileInputStream(filepaths.get(position));
	            	BitmapFactory.Options o = new BitmapFactory.Options();
	            	// A sample size of 4 keeps one pixel in four in each dimension, so a 4000x3000
	            	// photo decodes to 1000x750, a sixteenth of the memory.
	            	o.inSampleSize = 4;
	            	image.setImageBitmap(BitmapFactory.decodeFile(filepaths.get(position), o));
	            	fis.close();
	            
	            } else if(filetypes.get(position).equals(TYPE_DB)) {
	            	image.setImageResource(R.drawable.database_pink);
	            } else if(filetypes.get(position).equals(TYPE_FILE)) {
	            	image.setImageResource(R.drawable.file_pink);
	            }
	            
	            // File rows get a confirm-then-delete handler that re-lists searchPath whether or
	            // not the delete succeeded, which replaces this adapter.
	            if(!filetypes.get(position).equals(TYPE_DIR)) {
	            	delete.setOnClickListener(new View.OnClickListener() {
	            		public void onClick(View view) {
	            			new AlertDialog.Builder(ctx).setIcon(R.drawable.info_black)
	            			.setTitle("cancellazione")
	            			.setMessage(ctx.getResources().getString(R.string.cancellare) + " " + filenames.get(position) + "?")
	            			.setPositiveButton(ctx.getResources().getString(com.ixvibex.core.R.string.ok),
	            				new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int which) {
	            				File f = new File(filepaths.get(position));
	            				f.delete();
	            				dialog.dismiss();
	            				getDir(searchPath);
	            			}})
	            			.setNegativeButton(ctx.getResources().getString(com.ixvibex.pos.fiscal.italy.R.string.cancel),
	            			new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int which) {
	            				dialog.dismiss();
	            			}}).show();
	            		}
	            	});
	            }
            } catch (FileNotFoundException e) {
            	// An exception thrown while setting the icon skips the delete-handler setup below
            	// it, so that image row gets no delete action.
            	e.printStackTrace();
            	image.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
            } catch (OutOfMemoryError e) {
            	e.printStackTrace();
            } catch (IOException e) {
				e.printStackTrace();
			}
            
            // A tap reads the activity's path list rather than this adapter's; both are the same
            // list while this adapter is on screen.
            vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		    		File file = new File(path.get(position));
		    		if (file.isDirectory())
		    		{
		    			if(file.canRead())
		    				getDir(path.get(position));
		    			else
		    			{
		    				errorToast(ctx, R.string.error_reading_dir);
		    			}
		    		}
		    		else
		    		{
        		    	Intent i = new Intent();
        		    	i.setAction(Intent.ACTION_VIEW);
        		    	Uri mUri = Uri.parse("file://" + file.getPath());
        		    	
        		    	String filename = file.getName();
        		    	
        		    	// The result key depends on the extension, not on the mode: images give
        		    	// "imageName", .txt/.csv/.xls/.ini give "fileName", databases give
        		    	// "dbName", and .p12 and .json give "filename"; each result also carries
        		    	// searchPath. Other extensions do nothing.
        		    	if(filename.endsWith(".jpeg") || filename.endsWith(".jpg") || filename.endsWith(".png") ||
        		    			filename.endsWith(".gif") || filename.endsWith(".JPEG") || filename.endsWith(".JPG") || filename.endsWith(".PNG") ||
        		    			filename.endsWith(".GIF"))
        		    	{
        		    		Intent data = new Intent();
        		    		data.putExtra("imageName", file.getPath());
        		    		data.putExtra("searchPath", searchPath);
        		    		setResult(RESULT_OK, data);
        		    		finish();
        		    	}
        		    	else if(filename.endsWith(".txt") || filename.endsWith(".csv") || filename.endsWith(".xls") || filename.endsWith(".ini")) {
        		    		Intent data = new Intent();
        		    		data.putExtra("fileName", file.getPath());
        		    		data.putExtra("searchPath", searchPath);
        		    		setResult(RESULT_OK, data);
        		    		finish();
        		    	}
        		    	else if(filename.endsWith(".db") || filename.endsWith(".db3"))
        		    	{
        		    		Intent data = new Intent();
        		    		data.putExtra("dbName", file.getPath());
        		    		data.putExtra("searchPath", searchPath);
        		    		setResult(RESULT_OK, data);
        		    		finish();
        		    	}
        		    	else if(filename.endsWith(".p12")) {
        		    		Intent data = new Intent();
        		    		data.putExtra("filename", file.getPath());
        		    		data.putExtra("searchPath", searchPath);
        		    		setResult(RESULT_OK, data);
        		    		finish();
        		    	}
        		    	else if(filename.endsWith(".json")) {
        		    		Intent data = new Intent();
        		    		data.putExtra("filename", file.getPath());
        		    		data.putExtra("searchPath", searchPath);
        		    		setResult(RESULT_OK, data);
        		    		finish();
        		    	}
		    		}
				}
			});
            
            return vi;
        }
        
	}

    
}
