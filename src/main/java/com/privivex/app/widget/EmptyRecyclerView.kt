/*
 * A RecyclerView that shows a separate empty view while its adapter has no items and hides it
 * otherwise. The check runs when the adapter or the empty view is set, and whenever the adapter
 * reports a change, insert or removal through the observer.
 */
package com.privivex.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var emptyView: View? = null

    private val emptyObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() {
            checkIfEmpty()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            checkIfEmpty()
        }
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // The observer comes off the old adapter first, so a replaced adapter no longer toggles
        // the empty view.
        getAdapter()?.unregisterAdapterDataObserver(emptyObserver)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(emptyObserver)
        checkIfEmpty()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        checkIfEmpty()
    }

    private fun checkIfEmpty() {
        // With no adapter the list counts as empty.
        val empty = (getAdapter()?.itemCount ?: 0) == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
    }
}
