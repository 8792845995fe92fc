/*
 * Shows one shared text note in a lined editor and keeps it in step with the server and the system
 * clipboard. Arguments supply a ClipData whose decoded text fills the editor, and typing compares
 * the editor against that text to set the edited flag. checkClipboard reads the edited flag, the
 * one-shot updated and resumed flags and the clipboard, then shows exactly one toolbar action:
 * copy, paste or done. Paste and done both send the editor text through Api.saveText, and a
 * successful save marks the note clean. Keyboard visibility switches link detection in the editor
 * and hides or shows the parent's bottom navigation.
 */
package com.privivex.app.fragments

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.privivex.app.R
import com.privivex.app.net.Api
import com.privivex.app.net.models.ClipData
import com.privivex.app.utils.StringUtils
import com.privivex.app.widget.LinedEditText

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

class HomeTextFragment : Fragment(), TextWatcher, KeyboardVisibilityEventListener {
    private var clipboardManager: ClipboardManager? = null
    private var clipData: ClipData? = null
    /**
     * True while the editor text differs from the note's decoded text; cleared when arguments load
     * or a save succeeds.
     */
    private var edited = false
    /**
     * Set when a note is loaded or saved and reset by every checkClipboard call, so it only
     * affects the next menu choice.
     */
    private var updated = false
    /**
     * Set in onResume and reset by checkClipboard, so a changed clipboard is offered for pasting
     * only on the first check after resuming.
     */
    private var resumed = false
    /**
     * Holds arguments that arrived after state was saved; onViewCreated applies them.
     */
    private var savedArgs: Bundle? = null
    private var menuItemCopy: MenuItem? = null
    private var menuItemPaste: MenuItem? = null
    private var menuItemDone: MenuItem? = null
    private var keyboardListener: Unregistrar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the action buttons never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_text, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinedEditText>(R.id.noteText)!!.addTextChangedListener(this)
        // The returned Unregistrar is kept so onDestroyView can detach the listener.
        keyboardListener = KeyboardVisibilityEvent.registerEventListener(activity, this)

        // Assigning arguments goes back through setArguments, which now reaches super because the
        // view is being created.
        savedArgs?.let {
            arguments = it
            savedArgs = null
        }

