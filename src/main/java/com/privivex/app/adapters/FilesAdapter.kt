/*
 * Shows a mutable list of File models in a RecyclerView, using one of three row layouts chosen by
 * MIME type, each with a status overlay and a long-press selection mode. Public methods append or
 * remove files and send the matching insert or remove notification; updateFile only redraws a row
 * whose File object was already changed elsewhere. Binding fills the status area from file.status,
 * then attaches click and long-click listeners. These flip the selected flag stored on each File
 * and report the current selection to the SelectionListener. Turning selectableMode off clears
 * every flag and redraws the whole list.
 */
package com.privivex.app.adapters

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privivex.app.R
import com.privivex.app.net.models.File
import com.privivex.app.net.models.File.FileStatus.*
import com.privivex.app.utils.FileIcons
import com.budiyev.android.circularprogressbar.CircularProgressBar
import com.bumptech.glide.Glide

class FilesAdapter(private val selectionListener: SelectionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        /**
         * View type codes returned by getItemViewType; any code other than photo or video falls to
         * the other layout in onCreateViewHolder.
         */
        private const val TYPE_OTHER = -1
        private const val TYPE_PHOTO = 0
        private const val TYPE_VIDEO = 1
    }

    /**
     * Adapter positions are indices into this list, so each change to it is followed by the
     * matching notify call.
     */
    private var files = mutableListOf<File>()

    /**
     * Gates long press: when false, a long click changes nothing and returns false, so the event
     * is not consumed.
     */
    private var selectableModeEnabled = true

    /**
     * Turning the mode off clears the selected flag on every file and redraws all rows; turning it
     * on only stores the value, since the long-press handler already redraws the pressed row.
     */
    var selectableMode: Boolean = false
        set(value) {
            if (!value) {
                files.forEach { it.selected = false }
                notifyDataSetChanged()
            }
            field = value
        }

    fun addFile(file: File) {
        files.add(file)
        // The new file is appended, so after the add its position is size - 1.
        notifyItemInserted(files.size - 1)
    }

    /**
     * If no file has this id, find gives null, indexOf returns -1 and nothing is redrawn.
     */
    fun updateFile(fileId: String) {
        val file = files.find { it.fileId == fileId }
        val index = files.indexOf(file)
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    /**
     * Recomputed on each read as a new list in display order.
     */
    val selectedItems get() = files.filter { it.selected }

    fun clear() {
        files.clear()
        notifyDataSetChanged()
    }

    /**
     * A null list is ignored; otherwise the range starts at the old size, e.g. 5 existing plus 3
     * new notifies positions 5 to 7.
     */
    fun addFiles(file: List<File>?) {
        file?.let {
            val size = files.size
            files.addAll(it)
            notifyItemRangeInserted(size, it.size)
        }
    }

    /**
     * Read only when a limited row is bound, so changing these does not redraw rows already on
     * screen.
     */
    var maxFileSize: Int = 0
    var maxFilesCount: Int = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return when (type) {
            TYPE_PHOTO -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.image_view_holder, viewGroup, false)
                PhotoViewHolder(view)
            }
            TYPE_VIDEO -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.video_view_holder, viewGroup, false)
                VideoViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.other_view_holder, viewGroup, false)
                OtherViewHolder(view)
            }
        }
    }

    /**
     * Substring match on the MIME type, e.g. "image/png" gives TYPE_PHOTO; image is tested before
     * video.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            files[position].mimeType.contains("image") -> TYPE_PHOTO
            files[position].mimeType.contains("video") -> TYPE_VIDEO
            else -> TYPE_OTHER
        }
    }

    override fun getItemCount(): Int {
        return files.size
    }

    /**
     * VideoViewHolder extends PhotoViewHolder, so photo and video rows share bindImageHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is OtherViewHolder -> bindOtherHolder(holder, files[position])
            is VideoViewHolder -> bindImageHolder(holder, files[position])
            is PhotoViewHolder -> bindImageHolder(holder, files[position])
        }
    }

    private fun bindOtherHolder(holder: OtherViewHolder, file: File) {
        // For "report.final.pdf" the prefix is "report.final" and the extension "pdf"; with no
        // dot, both calls return the whole title.
        val filenamePrefix = file.fileTitle.substringBeforeLast(".")
        val extension = file.fileTitle.substringAfterLast(".")

        val filenameSpanned = "$filenamePrefix<b>.$extension</b>"

        // Show the extension in bold
        holder.filename.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flag-taking overload exists from API 24; older versions use the single-argument
            // form.
            Html.fromHtml(
                filenameSpanned,
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            Html.fromHtml(filenameSpanned)
        }

        // Set file type icon
        val icon = FileIcons.getIconForExtension(extension)
        // The icon resource is looked up from the raw extension text, without changing its case.
        holder.image.setImageDrawable(ContextCompat.getDrawable(holder.image.context, icon))

        setFileStatus(holder, file)
        setSelectable(holder, file)
    }

    private fun bindImageHolder(holder: PhotoViewHolder, file: File) {
        // A preview bitmap held in memory wins; otherwise the thumbnail URL is loaded with Glide,
        // and if both are missing the image is not set.
        file.previewBitmap?.run {
            holder.image.setImageBitmap(this)
        } ?: run {
            if (file.fileThumb.isNotEmpty()) {
                Glide.with(holder.image).load(file.fileThumb).into(holder.image)
            }
        }
        setFileStatus(holder, file)
        setSelectable(holder, file)
    }

    /**
     * Listeners are rebound on every bind and capture this File, and the row position is found
     * with indexOf when clicked, so it stays right after inserts or removals.
     */
    private fun setSelectable(holder: StatusViewHolder, file: File) {
        // Long press selects the file, turns selection mode on and then calls onOpenSelectedMode
        // before onChangeSelectedFiles.
        holder.itemView.setOnLongClickListener {
            if (selectableModeEnabled) {
                file.selected = true
                notifyItemChanged(files.indexOf(file))
                selectableMode = true
                selectionListener.onOpenSelectedMode()
                selectionListener.onChangeSelectedFiles(selectedItems)
            }
            return@setOnLongClickListener selectableModeEnabled
        }

        holder.itemView.setOnClickListener {
            // In selection mode a tap toggles the file and reports the new selection; outside it
            // the tap goes to onFileClick.
            if (selectableMode) {
                file.selected = file.selected.not()
                selectionListener.onChangeSelectedFiles(selectedItems)
                notifyItemChanged(files.indexOf(file))
            } else {
                selectionListener.onFileClick(file)
            }
        }
        // Overlay marking the row as selected.
        holder.selectedLayout.visibility = if (file.selected) View.VISIBLE else View.GONE
    }

    /**
     * indexOf compares with equals and only the first match is removed; a file not in the list is
     * ignored.
     */
    fun removeFile(file: File) {
        val index = files.indexOf(file)
        if (index != -1) {
            files.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Each branch sets all three status areas, so a recycled row never keeps the overlay from its
     * previous file.
     */
    private fun setFileStatus(holder: StatusViewHolder, file: File) {
        val context = holder.itemView.context

        when (file.status) {
            REMOTE -> {
                holder.status.visibility = View.GONE
                holder.progressLayout.visibility = View.GONE
                holder.fileStatusLayout.visibility = View.GONE
            }
            UPLOADED -> {
                holder.status.visibility = View.VISIBLE
                holder.status.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.status.context,
                        R.drawable.from_phone
                    )
                )
                holder.progressLayout.visibility = View.GONE
                holder.fileStatusLayout.visibility = View.GONE
            }
            SAVED -> {
                holder.status.visibility = View.VISIBLE
                holder.status.setImageDrawable(
                    ContextCompat.getDrawable(
                        holder.status.context,
                        R.drawable.on_phone
                    )
                )
                holder.progressLayout.visibility = View.GONE
                holder.fileStatusLayout.visibility = View.GONE
            }
            UPLOADING, DOWNLOADING -> {
                holder.status.visibility = View.GONE
                holder.progressLayout.visibility = View.VISIBLE
                holder.fileStatusLayout.visibility = View.GONE
                // Clamps the stored value into 0..100 and writes it back to the model, e.g. 130
                // becomes 100 and -5 becomes 0.
                file.process = when {
                    file.process < 0 -> 0f
                    file.process > 100 -> 100f
                    else -> file.process
                }
                holder.progress.progress = file.process
                // The label truncates, so 42.7 shows as "42%".
                holder.progressText.text = "${file.process.toInt()}%"
            }
            // Both limit states show the upgrade button; the label is formatted with maxFilesCount
            // or maxFileSize.
            LIMITED_BY_COUNT, LIMITED_BY_SIZE -> {
                holder.status.visibility = View.GONE
                holder.progressLayout.visibility = View.GONE
                holder.fileStatusLayout.visibility = View.VISIBLE
                holder.statusButtonText.text = context.getString(R.string.upgrade)
                holder.statusLabel.text = if (file.status == LIMITED_BY_COUNT)
                    context.getString(R.string.max_files, maxFilesCount)
                else
                    context.getString(R.string.max_size, maxFileSize)
            }
            // Both error states show the retry button with a message matching the failed
            // direction.
            ERROR_DOWNLOADING, ERROR_UPLOADING -> {
                holder.status.visibility = View.GONE
                holder.progressLayout.visibility = View.GONE
                holder.fileStatusLayout.visibility = View.VISIBLE
                holder.statusButtonText.text = context.getString(R.string.retry)
                holder.statusLabel.text = if (file.status == ERROR_UPLOADING)
                    context.getString(R.string.unable_to_upload)
                else
                    context.getString(R.string.unable_to_download)
            }
        }
    }

    /**
     * Callbacks from the row listeners; selectedItems is a fresh list on each call.
     */
    interface SelectionListener {
        fun onOpenSelectedMode()
        fun onChangeSelectedFiles(selectedItems: List<File>)
        fun onFileClick(file: File)
    }

    /**
     * Holds the status and selection views used by setFileStatus and setSelectable, so every row
     * layout must contain these ids.
     */
    open class StatusViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val status: ImageView = view.findViewById(R.id.status)

        val progressLayout: RelativeLayout = view.findViewById(R.id.progressLayout)
        val progress: CircularProgressBar = view.findViewById(R.id.progress)
        val progressText: TextView = view.findViewById(R.id.progressText)

        val fileStatusLayout: LinearLayout = view.findViewById(R.id.fileStatusLayout)
        val statusLabel: TextView = view.findViewById(R.id.statusLabel)
        val statusButtonText: TextView = view.findViewById(R.id.statusButtonText)

        val selectedLayout: RelativeLayout = view.findViewById(R.id.selectedLayout)
    }

    /**
     * Open so VideoViewHolder can reuse the image view and binding.
     */
    open class PhotoViewHolder(view: View) : StatusViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
    }

    class VideoViewHolder(view: View) : PhotoViewHolder(view)
    /**
     * Row for files that are neither images nor videos: a type icon plus the file name.
     */
    class OtherViewHolder(view: View) : StatusViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val filename: TextView = view.findViewById(R.id.filename)
    }
}
