/*
 * Looks up its own manifest entry and passes that entry's meta-data to AppInitializer's
 * discoverInitializers; query, insert, delete and update each throw, and getType answers null.
 */
package app.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.startup.StartupException;

/**
 * Starts the app's initializers when the process starts: the meta-data of this provider's
 * manifest entry names them. It serves no data.
 */
public final class InitializationProvider extends ContentProvider {

    @Override
    public final boolean onCreate() {
        Context context = getContext();
        // Without a context no package manager can be reached, so startup fails with a
        // StartupException instead of silently skipping the initializers.
        if (context == null) {
            throw new StartupException("Context cannot be null");
        }
        try {
            // getClass gives the runtime class, so the lookup finds the manifest entry of the
            // class actually instantiated.
            ComponentName provider = new ComponentName(context.getPackageName(), getClass().getName());
            // GET_META_DATA is required; without that flag providerInfo.metaData is null.
            ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(provider, PackageManager.GET_META_DATA);
            AppInitializer.getInstance(context).discoverInitializers(providerInfo.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // The provider not being found in its own package is reported as a startup failure.
            throw new StartupException(e);
        }
        // Returning true reports the provider as loaded.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
