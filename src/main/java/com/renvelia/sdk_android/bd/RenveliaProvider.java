package com.renvelia.sdk_android.bd;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Content provider over a single SQLite table. Writes made outside a batch run in their own
 * transaction. Writes made inside applyBatch join the batch transaction, and their URIs are
 * collected per thread and notified once that transaction ends.
 */
public class RenveliaProvider extends ContentProvider {

    private static final String TAG = "RenveliaProvider";

    /**
     * Match codes returned by mUriMatcher. query accepts all five. insert, update, delete and the
     * bulkInsert fast path accept only CODE_RENVELIA.
     */
    private final static int CODE_RENVELIA = 100;
    private final static int CODE_RENVELIA_WITH_ID = 101;
    private final static int CODE_RENVELIA_WITH_HASH = 201;
    private final static int CODE_RENVELIA_WITH_PACKAGE = 301;
    private final static int CODE_RENVELIA_WITH_TYPE = 401;

    private RenveliaDBHelper mOpenHelper;
    private UriMatcher mUriMatcher;

    /**
     * Per-thread flag, set while applyBatch runs on that thread. insert, update and delete called
     * from the batch's operations check it to skip opening their own transaction.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<>();
    /**
     * Per-thread set of URIs to notify. Because it is a set, a URI touched by several operations
     * in one batch is notified only once.
     */
    private final ThreadLocal<Set<Uri>> mChangedUris = new ThreadLocal<>();

    /**
     * Static so getAuthority can return the cached authority without a provider instance.
     */
    protected static Context sContext;
    protected static String sAuthority;

