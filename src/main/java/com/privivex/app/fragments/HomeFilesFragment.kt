/*
 * Shows a clip's files in a three-column grid and handles uploading, downloading, opening, saving,
 * sharing and deleting them. Files arrive from the system picker or from share intents held by the
 * activity. Each one becomes a File model whose status reflects the clip's count and size limits.
 * The model then goes to the upload manager, or waits in limitedFiles until there is room. The
 * companion object holds both managers and limitedFiles, so they outlive any single fragment
 * instance, and each new instance registers itself as their listener in onCreate. Arguments
 * carrying "clip_data" rebuild the adapter from the clip's files, the waiting files and the
 * in-flight uploads.
 */
package com.privivex.app.fragments

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.privivex.app.MainActivity
import com.privivex.app.R
import com.privivex.app.adapters.FilesAdapter
import com.privivex.app.net.Api
import com.privivex.app.net.DownloadManager
import com.privivex.app.net.UploadManager
import com.privivex.app.net.models.ClipData
import com.privivex.app.net.models.File
import com.privivex.app.net.models.File.FileStatus
import com.privivex.app.utils.FileCollector
import com.privivex.app.utils.FileUtils
import com.privivex.app.utils.GridItemDecoration

import kotlinx.android.synthetic.main.fragment_home_files.*

import java.util.Random
import java.util.concurrent.atomic.AtomicReference

/**
 * One instance receives the adapter's selection events, the activity's back press, the bottom bar
 * clicks and the progress callbacks from both managers.
 */
