/*
 * Drives the files tab of the real activity against the PrivivexServer that App starts, and
 * asserts both what the list shows and what ends up in the server's clip and file table. Most
 * tests begin with open, which seeds remote files on the server, switches the clip to its files
 * tab and refreshes HomeFragment, then waits with app.idle until network work settles. Picked
 * files are written to the cache directory and handed in as FileProvider content URIs. Static
 * state on HomeFilesFragment and FileProvider is emptied around each test because it outlives the
 * test.
 */
package com.privivex.app

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.privivex.app.adapters.FilesAdapter
import com.privivex.app.fragments.HomeFilesFragment
import com.privivex.app.fragments.HomeFragment
import com.privivex.app.net.Api
import com.privivex.app.net.DownloadManager
import com.privivex.server.PrivivexServer
import java.io.File
import java.io.FilterInputStream
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Set only by start. settle checks isInitialized, so teardown of the app is skipped if start
     * never ran.
     */
    private lateinit var app: App
    private val screen get() = app.activity
    private val list get() = screen.findViewById<RecyclerView>(R.id.fileList)
    private val adapter get() = list.adapter as FilesAdapter
    private val clip get() = app.server.hashClips.getValue(App.HASH)
    /**
     * Number of OkHttp calls in flight on the shared client. Zero is used throughout as the sign
     * that uploads, downloads and deletes have finished.
     */
    private val running get() = Api.client.dispatcher().runningCallsCount()

    @Before
    fun setUp() {
        // txt is mapped to text/plain so a type can be found for the .txt files picked and
        // downloaded here. FileProvider's static cache of path settings is emptied so URIs are
        // built from this test's directories.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        (static(FileProvider::class.java, "sCache") as MutableMap<*, *>).clear()
    }

    @After
    fun settle() {
        // Waits for outstanding calls and queued main-thread work before stopping the server, so
        // no callback lands after the test ends. The static list and cache below are emptied even
        // when no app was started.
        if (::app.isInitialized) {
            app.idle { running == 0 }
            shadowOf(Looper.getMainLooper()).idle()
            app.server.stop()
        }
        (static(HomeFilesFragment::class.java, "limitedFiles") as MutableList<*>).clear()
        (static(FileProvider::class.java, "sCache") as MutableMap<*, *>).clear()
    }

    /**
     * Reads a private field by reflection. get(null) only works because the field is static.
     */
    private fun static(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /**
     * Starts with note text "note" in the owner clip, and waits for it in the note field as the
     * sign that the first load is done. grant decides whether storage permissions exist from the
     * start.
     */
    private fun start(grant: Boolean = true) {
        app = App(text = "note")
        if (grant) shadowOf(screen.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        app.idle { screen.findViewById<EditText>(R.id.noteText).text.isNotEmpty() }
    }

    private fun open(vararg names: String, grant: Boolean = true) {
        start(grant)
        names.forEach { remote(it) }
        // Setting the server clip's active tab to 1 and refreshing is what moves the home pager to
        // the files page. The wait also requires the add action to be visible, because addButton
        // reads it.
        clip.activeTab = 1
        (screen.supportFragmentManager.findFragmentById(R.id.mainFragment) as HomeFragment).onRefresh()
        app.idle { page() == 1 && running == 0 && (list.adapter as FilesAdapter?)?.itemCount == names.size && addItem()?.isVisible == true }
    }

    private fun page() = screen.findViewById<ViewPager>(R.id.homePager).currentItem

    private fun addItem() = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.add)

    private fun addButton() = addItem()!!.actionView!!.findViewById<Button>(R.id.button)

    private fun view(id: Int) = screen.findViewById<View>(id)

    /**
     * Registers a remote file under the first 12 characters of a random UUID. It is stored both in
     * the server's file table and in the owner clip, with a link under the server's files/ path
     * and the body "data of <name>".
     */
    private fun remote(name: String) = UUID.randomUUID().toString().take(12).let { id ->
        serve(File(screen.cacheDir, "$id.txt"))
        PrivivexServer.StoredFile(id, name, "txt", App.HASH, "${app.server.url}files/$id.txt", "data of $name".toByteArray())
            .also { app.server.files[id] = it; clip.files.add(it) }
    }

    private fun serve(file: File) = FileProvider.getUriForFile(screen, "com.privivex.app.provider", file)

    /**
     * Writes "data of <name>" into cacheDir/picked and returns its FileProvider URI, as a chooser
     * would. A positive size stretches the file, e.g. 11L shl 20 gives 11,534,336 bytes, which is
     * past the "Max 10 MB" limit.
     */
    private fun pick(name: String, size: Long = 0): Uri {
        val file = File(screen.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeText("data of $name") }
        if (size > 0) RandomAccessFile(file, "rw").use { it.setLength(size) }
        return serve(file)
    }

    /**
     * Clicks add, then answers the activity it started (the chooser) with RESULT_OK and the URI.
     * Storage permission must already be granted; otherwise the click requests it and starts no
     * chooser.
     */
    private fun addFile(uri: Uri) {
        addButton().performClick()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Scrolling alone does not create the holder. The wait lets RecyclerView finish layout and
     * pending adapter changes so the holder for position i exists before it is read.
     */
    private fun item(i: Int): FilesAdapter.StatusViewHolder {
        list.scrollToPosition(i)
        app.idle { !list.isLayoutRequested && !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i) as FilesAdapter.StatusViewHolder
    }

    /**
     * A long press on the first position enters selection mode, and each later plain click adds
     * one more. positions must not be empty, since first() throws on an empty array.
     */
    private fun select(vararg positions: Int) {
        item(positions.first()).itemView.performLongClick()
        positions.drop(1).forEach { item(it).itemView.performClick() }
    }

    /**
     * nextStartedActivity removes each intent it returns, so intents with other actions that are
     * passed over here are gone for later checks.
     */
    private fun started(action: String): Intent {
        var intent: Intent? = null
        app.idle { intent = generateSequence { shadowOf(screen).nextStartedActivity }.firstOrNull { it.action == action }; intent != null }
        return intent!!
    }

    /**
     * Compares only the most recent toast. Earlier toasts with the same text don't count.
     */
    private fun toast(res: Int) = ShadowToast.getTextOfLatestToast() == screen.getString(res)

    /**
     * Maps a provider URI back to its file by stripping the /cache/ root, e.g. path /cache/abc.txt
     * reads cacheDir/abc.txt.
     */
    private fun cached(uri: Uri) = File(screen.cacheDir, uri.path!!.removePrefix("/cache/")).readText()

    private val documents get() = screen.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!

    @Test
    fun filesTabShowsClipFilesInThreeColumnGridAndExtrasAsLimited() {
        open("a.txt", "b.txt", "c.txt", "d.txt", "e.txt")
        assertEquals(3, (list.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, view(R.id.noFilesFoundView).visibility)
        assertEquals(listOf("a.txt", "b.txt", "c.txt", "d.txt", "e.txt"),
            (0..4).map { (item(it) as FilesAdapter.OtherViewHolder).filename.text.toString() })
        // With three columns, positions 0 to 2 fill the first row and 3 opens the second, so 0 and
        // 3 share a left edge.
        assertEquals(item(0).itemView.left, item(3).itemView.left)
        // A sixth file is over the count limit. Its row shows an Upgrade button, and the server's
        // clip still holds five files.
        addFile(pick("f.txt"))
        assertEquals(View.VISIBLE, item(5).fileStatusLayout.visibility)
        assertEquals("Upgrade", item(5).statusButtonText.text.toString())
        app.idle { running == 0 }
        assertEquals(5, clip.files.size)
    }

    @Test
    fun addAsksStoragePermissionOpensChooserAndUploadsWithProgress() {
        open(grant = false)
        assertEquals(View.VISIBLE, view(R.id.noFilesFoundView).visibility)
        // Without permission the add button only requests storage access. The chooser is started
        // once the grant is reported back.
        addButton().performClick()
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(READ_EXTERNAL_STORAGE in request.requestedPermissions)
        shadowOf(screen.application).grantPermissions(READ_EXTERNAL_STORAGE)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The progress-row check relies on the upload not finishing while the server object's lock
        // is held. The upload completes after the block ends.
        synchronized(app.server) {
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(pick("notes.txt")))
            assertEquals(View.VISIBLE, item(0).progressLayout.visibility)
        }
        app.idle { running == 0 }
        assertEquals(View.VISIBLE, item(0).status.visibility)
        assertEquals(View.GONE, view(R.id.noFilesFoundView).visibility)
        assertEquals("data of notes.txt", String(clip.files.single().bytes))
    }

    @Test
    fun sharedFilesOpenFilesTabAndUpload() {
        start()
        // newIntent hands a share to the running activity. ACTION_SEND with one stream, and below
        // ACTION_SEND_MULTIPLE with a list, both upload and move the pager to the files page (1).
        app.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pick("one.txt")))
        app.idle { clip.files.size == 1 && running == 0 }
        assertEquals(1, page())
        val two = arrayListOf(pick("two.txt"), pick("three.txt"))
        app.controller.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, two))
        app.idle { clip.files.size == 3 && running == 0 }
        assertEquals(1, page())
        assertEquals(setOf("data of one.txt", "data of two.txt", "data of three.txt"), clip.files.map { String(it.bytes) }.toSet())
    }

    @Test
    fun tapOnRemoteFileDownloadsItAndOpensIt() {
        open("doc.txt", "note.txt")
        // A tap on a remote file downloads it into the cache and opens it with ACTION_VIEW on a
        // provider URI.
        item(0).itemView.performClick()
        val view = started(Intent.ACTION_VIEW)
        assertEquals("com.privivex.app.provider", view.data!!.authority)
        assertEquals("data of doc.txt", cached(view.data!!))
        select(1)
        val note = adapter.selectedItems.single()
        screen.onBackPressed()
        (static(HomeFilesFragment::class.java, "downloadManager") as DownloadManager).downloadFile(note, File(screen.cacheDir, "gone/note.txt"), note.status)
        // The direct call on the fragment's static DownloadManager targets a "gone" directory that
        // is never created, so the download fails and the row offers Retry. Tapping the row then
        // downloads and opens the file.
        app.idle { item(1).statusButtonText.text.toString() == "Retry" }
        item(1).itemView.performClick()
        assertEquals("data of note.txt", cached(started(Intent.ACTION_VIEW).data!!))
    }

    @Test
    fun longPressStartsSelectionAndBackLeavesIt() {
        open("a.txt", "b.txt")
        select(0)
        assertEquals(View.VISIBLE, view(R.id.fileSelectorLayout).visibility)
        assertEquals("1 selected", screen.findViewById<TextView>(R.id.selectedFilesLabel).text.toString())
        item(1).itemView.performClick()
        assertEquals("2 selected", screen.findViewById<TextView>(R.id.selectedFilesLabel).text.toString())
        assertEquals(View.GONE, view(R.id.bottomNavigation).visibility)
        // Back leaves selection mode, brings back the bottom navigation and clears both the
        // selection and the row markers.
        screen.onBackPressed()
        assertEquals(View.GONE, view(R.id.fileSelectorLayout).visibility)
        assertEquals(View.VISIBLE, view(R.id.bottomNavigation).visibility)
        assertEquals(View.GONE, item(0).selectedLayout.visibility)
        assertTrue(adapter.selectedItems.isEmpty())
    }

    @Test
    fun saveCopiesIntoDocumentsUnderOriginalNameWithoutOverwriting() {
        open("report.txt", grant = false)
        select(0)
        view(R.id.btnSave).performClick()
        // Answering the permission request with empty arrays counts as a refusal and shows the
        // denied toast.
        screen.onRequestPermissionsResult(shadowOf(screen).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertTrue(toast(R.string.permissions_denied))
        shadowOf(screen.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        repeat(2) { n ->
            select(0)
            view(R.id.btnSave).performClick()
            // The denied toast was the first one shown, so save number n (counting from 0) is done
            // once n + 2 toasts have appeared.
            app.idle { ShadowToast.shownToastCount() == n + 2 }
            assertTrue(toast(R.string.all_files_saved))
        }
        // The second save of the same file gets a -1 suffix instead of replacing report.txt.
        assertEquals("data of report.txt", File(documents, "report.txt").readText())
        assertEquals("data of report.txt", File(documents, "report-1.txt").readText())
    }

    @Test
    fun shareSendsSelectedFile() {
        open("photo.txt")
        select(0)
        // Share starts ACTION_SEND with a provider URI pointing to a cached copy of the download.
        view(R.id.btnShare).performClick()
        val uri = started(Intent.ACTION_SEND).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.privivex.app.provider", uri.authority)
        assertEquals("data of photo.txt", cached(uri))
    }

    @Test
    fun deleteRemovesOneFileThenAllFiles() {
        open("a.txt", "b.txt", "c.txt")
        select(0)
        view(R.id.btnDelete).performClick()
        app.idle { running == 0 && adapter.itemCount == 2 }
        assertEquals(listOf("b.txt", "c.txt"), clip.files.map { it.name })
        // other.txt is added only on the server, and the list never shows it. Since the clip is
        // empty afterwards, deleting every listed file cleared the whole clip, not just the two
        // selected files.
        remote("other.txt")
        select(0, 1)
        view(R.id.btnDelete).performClick()
        app.idle { running == 0 && toast(R.string.all_files_deleted) }
        assertTrue(clip.files.isEmpty())
        assertEquals(View.VISIBLE, view(R.id.noFilesFoundView).visibility)
    }

    @Test
    fun tapOnUploadingFileCancelsIt() {
        open()
        val uri = pick("big.txt")
        val gate = CountDownLatch(1)
        // The stream for this URI blocks every array read until the gate opens, so the upload
        // stays in progress while its row is tapped.
        shadowOf(screen.contentResolver).registerInputStreamSupplier(uri) {
            object : FilterInputStream("data".byteInputStream()) {
                override fun read(b: ByteArray, off: Int, len: Int) = gate.await().let { super.read(b, off, len) }
            }
        }
        addFile(uri)
        assertEquals(View.VISIBLE, item(0).progressLayout.visibility)
        // Tapping an uploading row cancels the upload and removes the row at once. Releasing the
        // gate afterwards must not put the file on the server.
        item(0).itemView.performClick()
        assertEquals(0, adapter.itemCount)
        gate.countDown()
        app.idle { running == 0 }
        assertTrue(clip.files.isEmpty())
        assertEquals(View.VISIBLE, view(R.id.noFilesFoundView).visibility)
    }

    @Test
    fun tapOnDownloadingFileCancelsIt() {
        open("doc.txt")
        // Both taps happen while the server is locked, so the second tap lands on a download that
        // is still in progress.
        synchronized(app.server) {
            item(0).itemView.performClick()
            assertEquals(View.VISIBLE, item(0).progressLayout.visibility)
            item(0).itemView.performClick()
            assertEquals(View.GONE, item(0).progressLayout.visibility)
        }
        app.idle { running == 0 }
        shadowOf(Looper.getMainLooper()).idle()
        // After cancellation no viewer is started, and no file named after the link's last segment
        // is left in the cache, e.g. abc.txt for .../files/abc.txt.
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        assertTrue(screen.cacheDir.listFiles()!!.none { it.name == clip.files.single().link.substringAfterLast("/") })
    }

    @Test
    fun tapOnFailedUploadRetriesIt() {
        open()
        app.server.stop()
        addFile(pick("retry.txt"))
        app.idle { running == 0 }
        assertEquals("Retry", item(0).statusButtonText.text.toString())
        // The upload failed against the stopped server and shows Retry. The retry reaches this
        // second server through Api.baseUrl. The test stops it itself, because settle stops only
        // app.server.
        val again = PrivivexServer(0).apply { start() }
        Api.baseUrl = again.url
        item(0).itemView.performClick()
        app.idle { running == 0 && again.files.size == 1 }
        assertEquals("data of retry.txt", String(again.files.values.single().bytes))
        again.stop()
    }

    @Test
    fun uploadManagerRunsTwoUploadsAtOnce() {
        open()
        // With the server locked, three adds leave exactly two calls running, so the third waits
        // in the upload queue.
        synchronized(app.server) {
            listOf("u1.txt", "u2.txt", "u3.txt").forEach { addFile(pick(it)) }
            assertEquals(2, running)
        }
        app.idle { running == 0 && clip.files.size == 3 }
    }

    @Test
    fun downloadManagerRunsTwoDownloadsAtOnce() {
        open("d1.txt", "d2.txt", "d3.txt")
        select(0, 1, 2)
        synchronized(app.server) {
            // Saving three selected files the same way runs at most two downloads at a time.
            view(R.id.btnSave).performClick()
            assertEquals(2, running)
        }
        app.idle { toast(R.string.all_files_saved) }
        assertEquals(setOf("d1.txt", "d2.txt", "d3.txt"), documents.list()!!.toSet())
    }

    @Test
    fun limitsBySizeAndByCountCountingUploadingFiles() {
        open("a.txt", "b.txt", "c.txt", "d.txt")
        synchronized(app.server) {
            // Four remote files are already present. huge is over 10 MB and refused, e takes the
            // fifth slot, and f is refused by count because e's unfinished upload already counts.
            addFile(pick("huge.txt", 11L shl 20))
            addFile(pick("e.txt"))
            addFile(pick("f.txt"))
            assertEquals("Max 10 MB", item(4).statusLabel.text.toString())
            assertEquals(View.VISIBLE, item(5).progressLayout.visibility)
            assertEquals("Max 5 files", item(6).statusLabel.text.toString())
        }
        app.idle { running == 0 }
        assertEquals(listOf("a.txt", "b.txt", "c.txt", "d.txt", "e.txt"), clip.files.map { it.name })
        assertEquals("Upgrade", item(6).statusButtonText.text.toString())
        // After a is deleted the server ends with b to f. f, held back by the count limit, is
        // uploaded once a slot opens, while g stays out and a row still shows the count limit.
        addFile(pick("g.txt"))
        select(0)
        view(R.id.btnDelete).performClick()
        app.idle { running == 0 && clip.files.size == 5 && clip.files.none { it.name == "a.txt" } }
        assertEquals(listOf("b.txt", "c.txt", "d.txt", "e.txt", "f.txt"), clip.files.map { it.name })
        assertEquals("Max 5 files", item(6).statusLabel.text.toString())
        assertEquals(View.VISIBLE, item(6).fileStatusLayout.visibility)
    }

    @Test
    fun deleteWithServerDownShowsNetworkError() {
        open("a.txt", "b.txt")
        app.server.stop()
        select(0)
        // A delete that fails on the network leaves both rows in place and shows the network error
        // toast.
        view(R.id.btnDelete).performClick()
        app.idle { toast(R.string.network_error) }
        assertEquals(2, adapter.itemCount)
    }
}
