/*
 * Installs the game's data files. After a license check, it measures the assets packed in the APK
 * or in the expansion (OBB) zip. A StorageCheckTask thread then picks a target folder and stores
 * it in mDataDir. Both archives are unpacked on a worker thread while mProgressBar shows progress.
 * When no assets are found, it starts the expansion download, and the storage check runs again
 * once StateCallback reports that the file is done or already present. On success it records the
 * revision in preferences and in a "version" file, which isAssetCurrent and verifyAssetIntegrity
 * later compare with NuoHelpers.getRevisionNumber().
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderGoogle;
import com.ralrovan.nuogameentry.ExpansionDownloader.ExpansionDownloader;
import com.ralrovan.nuogameentry.Licensing.Checker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class NuoActivityInstallAssets extends Activity implements DownloaderCallback, Checker.LicenseCallback
{
///////////////////////
public		static final					int			CLASS_CODE	=							1;
/**
 * Preference key holding the revision that was last unpacked. UpdateUnpackedRevisionNumber writes
 * it and isAssetCurrent reads it, where a missing key reads as 0.
 */
public		static final					String	PREFERENCE_ASSET_REVISION	=	"PREFERENCE_ASSET_REVISION";
///////////////////////
					NuoProgressBar					mProgressBar							=							null;
	/**
	 * Created in onCreate only when ENABLE_GOOGLE_DOWNLOAD is set; otherwise it stays null, and
	 * the lifecycle methods skip it.
	 */
	private				 ExpansionDownloader	mExpansionDownloader			=							null;
	/**
	 * Set by StorageCheckTask or LocationConfirmListener before unpackAssets runs. Both unpack
	 * passes resolve entry paths against this folder and its parent.
	 */
	File																				mDataDir									=							null; // Write all data assets to here
	/**
	 * Application context taken in onCreate. It is used to find the installed APK file (sourceDir)
	 * and the stored data path.
	 */
	Context																		mContext									=							null;

	// Simulated install that only advances the progress bar
	private final static int NUM_FAKE_FILES=1000;
	/**
	 * Sleeps 5 s, then takes 1000 steps of 2 ms each, about 7 s in all, and returns 1000 as the
	 * file count.
	 */
	private int FakeInstall()
	{
		SystemClock.sleep(5000);

		for (int iFile = 0; iFile < NUM_FAKE_FILES; ++iFile)
		{
			SystemClock.sleep(2);
			mProgressBar.incrementProgress();
		}

		return NUM_FAKE_FILES;
	}

  /**
   * Entries under assets/Data/ land inside mDataDir. Entries under assets/Common/ land in
   * mDataDir's parent through the "../" prefix below.
   */
  private static final String ASSET_DATA_PATH="assets/Data/";
	private static final String COMMON_DATA_PATH="assets/Common/";
	private static final String COMMON_TARGET_PATH="../";
          
  /**
   * Counts the APK entries under either asset prefix by walking the zip's entry list without
   * reading any data. The APK unpack pass uses this count as its progress maximum.
   */
  private int NumAssetsInApk() throws IOException
  {
    ZipFile                         pAPK;
		Enumeration<? extends ZipEntry> pAPKEntries;
    ZipEntry                        pCurrEntry;
    int                             numEntries            =                           0;
    
    pAPK  = new ZipFile(mContext.getApplicationInfo().sourceDir);
    
    for (pAPKEntries = pAPK.entries();pAPKEntries.hasMoreElements();)
    {
      pCurrEntry = pAPKEntries.nextElement();
      
      if (pCurrEntry.getName().startsWith(COMMON_DATA_PATH) || pCurrEntry.getName().startsWith(ASSET_DATA_PATH))
      {
        ++numEntries;
      }
    }
    
    pAPK.close();
		
    return numEntries;
  }
  
  /**
   * Returns 0 when no expansion file exists. Otherwise every entry counts, directories included,
   * which matches the per-entry progress steps in UnpackZipObb.
   */
  private int NumAssetsInObb() throws IOException
  {
    File         obbFile;
    ZipFile      pObb;
    int          numEntries     =          0;
    
    obbFile =FileSystem.getExpansionFileFullPath(this);
    
    if (!obbFile.exists())
    {
      return numEntries;
    }
    
    NuoLog.log("APK Expansion:"+obbFile.getAbsolutePath());
    
    pObb            = new ZipFile(obbFile);
    numEntries      = pObb.size();
    
    pObb.close();
    
  return numEntries;  
  }
  
  
  /**
   * Sums the uncompressed sizes of the entries under the two prefixes, then divides by 1024 twice
   * with truncation; for example, 1,572,864 bytes gives 1 MB. Any failure is logged and reported
   * as 0.
   */
  private long SizeOfAssetsInApkMB()
  {
    ZipFile         pAPK;
    ZipEntry        pCurrEntry;
		Enumeration<? extends ZipEntry> pAPKEntries;
    long            numBytes                                =                       0;
    
    try
    {
      pAPK = new ZipFile(mContext.getApplicationInfo().sourceDir);

      for (pAPKEntries = pAPK.entries();pAPKEntries.hasMoreElements();)
      {
        pCurrEntry = pAPKEntries.nextElement();
        
        if (pCurrEntry.getName().startsWith(ASSET_DATA_PATH) || pCurrEntry.getName().startsWith(COMMON_DATA_PATH))
          numBytes+=pCurrEntry.getSize();
      }
      
      pAPK.close();
      
      numBytes/=1024;
      numBytes/=1024;
    }
    catch (Exception ex)
    {
      NuoLog.reportError("Could not check size of assets in APK.", ex);
      numBytes=0;
    }

    return numBytes;
  }
	
  /**
   * Works like the APK sum but counts every OBB entry. A missing file or any error gives 0.
   */
  private long SizeOfAssetsInObbMB()
  {
    ZipFile         pObb;
    File            obbFile;
    ZipEntry        pObbEntry;
    Enumeration<? extends ZipEntry>pObbEntries;
    long            numBytes                                =                       0;
    
    obbFile = FileSystem.getExpansionFileFullPath(this);

    if(!obbFile.exists())return 0;
    
    try
    {
      pObb = new ZipFile(obbFile);
      
      for (pObbEntries = pObb.entries();pObbEntries.hasMoreElements();)
      {
        pObbEntry = pObbEntries.nextElement();
        
        numBytes+=pObbEntry.getSize();
      }
      
      pObb.close();

      numBytes/=1024;
      numBytes/=1024;
    }
    catch (Exception ex)
    {
      NuoLog.reportError("Could not check size of assets in OBB.", ex);
      numBytes=0;
    }

    return numBytes;
  }
  
	/**
	 * Prefers the OBB total over the APK total and adds a 10 MB margin; for example, 300 MB of OBB
	 * content gives 310. A result of 0 means neither source has assets, and StorageCheckTask then
	 * falls back to a download.
	 */
	final long SizeOfAssetsMB()
	{
		long numBytes = SizeOfAssetsInObbMB();

		if (0 != numBytes)
			return 10 + numBytes;
		numBytes = SizeOfAssetsInApkMB();
		if (0 != numBytes)
			return 10 + numBytes;
		return 0;
	}
  
	/**
	 * Streams the APK as a zip and copies each entry under the two prefixes to its target,
	 * updating progress after each file. It returns the pre-counted number of matching entries,
	 * not the number written.
	 */
	private int UnpackAssetsFromApk() throws Exception 
	{
        int numFilesExtracted = 0;

			int numAssets = NumAssetsInApk();
		NuoLog.log("EXT ZipEntry Count: " + Integer.toString(numAssets));
			if (numAssets < 0)
			{
				return 0;
			}
		String dirPath;
		try (FileInputStream fileStream = new FileInputStream(mContext.getApplicationInfo().sourceDir);
			 BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
			 ZipInputStream zipStream = new ZipInputStream(bufferedStream))
		{
							ZipEntry ze;
							// A 256 KB copy buffer, reused for every entry.
							byte[] buffer = new byte[1<<18];
							File dataDir = mDataDir.getCanonicalFile();
							// The traversal check uses the parent of the data folder as its
							// boundary, because Common entries are written one level above
							// mDataDir.
							dirPath = dataDir.getParent();
							while ((ze = zipStream.getNextEntry()) != null)
							{
								String fileName = ze.getName();
								if ((!fileName.startsWith(ASSET_DATA_PATH)) && (!fileName.startsWith(COMMON_DATA_PATH)))
								{
									zipStream.closeEntry();
									continue;
								}
								boolean isData = fileName.startsWith(ASSET_DATA_PATH);
								// Keeps the text after the prefix: "assets/Data/maps/a.bin" splits
								// into "" and "maps/a.bin", and the last piece becomes the
								// relative path.
								String targSubPath = fileName.split(isData ? ASSET_DATA_PATH : COMMON_DATA_PATH)
									[fileName.split(isData ? ASSET_DATA_PATH : COMMON_DATA_PATH).length - 1];
								// Common assets go next to the data folder
								File file = new File(mDataDir, isData ? targSubPath : COMMON_TARGET_PATH+targSubPath);
								// Compares canonical paths so that any "../" segments in an entry
								// name are resolved before the check. Any entry that resolves
								// outside dirPath aborts the whole install.
								if (!file.getCanonicalPath().startsWith(dirPath))
									throw new SecurityException("Zip Path Traversal Vulnerability");
								File dir = file.getParentFile();
								if (!dir.exists())
								{
									if (!dir.mkdirs())
									{
										String errorMessage = "Could not create folder: " + dir.getPath();
										throw new Exception(errorMessage);
									}
								}
								// An existing read-only file from an earlier install must be made
								// writable before it is overwritten. If that fails, the install
								// stops.
								if ((file.exists()) && (!file.canWrite()) && (!file.setWritable(true)))
								{
									String errorMessage = "Could not make file writable: " + file.getPath();
									throw new Exception(errorMessage);
								}
								try (FileOutputStream file_output = openFileSafely(file))
								{
									int count;
									// A read from the ZipInputStream returns -1 at the end of the
									// current entry, so this loop copies exactly one entry.
									while ((count = zipStream.read(buffer)) != -1)
										file_output.write(buffer, 0, count);
								}
								numFilesExtracted++;
								// Progress here is measured against numAssets, the APK count, not
								// against the combined total set in unpackAssets.
								mProgressBar.setProgress(numFilesExtracted, numAssets);
								zipStream.closeEntry();
							}
		}
		NuoLog.log("Files extracted: " + Integer.toString(numFilesExtracted));
    return numAssets;
	}
  
  /**
   * Records the newly installed revision in two places: the preference read by isAssetCurrent, and
   * a "version" file in mDataDir read by verifyAssetIntegrity. A failed file write is only logged.
   */
  private void UpdateUnpackedRevisionNumber()
  {
		NuoLog.log("Updating unpacked revision number");
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
    
    prefs.edit().putInt(PREFERENCE_ASSET_REVISION,NuoHelpers.getRevisionNumber()).commit();
		
		File pVerFile=new File(mDataDir,"version");
		
		pVerFile.setWritable(true);
    try (FileOutputStream pVerFileStream=openFileSafely(pVerFile))
    {
      BufferedWriter          pVerBuffer                      =				new BufferedWriter(new OutputStreamWriter(pVerFileStream));
      
			pVerBuffer.write(Integer.toString(NuoHelpers.getRevisionNumber()));
      pVerBuffer.close();
    }
    catch (Exception e)
    {
			NuoLog.log("Failed to write revision number: "+e);
    }
  }
  
  /**
   * Returns true without checking anything when INSTALL_ASSETS is off. Otherwise it compares the
   * stored revision with the current one using ">=", so a stored 5 against a current 4 still
   * counts as current. A missing key reads as 0 and fails for any revision above 0.
   */
  public static boolean isAssetCurrent(Context context)
  {
		if (!NuoApplication.Configuration().INSTALL_ASSETS) {
    	return true;
    }
    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs.getInt(PREFERENCE_ASSET_REVISION,0)>=NuoHelpers.getRevisionNumber())
    {
      NuoLog.log("Assets are up-to-date");
      return true;
    }
    else
    {
      NuoLog.log("Assets are not up-to-date");
      return false;
    }
  }
	
	/**
	 * Retries opening the file for output after each FileNotFoundException, sleeping 100 ms
	 * between tries. Failures at tryCount 0 through 20 are retried, so the 22nd failure is
	 * rethrown after about 2.1 s of waiting. An interrupted sleep throws InterruptedException out
	 * of the method.
	 */
	static FileOutputStream openFileSafely(File file) throws FileNotFoundException, InterruptedException
	{
		int tryCount = 0;
		while (true)
		{
			try
			{
				return new FileOutputStream(file);
			} catch (FileNotFoundException e)
			{
				if (tryCount > 20)
					throw e;
				NuoLog.log("Couldn't write to file " + file.getPath() + ", retrying");
				Thread.sleep(100);
				tryCount++;
			}
		}
	}

	/**
	 * Used both for the first attempt and for the retry after a download. The indeterminate bar
	 * stays up until StorageCheckTask hides it.
	 */
	private void startInstallProcess()
	{
		mProgressBar.setTitle(getString(R.string.installer_computing_storage_reqs));
		mProgressBar.setIndeterminate("");
		new StorageCheckTask(this, this).start();
	}

	/**
	 * Called from the StorageCheckTask thread, so the UI work is posted to the UI thread. Only the
	 * Google storefront can download. Any other storefront gets a dialog whose only action quits
	 * with RESULT_CANCELED.
	 */
	final void tryDownloadAssets()
	{
		NuoAndroidAnalytics.collectAssetsDownloadStartTimestamp();

		final Activity activity = this;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (NuoApplication.Configuration().STOREFRONT == NuoBuildConfiguration.Storefront.GOOGLE)
				{
					mProgressBar.setTitle(getString(R.string.installer_downloading_asset_file));
					try
					{
						// Download progress and completion come back through StateCallback, not
						// from this call.
						mExpansionDownloader.BeginDownload();
					} catch (Exception e)
					{
						NuoLog.reportError("Unable to download expansion file.", e);
						Finish(RESULT_CANCELED);
					}
				} else
				{
					mProgressBar.hide();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setIcon(NuoApplication.Configuration().app_icon);
					builder.setTitle(getString(R.string.installer_missing_assets));
					builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Finish(RESULT_CANCELED);
						}
					});
					builder.setCancelable(false);
					builder.create().show();
				}
			}
		});
	}

	/**
	 * Extraction runs on a new thread so that file I/O stays off the UI thread. The APK pass runs
	 * before the OBB pass, so an OBB file overwrites an APK file with the same target path. The
	 * data path is saved and the revision recorded only after both passes succeed. Any exception
	 * ends the activity with RESULT_CANCELED.
	 */
	final void unpackAssets()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				mProgressBar.setTitle(getString(R.string.installer_installing_data));
				mProgressBar.setIndeterminate("");
				try
				{
					SystemClock.sleep(100);
					// The combined entry count sets the bar's range before either pass runs.
					int total = NumAssetsInApk() + NumAssetsInObb();
					mProgressBar.setMinMax(0, total);
					UnpackAssetsFromApk();
					UnpackZipObb();
					// Reached only after both passes succeed, so a failed unpack leaves the stored
					// data path setting unchanged.
					FileSystem.setDataPath(mContext, mDataDir);
					UpdateUnpackedRevisionNumber();
					if (mExpansionDownloader != null)
						mExpansionDownloader.Finish();
					Finish(RESULT_OK);
				} catch (Exception e)
				{
					NuoLog.reportError("Error installing assets.", e);
					Finish(RESULT_CANCELED);
				}
			}
		}.start();
	}

	/**
	 * Checks that the stored data path is accessible, exists, and is a non-empty directory. When
	 * INSTALL_ASSETS is on, it also requires a "version" file whose first line equals the current
	 * revision. A missing or unparsable file gives false.
	 */
	public static boolean verifyAssetIntegrity(Context context)
	{
		File dataDir = new File(FileSystem.getDataPath(context));
		if (!FileSystem.isDataPathAccessible(context) || !dataDir.exists() || !dataDir.isDirectory() || dataDir.list().length == 0)
			return false;
		if (NuoApplication.Configuration().INSTALL_ASSETS)
		{
			File pVerFile = new File(dataDir, "version");
			try (FileInputStream inStream = new FileInputStream(pVerFile))
			{
				int expVersion = Integer.valueOf(new BufferedReader(new InputStreamReader(inStream)).readLine());
				return expVersion == NuoHelpers.getRevisionNumber();
			} catch (Exception e)
			{
				NuoLog.log("Failed to read revision number: " + e);
			}
			return false;
		} else
		{
			// Don't check for version file, just return true
			return true;
		}
	}

	/**
	 * Worker threads and dialog listeners can both call this, because setResult and finish are
	 * posted to the UI thread. The empty Intent carries no extra data.
	 */
	void Finish(final int result)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setResult(result, new Intent());
				finish();
			}
		});
	}
    
	// Download state callback
  @Override
  public void StateCallback(DownloaderCallback.State newState, Object callbackObject)
  {
    // Called by the downloader. Both "already exists" and "done" rerun startInstallProcess, whose
    // size check now finds the OBB.
    switch (newState)
    {
      case STATE_FILE_ALREADY_EXISTS:
      case STATE_DONE:
        NuoAndroidAnalytics.collectAssetsDownloadFinishTimestamp();
        startInstallProcess();
        break;
      case STATE_PROGRESS_UPDATE:
        if (callbackObject instanceof ProgressInfo) {
          ProgressInfo info = (ProgressInfo)callbackObject;
          // With a known package size, the bar shows kilobytes; for example, 2,097,152 of
          // 4,194,304 bytes shows 2048 of 4096. Otherwise it shows the megabytes downloaded as
          // text.
          if (info.mBytesPackageSize > 0)
          {
            //Get the KB completed and the KB total
            int nKBCompleted = (int) info.mBytesDownloaded / 1024;
            int nKBTotal = (int) info.mBytesPackageSize / 1024;
            
            mProgressBar.setProgress(nKBCompleted, nKBTotal);
          }
          else 
          {
        		float fileSize = (float) info.mBytesDownloaded / (1024 * 1024); 
      			mProgressBar.setIndeterminate(String.format("Downloaded %2.2f MB", fileSize));
          }
        }
         break;
         
      case STATE_INVALID_URL:
      case STATE_FAILED:
        // A String payload becomes the dialog title; any other payload falls back to the generic
        // failure text.
        String title = callbackObject instanceof String
            ? (String) callbackObject
            : getString(R.string.installer_asset_file_download_failed);
        mProgressBar.hide();

        final Activity activity = this;
        runOnUiThread(new Runnable()
        {
        	@Override
        	public void run()
          {
            try {
              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setIcon(NuoApplication.Configuration().app_icon);
              builder.setTitle(title);
              builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  NuoActivityInstallAssets.this.Finish(RESULT_CANCELED);
                }
              });
              builder.setCancelable(false);
              builder.create().show();
            } catch (Exception e) {
              NuoLog.reportError("Failed to show download failed Dialog.", e);
            }
          }
        });
        break;
      default:
        break;
    }
  }
	
  // Unpacks the APK expansion (OBB) file into mDataDir
  int UnpackZipObb() throws Exception
  {
    File                            obbFile                 =           null;
    ZipEntry                        pCurrEntry              =           null;
		byte[]                          pStreamBuffer                       ;
    int                             numFilesExtracted       =           0;
    int                             nBytesRead                           ;
    int						          				numObbEntries						=						0;

      // Returns 0 at once when there is no OBB. Each entry is written by name under mDataDir.
      // Directory entries create nothing themselves but still advance the count, which keeps it in
      // step with NumAssetsInObb.
      numObbEntries = NumAssetsInObb();
			NuoLog.log("EXT ZipEntry Count: " + Integer.toString(numObbEntries));
      
			if (0 == numObbEntries)
				return numObbEntries;
      obbFile = FileSystem.getExpansionFileFullPath(this);
      
      try (FileInputStream pFileStream = new FileInputStream(obbFile);
           BufferedInputStream pBufferedStream = new BufferedInputStream(pFileStream);
           ZipInputStream pZipStream = new ZipInputStream(pBufferedStream))
      {
						pStreamBuffer = new byte[1<<18];
						File dataDir = mDataDir.getCanonicalFile();
						// Uses the same parent-folder boundary as the APK pass, so both passes
						// accept the same range of targets.
						String dirPath = dataDir.getParent();
            
            for (;(pCurrEntry = pZipStream.getNextEntry()) != null;)
            {
              numFilesExtracted++;
              
              if (!pCurrEntry.isDirectory())
              {
                // Entry names are used as given, so the canonical-path check below is the only
                // thing that keeps "../" names inside the boundary.
                File outf = new File(mDataDir, pCurrEntry.getName());
                if(!outf.getCanonicalPath().startsWith(dirPath))
                {
                  throw new SecurityException("Zip Path Traversal Vulnerability");
                }
                File dirname = outf.getParentFile();
                
                if (!dirname.exists() && !dirname.mkdirs())
                {
                  String errorMessage = "Could not create folder: " + dirname.getPath();
                  throw new Exception(errorMessage);
                }
                
                if (outf.exists() && !outf.canWrite() && !outf.setWritable(true))
                {
                  String errorMessage = "Could not make file writable: " + outf.getPath();
                  throw new Exception(errorMessage);
                }
                
                try (FileOutputStream pOutputStream = openFileSafely(outf))
                {
                  while ((nBytesRead = pZipStream.read(pStreamBuffer)) != -1)
                  {
                    pOutputStream.write(pStreamBuffer, 0, nBytesRead);
                  }
                }
              }
              
              pZipStream.closeEntry();
              
              // Progress here is measured against the OBB entry count alone.
              mProgressBar.setProgress(numFilesExtracted, numObbEntries);
						}
      }
      
    NuoLog.log("Files extracted: " + Integer.toString(numFilesExtracted));
    
    // Returns the pre-counted entry count, not the number of files written.
    return numObbEntries;
  }  
  
	/**
	 * List adapter for the location dialogs. A row is enabled only when its location has enough
	 * space and is accessible.
	 */
	class LocationAdapter extends ArrayAdapter<InstallLocation>
	{
		/**
		 * True only when every location has enough space, known space and access.
		 * areAllItemsEnabled reports it so the list knows whether it must ask isEnabled for each
		 * row.
		 */
		private boolean allEnabled;

		public LocationAdapter(Context context, int textViewResourceId, InstallLocation[] objects)
		{
			super(context, textViewResourceId, objects);
			allEnabled = true;
			for (InstallLocation loc : objects)
				allEnabled &= loc.hasEnoughSpace() && !loc.isSpaceUnknown() && loc.isAccessible();
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return allEnabled;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// A location with unknown space already fails hasEnoughSpace, because an availableMB
			// of -1 is below any positive requirement.
			return getItem(position).hasEnoughSpace() && getItem(position).isAccessible();
		}
	}

	class InstallLocation
	{

		private Context context;
		private File dir;
		private long availableMB;
		private boolean enoughSpace;
		boolean external;
		private boolean spaceUnknown;
		private boolean accessible;

		/**
		 * Measures the folder once, at construction, and the values never refresh. For example,
		 * 2048 MB free against 310 required makes enoughSpace true. "external" marks any folder
		 * other than the internal data path.
		 */
		public InstallLocation(File dir, Context context, long requiredSpace)
		{
			super();
			this.context = context;
			this.dir = dir;
			availableMB = FileSystem.getAvailableMB(dir);
			this.enoughSpace = availableMB >= requiredSpace;
			external = !dir.equals(FileSystem.getInternalDataPath(context));
			spaceUnknown = availableMB == -1;
			accessible = dir.canWrite() && dir.canRead();
		}

		public boolean isAccessible()
		{
			return accessible;
		}

		public boolean isSpaceUnknown()
		{
			return spaceUnknown;
		}

		public File getDir()
		{
			return dir;
		}

		public boolean hasEnoughSpace()
		{
			return enoughSpace;
		}

		@Override
		public String toString()
		{
			// Each row shows a label and a status. No access takes priority over unknown space,
			// which takes priority over the MB figure; a suffix is added when space is short.
			String label = external ? context.getString(R.string.installer_install_location_external) : context
					.getString(R.string.installer_install_location_internal);
			String insufficientSpaceString = context.getString(R.string.installer_insufficient_space);
			String insufficientSpace = enoughSpace ? "" : " (" + insufficientSpaceString + ")";
			if (!isAccessible())
				return String.format("%s: %s", label, context.getString(R.string.installer_no_access));
			else if (isSpaceUnknown())
				return String.format("%s: %s", label, context.getString(R.string.installer_unknown_space));
			else
				return String.format("%s: %d %s%s", label, availableMB,
						context.getString(R.string.installer_mb_available), insufficientSpace);
		}
	}

  
  /**
   * Opens the home screen instead of calling super, so Back leaves this activity and its running
   * work in the background rather than finishing it.
   */
  @Override
  public void onBackPressed() 
  {
    Intent startMain = new Intent(Intent.ACTION_MAIN);
    startMain.addCategory(Intent.CATEGORY_HOME);
    startActivity(startMain);
  }
  
	//**Application Activity Overrides
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NuoLog.log("Creating NuoActivityInstallAssets");
		super.onCreate(savedInstanceState);

		mContext = this.getApplicationContext();
                
		NuoMemory.onCreate(this);
		NuoMemory.printInfo("NuoActivityInstallAssets::onCreate");
		// Keeps the screen on through a download and unpack that may be long.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		mProgressBar = new NuoProgressBar(this);
		// The downloader exists only for builds that enable Google download; every lifecycle hook
		// below checks it for null.
		if (NuoApplication.Configuration().ENABLE_GOOGLE_DOWNLOAD)
			mExpansionDownloader = new DownloaderGoogle(this, this);
		// The install starts only from onLicenseCheck. An unlicensed result finishes the activity
		// without setting a result.
		Checker.CheckLicense(this, this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		// Forwards the activity's lifecycle to the downloader so it can pause and resume along
		// with the activity.
		if (null != mExpansionDownloader)
			mExpansionDownloader.onResume();
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		if (null != mExpansionDownloader)
			mExpansionDownloader.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		if (null != mExpansionDownloader)
			mExpansionDownloader.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		mProgressBar.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLicenseCheck(boolean licensed)
	{
		if (licensed)
		{
			startInstallProcess();
		} else
		{
			finish();
		}
	}
}
