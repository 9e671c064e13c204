/*
 * Tracks which runtime permissions the app still needs and asks Android for them. It works through
 * one instance that onCreate creates and that is reached only through static methods, which return
 * empty lists, empty strings or false until that instance exists. On construction, the manifest's
 * requested permissions are split into the configured required set and everything else, which
 * becomes the optional set. Callers check what is missing, request it with request code 1 or 2,
 * then pass the platform's result arrays back into the result and denied helpers. Optional answers
 * are cached in two private preference files: one records that a permission was asked, the other
 * whether it was granted.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class NuoRuntimePermissions
{
    /**
     * Request codes let the activity tell results apart: required requests use 1 and optional
     * requests use 2, while showAppPermissionsSettings passes on whatever code its caller gives.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1;
    public static final int OPTIONAL_PERMISSIONS_REQUEST_CODE = 2;
    public static final int WRITE_SETTINGS_REQUEST_CODE = 3;
    public static final int APP_SETTINGS_REQUEST_CODE = 4;

    /**
     * Holds only NUM_TYPES, so the special-case check has no real type to match.
     */
    static enum PermissionType
    {
        NUM_TYPES
    }

    private Activity activity;
    // Device permissions that are not considered normal permissions and must be requested individually.
    private final String[] specialCasePermissions = {
                "android.permission.WRITE_SETTINGS"
    };
    // Manifest permissions that are not in the required list.
    private String[] optionalPermissions;
    /**
     * Field initializers run before the constructor body, so this list is in place when
     * readManifestPermissions splits the manifest. It may be null, and every reader of it checks
     * for that.
     */
    private final String[] requiredPermissions = NuoApplication.Configuration().REQUIRED_PERMISSIONS;

    // The current active singleton instance.
    private static NuoRuntimePermissions singleton;

    // Create global singleton instance of NuoRuntimePermissions and set internal state.
    public static void onCreate(Activity parentActivity)
    {
        // Each call replaces the previous instance and re-reads the manifest, so the latest
        // activity is the one used for checks, requests and preferences.
        singleton = new NuoRuntimePermissions(parentActivity);
    }

    public static void cacheOptionalPermission(String permission, int grantResult)
    {
        // Before onCreate, this and every other static entry point returns quietly instead of
        // failing.
        if (singleton == null) return;
        singleton.internalOptionalCachePermission(permission, grantResult);
    }

    public static ArrayList<String> checkMissingOptionalPermissions()
    {
        if (singleton == null) return new ArrayList<>();
        return singleton.internalCheckMissingOptionalPermissions();
    }

    public static ArrayList<String> checkMissingRequiredPermissions()
    {
        if (singleton == null) return new ArrayList<>();
        return singleton.internalCheckMissingRequiredPermissions();
    }

    public static ArrayList<String> checkMissingSpecialCasePermissions()
    {
        if (singleton == null) return new ArrayList<>();
        return singleton.internalCheckMissingSpecialCasePermissions();
    }

    public static boolean checkPermissionsResult(String[] permissions, int[] grantResults)
    {
        if (singleton == null) return false;
        return singleton.internalCheckPermissionsResult(permissions, grantResults);
    }

    public static ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults)
    {
        if (singleton == null) return new ArrayList<>();
        return singleton.internalGetDeniedPermissions(permissions, grantResults);
    }

    public static String getPermissionsRequestMessage(String message, ArrayList<String> permissions)
    {
        if (singleton == null) return "";
        return singleton.internalGetPermissionsRequestMessage(message, permissions);
    }

    // Check if the given optional permission has already been requested.
    public static boolean hasRequestedOptionalPermissions(String permission)
    {
        if (singleton == null) return false;
        return singleton.internalHasRequestedOptionalPermissions(permission);
    }

    private ArrayList<String> internalCheckMissingOptionalPermissions()
    {
        ArrayList<String> permissionsMissing = new ArrayList<>();
        // Below API 23, permissions are granted at install time, so nothing is reported missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return permissionsMissing;

        for (String permission : optionalPermissions)
        {
            // Only names starting with "android" are checked, so an app-defined permission listed
            // in the manifest is never reported here.
            if (permission.startsWith("android"))
            {
                int permissionGranted = ContextCompat.checkSelfPermission(activity, permission);
                if (permissionGranted != PackageManager.PERMISSION_GRANTED)
                {
                    permissionsMissing.add(permission);
                }
            }
        }

        return permissionsMissing;
    }

    // Required permissions that have not been granted yet.
    private ArrayList<String> internalCheckMissingRequiredPermissions()
    {
        ArrayList<String> permissionsMissing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return permissionsMissing;

        if (requiredPermissions != null)
        {
            for (String permission : requiredPermissions)
            {
                if (permission.startsWith("android"))
                {
                    int permissionGranted = ContextCompat.checkSelfPermission(activity, permission);
                    if (permissionGranted != PackageManager.PERMISSION_GRANTED)
                    {
                        permissionsMissing.add(permission);
                    }
                }
            }
        }

        return permissionsMissing;
    }

    // Special case permissions that have not been granted yet; no permission types are handled.
    private ArrayList<String> internalCheckMissingSpecialCasePermissions()
    {
        ArrayList<String> permissionsMissing = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return permissionsMissing;

        // values() yields just NUM_TYPES, which falls to the default branch, so each call logs one
        // line and returns an empty list.
        for (PermissionType p : PermissionType.values())
        {
            switch(p)
            {
            default:
                NuoLog.log("RuntimePermissions: Unknown permission - " + p);
                break;
            }
        }

        return permissionsMissing;
    }

    private boolean internalCheckPermissionsResult(String[] permissions, int[] grantResults)
    {
        // Only grantResults is read. The result is true when every entry is PERMISSION_GRANTED, so
        // an empty array gives true.
        boolean allGranted = true;
        for (int grantResult : grantResults)
        {
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        return allGranted == true;
    }

    private ArrayList<String> internalGetDeniedPermissions(String[] permissions, int[] grantResults)
    {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        // Names and results are paired by index, so grantResults must be at least as long as
        // permissions. For example, [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] gives
        // [RECORD_AUDIO].
        for (int i = 0; i < permissions.length; ++i)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }

    private String internalGetPermissionsRequestMessage(String message, ArrayList<String> permissions)
    {
        PackageManager pm = this.activity.getPackageManager();
        // Starts from the caller's text and appends one paragraph per permission group. For
        // example, CAMERA plus two location permissions yields the message, then the camera
        // group's label and reason, then the location group's label and reason, each after a blank
        // line.
        StringBuilder requestMessage = new StringBuilder(message);
        ArrayList<String> groups = new ArrayList<>();
        for (String permission : permissions)
        {
            // Special case permissions get no reason message.
            if (internalIsPermissionSpecialCase(permission))
            {
                continue;
            }
            // Normal Permissions
            try
            {
                // Get full permission group information for the permission
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                // Permissions granted without a prompt add no text. An unknown permission name
                // makes the lookup above throw NameNotFoundException, and the catch skips it.
                if (!internalIsPromptablePermission(permission))
                    continue;
                PermissionGroupInfo groupInfo = pm.getPermissionGroupInfo(info.group, 0);
                String permissionGroupLabel = groupInfo.loadLabel(pm).toString();

                // Get the permission group name and the reason why it is being requested.
                String permissionGroupName = info.group.substring(info.group.lastIndexOf('.') + 1).toLowerCase();
                // The resource name is built from the group's last dotted segment in lower case. A
                // group ending in ".LOCATION" looks up the string permission_reason_location in
                // the app package, and getIdentifier returns 0 when no such string exists.
                int resourceId = this.activity.getResources().getIdentifier(
                        "permission_reason_" + permissionGroupName,
                        "string",
                        this.activity.getApplicationInfo().packageName);
                // Skip groups whose reason was already added.
                if (groups.contains(info.group))
                {
                    continue;
                }
                // Create string with reason why app is requesting the listed permissions.
                if (resourceId != 0)
                {
                    requestMessage.append("\n\n").append(permissionGroupLabel).append(": ").append(this.activity.getString(resourceId));
                }
                // The group is recorded even when no reason string exists, so later permissions in
                // the same group are skipped either way.
                groups.add(info.group);
            }
            catch(android.content.pm.PackageManager.NameNotFoundException ex)
            {
                continue;
            }
        }
        // Convert the StringBuilder to a string and return the output.
        return requestMessage.toString();
    }

    private boolean internalHasRequestedOptionalPermissions(String permission)
    {
        // Reads the same "asked" file that internalOptionalCachePermission writes. A permission
        // never cached reads as false.
        SharedPreferences settings = this.activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE);
        return settings.getBoolean(permission, false);
    }

    private boolean internalHasSystemWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Device must check the Settings via a special case check in API >= 23.
        return Settings.System.canWrite(this.activity);
    }

    private boolean internalIsPermissionOptional(String permission)
    {
        for(String optionalPermission : this.optionalPermissions)
        {
            if (optionalPermission.equals(permission)) return true;
        }
        return false;
    }

    /**
     * Uses an exact, case-sensitive match against the configured list, and a null list means
     * nothing is required.
     */
    private boolean internalIsPermissionRequired(String permission)
    {
        if (this.requiredPermissions == null) return false;
        for (String requiredPermission : this.requiredPermissions)
        {
            if (requiredPermission.equals(permission)) return true;
        }
        return false;
    }

    /**
     * Only WRITE_SETTINGS is in the special list, so it is the only name left out of request
     * messages.
     */
    private boolean internalIsPermissionSpecialCase(String permission)
    {
        for (String specialCasePermission : this.specialCasePermissions)
        {
            if (specialCasePermission.equals(permission)) return true;
        }
        return false;
    }

    private boolean internalIsPromptablePermission(String permission)
    {
        PackageManager packageManager = this.activity.getPackageManager();
        PermissionInfo permissionInfo;
        try
        {
            permissionInfo = packageManager.getPermissionInfo(permission, 0);
            // PROTECTION_MASK_BASE strips the flag bits, so signature|privileged reduces to
            // signature and counts as not promptable. Dangerous permissions and any other base
            // level count as promptable, and unknown names fall through to false.
            int permissionType = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
            // Normal and signature permissions are granted without prompting the user.
            return !(permissionType == PermissionInfo.PROTECTION_NORMAL ||
                     permissionType == PermissionInfo.PROTECTION_SIGNATURE);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return false;
    }

    private void internalOptionalCachePermission(String permission, int grantResult)
    {
        // Set the preference for this permission to true.
        SharedPreferences settings = this.activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE);
        // The first file records that the permission was asked, whatever the answer; the second
        // records the answer itself. apply() updates the in-memory preferences at once and writes
        // to disk in the background, so later reads in this process already see the values.
        settings.edit().putBoolean(permission, true).apply();

        // Set whether we were granted this permission or not.
        settings = this.activity.getSharedPreferences("NuoRuntimePermissionsGrant", Context.MODE_PRIVATE);
        settings.edit().putBoolean(permission, grantResult == PackageManager.PERMISSION_GRANTED).apply();
    }

    private void internalRequestOptionalPermissions(ArrayList<String> permissions)
    {
        String[] permissionArray = permissions.toArray(new String[permissions.size()]);
        for (String s : permissionArray)
        {
            // The match ignores case, so the platform name android.permission.RECORD_AUDIO
            // triggers the analytics timestamp before the dialog is requested.
            if ("Android.permission.RECORD_AUDIO".equalsIgnoreCase(s))
            {
                NuoAndroidAnalytics.collectMicPermissionTimestamp();
            }
        }
        // The answer arrives later in the activity's permission result callback with request code
        // 2, which separates it from required requests.
        ActivityCompat.requestPermissions(activity, permissionArray, OPTIONAL_PERMISSIONS_REQUEST_CODE);
    }

    // Private Methods
    private void internalRequestRequiredPermissions(ArrayList<String> permissions)
    {
        String[] permissionArray = permissions.toArray(new String[permissions.size()]);
        // Results come back to the activity's permission result callback with request code 1.
        ActivityCompat.requestPermissions(activity, permissionArray, PERMISSIONS_REQUEST_CODE);
    }

    private void internalRequestSpecialCasePermission(String permission)
    {
    }

    private void internalShowAppPermissionsSettings(int requestCode)
    {
        Intent intent = new Intent();
        // Opens this app's details screen in system settings, where the user can change
        // permissions that were denied. The activity gets requestCode back in onActivityResult
        // when that screen closes.
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        String packageUri = "package:" + activity.getPackageName();
        Uri uri = Uri.parse(packageUri);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    private boolean isPermissionDeniedInternal(String permission)
    {
        // Gets whether we were granted this permission or not.
        SharedPreferences settings = activity.getSharedPreferences("NuoRuntimePermissionsGrant", Context.MODE_PRIVATE);
        // Reads the cached answer rather than asking the system. A permission that was never
        // cached defaults to false, so it is reported as denied.
        boolean granted = settings.getBoolean(permission, false);

        // Return this as being permission being denied.
        return !granted;
    }

    public static boolean isPermissionGranted(String permission)
    {
        if (singleton == null) return false;
        return singleton.isPermissionGrantedInternal(permission);
    }

    private boolean isPermissionGrantedInternal(String permission)
    {
        // Queries the system live, unlike wasPermissionDenied, which reads the cached answer.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionRequired(String permission)
    {
        if (singleton == null) return false;
        return singleton.internalIsPermissionRequired(permission);
    }

    public static boolean isPromptablePermission(String permission)
    {
        if (singleton == null) return false;
        return singleton.internalIsPromptablePermission(permission);
    }

    // Parse the manifest; every requested permission that is not required is treated as optional.
    private void readManifestPermissions()
    {
        PackageInfo packageInfo;
        try
        {
            PackageManager pm = this.activity.getPackageManager();
            // GET_PERMISSIONS fills requestedPermissions with every uses-permission entry from the
            // manifest.
            packageInfo = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
            // A lookup failure for the app's own package aborts construction with an unchecked
            // exception, so no instance exists with optionalPermissions unset.
            throw new RuntimeException("Could not get PackageInfo for " + this.activity.getPackageName());
        }

        ArrayList<String> optionalPermissionList = new ArrayList<>();

        if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0)
        {
            for (String permission : packageInfo.requestedPermissions)
            {
                // Anything not in the required list counts as optional, including app-defined and
                // install-time permissions. For example, a manifest with CAMERA and INTERNET and a
                // required list of [CAMERA] yields optional [INTERNET].
                boolean permissionIsOptional = true;
                if (this.requiredPermissions != null)
                {
                    for (String requiredPermission : this.requiredPermissions)
                    {
                        if (permission.equals(requiredPermission))
                        {
                            permissionIsOptional = false;
                            break;
                        }
                    }
                }
                if (permissionIsOptional)
                {
                    optionalPermissionList.add(permission);
                }
            }
        }
        // Always assigned, possibly as an empty array, so the loops over optionalPermissions never
        // see null.
        this.optionalPermissions = optionalPermissionList.toArray(new String[optionalPermissionList.size()]);
    }

    public static void requestOptionalPermissions(ArrayList<String> permissions)
    {
        if (singleton == null) return;
        singleton.internalRequestOptionalPermissions(permissions);
    }

    public static void requestRequiredPermissions(ArrayList<String> permissions)
    {
        if (singleton == null) return;
        singleton.internalRequestRequiredPermissions(permissions);
    }

    public static void requestSpecialCasePermissions(String permission)
    {
        if (singleton == null) return;
        singleton.internalRequestSpecialCasePermission(permission);
    }

    /**
     * requestCode is passed through unchanged.
     */
    public static void showAppPermissionsSettings(int requestCode)
    {
        if (singleton == null) return;
        singleton.internalShowAppPermissionsSettings(requestCode);
    }

    public static boolean wasPermissionDenied(String permission)
    {
        if (singleton == null) return false;
        return singleton.isPermissionDeniedInternal(permission);
    }

    /**
     * Private NuoRuntimePermissions constructor.
     * Set the attached instance of the activity and check if the manifest included any optional permissions.
     * @param activity the instance of the parent activity of the application.
     */
    private NuoRuntimePermissions(Activity activity)
    {
        // The activity must be stored first because readManifestPermissions uses it to reach the
        // package manager.
        this.activity = activity;

        readManifestPermissions();
    }
}
