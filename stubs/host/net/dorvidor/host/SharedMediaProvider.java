/*
 * Stand-in host part, registered by Host.start(): Android's media provider (authority "media"), over Robolectric's
 * FakeMediaProvider, which answers everything else. As on a device, a file that the app wrote into shared storage
 * has its row (Android indexes it when it is written; here when a query first names its path), and deleting a row
 * removes its file.
 */
package net.dorvidor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.common.base.Supplier;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SharedMediaProvider extends ContentProvider {
    private ContentProvider fake;

    @Override
    public boolean onCreate() {
        fake = ShadowContentResolver.getProvider(MediaStore.AUTHORITY_URI);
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