    /**
     * Build a UriMatcher to differentiate between entire tables and single rows
     * @return A UriMatcher to determine single rows using the ID
     */
    private static UriMatcher buildUriMatcher() {

        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // Reads the static authority, so the matcher must be built only after sAuthority has been
        // assigned.
        final String authority = RenveliaProvider.sAuthority;

        /*
         * All paths added to the UriMatcher have a corresponding verification type that can be used to
         * verify data in constant time using a switch statement. These values are also
         * called "verification types" where its needed in this implementation to help verify that
         * an incoming URI can be matched 1 to 1 with an entry in the database.
         */
        matcher.addURI(authority, "renvelia", CODE_RENVELIA);
        // "#" matches only a numeric segment, so renvelia/42 gives CODE_RENVELIA_WITH_ID while
        // renvelia/abc matches no entry. "*" below matches any single segment.
        matcher.addURI(authority, "renvelia/#", CODE_RENVELIA_WITH_ID);
        matcher.addURI(authority, "renvelia/hash/*", CODE_RENVELIA_WITH_HASH);
        matcher.addURI(authority, "renvelia/package/*", CODE_RENVELIA_WITH_PACKAGE);
        matcher.addURI(authority, "renvelia/type/*", CODE_RENVELIA_WITH_TYPE);

        return matcher;

    }

    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate");
        mOpenHelper = new RenveliaDBHelper(getContext());
        sContext = getContext();
        // Must run before buildUriMatcher, which reads sAuthority.
        sAuthority = getAuthority(sContext, getClass());
        mUriMatcher = buildUriMatcher();
        return true;
    }

    @Override
    public @NonNull ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Same helper that insert, update and delete use, so their writes join the transaction
        // opened below.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // Initialize a set of notifications that will be used to notify Android
        // that a change has occured on the content
        mChangedUris.set(new HashSet<>());

        db.beginTransaction();

        try {

            // Set inside try so the finally always clears it, even when an operation throws.
            mApplyingBatch.set(true);
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation calls back into insert, update or delete on this thread. The
                // results so far are passed along so an operation can use back-references to
                // earlier results.
                results[i] = operations.get(i).apply(this, results, i);
            }

            // Skipped if any operation throws, in which case endTransaction rolls back every
            // operation in the batch.
            db.setTransactionSuccessful();

            return results;

        } finally {

            db.endTransaction();
            mApplyingBatch.set(false);
            // Runs in finally, so the collected URIs are notified whether the batch committed or
            // rolled back.
            onOperationComplete();

        }

    }

    private boolean applyingBatch() {
        // A thread that never ran applyBatch has no value, and unboxing null would throw, so null
        // reads as false.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    private void onOperationComplete() {

        // Relies on mChangedUris having been set on this thread earlier in the same call. Every
        // caller sets it before reaching here.
        Iterator<Uri> iter = mChangedUris.get().iterator();
        while (iter.hasNext()) {

            Uri uri = iter.next();
            sContext.getContentResolver().notifyChange(uri, null);

        }


    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {

        // Only the table URI gets the single-transaction path. Other matches go to the default
        // ContentProvider implementation.
        final int verificationType = mUriMatcher.match(uri);

        switch (verificationType) {
            case CODE_RENVELIA:
                final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                int rowsInserted = 0;

                db.beginTransaction();
                try {

                    // All rows share one transaction. A row whose insert returns -1 is skipped and
                    // not counted, and the others still commit. For example, 5 values with 1
                    // rejected returns 4.
                    for (ContentValues value : values) {
                        long _id = db.insert("Renvelia", null, value);
                        if (_id != -1) {
                            rowsInserted++;
                        }
                    }

                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }

                // Notifies only after the transaction has ended, and only if at least one row went
                // in.
                if (rowsInserted > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                return rowsInserted;

            default:
                return super.bulkInsert(uri, values);
        }


    }

    /**
     * Queries the Renvelia table. Depending on the URI, all rows are returned or they are
     * filtered by id, hash, package or type taken from the last path segment.
     *
     * @param uri           The URI to query
     * @param projection    The list of columns to put into the cursor. If null all columns are
     *                      included.
     * @param selection     A selection criteria to apply when filtering rows. If null then all
     *                      rows are included.
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs, in order that they appear in the
     *                      selection.
     * @param sortOrder     How the rows in the cursor should be sorted.
     * @return              A cursor containing the results of the query.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        Cursor cursor;
        // Filtered routes bind the last path segment as the only argument and ignore the caller's
        // selection and selectionArgs. For example, renvelia/hash/ab12 queries sha256 = 'ab12'.
        switch (mUriMatcher.match(uri)) {
                case CODE_RENVELIA:
                    cursor =  mOpenHelper.getReadableDatabase().query(
                            "Renvelia",
                            projection,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            sortOrder);
                    break;
                case CODE_RENVELIA_WITH_ID:
                    String id = uri.getLastPathSegment();
                    String[] selectionArguments = new String[]{id};

                    cursor =  mOpenHelper.getReadableDatabase().query(
                            "Renvelia",
                            projection,
                            "_id = ? ",
                            selectionArguments,
                            null,
                            null,
                            sortOrder);
                    break;
                case CODE_RENVELIA_WITH_HASH:
                    String hash = uri.getLastPathSegment();
                    String[] selectionArgumentsHash = new String[]{hash};

                    cursor =  mOpenHelper.getReadableDatabase().query(
                            "Renvelia",
                            projection,
                            "sha256 = ? ",
                            selectionArgumentsHash,
                            null,
                            null,
                            sortOrder);

                    break;
                case CODE_RENVELIA_WITH_PACKAGE:
                    String package_app = uri.getLastPathSegment();
                    String[] selectionArgumentsPackage = new String[]{package_app};

                    cursor =  mOpenHelper.getReadableDatabase().query(
                            "Renvelia",
                            projection,
                            "package_apk = ? ",
                            selectionArgumentsPackage,
                            null,
                            null,
                            sortOrder);
                    break;
                case CODE_RENVELIA_WITH_TYPE:
                    String type = uri.getLastPathSegment();
                    String[] selectionArgumentsType = new String[]{type};

                    cursor =  mOpenHelper.getReadableDatabase().query(
                            "Renvelia",
                            projection,
                            "type = ? ",
                            selectionArgumentsType,
                            null,
                            null,
                            sortOrder);
                    break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Set a notification URI on the cursor and return that cursor
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        throw new RuntimeException("We are not implementing getType in Renvelia.");
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // If we are applying a batch, then simply run this operation in the context
        // of the  ContentProvider.applyBatch() command. This operation will be run within
        // a database transaction and notification will be sent to the resolver once this
        // operation is complete.
        if (!applyingBatch()) {

            // Initialize a set of notifications that will be used to notify Android
            // that a change has occurred
            mChangedUris.set(new HashSet<Uri>());

            // Allow single inserts into the database to be
            // performed within their own transactions
            db.beginTransaction();
            try {

                Uri resultUri = insert(uri, values, db);
                db.setTransactionSuccessful();

                // Keep track of this operation in the list of changed items
                // that the ContentResolver must be notified about when the
                // single insert completes.
                mChangedUris.get().add(uri);
                return resultUri;

            } finally {
                db.endTransaction();
                onOperationComplete();
            }


        } else {

            Uri resultUri = insert(uri, values, db);
            // Keep track of this operation in the list of changes that the ContentResolver
            // must be notified about when the batch is successfully completed.
            mChangedUris.get().add(uri);
            return resultUri;

        }

    }

    /**
     * Only the table URI is insertable. The SQLException thrown on failure, if raised inside
     * applyBatch, rolls back the whole batch.
     */
    private Uri insert(Uri uri, ContentValues values, final SQLiteDatabase db) {

        final int verificationType = mUriMatcher.match(uri);

        switch (verificationType) {
            case CODE_RENVELIA:


                mChangedUris.set(new HashSet<Uri>());
                long _id = db.insert("Renvelia", null, values);

                // insert returns -1 on error, and SQLite row ids start at 1, so anything not above
                // 0 counts as a failure.
                if (_id > 0) {

                    // The returned URI is built from the new row id.
                    Uri _uri = RenveliaContract.RenveliaEntry.contentUriWithId(_id);
                    sContext.getContentResolver().notifyChange(uri, null);

                    return _uri;

                } else {
                    throw new SQLException("Failed to add a record into " + uri);
                }

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {

        int numRowsDeleted = 0;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();


        // If we are applying a batch, then simply run this operation in the context
        // of the  ContentProvider.applyBatch() command. This operation will be run within
        // a database transaction and notification will be sent to the resolver once this
        // operation is complete.
        if (!applyingBatch()) {

            // Initialize a set of notifications that will be used to notify Android
            // that a change has occurred
            mChangedUris.set(new HashSet<Uri>());

            // Allow single deletion operations to run within their own transaction
            db.beginTransaction();


            try {

                // Delete the rows.
                numRowsDeleted += delete(uri, selection, selectionArgs, db);
                db.setTransactionSuccessful();

                // Keep track of this operation in the list of changs that the ContentResolver
                // must be notified about when the single delete completes.
                mChangedUris.get().add(uri);


                return numRowsDeleted;

            } finally {
                db.endTransaction();
                onOperationComplete();
            }

        }
        else {

            // Delete the rows.
            numRowsDeleted = delete(uri, selection, selectionArgs, db);

            // Keep track of this operation in the list of changes that the ContentResolver
            // must be notified about when the batch is successfully completed.
            mChangedUris.get().add(uri);

        }

        // Reached only from the batch branch. The other branch returns from inside its try.
        return  numRowsDeleted;
    }

    /**
     * Only the whole-table URI can delete.
     */
    private int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs, SQLiteDatabase db) {

        // A where clause of "1" matches every row and still makes SQLite report how many rows were
        // deleted.
        if (null == selection) selection = "1";

        int numRowsDeleted = 0;

        final int verificationType = mUriMatcher.match(uri);
        switch (verificationType) {

            case CODE_RENVELIA:
                numRowsDeleted += db.delete(
                        "Renvelia",
                        selection,
                        selectionArgs
                );
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }


        return numRowsDeleted;


    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {

        int numRowsUpdated = 0;

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();


        // If we are applying a batch, then simply run this operation in the context
        // of the  ContentProvider.applyBatch() command. This operation will be run within
        // a database transaction and notification will be sent to the resolver once this
        // operation is complete.
        if (!applyingBatch()) {

            // Initialize a set of notifications that will be used to notify Android
            // that a change has occurred
            mChangedUris.set(new HashSet<Uri>());

            // Allow single update operations to run within their own transaction
            db.beginTransaction();


            try {

                // Update rows.
                numRowsUpdated += update(uri, values, selection, selectionArgs, db);
                db.setTransactionSuccessful();

                // Keep track of this operation in the list of changs that the ContentResolver
                // must be notified about when the single update completes.
                mChangedUris.get().add(uri);


                return numRowsUpdated;

            } finally {
                db.endTransaction();
                onOperationComplete();
            }

        }
        else {

            // Update rows.
            numRowsUpdated = update(uri, values, selection, selectionArgs, db);

            // Keep track of this operation in the list of changes that the ContentResolver
            // must be notified about when the batch is successfully completed.
            mChangedUris.get().add(uri);

        }

        // Reached only from the batch branch. The other branch returns from inside its try.
        return  numRowsUpdated;

    }

    /**
     * Only the whole-table URI can update. A null selection updates every row.
     */
    private int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs, SQLiteDatabase db){


        int numRowsUpdated = 0;

        final int verificationType = mUriMatcher.match(uri);

        switch (verificationType) {

            case CODE_RENVELIA:


                numRowsUpdated = db.update("Renvelia", values, selection,
                        selectionArgs);

                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);

        }

        return numRowsUpdated;


    }


    /**
     * Resolves the authority from the manifest entry for providerClass. If the provider is not
     * found, it returns an empty string without caching it, so a later call tries again.
     */
    public static String getAuthority(Context context, Class<? extends ContentProvider> providerClass) {

        // The cache is shared by every providerClass, so once set, this value is returned whatever
        // class is passed.
        if (sAuthority != null){
            return sAuthority;
        }

        PackageManager manager = context.getApplicationContext().getPackageManager();
        ProviderInfo providerInfo;
        try {

            providerInfo = manager.getProviderInfo(new ComponentName(context, providerClass), PackageManager.GET_META_DATA);


            if (providerInfo == null){
                return "";
            }

             sAuthority = providerInfo.authority;

            return sAuthority;

        } catch (PackageManager.NameNotFoundException e) {

            Log.e(TAG, e.getMessage());
            return "";
        }

    }

}
