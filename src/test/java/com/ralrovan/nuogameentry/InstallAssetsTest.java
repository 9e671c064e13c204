/*
 * Runs the asset installer under Robolectric against a generated zip set as the app's APK and an
 * optional OBB on shared storage, then checks the files it writes, the revision it records and the
 * dialogs it shows. Helpers build the zips, start the installer past its licence check, and wait
 * for its asynchronous result or dialog. Each test replaces the APK path and may write the OBB,
 * and restore undoes both. Later tests cover storage choice and lack of space, entries whose paths
 * leave the target folder, a cancelled HTTP download, the Google downloader service and how
 * download progress drives the bar.
 */
package com.ralrovan.nuogameentry;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderGoogle;
import com.ralrovan.nuogameentry.ExpansionDownloader.HttpDownloadTask;
import com.ralrovan.nuogameentry.ExpansionDownloader.Receiver;
import com.ralrovan.nuogameentry.ExpansionDownloader.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The asset installer on an APK-like zip and an OBB, and the expansion download. */
@RunWith(RobolectricTestRunner.class)
public class InstallAssetsTest
{
	private Application app;
	/**
	 * The APK path the platform reported before any test replaced it; restore puts it back so
	 * later tests read the real one.
	 */
	private String mSourceDir;
	/**
	 * Where the installer looks for the expansion file; tests write a zip here when they need an
	 * OBB, and restore deletes it.
	 */
	private File mObb;

	@Before
	public void device()
	{
		app = RuntimeEnvironment.getApplication();
		mSourceDir = app.getApplicationInfo().sourceDir;
		// The device's shared storage, where Google Play puts the OBB (Robolectric has none by default).
		ShadowEnvironment.addExternalDir("sdcard");
		mObb = FileSystem.getExpansionFileFullPath(app);
	}

	@After
	public void restore()
	{
		app.getApplicationInfo().sourceDir = mSourceDir;
		// The shared storage stays from test to test
		mObb.delete();
		NuoBuildConfiguration.shutdown();
	}

