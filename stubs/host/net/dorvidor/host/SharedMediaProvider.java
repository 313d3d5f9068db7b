/*
 * Stand-in host part, registered by Host.start(): Android's media provider (authority "media"), over Robolectric's
 * FakeMediaProvider, which answers everything else. As on a device, a file that the app wrote into shared storage
 * has its row (Android indexes it when it is written; here when a query first names its path), and deleting a row
 * removes its file. Deleting the row of a file the app does not own (notOwned, as after a reinstall) throws
 * RecoverableSecurityException, whose action asks the user's consent; a test grants it by removing the path.
 */
package net.dorvidor.host;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.common.base.Supplier;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SharedMediaProvider extends ContentProvider {
    public static final Set<String> notOwned = new HashSet<>();
    private ContentProvider fake;

    @Override
    public boolean onCreate() {
        fake = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
        notOwned.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (selection != null && selection.trim().startsWith(MediaStore.MediaColumns.DATA + "=") && args != null
                && new File(args[0]).isFile()) {
            SQLiteDatabase db = ReflectionHelpers.<Supplier<SQLiteDatabase>>getField(fake, "dbSupplier").get();
            try (Cursor known = db.query("files", null, MediaStore.MediaColumns.DATA + "=?", args, null, null, null)) {
                if (known.getCount() == 0) {
                    ContentValues row = new ContentValues();
                    row.put(MediaStore.MediaColumns.DATA, args[0]);
                    db.insert("files", null, row);
                }
            }
        }
        return fake.query(uri, projection, selection, args, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<File> files = new ArrayList<>();
        try (Cursor rows = fake.query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            while (rows != null && rows.moveToNext()) {
                files.add(new File(rows.getString(0)));
            }
        }
        for (File file : files) {
            if (notOwned.contains(file.getPath())) {
                PendingIntent consent = PendingIntent.getActivity(getContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                throw new RecoverableSecurityException(new SecurityException(file + " is not owned by the app"), "Allow deleting " + file.getName(),
                        new RemoteAction(Icon.createWithResource(getContext(), android.R.drawable.ic_delete), "Allow", "Allow", consent));
            }
        }
        int deleted = fake.delete(uri, selection, args);
        for (File file : files) {
            file.delete();
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        return fake.getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return fake.insert(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return fake.update(uri, values, selection, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return fake.openFile(uri, mode);
    }
}
