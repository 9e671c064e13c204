/*
 * Drives the launcher through its runtime permission dialogs and its asset check, with the licence
 * check reported as passed. Setup registers two dangerous permissions and grants the normal ones,
 * and answer() plays the user's reply by updating the shadow's grant state and then delivering the
 * result. Request codes tie the steps together: 1 and 2 ask for required and optional permissions,
 * and 3 or 4 return from the settings; for started activities 1 is the asset installer and 2 the
 * game. installed() fakes a finished install so the launcher can skip the installer and start the
 * game or refuse unverified data.
 */
package com.ralrovan.nuogameentry;

import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WAKE_LOCK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The launcher's permission gate and asset check, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * One group shared by both dangerous permissions registered below.
	 */
	private static final String GROUP = "android.permission-group.UNDEFINED";
	private Application app;

	/** The device as installed: the platform's permission infos, normal permissions granted. */
	@Before
	public void platform()
	{
		app = RuntimeEnvironment.getApplication();
		PermissionGroupInfo group = new PermissionGroupInfo();
		group.name = GROUP;
		shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
		// Registered as dangerous, these two are the ones the launcher requests at runtime; they
		// stay ungranted until a test grants them.
		for (String name : new String[] { RECORD_AUDIO, POST_NOTIFICATIONS })
		{
			PermissionInfo info = new PermissionInfo();
			info.name = name;
			info.group = GROUP;
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(app.getPackageManager()).addPermissionInfo(info);
		}
		// Normal permissions are granted at install, so they need no request.
		shadowOf(app).grantPermissions(INTERNET, WAKE_LOCK, VIBRATE);
	}

	@After
	public void rebuildConfiguration()
	{
		NuoBuildConfiguration.shutdown();
	}

	private NuoActivityLauncher launch(Uri data)
	{
		// The launcher starts from the package's launch intent; data carries the optional deep
		// link.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(data);
		NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class, intent).setup().get();
		// A passed licence check is reported directly so the permission gate runs next.
		launcher.onLicenseCheck(true);
		return launcher;
	}

	private static AlertDialog dialog(int title)
	{
		// Takes the latest alert and fails the test unless it is showing with the expected title.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(title), String.valueOf(shadowOf(dialog).getTitle()));
		return dialog;
	}

	private static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the last permission request as the user would, then delivers it as Android does. */
	private void answer(NuoActivityLauncher launcher, int code, String[] expected, boolean... granted)
	{
		// Checks the last request's code and permission list, in order, before answering it.
		ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
		assertEquals(code, request.requestCode);
		assertArrayEquals(expected, request.requestedPermissions);
		int[] results = new int[granted.length];
		for (int i = 0; i < granted.length; i++)
		{
			// Updating the shadow's grant state first makes later permission checks agree with the
			// result delivered.
			if (granted[i])
				shadowOf(app).grantPermissions(expected[i]);
			else
				shadowOf(app).denyPermissions(expected[i]);
			results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		launcher.onRequestPermissionsResult(code, expected, results);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(Activity activity, Class<?> target, int code)
	{
		// Pops the next activity started for result and checks its class and request code.
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(target.getName(), next.intent.getComponent().getClassName());
		assertEquals(code, next.requestCode);
		return next.intent;
	}

	private static Intent startedSettings(Activity activity)
	{
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.intent.getAction());
		assertEquals("package:" + activity.getPackageName(), next.intent.getDataString());
		// Code 4 is the return from the app details settings.
		assertEquals(4, next.requestCode);
		return next.intent;
	}

	/** Leaves the data folder, the stored revision and the version file as a finished install does. */
	private void installed(String version)
	{
		File data = FileSystem.getInternalDataPath(app);
		data.mkdirs();
		FileSystem.setDataPath(app, data);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putInt(NuoActivityInstallAssets.PREFERENCE_ASSET_REVISION, NuoHelpers.getRevisionNumber()).commit();
		try (FileWriter writer = new FileWriter(new File(data, "version")))
		{
			writer.write(version);
		}
		catch (IOException e)
		{
			// An IO failure here fails the test as setup error.
			throw new AssertionError(e);
		}
	}

	@Test
	public void optionalPermissionsAreOfferedAndADeniedOneOffersTheSettings()
	{
		// A build whose configuration has no required permission list
		NuoApplication.Configuration().REQUIRED_PERMISSIONS = null;
		NuoActivityLauncher launcher = launch(null);
		AlertDialog offer = dialog(R.string.launcher_permissions_optional_title);
		// The offer cannot be dismissed; OK is the only way on.
		assertFalse(shadowOf(offer).isCancelable());
		click(offer, AlertDialog.BUTTON_POSITIVE);
		// RECORD_AUDIO denied and POST_NOTIFICATIONS granted; no rationale is set, so the denial
		// is final and the settings are offered.
		answer(launcher, 2, new String[] { RECORD_AUDIO, POST_NOTIFICATIONS }, false, true);

		assertTrue(NuoRuntimePermissions.hasRequestedOptionalPermissions(RECORD_AUDIO));
		assertTrue(NuoRuntimePermissions.wasPermissionDenied(RECORD_AUDIO));
		assertFalse(NuoRuntimePermissions.wasPermissionDenied(POST_NOTIFICATIONS));
		// None is required.
		assertFalse(NuoRuntimePermissions.isPermissionRequired(RECORD_AUDIO));

		AlertDialog denied = dialog(R.string.launcher_permissions_optionals_denied_title);
		click(denied, AlertDialog.BUTTON_NEGATIVE);
		// The negative button opens the app's details settings.
		Intent settings = startedSettings(launcher);

		// Back from the settings, still denied: not offered again, on to the asset check.
		shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// Request code 1 is the asset installer.
		started(launcher, NuoActivityInstallAssets.class, 1);
	}

	@Test
	public void optionalAnswersThatNeedNoSettingsGoOnToTheAssets()
	{
		// Denied with a rationale to show: no settings dialog.
		NuoActivityLauncher launcher = launch(null);
		click(dialog(R.string.launcher_permissions_optional_title), AlertDialog.BUTTON_POSITIVE);
		// Set before answering, so the denial is one the user may still be asked about, and no
		// settings dialog follows.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
		answer(launcher, 2, new String[] { RECORD_AUDIO, POST_NOTIFICATIONS }, false, true);
		started(launcher, NuoActivityInstallAssets.class, 1);

		// The denied one is offered again while a rationale is due; all granted goes on directly.
		launcher = launch(null);
		click(dialog(R.string.launcher_permissions_optional_title), AlertDialog.BUTTON_POSITIVE);
		// POST_NOTIFICATIONS, granted in the first round, is left out of the new request.
		answer(launcher, 2, new String[] { RECORD_AUDIO }, true);
		started(launcher, NuoActivityInstallAssets.class, 1);

		// Everything held: no dialog at all.
		ShadowAlertDialog.reset();
		launcher = launch(null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		started(launcher, NuoActivityInstallAssets.class, 1);
	}

	@Test
	public void theDeniedDialogsOkGoesOnToTheAssets()
	{
		NuoActivityLauncher launcher = launch(null);
		click(dialog(R.string.launcher_permissions_optional_title), AlertDialog.BUTTON_POSITIVE);
		// Both denied with no rationale, so the denied dialog appears.
		answer(launcher, 2, new String[] { RECORD_AUDIO, POST_NOTIFICATIONS }, false, false);
		AlertDialog denied = dialog(R.string.launcher_permissions_optionals_denied_title);
		// Unlike the offer, the denied dialog can be dismissed.
		assertTrue(shadowOf(denied).isCancelable());
		click(denied, AlertDialog.BUTTON_POSITIVE);
		started(launcher, NuoActivityInstallAssets.class, 1);
	}

	@Test
	public void requiredPermissionsAreAskedFirstAndADeniedOneNeedsTheSettings()
	{
		NuoApplication.Configuration().REQUIRED_PERMISSIONS = new String[] { RECORD_AUDIO };
		NuoActivityLauncher launcher = launch(null);
		AlertDialog required = dialog(R.string.launcher_permissions_required_title);
		// The required dialog comes first, with request code 1, and cannot be dismissed.
		assertFalse(shadowOf(required).isCancelable());
		click(required, AlertDialog.BUTTON_POSITIVE);

		// Denied with a rationale: asked again.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
		answer(launcher, 1, new String[] { RECORD_AUDIO }, false);
		// A new required dialog, not the first one still showing.
		assertTrue(dialog(R.string.launcher_permissions_required_title) != required);
		// Its OK requests the permission again with code 1.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		// Denied for good: only the settings or Quit.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
		answer(launcher, 1, new String[] { RECORD_AUDIO }, false);
		// A denial without rationale leaves only the settings or Quit, and this dialog cannot be
		// dismissed.
		AlertDialog denied = dialog(R.string.launcher_permissions_required_denied);
		assertFalse(shadowOf(denied).isCancelable());
		click(denied, AlertDialog.BUTTON_POSITIVE);
		Intent settings = startedSettings(launcher);

		// Back from the settings (code 4, or 3) the check starts again: still missing, asked again.
		shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
		AlertDialog again = dialog(R.string.launcher_permissions_required_title);
		assertTrue(again != denied);
		// Granting while in the settings and returning with code 3 passes the required check; only
		// POST_NOTIFICATIONS is left for the optional offer.
		shadowOf(app).grantPermissions(RECORD_AUDIO);
		launcher.onActivityResult(3, Activity.RESULT_CANCELED, null);
		AlertDialog optional = dialog(R.string.launcher_permissions_optional_title);
		click(optional, AlertDialog.BUTTON_POSITIVE);
		answer(launcher, 2, new String[] { POST_NOTIFICATIONS }, true);
		started(launcher, NuoActivityInstallAssets.class, 1);

		// Quit on the settings dialog closes the launcher.
		launcher = launch(null);
		shadowOf(app).denyPermissions(RECORD_AUDIO);
		// The result is delivered without clicking the required dialog first; a denial with no
		// rationale leads to the settings dialog.
		launcher.onRequestPermissionsResult(1, new String[] { RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
		click(dialog(R.string.launcher_permissions_required_denied), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void assetsNotCurrentAreInstalledThenTheGameStarts()
	{
		// Both runtime permissions held, so no dialog; without installed() the assets are not
		// current and the installer runs.
		shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
		NuoActivityLauncher launcher = launch(null);
		Intent installer = started(launcher, NuoActivityInstallAssets.class, 1);
		shadowOf(launcher).receiveResult(installer, Activity.RESULT_OK, new Intent());
		started(launcher, NuoActivityGame.class, 2);
		// The launcher stays open while the game runs.
		assertFalse(launcher.isFinishing());

		launcher = launch(null);
		installer = started(launcher, NuoActivityInstallAssets.class, 1);
		shadowOf(launcher).receiveResult(installer, Activity.RESULT_CANCELED, null);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void currentVerifiedAssetsStartTheGameWithTheDeeplink()
	{
		shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
		// A version file of "1" with the current revision counts as current and verified, so the
		// installer is skipped.
		installed("1");
		NuoActivityLauncher launcher = launch(Uri.parse("nuogame://open/level3"));
		Intent game = started(launcher, NuoActivityGame.class, 2);
		// The launch intent's data reaches the game as the "deeplink" extra.
		assertEquals("nuogame://open/level3", game.getStringExtra("deeplink"));

		// An unknown game result is reported and the launcher stays; 24534 closes it.
		shadowOf(launcher).receiveResult(game, 7, null);
		assertFalse(launcher.isFinishing());
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NuoLog.TAG))
			reported |= item.msg.contains("unhandled result code: '7'");
		assertTrue(reported);
		shadowOf(launcher).receiveResult(game, 24534, null);
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void currentButUnverifiedAssetsOnlyOfferQuit()
	{
		shadowOf(app).grantPermissions(RECORD_AUDIO, POST_NOTIFICATIONS);
		// With "0" instead of "1" in the version file the assets count as current but fail
		// verification.
		installed("0");
		NuoActivityLauncher launcher = launch(null);
		// Nothing is started at all; only the not-found message is shown.
		assertNull(shadowOf(launcher).getNextStartedActivityForResult());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(launcher.getString(R.string.launcher_game_data_not_found), String.valueOf(shadowOf(dialog).getMessage()));
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(launcher.isFinishing());
	}
}
