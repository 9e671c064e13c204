/*
 * Acts as the entry activity that gates the game behind a chain of checks, where each step
 * continues only when the one before it passes. onCreate stops early on x86 devices or when the
 * libraries failed to load, shows the splash layout, and starts the license check two seconds
 * later. Its callback, onLicenseCheck, then walks through required permissions, optional
 * permissions and the asset checks. Each check either passes straight through or shows a dialog
 * and returns false, so the chain picks up again from onRequestPermissionsResult or
 * onActivityResult. Assets that are not current go through the installer activity, while current
 * and verified assets start the game activity for a result, and that result can close the launcher
 * in turn.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.ralrovan.nuogameentry.Licensing.Checker;

import java.util.ArrayList;

public class NuoActivityLauncher extends Activity implements Checker.LicenseCallback
{
    public static final boolean LOG_ENABLED = false;
    public static final boolean FAKE_INSTALL = false;

    /**
     * Reads the JVM's os.arch property. Any value containing "x86", such as "x86" or "x86_64",
     * finishes this activity and every activity below it in the task, then returns false so
     * onCreate stops. A null or empty value, or another architecture such as "aarch64", returns
     * true.
     */
    private boolean CheckArch()
    {
        String arch = System.getProperty("os.arch");

        if (arch != null && !arch.isEmpty())
        {
            if(arch.contains("x86"))
            {
                finishAffinity();
                return false;
            }
        }

        return true;
    }

    /**
     * Finishes the launcher with no exit animation; overridePendingTransition(0, 0) is called
     * right after finish() so it replaces the transition finish() would otherwise play.
     */
    void CloseActivity()
    {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Resumes the startup chain after a child activity or a settings screen returns. The
     * installer's result either starts the game or closes the launcher, and installer codes other
     * than OK and CANCELED are ignored. A settings result re-runs the permission checks from the
     * start.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try
        {
            if (requestCode == NuoActivityInstallAssets.CLASS_CODE) // Asset installer finished
            {
                if(resultCode == RESULT_OK)
                {
                    LaunchGame();
                }
                else if(resultCode == RESULT_CANCELED)
                {
                    // A cancelled installation is reported and the launcher closes instead of
                    // retrying.
                    NuoLog.reportError("Failed to complete Spellfire installation.", null);
                    CloseActivity();
                }
            }
            else if(requestCode == NuoActivityGame.CLASS_CODE) // Game closed
            {
                // The game asks the launcher to close as well
                if(resultCode == NuoActivityGame.RESULT_CLOSED)
                {
                    CloseActivity();
                }
                else if(resultCode == RESULT_OK)
                {
                    // These three codes are only reported; the launcher neither closes nor starts
                    // the game again for them.
                    NuoLog.reportError("NuoActivityGame onActivityResult RESULT_OK", null);
                }
                else if(resultCode == RESULT_FIRST_USER)
                {
                    NuoLog.reportError("NuoActivityGame onActivityResult RESULT_FIRST_USER", null);
                }
                else if(resultCode == RESULT_CANCELED)
                {
                    NuoLog.reportError("NuoActivityGame onActivityResult RESULT_CANCELED", null);
                }
                else
                {
                    // Any other code throws, and the catch below turns it into an "activityResult
                    // error" report, so it does not escape this lifecycle callback.
                    throw new Exception(String.format("NuoActivityGame finished to NuoActivityLauncher with an unhandled result code: '%d'\n", resultCode));
                }
            }
            else if(requestCode == NuoRuntimePermissions.WRITE_SETTINGS_REQUEST_CODE || requestCode == NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE) // Permissions settings window closed
            {
                // Returning from either settings screen restarts the whole permission chain.
                // Assets are checked only when the required and optional checks both pass without
                // showing a dialog.
                if(checkPermissions()) {
                    checkAssets();
                }
            }

            return;
        }
        catch(Exception e)
        {
            NuoLog.reportError("activityResult error", e);
        }

    }

    /**
     * Sets the launcher up and schedules the license check. Each early return leaves the rest of
     * the chain unstarted, so no permission, asset or game step runs after it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On x86, CheckArch has already finished the task, so nothing else is set up.
        if(!CheckArch())
            return;

        // If the libraries failed to load, a non-cancelable dialog offers only Quit, which
        // finishes the launcher.
        if(!NuoApplication.LoadedLibraries())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoApplication.Configuration().app_icon);
            builder.setMessage(getString(R.string.launcher_game_data_not_found));

            final Activity activity = this;

            builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    activity.finish();
                }
            });

            builder.setCancelable(false);
            builder.create().show();

            return;
        }

        setContentView(NuoApplication.Configuration().splash_background);

        // Keeps the screen on during the splash, and lets touches outside this window pass to the
        // windows behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // These modules are handed this activity in onCreate, before the delayed license check
        // starts any permission request.
        NuoHelpers.onCreate(this);
        NuoMemory.onCreate(this);
        NuoMemory.printInfo("NuoActivityLauncher::onCreate");
        NuoRuntimePermissions.onCreate(this);

        overridePendingTransition(0, 0);

        final NuoActivityLauncher activity = this;

        // The license check runs 2000 ms after onCreate on the main thread's Handler, which leaves
        // the splash on screen in the meantime. Its outcome arrives in onLicenseCheck.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Checker.CheckLicense(activity, activity);
            }
        }, 2000);

        // Adjust configuration is requested on each onCreate, but NuoAdjustApi ignores every call
        // after the first.
        NuoAdjustApi.adjustConfigure(this, NuoApplication.Configuration().adjust_app_id);
    }

    /**
     * Swallows the back key, so pressing back never leaves the launcher.
     */
    @Override
    public void onBackPressed()
    {
        return;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Shuts NuoBuildConfiguration down before the activity itself is torn down.
     */
    @Override
    protected void onDestroy()
    {
        NuoBuildConfiguration.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Handles the system's answers to the two permission requests this activity makes. A required
     * answer either asks again, sends a user who can no longer be prompted to the app settings, or
     * moves on to optional permissions. Optional answers are cached and required permissions are
     * re-checked first; assets are checked only once each optional permission in the answer counts
     * as answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case NuoRuntimePermissions.PERMISSIONS_REQUEST_CODE: // Handle required permissions request.
            {
                // Missing required permissions are read from the current grant state, so the
                // branch depends on what is held now and not only on this answer.
                ArrayList<String> missing = NuoRuntimePermissions.checkMissingRequiredPermissions();

                if (!missing.isEmpty()) {
                    ArrayList<String> denied = NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);

                    boolean hasDeniedRequiredPermission = false;

                    // A denied required permission with no rationale to show leads to the settings
                    // dialog instead of a new request, and one such permission is enough to stop
                    // the loop. On Android M, shouldShowRationale always returns false, so every
                    // denied required permission counts.
                    for (String perm : denied) {
                        if (NuoRuntimePermissions.isPermissionRequired(perm) &&
                            !shouldShowRationale(perm)) {
                            hasDeniedRequiredPermission = true;
                            break;
                        }
                    }

                    // A non-cancelable dialog lists the denied permissions. Open settings returns
                    // through onActivityResult with APP_SETTINGS_REQUEST_CODE, and Quit closes the
                    // launcher.
                    if (hasDeniedRequiredPermission) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(NuoApplication.Configuration().app_icon);
                        builder.setTitle(getString(R.string.launcher_permissions_required_denied));

                        builder.setMessage(
                            NuoRuntimePermissions.getPermissionsRequestMessage(
                                getString(R.string.launcher_permissions_required_settings),
                                denied
                            ));

                        builder.setPositiveButton(
                            getString(R.string.dialog_open_settings),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
                                }
                            }
                        );

                        builder.setNegativeButton(
                            getString(R.string.dialog_quit),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CloseActivity();
                                }
                            }
                        );

                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    else {
                        // Every denial can still be prompted, so the required request is shown
                        // again.
                        checkRequiredPermissions();
                    }
                }
                else
                {
                    // All required permissions are held, so optional ones are checked next. Assets
                    // are checked only when no optional permission still needs asking.
                    if (checkOptionalPermissions()) {
                        checkAssets();
                    }
                }
            } break;

            case NuoRuntimePermissions.OPTIONAL_PERMISSIONS_REQUEST_CODE: // Handle optional permissions request.
            {
                // Records each answer by index; the system supplies permissions and grantResults
                // as parallel arrays in matching order.
                for (int i = 0; i < permissions.length; i++) {
                    NuoRuntimePermissions.cacheOptionalPermission(permissions[i], grantResults[i]);
                }

                // Set when required permissions are still missing, so the optional handling below
                // is skipped and the required flow takes over.
                boolean needRequiredPermissions = false;

                ArrayList<String> missing = NuoRuntimePermissions.checkMissingRequiredPermissions();

                if (!missing.isEmpty()) {
                    needRequiredPermissions = true;

                    ArrayList<String> denied = NuoRuntimePermissions.getDeniedPermissions(permissions, grantResults);

                    boolean hasDeniedRequiredPermission = false;

                    for (String perm : denied) {
                        if (NuoRuntimePermissions.isPermissionRequired(perm) &&
                            !shouldShowRationale(perm)) {
                            hasDeniedRequiredPermission = true;
                            break;
                        }
                    }

                    if (hasDeniedRequiredPermission) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setIcon(NuoApplication.Configuration().app_icon);
                        builder.setTitle(getString(R.string.launcher_permissions_required_denied));

                        builder.setMessage(
                            NuoRuntimePermissions.getPermissionsRequestMessage(
                                getString(R.string.launcher_permissions_required_settings),
                                denied
                            ));

                        builder.setPositiveButton(
                            getString(R.string.dialog_open_settings),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
                                }
                            }
                        );

                        builder.setNegativeButton(
                            getString(R.string.dialog_quit),

                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    CloseActivity();
                                }
                            }
                        );

                        builder.setCancelable(false);
                        builder.create().show();
                    }
                    else {
                        checkRequiredPermissions();
                    }
                }

                if(!needRequiredPermissions)
                {
                    // Only go on once every permission has been requested and answered
                    boolean allAnswered = true;

                    ArrayList<String> noRationalePermissions = new ArrayList<String>();

                    // A permission counts as answered when it was part of the optional request and
                    // is now recorded as denied or granted. Any other permission clears
                    // allAnswered, so this callback then shows no dialog and starts no asset
                    // check.
                    for(String perm : permissions)
                    {
                        if (NuoRuntimePermissions.hasRequestedOptionalPermissions(perm) &&
                            (NuoRuntimePermissions.wasPermissionDenied(perm) ||
                            NuoRuntimePermissions.isPermissionGranted(perm)))
                        {
                            // Collects answered permissions that have no rationale to show; on
                            // Android M and below that is every answered permission.
                            boolean showRationale = shouldShowRationale(perm);

                            if(!showRationale)
                            {
                                noRationalePermissions.add(perm);
                            }
                        }
                        else
                        {
                            allAnswered = false;
                        }
                    }

                    if(allAnswered)
                    {
                        if(!noRationalePermissions.isEmpty())
                        {
                            boolean needToAlert = false;

                            final ArrayList<String> settingsList = new ArrayList<String>();

                            // For each collected permission, finds its slot in this answer. It
                            // goes into the settings list only if it was denied here and is
                            // promptable. Example: answers {A: denied, B: granted}, both with no
                            // rationale and A promptable, put only A in the list and raise the
                            // alert.
                            for (String permissionElement : noRationalePermissions.toArray(new String[noRationalePermissions.size()]))
                            {
                                for (int i = 0; i < permissions.length; i++)
                                {
                                    if (permissionElement.equals(permissions[i]))
                                    {
                                        if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                                        {
                                            if(NuoRuntimePermissions.isPromptablePermission(permissionElement))
                                            {
                                                settingsList.add(permissionElement);
                                                needToAlert = true;
                                            }
                                        }

                                        break;
                                    }
                                }
                            }

                            // The alert puts Open settings on the negative button and OK on the
                            // positive one, which is the reverse of the required-permission
                            // dialogs. OK continues to the asset check, and with no permission in
                            // the list the asset check runs straight away.
                            if (needToAlert) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setIcon(NuoApplication.Configuration().app_icon);
                                builder.setTitle(getString(R.string.launcher_permissions_optionals_denied_title));

                                builder.setMessage(
                                    NuoRuntimePermissions.getPermissionsRequestMessage(
                                        getString(R.string.launcher_permissions_optionals_denied_explanation),
                                        settingsList
                                    ));

                                builder.setNegativeButton(
                                    getString(R.string.dialog_open_settings),

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            NuoRuntimePermissions.showAppPermissionsSettings(NuoRuntimePermissions.APP_SETTINGS_REQUEST_CODE);
                                        }
                                    }
                                );

                                builder.setPositiveButton(
                                    getString(R.string.dialog_OK),

                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            checkAssets();
                                        }
                                    }
                                );

                                builder.create().show();
                            }
                            else {
                                checkAssets();
                            }
                        }
                        else {
                            checkAssets();
                        }
                    }
                }
            } break;

            default: break;
        }
    }

    /**
     * Callback from Checker. A valid license starts the permission chain and, when that passes
     * with no dialog, the asset check; an invalid license closes the launcher.
     */
    @Override
    public void onLicenseCheck(boolean isValid) {
        if (isValid) {
            if(checkPermissions()) {
                checkAssets();
            }
        }
        else {
            CloseActivity();
        }
    }

    /**
     * Checks required permissions first, and stops with false if that shows a dialog, so optional
     * permissions are only offered once the required ones are held. Returns true only when both
     * checks pass with nothing shown.
     */
    private boolean checkPermissions()
    {
        if(!checkRequiredPermissions()) {
            return false;
        }

        if(!checkOptionalPermissions()) {
            return false;
        }

        return true;
    }

    /**
     * Builds the list of missing optional permissions worth asking for. If any, it shows a
     * non-cancelable explanation whose OK sends the request, and the answer arrives in
     * onRequestPermissionsResult. Below Android M the list stays empty, so the method returns true
     * at once.
     */
    private boolean checkOptionalPermissions()
    {
        final ArrayList<String> permissions = NuoRuntimePermissions.checkMissingOptionalPermissions();

        ArrayList<String> show = new ArrayList<String>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for(String s : permissions)
            {
                // A permission is offered when it was never requested or the system would show a
                // rationale. Otherwise it is still offered unless it is recorded as denied, so
                // only a previously denied permission with no rationale is left out.
                if (shouldOfferOptionalPermission(s)) {
                    show.add(s);
                    continue;
                }

                if (!NuoRuntimePermissions.wasPermissionDenied(s)) {
                    show.add(s);
                }
            }
        }

        if(!show.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoApplication.Configuration().app_icon);
            builder.setTitle(getString(R.string.launcher_permissions_optional_title));
            builder.setMessage(NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_optional_explanation), show));

            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    NuoRuntimePermissions.requestOptionalPermissions(show);
                }
            });

            builder.setCancelable(false);
            builder.create().show();

            return false;
        }

        return true;
    }

    /**
     * Returns true when no required permission is missing. Otherwise it shows a non-cancelable
     * dialog whose OK requests all missing ones, and returns false so the caller waits for
     * onRequestPermissionsResult.
     */
    private boolean checkRequiredPermissions()
    {
        final ArrayList<String> permissions = NuoRuntimePermissions.checkMissingRequiredPermissions();

        if(!permissions.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoApplication.Configuration().app_icon);
            builder.setTitle(getString(R.string.launcher_permissions_required_title));
            builder.setMessage(NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_required_explanation), permissions));

            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    NuoRuntimePermissions.requestRequiredPermissions(permissions);
                }
            });

            builder.setCancelable(false);
            builder.create().show();

            return false;
        }

        return true;
    }

    /**
     * Works like checkRequiredPermissions but for special-case permissions. The dialog lists every
     * missing one, while OK requests only the first, missing.get(0).
     */
    private boolean checkSpecialCasePermissions()
    {
        final ArrayList<String> missing = NuoRuntimePermissions.checkMissingSpecialCasePermissions();

        if(!missing.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoApplication.Configuration().app_icon);
            builder.setTitle(getString(R.string.launcher_permissions_required_title));
            builder.setMessage(NuoRuntimePermissions.getPermissionsRequestMessage(getString(R.string.launcher_permissions_required_explanation), missing));

            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    NuoRuntimePermissions.requestSpecialCasePermissions(missing.get(0));
                }
            });

            builder.setCancelable(false);
            builder.create().show();

            return false;
        }

        return true;
    }

    /**
     * Example: a permission never requested returns true even with no rationale, while one
     * requested before returns true only while the system shows a rationale.
     */
    private boolean shouldOfferOptionalPermission(String permission)
    {
        boolean neverRequested = !NuoRuntimePermissions.hasRequestedOptionalPermissions(permission);
        boolean showRationale = shouldShowRationale(permission);

        if(neverRequested || showRationale)
            return true;

        return false;
    }

    /**
     * Asks the system only on API levels above M, that is N and later; on M and below it always
     * returns false.
     */
    private boolean shouldShowRationale(String permission)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The last gate before the game. Assets that are not current go to the installer, whose result
     * returns in onActivityResult. Current assets are verified, and a failed verification shows a
     * non-cancelable dialog whose only button finishes the launcher.
     */
    private void checkAssets()
    {
        if (!NuoActivityInstallAssets.isAssetCurrent(this)) {
            LaunchAssetInstallerActivity();
        }

        else if (NuoActivityInstallAssets.verifyAssetIntegrity(this)) {
            LaunchGame();
        }

        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(NuoApplication.Configuration().app_icon);
            builder.setMessage(getString(R.string.launcher_game_data_not_found));

            final Activity activity = this;

            builder.setPositiveButton(getString(R.string.dialog_quit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });

            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Starts the game activity for a result under NuoActivityGame.CLASS_CODE, so its close code
     * comes back to onActivityResult.
     */
    private void LaunchGame()
    {
        try
        {
            Activity current = NuoActivityGame.getInstance();

            Intent intent = new Intent(NuoActivityLauncher.this, NuoActivityGame.class);
            // getFlags() on a fresh Intent is 0, so REORDER_TO_FRONT and CLEAR_TOP are the only
            // flags set.
            intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Intent launchIntent = getIntent();
            if (launchIntent != null)
            {
                // A data URI on the intent that opened the launcher is forwarded as the string
                // extra "deeplink"; with no URI, the extra is left out.
                Uri deeplink = launchIntent.getData();
                if(deeplink != null)
                {
                    NuoLog.log("Found external intent data:" + deeplink.toString());
                    intent.putExtra("deeplink", deeplink.toString());
                }
            }

            // A running game instance also gets the new intent as its own, so its later
            // getIntent() calls see the forwarded extra.
            if (current != null)
                current.setIntent(intent);

            startActivityForResult(intent, NuoActivityGame.CLASS_CODE);
        }

        catch(Exception e)
        {
            // Any failure to launch is logged under the "NUO" tag and ends the whole process with
            // status 1.
            Log.e("NUO", e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Starts the installer under NuoActivityInstallAssets.CLASS_CODE with the same two flags.
     * RESULT_OK from it leads to LaunchGame, and RESULT_CANCELED closes the launcher.
     */
    private void LaunchAssetInstallerActivity()
    {
        Intent intent = new Intent(NuoActivityLauncher.this, NuoActivityInstallAssets.class);
        intent.addFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, NuoActivityInstallAssets.CLASS_CODE);
    }
}