        clipboardManager = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // Fills the editor from the current arguments now that the view exists.
        onArgumentsChange()
    }

    override fun onDestroyView() {
        keyboardListener?.unregister()
        super.onDestroyView()
    }

    override fun onVisibilityChanged(isOpen: Boolean) {
        (parentFragment as HomeFragment).hideBottomNavigation(isOpen)

        // The watcher is removed so that rewriting the text here is not counted as a user edit.
        requireView().findViewById<LinedEditText>(R.id.noteText)?.let { text ->
            text.removeTextChangedListener(this)

            val appendMode = isOpen
            val selectionStart = text.selectionStart
            val selectionEnd = text.selectionEnd

            // Links are only clickable while the keyboard is hidden
            if (appendMode) {
                text.movementMethod = LinkMovementMethod.getInstance()
                text.linksClickable = false
                text.autoLinkMask = 0
                // Setting the same string again makes the new autoLinkMask take effect, since
                // linkification runs in setText.
                text.setText(text.text.toString())
            } else {
                text.movementMethod = LinkMovementMethod.getInstance()
                text.linksClickable = true
                text.autoLinkMask = Linkify.ALL
                text.setText(text.text.toString())
            }

            // setText resets the cursor, so the selection saved above is put back.
            text.setSelection(selectionStart, selectionEnd)

            text.addTextChangedListener(this)
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Compares against the decoded note, so typing back to the original text clears the flag;
        // with no note loaded, any text counts as edited.
        edited = clipData?.decodedClipText != s.toString()

        checkClipboard()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_main_text, menu)

        menuItemCopy = menu.findItem(R.id.copy)
        menuItemCopy?.setupMenuItem()

        menuItemPaste = menu.findItem(R.id.paste)
        menuItemPaste?.setupMenuItem()

        menuItemDone = menu.findItem(R.id.done)
        menuItemDone?.setupMenuItem(
            R.color.action_bar_button_yellow,
            R.drawable.action_bar_button_yellow
        )

        setCurrentMenuItemId(R.id.paste)
    }

    /**
     * Each item uses a custom action view with a Button; its click is routed to
     * onOptionsItemSelected so the button behaves like the menu item.
     */
    private fun MenuItem.setupMenuItem(colorRes: Int = R.color.action_bar_button_color, backgroundRes: Int = R.drawable.action_bar_button) {
        context?.let { context ->
            val color = ContextCompat.getColor(context, colorRes)
            val drawable = ContextCompat.getDrawable(context, backgroundRes)

            actionView!!.findViewById<Button>(R.id.button)!!.apply {
                text = title

                setTextColor(color)
                background = drawable

                setOnClickListener {
                    onOptionsItemSelected(this@setupMenuItem)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        hideKeyboard()

        when (item.itemId) {
            R.id.copy -> this.copy()
            R.id.paste -> this.paste()
            R.id.done -> this.save(false)
        }

        return true
    }

    private fun hideKeyboard() {
        val inputManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputManager?.hideSoftInputFromWindow(requireView().findViewById<LinedEditText>(R.id.noteText)!!.windowToken, 0)
    }

    private fun copy() {
        // Copies the saved note rather than the editor text, or an empty string when no note is
        // loaded.
        val clip = android.content.ClipData.newPlainText("text", clipData?.decodedClipText ?: "")
        clipboardManager?.setPrimaryClip(clip)
        Toast.makeText(context?.applicationContext, R.string.text_copied, Toast.LENGTH_SHORT).show()

        checkClipboard()
    }

    private fun paste() {
        val text = requireView().findViewById<LinedEditText>(R.id.noteText)!!
        // Uses the first clipboard item, or empty text if there is none, then saves with a
        // confirmation toast.
        text.setText(clipboardManager?.primaryClip?.getItemAt(0)?.text ?: "")

        save(true)
    }

    private fun save(withMessage: Boolean) {
        // On success edited becomes false, so the following checkClipboard takes the
        // updated-and-not-edited branch and shows copy.
        updated = true

        val text = requireView().findViewById<LinedEditText>(R.id.noteText)!!
        val textString = text.text.toString()

        Api.saveText(textString)
            .success {
                if (withMessage)
                    context?.let { Toast.makeText(it, R.string.text_pasted, Toast.LENGTH_SHORT).show() }

                // Stores the saved text Base64-encoded as clipText, the form this note's text is
                // held in.
                clipData?.clipText = StringUtils.encodeBase64(textString)
                edited = false

                checkClipboard()
            }
            .error {
                context?.let { c -> Toast.makeText(c, it.message, Toast.LENGTH_SHORT).show() }
            }
            .execute()
    }

    /**
     * Exactly one of the three items stays visible; the other two are hidden.
     */
    private fun setCurrentMenuItemId(menuItemId: Int) {
        menuItemCopy?.apply {
            isVisible = menuItemId == itemId
        }

        menuItemPaste?.apply {
            isVisible = menuItemId == itemId
        }

        menuItemDone?.apply {
            isVisible = menuItemId == itemId
        }
    }

    override fun setArguments(args: Bundle?) {
        // Once state is saved the bundle is stored instead of applied, and onViewCreated applies
        // it later.
        if (isStateSaved) savedArgs = args
        else {
            super.setArguments(args)

            onArgumentsChange()
        }
    }

    private fun onArgumentsChange() {
        clipData = arguments?.getParcelable("clip_data")
        updated = true
        edited = false

        // The watcher is detached while loading so that filling the editor does not set edited.
        view?.findViewById<LinedEditText>(R.id.noteText)?.removeTextChangedListener(this)
        view?.findViewById<LinedEditText>(R.id.noteText)?.setText(clipData?.decodedClipText ?: "")
        view?.findViewById<LinedEditText>(R.id.noteText)?.addTextChangedListener(this)

        checkClipboard()
    }

    override fun onResume() {
        super.onResume()

        resumed = true
        checkClipboard()
    }

    private fun checkClipboard() {
        val text = view?.findViewById<LinedEditText>(R.id.noteText)?.text?.toString()
        val clipboardText = clipData?.decodedClipText ?: ""
        val primaryClipText = clipboardManager?.primaryClip?.getItemAt(0)?.text ?: ""
        // The clipboard counts as new only if it is non-empty, differs from both the note and the
        // editor, and the fragment has just resumed.
        val primaryClipChanged = primaryClipText != clipboardText && primaryClipText != text && primaryClipText.isNotEmpty() && resumed

        // After a load or save with no edits, copy is shown; if there are edits and no new
        // clipboard text, done is shown; everything else, including a clean note on a later check,
        // shows paste.
        if (updated && !edited) {
            setCurrentMenuItemId(R.id.copy)
        } else if (edited && !primaryClipChanged) {
            setCurrentMenuItemId(R.id.done)
        } else {
            setCurrentMenuItemId(R.id.paste)
        }

        // Both flags are one-shot, so the next text change re-evaluates using only edited and the
        // clipboard.
        updated = false
        resumed = false
    }
}
