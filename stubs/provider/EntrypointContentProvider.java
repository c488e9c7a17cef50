// Stand-in for the UI engine's content-provider plug-in, which would run the named UI entrypoint to
// answer the provider's calls. No UI engine runs here: onCreate only logs what it would start, and
// the data calls answer nothing.
package provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public abstract class EntrypointContentProvider extends ContentProvider {
    public abstract String getProviderClassName();

    public abstract String getEntrypointName();

    @Override
    public boolean onCreate() {
        Log.i("EntrypointContentProvider",
            "starting entrypoint " + getEntrypointName() + " for provider " + getProviderClassName());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
