/*
 * Answers any query on the contacts authority from an in-memory list of name and number pairs,
 * which add fills and clear empties.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider, which Robolectric does not have: the address book
 * holds the names and numbers added with add(), and a query of phone numbers answers with the
 * columns asked for, sorted by name when asked. Installed by the tests and the launcher.
 */
public final class ContactsProvider extends ContentProvider {
    private static final List<String[]> BOOK = new ArrayList<>();

    public static void install() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static synchronized void add(String name, String number) {
        BOOK.add(new String[]{name, number});
    }

    public static synchronized void clear() {
        BOOK.clear();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        List<String[]> rows;
        synchronized (ContactsProvider.class) {
            rows = new ArrayList<>(BOOK);
        }
        if (sortOrder != null && sortOrder.startsWith(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) {
            rows.sort(Comparator.comparing(row -> row[0], String.CASE_INSENSITIVE_ORDER));
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = columns[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? row[1]
                        : columns[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[0] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override public String getType(Uri uri) { return ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
