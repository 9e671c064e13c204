/*
 * Looks up resources of the application's own package by name and type, turning a failed lookup
 * into a null or false result instead of an exception.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.content.res.Resources;

class ResourceLookup {
    private Context context = null;
    private Resources resources = null;

    /// Resource Lookup Helper ///////////////////////////////////////////////////////////////////
    public ResourceLookup(Context context)
    {
        this.context = context;
        this.resources = context.getResources();
    }

    public final boolean getBooleanResource(String name)
    {
        boolean result = false;
        // An unknown name yields id 0, and then the default false is returned.
        int id = findResourceId(name, "bool");
        if (id != 0)
            result = resources.getBoolean(id);
        return result;
    }

    /**
     * Returns 0 both when getIdentifier finds nothing and when it throws; only the throw is
     * reported through NuoLog, and every getter here treats 0 as absent.
     */
    public final int findResourceId(String name, String type)
    {
        int id = 0;
        try {
            id = resources.getIdentifier(name, type, context.getPackageName());
        } catch (RuntimeException ex) {
            NuoLog.reportError("Nuo: Failed to find resource - '@" + type + "/" + name + "' in package '" + context.getPackageName() + "'", ex);
        }
        return id;
    }

    public final String getStringResource(String name)
    {
        String text = null;
        int id = findResourceId(name, "string");
        if (id != 0)
            text = resources.getString(id);
        return text;
    }

    public final String[] getStringArrayResource(String name)
    {
        String[] list = null;
        // Returns null, not an empty array, when no array resource has that name.
        int id = findResourceId(name, "array");
        if (id != 0)
            list = resources.getStringArray(id);
        return list;
    }

    /**
     * Same lookup as findResourceId, but a failure is swallowed without reporting an error.
     */
    public final boolean hasResource(String name, String type)
    {
        boolean has = false;
        try {
            int id = resources.getIdentifier(name, type, context.getPackageName());
            has = (id != 0);
        }
        catch (RuntimeException ignore) {
            has = false;
        }
        return has;
    }
}