class HomeFilesFragment : Fragment(), FilesAdapter.SelectionListener, MainActivity.OnBackPressedListener,
    View.OnClickListener, UploadManager.UploadListener, DownloadManager.DownloadListener {

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker started by showFileChooser.
         */
        private const val REQUEST_PICK_FILE = 0

        /**
         * Picked files that broke a count or size limit and have not been uploaded. uploadFile and
         * the delete paths remove entries from this list.
         */
        private val limitedFiles = mutableListOf<File>()
        /**
         * Shared across fragment instances, so uploads keep running when the fragment is
         * recreated. Only the newest instance gets callbacks, because onCreate overwrites the
         * listener.
         */
        private val uploadManager = UploadManager()
        private val downloadManager = DownloadManager()
    }

    /**
     * Stays null until onArgumentsChange reads "clip_data". While it is null, the limit checks
     * fall back to 0 through the elvis operators.
     */
    internal var clipData: ClipData? = null
    /**
     * Created with the fragment rather than the view, so the file list and selection survive view
     * recreation within the same instance.
     */
    internal var adapter = FilesAdapter(this)

    /**
     * Drained in onArgumentsChange, where each entry is replayed through onFileSelected once clip
     * data is present.
     */
    private val filesToUpload = mutableListOf<File>()
    private lateinit var menuItemAdd: MenuItem
    internal lateinit var fileCollector: FileCollector
    /**
     * Refreshed from the activity on every arguments change. When it is true, setLimitStatus and
     * checkLimitedFiles skip every limit.
     */
    private var hasPremium = false

    /**
     * Holds arguments that arrived after state was saved. onViewCreated applies them.
     */
    private var savedArgs: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uploadManager.uploadListener = this
        downloadManager.downloadListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_home_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The span count of 3 matches the column count passed to GridItemDecoration below.
        fileList.layoutManager = GridLayoutManager(context, 3)
        fileList.adapter = adapter
        fileList.addItemDecoration(GridItemDecoration(1, 3))

        fileList.setEmptyView(noFilesFoundView)

        btnDelete.setOnClickListener(this)
        btnSave.setOnClickListener(this)
        btnShare.setOnClickListener(this)

        // The collector needs a context, so it is created here. Methods that use it must not run
        // before the view exists.
        fileCollector = FileCollector(context!!, this)

        // Parked arguments are applied first. onArgumentsChange then runs either way, so a fresh
        // view is always filled from the current arguments.
        savedArgs?.let {
            arguments = savedArgs
            savedArgs = null
        }
        onArgumentsChange()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or a result without data is ignored.
        if (requestCode == REQUEST_PICK_FILE && resultCode == Activity.RESULT_OK && data != null) {
            data.data?.let { onFileSelected(it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_main_files, menu)
        // menuItemAdd is lateinit and is assigned only here. onOpenSelectedMode and
        // disableSelectedMode both toggle it, so the options menu must exist before either runs.
        menuItemAdd = menu.findItem(R.id.add)
        menuItemAdd.actionView.findViewById<Button>(R.id.button).apply {
            text = menuItemAdd.title
            setOnClickListener(AddFileClickListener(menuItemAdd, this@HomeFilesFragment))
        }
    }

    /**
     * Enters selection mode. It makes the fragment the back-press target, hides the parent's
     * bottom navigation, shows the selector bar and hides the add button. disableSelectedMode
     * reverses each of these steps.
     */
    override fun onOpenSelectedMode() {
        val activity = activity as MainActivity?
        activity?.setOnBackPressedListener(this)
        (parentFragment as HomeFragment).hideBottomNavigation(true)
        fileSelectorLayout?.visibility = View.VISIBLE
        menuItemAdd.isVisible = false
    }

    override fun onChangeSelectedFiles(selectedItems: List<File>) {
        // The collector learns the selected ids before any save or share starts.
        fileCollector.prepareIds(selectedItems.map { it.fileId })

        selectedFilesLabel.text = getString(R.string.selected_files, selectedItems.size)
        val enabledColor = ContextCompat.getColor(context!!, R.color.colorPrimary)
        val disabledColor = ContextCompat.getColor(context!!, R.color.colorDeactivated)
        if (selectedItems.isEmpty()) {
            btnSave.isEnabled = false
            btnDelete.isEnabled = false
            btnShare.isEnabled = false
            btnSave.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP)
            btnDelete.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP)
            btnShare.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP)
            selectedFilesLabel.visibility = View.INVISIBLE
        } else {
            // Save and Share are switched on only when at least one selected file is not a failed
            // upload. Delete is enabled for any non-empty selection.
            if (selectedItems.any { it.status != FileStatus.ERROR_UPLOADING }) {
                btnSave.isEnabled = true
                btnShare.isEnabled = true
                btnSave.setColorFilter(enabledColor, PorterDuff.Mode.SRC_ATOP)
                btnShare.setColorFilter(enabledColor, PorterDuff.Mode.SRC_ATOP)
            }
            btnDelete.setColorFilter(enabledColor, PorterDuff.Mode.SRC_ATOP)
            btnDelete.isEnabled = true
            selectedFilesLabel.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        // Back only leaves selection mode; otherwise this listener does nothing.
        if (adapter.selectableMode) disableSelectedMode()
    }

    private fun disableSelectedMode() {
        adapter.selectableMode = false
        val activity = activity as MainActivity?
        activity?.setOnBackPressedListener(null)
        (parentFragment as HomeFragment).hideBottomNavigation(false)
        fileSelectorLayout?.visibility = View.GONE
        menuItemAdd.isVisible = true
    }

    override fun onClick(v: View) {
        when (v) {
            btnDelete -> deleteSelected()
            btnSave -> downloadSelected(false)
            btnShare -> downloadSelected(true)
        }
    }

    /**
     * Storage permissions are requested first. On grant, the collector's action is set. Then each
     * selected file is looked up in the cache as "<fileId>.<extension>". A cached copy is handed
     * to the collector at once; otherwise the file is downloaded with status SAVED, so
     * onFileDownloaded appends it later. Selection mode ends whether or not permission was
     * granted.
     */
    private fun downloadSelected(share: Boolean) {
        (activity as MainActivity).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { granted ->
            if (granted) {
                if (share) {
                    fileCollector.actionOnFilesCollected = FileCollector.ActionOnFilesCollect.SHARE
                } else {
                    fileCollector.actionOnFilesCollected = FileCollector.ActionOnFilesCollect.SAVE
                }
                adapter.selectedItems.forEach {
                    val cacheDir = context?.cacheDir!!
                    if (!cacheDir.exists()) cacheDir.mkdir()

                    // For example, "report.final.pdf" gives "pdf". A title without a dot yields
                    // the whole title, because substringAfterLast returns the input when the
                    // delimiter is missing.
                    val extension = it.fileTitle.substringAfterLast(".")

                    // This naming scheme is shared with onFileClick and clearCache. clearCache
                    // strips the extension to recover the id.
                    val file = java.io.File(cacheDir, "${it.fileId}.$extension")
                    if (file.exists()) {
                        context?.let { c ->
                            val uri = FileProvider.getUriForFile(c, "${c.packageName}.provider", file)
                            fileCollector.appendFile(c, it.fileId, uri, it.fileTitle)
                        }
                        downloadManager.addDownloadedFile(it, file)
                        return@forEach
                    }

                    downloadFile(it, file, FileStatus.SAVED)
                }
            } else {
                Toast.makeText(context, R.string.permissions_denied, Toast.LENGTH_SHORT).show()
            }
            disableSelectedMode()
        }
    }

    private fun downloadFile(file: File, downloadingFile: java.io.File, status: FileStatus) {
        downloadManager.downloadFile(file, downloadingFile, status)
    }

    /**
     * The target becomes a content URI under the "<package>.provider" authority and is stored on
     * the model. SAVED files belong to a save or share batch and go to the collector; any other
     * status opens the file directly.
     */
    override fun onFileDownloaded(model: File, target: java.io.File) {
        context?.let {
            val uri = FileProvider.getUriForFile(it, "${it.packageName}.provider", target)
            model.uri = uri
            adapter.updateFile(model.fileId)

            if (model.status != FileStatus.SAVED) {
                openFile(model.uri)
            } else {
                activity?.let { activity ->
                    fileCollector.appendFile(activity, model.fileId, model.uri, model.fileTitle)
                }
            }
        }
    }

    override fun onFileDownloadError(model: File, target: java.io.File, error: Throwable) {
        adapter.updateFile(model.fileId)
    }

    override fun onFileDownloadProgress(model: File, percent: Float) {
        adapter.updateFile(model.fileId)
    }

    /**
     * Failed uploads exist only locally, so they are dropped from the adapter first. The rest are
     * deleted one by one, unless the selection covers every item, in which case a single
     * delete-all request is sent.
     */
    private fun deleteSelected() {

        adapter.selectedItems.forEach {
            if (it.status == FileStatus.ERROR_UPLOADING) {
                adapter.removeFile(it)
            }
        }

        // Example: with 5 items and 2 selected, the per-file branch runs with filesToDelete = 2.
        if (adapter.selectedItems.size != adapter.itemCount) {
            // This counter is shared between the local removals below and FileDeletedCallback, so
            // the "all deleted" toast fires when the combined count reaches filesToDelete.
            val deletedCount = AtomicReference<Int?>(0)
            val filesToDelete = adapter.selectedItems.size
            adapter.selectedItems.forEach {
                if (limitedFiles.contains(it)) {
                    // limited files were never uploaded, so they are only removed locally
                    limitedFiles.filter { f -> f == it }.forEach { f ->
                        limitedFiles.remove(f)
                        adapter.removeFile(it)
                        deletedCount.set(deletedCount.get()!! + 1)
                        if (deletedCount.get() == filesToDelete) {
                            Toast.makeText(context, R.string.all_files_deleted, Toast.LENGTH_SHORT).show()
                        }
                        checkLimitedFiles()
                    }
                    return@forEach
                }
                Api.deleteFile(it.fileId)
                    .success(FileDeletedCallback(it, this, deletedCount, filesToDelete))
                    .error {
                        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
                    }
                    .execute()
            }
        } else {
            // The waiting files are cleared before the request, whatever its outcome.
            limitedFiles.clear()
            Api.deleteAllFiles()
                .success {
                    adapter.clear()
                    clipData?.clipFiles?.clear()
                    Toast.makeText(context, R.string.all_files_deleted, Toast.LENGTH_SHORT).show()
                    checkLimitedFiles()
                }
                .error { context?.let { c -> Toast.makeText(c, R.string.network_error, Toast.LENGTH_SHORT).show() } }
                .execute()
        }
        // This runs immediately, before any network response arrives.
        disableSelectedMode()
    }

    /**
     * The action depends on the status. Limited files route to the offers screen. Active uploads
     * and downloads are cancelled. Failed uploads are retried. Failed downloads are reset and
     * fetched again. Anything else opens from its known URI or its cached copy, or is downloaded.
     */
    override fun onFileClick(file: File) {

        val extension = file.fileLink.substringAfterLast(".")

        // The cache path matches the "<fileId>.<extension>" scheme. A temp file is used only when
        // the fragment has no context.
        val downloadedFile = context?.let {
            java.io.File(it.cacheDir.absolutePath, "${file.fileId}.$extension")
        } ?: java.io.File.createTempFile(file.fileId, ".$extension")

        if (file.status == FileStatus.LIMITED_BY_SIZE || file.status == FileStatus.LIMITED_BY_COUNT) {
            val activity = activity as MainActivity?
            activity?.router?.route(R.id.action_view_offers)
        } else if (file.status == FileStatus.UPLOADING) {
            uploadManager.cancel(file)
            adapter.removeFile(file)
            // Cancelling an upload frees a slot, so waiting files may start.
            checkLimitedFiles()
        } else if (file.status == FileStatus.DOWNLOADING) {
            downloadManager.cancel(file)
            adapter.updateFile(file.fileId)
        } else if (file.status == FileStatus.ERROR_UPLOADING) {
            uploadFile(file)
        } else if (file.status == FileStatus.ERROR_DOWNLOADING) {
            // The status is reset to REMOTE before downloading, so onFileDownloaded opens the file
            // instead of passing it to the collector.
            file.status = FileStatus.REMOTE
            (activity as MainActivity).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { granted ->
                if (granted) {
                    downloadFile(file, downloadedFile, file.status)
                } else {
                    Toast.makeText(context, R.string.permissions_denied, Toast.LENGTH_SHORT).show()
                }
            }
        } else if (file.uri != Uri.EMPTY) {
            openFile(file.uri)
        } else if (downloadedFile.exists()) {
            context?.let {
                val uri = FileProvider.getUriForFile(it, "${it.packageName}.provider", downloadedFile)
                openFile(uri)
            }
        } else {
            (activity as MainActivity).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { granted ->
                if (granted) {
                    downloadFile(file, downloadedFile, file.status)
                } else {
                    Toast.makeText(context, R.string.permissions_denied, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Builds an ACTION_VIEW intent with the MIME type from FileUtils and grants read access to the
     * receiving app. If no activity can handle it, the collector is set up for a one-file share
     * under the id "single", prepared before the file is appended.
     */
    private fun openFile(file: Uri) {
        (activity as MainActivity).requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            context?.let { context ->
                val fileInfo = FileUtils.getFileInfo(context, file)
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(file, fileInfo.mimeType)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // no app can open the file, offer to share it instead
                    fileCollector.prepareIds(listOf("single"))
                    fileCollector.actionOnFilesCollected = FileCollector.ActionOnFilesCollect.SHARE
                    fileCollector.appendFile(context, "single", file, fileInfo.name)
                }
            }
        }
    }

    /**
     * createUploadModel has already run setLimitStatus, so the status here decides whether the
     * model waits or uploads now.
     */
    private fun onFileSelected(uri: Uri) {
        val model = createUploadModel(uri)

        adapter.addFile(model)

        if (model.status == FileStatus.LIMITED_BY_COUNT || model.status == FileStatus.LIMITED_BY_SIZE) {
            limitedFiles.add(model)
        } else {
            uploadFile(model)
        }
    }

    /**
     * The list is copied first, because uploadFile removes entries from limitedFiles while this
     * loop runs.
     */
    internal fun checkLimitedFiles() {
        // a sequence, so that each file's status counts the uploads started for the files before it
        val files = limitedFiles.toList().asSequence().filter { setLimitStatus(it) == FileStatus.UPLOADING }
        // A maxFilesCount of 0 means no count limit. Example: max 3, one counted clip file and
        // none uploading gives take(2), so at most two waiting files start.
        val availableFiles = if (clipData?.maxFilesCount == 0 || hasPremium) files else files.take(getAvailableFiles())
        availableFiles.forEach {
            uploadFile(it)
        }
    }

    /**
     * Checks run in order: no limit or premium, then size, then free slots. A null clipData makes
     * the size limit 0, so any file whose size is above 0 MB is limited by size. Without a
     * context, the status is returned unchanged.
     */
    private fun setLimitStatus(model: File): FileStatus {
        context?.let { context ->
            val fileInfo = FileUtils.getFileInfo(context, model.uri)
            if (clipData?.maxFilesCount == 0 || hasPremium) {
                model.status = FileStatus.UPLOADING
            } else if ((clipData?.maxFileSize ?: 0) < FileUtils.getFileSize(fileInfo.size).mBytes) {
                model.status = FileStatus.LIMITED_BY_SIZE
            } else if (getAvailableFiles() == 0) {
                model.status = FileStatus.LIMITED_BY_COUNT
            } else {
                model.status = FileStatus.UPLOADING
            }
            adapter.updateFile(model.fileId)
        }
        return model.status
    }

    /**
     * Example: a limit of 10, with 7 counted clip files and 2 uploads in progress, gives 1. A
     * negative result is clamped to 0.
     */
    private fun getAvailableFiles(): Int {
        val maxFilesCount = clipData?.maxFilesCount ?: 0
        val uploadingFiles = uploadManager.uploadingFiles.size
        // Only files owned by the current account or by the clip's owner count toward the limit.
        val clipFiles = clipData?.clipFiles?.filter { it.ownerHash == Api.ownerHash || it.ownerHash == clipData?.ownerHash }?.size ?: 0
        val availableFiles = maxFilesCount - (clipFiles + uploadingFiles)
        return if (availableFiles < 0) 0 else availableFiles
    }

    /**
     * The model joins the clip files so getAvailableFiles counts it. Server fields are copied onto
     * the same object, replacing the random local id with the server's fileId before the adapter
     * refresh.
     */
    override fun onFileUploaded(model: File, uploaded: File) {
        clipData?.clipFiles?.add(model)
        model.fileThumb = uploaded.fileThumb
        model.fileLink = uploaded.fileLink
        model.ownerHash = uploaded.ownerHash
        model.fileId = uploaded.fileId
        adapter.updateFile(model.fileId)
    }

    override fun onFileUploadError(model: File, error: Throwable) {
        adapter.updateFile(model.fileId)
    }

    override fun onFileUploadProgress(model: File, percent: Float) {
        adapter.updateFile(model.fileId)
    }

    /**
     * The model is taken off the waiting list and marked UPLOADING before the stream is opened.
     * The upload starts only when both a stream and an extension derived from the MIME type exist;
     * otherwise a toast is shown.
     */
    private fun uploadFile(model: File) {
        context?.let {
            if (limitedFiles.contains(model)) limitedFiles.remove(model)
            model.status = FileStatus.UPLOADING
            val mimeTypeMap = MimeTypeMap.getSingleton()
            val stream = it.contentResolver.openInputStream(model.uri)
            val extension = mimeTypeMap.getExtensionFromMimeType(it.contentResolver.getType(model.uri))
            if (stream != null && extension != null) {
                uploadManager.uploadFile(stream, extension, model)
            } else {
                Toast.makeText(it, getString(R.string.invalid_file_uri), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A random long serves as a temporary id until onFileUploaded replaces it. setLimitStatus runs
     * last because it reads the uri set just before it.
     */
    private fun createUploadModel(uri: Uri): File {
        return File().apply {
            context?.let { context ->
                val fileInfo = FileUtils.getFileInfo(context, uri)
                fileTitle = fileInfo.name
                previewBitmap = fileInfo.preview
                mimeType = fileInfo.mimeType
            }
            this.uri = uri
            fileId = Random().nextLong().toString()
            ownerHash = Api.ownerHash
            setLimitStatus(this)
        }
    }

    /**
     * Each clip entry is swapped for the upload manager's live object with the same fileId, so
     * progress callbacks update the instance the adapter shows.
     */
    private fun checkUploadedFiles() {
        clipData?.clipFiles?.let {
            for (i in 0 until it.size) {
                val file = it[i]
                val filteredFile = uploadManager.uploadedFiles
                    .union(uploadManager.uploadingFiles)
                    .firstOrNull { f -> file.fileId == f.fileId }
                if (filteredFile != null) {
                    it[it.indexOf(file)] = filteredFile
                }
            }
        }
    }

    /**
     * This does the same as checkUploadedFiles, using the download manager's active and finished
     * files.
     */
    private fun checkDownloadedFiles() {
        clipData?.clipFiles?.let {
            for (i in 0 until it.size) {
                val file = it[i]
                val filteredFile = downloadManager.downloadingFiles
                    .union(downloadManager.downloadedFiles)
                    .firstOrNull { f -> file.fileId == f.fileId }
                if (filteredFile != null) {
                    it[i] = filteredFile
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cached files that no longer belong to the clip are removed when the fragment is
        // destroyed.
        clearCache()
    }

    /**
     * Requests any openable content. The result comes back through onActivityResult with
     * REQUEST_PICK_FILE.
     */
    internal fun showFileChooser() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), REQUEST_PICK_FILE)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, getString(R.string.install_file_manager), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A cached file is kept only if its name, minus the last extension, matches a clip file id.
     * With no clipData, every cached file is deleted.
     */
    private fun clearCache() {
        val clipFiles = clipData?.clipFiles ?: listOf()

        //delete unused files from cache
        context?.let { context ->
            context.cacheDir.listFiles()?.filter { file ->
                val fileId = file.name.substringBeforeLast(".")
                return@filter clipFiles.none { clipFile -> clipFile.fileId == fileId }
            }?.forEach { it.delete() }
        }
    }

    override fun setArguments(args: Bundle?) {
        // Fragment rejects new arguments once its state is saved, so they are held until
        // onViewCreated.
        if (isStateSaved) {
            savedArgs = args
        } else {
            super.setArguments(args)
            onArgumentsChange()
        }
    }

    /**
     * Clip entries are replaced with the managers' live objects before the adapter is rebuilt. The
     * adapter then gets the clip files, the waiting files and the in-flight uploads, and
     * checkLimitedFiles may start waiting files if there is room.
     */
    private fun onArgumentsChange() {
        clipData = arguments?.getParcelable("clip_data")
        clipData?.let {
            hasPremium = (activity as MainActivity?)?.hasPremium ?: false
            checkUploadedFiles()
            checkDownloadedFiles()
            adapter.clear()
            adapter.maxFilesCount = it.maxFilesCount
            adapter.maxFileSize = it.maxFileSize
            adapter.addFiles(it.clipFiles)
            adapter.addFiles(limitedFiles.toList())
            adapter.addFiles(uploadManager.uploadingFiles)
            checkLimitedFiles()
            filesToUpload.forEach { file -> onFileSelected(file.uri) }
            filesToUpload.clear()
        }
    }

    /**
     * A share intent from the activity is consumed once. Single and multiple streams both go
     * through onFileSelected, and the intent is cleared so it is not handled again on the next
     * resume.
     */
    override fun onResume() {
        super.onResume()

        (activity as MainActivity?)?.let { ma ->
            ma.shareIntent?.let { intent ->
                if (intent.action == Intent.ACTION_SEND) {
                    (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let { onFileSelected(it) }
                }
                if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
                    intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let { list ->
                        list.forEach {
                            onFileSelected(it as Uri)
                        }
                    }
                }
            }
            ma.shareIntent = null
        }
    }
}
