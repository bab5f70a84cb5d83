/*
 * Keeps each inserted media item as a file. insert hands out ids 1, 2, 3 and so on and appends the
 * id to the collection URI it was given. openFile and file parse the id back out to find the file,
 * and delete drops the entry, answering 1, or 0 for an unknown id.
 */
package com.priderex.doctor

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stand-in for the device's media provider (Robolectric has none): each inserted item is a file
 * named by its DISPLAY_NAME under the app's external files.
 */
class GalleryProvider : ContentProvider() {
    private val items = mutableMapOf<Long, File>()
    private var lastId = 0L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        // "_display_name" is the DISPLAY_NAME column, so the file takes the name that save chose.
        items[id] = File(context!!.getExternalFilesDir("gallery"), values!!.getAsString("_display_name"))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        if (items.remove(ContentUris.parseId(uri)) == null) 0 else 1

    /**
     * Lets tests find the file behind an answered URI; it is null for ids never inserted or
     * already deleted.
     */
    fun file(uri: Uri) = items[ContentUris.parseId(uri)]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
