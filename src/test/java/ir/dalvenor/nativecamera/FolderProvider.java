package ir.dalvenor.nativecamera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

/** Test helper: the document-tree provider of the chosen folder, backed by a plain directory. */
public class FolderProvider extends ContentProvider {
    static File directory;

    private static File file(Uri document) {
        String id = DocumentsContract.getDocumentId(document);
        return new File(directory, id.substring(id.lastIndexOf('/') + 1));
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        Bundle out = new Bundle();
        try {
            if ("android:createDocument".equals(method)) {
                String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                new File(directory, name).createNewFile();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri) + "/" + name));
            } else if ("android:deleteDocument".equals(method)) {
                file(uri).delete();
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