	/** Writes a zip: entry name, then content (String or byte[]); a name ending in / is a folder. */
	private static File zip(File file, Object... entries) throws IOException
	{
		// The OBB's folder on shared storage may not exist yet, so parents are made before opening
		// the stream.
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				out.putNextEntry(new ZipEntry((String) entries[i]));
				// Arguments come in pairs, name then content; a folder entry is given an empty
				// String, so it writes zero bytes.
				out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes(UTF_8) : (byte[]) entries[i + 1]);
			}
		}
		return file;
	}

	/** Makes the zip the application's installed APK. */
	private File apk(Object... entries) throws IOException
	{
		File apk = zip(new File(app.getCacheDir(), "base.apk"), entries);
		// Pointing sourceDir at the zip makes the installer read it as the installed APK.
		app.getApplicationInfo().sourceDir = apk.getPath();
		return apk;
	}

	/** Starts the installer as the launcher does, past its licence check. */
	private static NuoActivityInstallAssets install()
	{
		NuoActivityInstallAssets installer = Robolectric.buildActivity(NuoActivityInstallAssets.class).setup().get();
		NuoHelpers.onCreate(installer);
		// The test reports a passed licence check directly, so the install goes on without any
		// licence service.
		installer.onLicenseCheck(true);
		return installer;
	}

	private static int result(Activity installer)
	{
		// The result arrives asynchronously, so this waits for a result intent before reading its
		// code.
		GameHarness.waitFor(() -> shadowOf(installer).getResultIntent() != null, "the installer's result");
		return shadowOf(installer).getResultCode();
	}

	/** The dialog on screen other than the progress bar. */
	private static AlertDialog dialog()
	{
		AlertDialog[] found = new AlertDialog[1];
		GameHarness.waitFor(() -> {
			// Polls until a showing dialog that is not the progress bar exists, keeping the last
			// such one found; the cast assumes every such dialog is an AlertDialog.
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown.isShowing() && !(shown instanceof ProgressDialog))
					found[0] = (AlertDialog) shown;
			return found[0] != null;
		}, "a dialog");
		return found[0];
	}

	private static ProgressDialog progressBar()
	{
		// Returns the first ProgressDialog ever shown, showing or dismissed, or null; callers
		// check isShowing themselves.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof ProgressDialog)
				return (ProgressDialog) shown;
		return null;
	}

	private static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Runs the handlers the click posted on the main looper before the test asserts on their
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	private static String[] list(File dir)
	{
		String[] names = dir.list();
		// The order of File.list is unspecified, so names are sorted before array comparisons.
		Arrays.sort(names);
		return names;
	}

	private int storedRevision()
	{
		// Reads 0 when nothing was recorded, which tests use to show that a failed install stored
		// no revision.
		return PreferenceManager.getDefaultSharedPreferences(app).getInt(NuoActivityInstallAssets.PREFERENCE_ASSET_REVISION, 0);
	}

	@Test
	public void installsApkAndObbAssetsIntoTheDataFolderAndRecordsTheRevision() throws IOException
	{
		// Only entries under assets/Data and assets/Common are expected to be installed; the
		// manifest, classes.dex and assets/other.txt must not appear in the listings below.
		apk("AndroidManifest.xml", "manifest", "classes.dex", "dex", "assets/other.txt", "other",
				"assets/Data/a.txt", "from apk", "assets/Data/maps/m.bin", new byte[1 << 20], "assets/Common/c.txt", "common");
		// The OBB's a.txt clashes with the APK's, and the check below expects the OBB's text, so
		// the OBB is laid over the APK.
		zip(mObb, "a.txt", "from obb", "sounds/", "", "sounds/s.ogg", "ogg");

		NuoActivityInstallAssets installer = install();
		assertEquals(Activity.RESULT_OK, result(installer));

		File data = FileSystem.getInternalDataPath(app);
		assertEquals(data.getAbsolutePath(), FileSystem.getDataPath(app));
		// Common's files land beside the Data folder, in Data's parent, not inside it.
		assertArrayEquals(new String[] { "Data", "c.txt" }, list(data.getParentFile()));
		assertArrayEquals(new String[] { "a.txt", "maps", "sounds", "version" }, list(data));
		assertEquals("from obb", read(new File(data, "a.txt")));
		// A 1 MiB entry is copied at full length.
		assertEquals(1 << 20, new File(data, "maps/m.bin").length());
		assertEquals("ogg", read(new File(data, "sounds/s.ogg")));
		assertEquals("common", read(new File(data.getParentFile(), "c.txt")));
		// A completed install writes "1" to Data/version and stores revision 1, which
		// isAssetCurrent and verifyAssetIntegrity then accept.
		assertEquals("1", read(new File(data, "version")));
		assertEquals(1, storedRevision());
		assertTrue(NuoActivityInstallAssets.isAssetCurrent(app));
		assertTrue(NuoActivityInstallAssets.verifyAssetIntegrity(app));

		ProgressDialog bar = progressBar();
		assertTrue(bar.isShowing());
		assertEquals(installer.getString(R.string.installer_installing_data), shadowOf(bar).getTitle());
		// After success the bar stays up and full: its progress equals its maximum of 3.
		assertEquals(3, bar.getMax());
		assertEquals(3, bar.getProgress());
	}

	@Test
	public void moreThanOneCandidateAsksForTheLocationAndSizesFromTheObb() throws IOException
	{
		// Mounted external storage gives a second location, so the installer asks rather than
		// choosing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk("assets/Data/a.bin", new byte[1 << 20], "assets/Common/c.txt", "common");
		zip(mObb, "o.bin", new byte[2 << 20]);

		NuoActivityInstallAssets installer = install();
		AlertDialog dialog = dialog();
		// The OBB's 2 MB, not the APK's 1, plus 10 MB
		assertEquals("Select install location: 12 MB required", shadowOf(dialog).getTitle());
		ListAdapter rows = dialog.getListView().getAdapter();
		assertEquals(2, rows.getCount());
		assertTrue(rows.getItem(0).toString(), rows.getItem(0).toString().matches("Internal storage: \\d+ MB available"));
		assertTrue(rows.getItem(1).toString(), rows.getItem(1).toString().matches("External storage: \\d+ MB available"));
		// OK stays disabled until a row is picked; Cancel ends with RESULT_CANCELED and stores no
		// revision.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, result(installer));
		assertEquals(0, storedRevision());

		// A fresh installer on the same files offers the same choice.
		installer = install();
		dialog = dialog();
		// Row 1 is external storage; picking it enables OK.
		shadowOf(dialog).clickOnItem(1);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, result(installer));
		File external = app.getExternalFilesDir(null);
		// The data path now points at the external Data folder, with Common's file at the external
		// files root.
		assertEquals(new File(external, "Data").getAbsolutePath(), FileSystem.getDataPath(app));
		assertEquals(2 << 20, new File(external, "Data/o.bin").length());
		assertEquals("common", read(new File(external, "c.txt")));
		assertTrue(NuoActivityInstallAssets.verifyAssetIntegrity(app));
	}

	/** Entries whose sizes (in the zip's directory) add up to more than the disk holds. */
	@Test
	public void withoutSpaceAnywhereOnlyQuitIsOffered() throws IOException
	{
		// Every entry is later rewritten to claim 0xFFFFFFFE bytes, just under 4096 MB, so huge
		// entries claim more than is free: with 8190 MB available, huge = 8190 / 4095 + 2 = 4,
		// about 16384 MB in all.
		int huge = (int) (FileSystem.getAvailableMB(app.getFilesDir()) / 4095) + 2;
		Object[] entries = new Object[2 * huge + 2];
		entries[0] = "lib/arm64-v8a/libgame.so";
		// Entries hold no bytes, so the zip stays tiny; only the sizes its directory declares are
		// inflated below.
		entries[1] = "";
		for (int i = 1; i <= huge; i++)
		{
			entries[2 * i] = (i == 1 ? "assets/Common/" : "assets/Data/") + i + ".bin";
			entries[2 * i + 1] = "";
		}
		File apk = apk(entries);
		byte[] bytes = Files.readAllBytes(apk.toPath());
		ByteBuffer zip = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The bound at + 28 < length keeps the 4-byte write at at + 24 inside the array.
		for (int at = 0; at + 28 < bytes.length; at++)
			if (zip.getInt(at) == 0x02014b50)	// a central directory record: its uncompressed size
				zip.putInt(at + 24, 0xFFFFFFFE);
		// Only the central directory records change, so the required size is computed from the
		// inflated figures.
		Files.write(apk.toPath(), bytes);

		NuoActivityInstallAssets installer = install();
		AlertDialog dialog = dialog();
		// The assets' entries only, not the library, plus 10 MB
		assertEquals(String.format("Insufficient storage space: %d MB required", 10 + huge * 0xFFFFFFFEL / (1024 * 1024)),
				shadowOf(dialog).getTitle());
		String row = dialog.getListView().getAdapter().getItem(0).toString();
		assertTrue(row, row.matches("Internal storage: \\d+ MB available \\(insufficient space\\)"));
		// The positive button is the quit, and it cancels the install.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, result(installer));
	}

	@Test
	public void anExternalFolderThatCantBeMadeOnlyOffersQuit() throws IOException
	{
		// Mounting makes an external row exist, which the dialog then reports on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		apk("assets/Data/a.bin", new byte[1 << 20]);
		// A file stands where the app's external files folder should be
		File files = app.getExternalFilesDir(null);
		// delete and createNewFile leave a plain file where the external files folder belongs, so
		// making the folder there fails; joining both in one assert stops the test if the setup
		// failed.
		assertTrue(files.delete() && files.createNewFile());
		try
		{
			NuoActivityInstallAssets installer = install();
			AlertDialog dialog = dialog();
			assertEquals(installer.getString(R.string.installer_no_access_title), shadowOf(dialog).getTitle());
			// Row 1, the external one, reports no access instead of a free size.
			assertEquals("External storage: no access", dialog.getListView().getAdapter().getItem(1).toString());
			click(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals(Activity.RESULT_CANCELED, result(installer));
		}
		finally
		{
			// Deleted in finally so the plain file does not stay for later tests.
			files.delete();
		}
	}

	@Test
	public void aCancelledHttpDownloadRemovesItsPartAndReleasesItsWakeLock() throws Exception
	{
		// Port 0 picks a free port; a backlog of 1 fits the single download connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost")))
		{
			// A server that sends a large file slowly
			Thread serve = new Thread(() -> {
				try (Socket client = server.accept())
				{
					// Reads the request once without parsing it before answering.
					client.getInputStream().read(new byte[4096]);
					OutputStream out = client.getOutputStream();
					// Announces 100,000,000 bytes but sends 1 KB every 5 ms, so the download is
					// still running when cancelled; once the client closes, a write throws and the
					// catch ends the thread.
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000000\r\n\r\n".getBytes(UTF_8));
					while (true)
					{
						out.write(new byte[1024]);
						Thread.sleep(5);
					}
				}
				catch (Exception closed)
				{
				}
			});
			// A daemon thread cannot keep the test JVM alive if it is still writing.
			serve.setDaemon(true);
			serve.start();

			CountDownLatch progress = new CountDownLatch(1);
			// The latch opens at the first progress report, proving bytes arrived before the
			// cancel.
			HttpDownloadTask task = new HttpDownloadTask(app, (state, info) -> {
				if (state == DownloaderCallback.State.STATE_PROGRESS_UPDATE)
					progress.countDown();
			});
			File dir = new File(app.getCacheDir(), "download");
			// Arguments are the URL, the target folder and the file name to write there.
			task.execute("http://localhost:" + server.getLocalPort() + "/main.obb", dir.getPath(), "main.obb");
			// The task takes a wake lock when it starts; getLatestWakeLock returns the one just
			// created.
			PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
			assertTrue(wakeLock.isHeld());
			assertTrue(progress.await(5, TimeUnit.SECONDS));

			// cancel(false) does not interrupt the worker, so the task has to notice the cancel
			// itself, delete its partial file and release the lock.
			task.cancel(false);
			GameHarness.waitFor(() -> !wakeLock.isHeld(), "the wake lock released");
			// The download folder is left empty: no partial main.obb remains.
			assertEquals(0, dir.list().length);
		}
	}

	@Test
	public void anEntryEscapingTheFolderEndsTheInstallUnrecorded() throws IOException
	{
		File data = FileSystem.getInternalDataPath(app);
		// An APK entry whose .. segments would resolve two levels above the Data folder.
		apk("assets/Data/a.bin", new byte[1 << 20], "assets/Data/../../evil.txt", "evil");
		assertEquals(Activity.RESULT_CANCELED, result(install()));
		// The install is cancelled, nothing is written outside, and neither a version file nor a
		// revision is recorded.
		assertFalse(new File(app.getDataDir(), "evil.txt").exists());
		assertFalse(new File(data, "version").exists());
		assertEquals(0, storedRevision());

		// Second case: the APK is clean and the escaping path sits in the OBB.
		apk("assets/Data/a.bin", new byte[1 << 20]);
		zip(mObb, "o.bin", new byte[1 << 20], "../../evil.txt", "evil");
		assertEquals(Activity.RESULT_CANCELED, result(install()));
		assertFalse(new File(app.getDataDir(), "evil.txt").exists());
		assertFalse(new File(data, "version").exists());
		assertFalse(NuoActivityInstallAssets.isAssetCurrent(app));
	}

	@Test
	public void withNoAssetsGoogleDownloadsAndFailsUnlicensedOtherStorefrontsReportMissingData()
	{
		// The device runs the downloader service when it is started and bound
		ServiceController<Service> service = Robolectric.buildService(Service.class).create();
		// Binding to the service class now returns this in-process service's binder, so the
		// installer's downloader client reaches it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.get().onBind(null));

		NuoActivityInstallAssets installer = install();
		// With no assets in the APK and no OBB, the installer starts the download service.
		GameHarness.waitFor(() -> shadowOf(app).peekNextStartedService() != null, "the download service");
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(Service.class.getName(), start.getComponent().getClassName());
		// Runs the start command by hand with flags 0 and start id 1; the download then fails as
		// unlicensed, which the log check below confirms.
		service.withIntent(start).startCommand(0, 1);
		AlertDialog dialog = dialog();
		assertEquals(installer.getString(R.string.installer_asset_file_download_failed), shadowOf(dialog).getTitle());
		assertTrue(ShadowLog.getLogsForTag(NuoLog.TAG).stream().anyMatch(
				log -> log.msg.contains("download failed, state " + IDownloaderClient.STATE_FAILED_UNLICENSED)));
		// The failure dialog replaces the progress bar, which is no longer showing.
		assertFalse(progressBar().isShowing());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, result(installer));

		// The service's retry alarm reaches the receiver, which starts the service again
		shadowOf(app).clearStartedServices();
		new Receiver().onReceive(app, start);
		assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Exactly one new start is recorded: a second getNextStartedService returns null.
		assertNull(shadowOf(app).getNextStartedService());

		// On the Samsung storefront the same missing data ends in the missing-assets dialog and
		// starts no service.
		NuoApplication.Configuration().STOREFRONT = NuoBuildConfiguration.Storefront.SAMSUNG;
		installer = install();
		dialog = dialog();
		assertEquals(installer.getString(R.string.installer_missing_assets), shadowOf(dialog).getTitle());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, result(installer));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The OBB arrives (Google Play fetched it) while the installer turns to the download. */
	@Test
	public void anObbAlreadyThereWhenTheDownloadBeginsIsInstalled() throws Exception
	{
		NuoActivityInstallAssets installer = install();
		// Joining every StorageCheckTask thread makes sure the storage check ran while no OBB
		// existed, before it is written.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof StorageCheckTask)
				thread.join();
		zip(mObb, "o.bin", new byte[1 << 20]);
		assertEquals(Activity.RESULT_OK, result(installer));
		// The installer finds the OBB when it turns to the download and installs it, starting no
		// service.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1 << 20, new File(FileSystem.getInternalDataPath(app), "o.bin").length());
	}

	@Test
	public void downloadProgressUpdatesTheBar()
	{
		// Built without install(), so no licence check or install runs; only the client's progress
		// handling is exercised.
		NuoActivityInstallAssets installer = Robolectric.buildActivity(NuoActivityInstallAssets.class).setup().get();
		// The downloader service's reports, as they reach the installer's client
		DownloaderGoogle client = new DownloaderGoogle(installer, installer);
		// A total of -1 is unknown: the bar turns indeterminate and shows the bytes so far, 3 <<
		// 20 bytes as 3.00 MB.
		client.onDownloadProgress(new DownloadProgressInfo(-1, 3 << 20));
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog bar = progressBar();
		assertTrue(bar.isShowing() && bar.isIndeterminate());
		assertEquals("Downloaded 3.00 MB", shadowOf(bar).getMessage().toString());

		client.onDownloadProgress(new DownloadProgressInfo(50 << 20, 3 << 20));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(bar.isIndeterminate());
		// The bar counts KiB: a total of 50 << 20 bytes gives a max of 51200, and 3 << 20 bytes a
		// progress of 3072.
		assertEquals(50 << 10, bar.getMax());
		assertEquals(3 << 10, bar.getProgress());
	}
}
