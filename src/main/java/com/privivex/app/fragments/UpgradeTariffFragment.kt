/*
 * Shows one tariff as a card. newInstance stores the Tariff in the fragment's arguments, and
 * onViewCreated reads it back to fill the labels. It then styles the private-mode row: normal
 * colour with a tappable help dialog when enabled, or greyed and struck through when disabled.
 * Each of the two buttons shows only when it has a title. Clicks on either button go to onClick,
 * which passes the tariff and the clicked view's id to the parent fragment.
 */
package com.privivex.app.fragments

import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.privivex.app.R
import com.privivex.app.widget.FontText
import kotlinx.android.parcel.Parcelize

class UpgradeTariffFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onViewCreated before the button listeners are attached, so onClick always finds
     * it initialised.
     */
    private lateinit var tariff: Tariff

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_upgrade_tariff_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance.
        val arguments = this.arguments!!

        // Also throws if the bundle holds no Tariff under ARGS_TARIFF.
        tariff = arguments.getParcelable(ARGS_TARIFF)!!

        val tariffName = requireView().findViewById<FontText>(R.id.tariffName)
        tariffName.text = tariff.name

        val filesCountTitle = requireView().findViewById<FontText>(R.id.filesCountTitle)
        filesCountTitle.text = tariff.maxFilesLabel

        val fileSizeTitle = requireView().findViewById<FontText>(R.id.fileSizeTitle)
        fileSizeTitle.text = tariff.maxFileSizeLabel

        val storageTimeTitle = requireView().findViewById<FontText>(R.id.storageTimeTitle)
        storageTimeTitle.text = tariff.storageTimeLabel

        if (tariff.privateModeEnabled) {
            requireView().findViewById<FontText>(R.id.privateModeTitle)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorNormal))

            requireView().findViewById<ImageView>(R.id.privateIconHelp).visibility = VISIBLE

            val privateModeLayout = requireView().findViewById<RelativeLayout>(R.id.privateModeLayout)
            // The whole row opens the dialog, but only in the enabled case; the disabled row gets
            // no listener.
            privateModeLayout.setOnClickListener {
                showHelpDialog()
            }
        } else {
            requireView().findViewById<FontText>(R.id.privateModeTitle)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.colorDeactivated))

            // ORing keeps the view's existing paint flags and only adds strike-through.
            requireView().findViewById<FontText>(R.id.privateModeTitle)
                    .paintFlags = requireView().findViewById<FontText>(R.id.privateModeTitle).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            requireView().findViewById<ImageView>(R.id.privateIconHelp).visibility = GONE
        }

        // An empty title hides the whole button. When the title is non-empty, the subtitle is
        // shown as given, even if it is empty.
        if (tariff.btnOneTitle.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.btnOne).visibility = VISIBLE
            requireView().findViewById<FontText>(R.id.btnOneTitle).text = tariff.btnOneTitle
            requireView().findViewById<FontText>(R.id.btnOneSubtitle).text = tariff.btnOneSubtitle
        } else {
            requireView().findViewById<LinearLayout>(R.id.btnOne).visibility = GONE
        }

        if (tariff.btnTwoTitle.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.btnTwo).visibility = VISIBLE
            requireView().findViewById<FontText>(R.id.btnTwoTitle).text = tariff.btnTwoTitle
            requireView().findViewById<FontText>(R.id.btnTwoSubtitle).text = tariff.btnTwoSubtitle
        } else {
            requireView().findViewById<LinearLayout>(R.id.btnTwo).visibility = GONE
        }

        // Listeners are attached to both buttons even when hidden, and GONE views receive no taps.
        requireView().findViewById<LinearLayout>(R.id.btnOne).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.btnTwo).setOnClickListener(this)
    }

    private fun showHelpDialog() {
        val title = "Private Mode"
        val message = "In Private Mode only you can access the data you share - perfect to transfer sensitive data. You have to be logged in on your other devices."
        val buttonLabel = "Ok"
        val builder = AlertDialog.Builder(requireContext())

        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonLabel) { _, _ -> }

        builder.show()
    }

    /**
     * v.id is R.id.btnOne or R.id.btnTwo, which lets the parent tell the buttons apart. If the
     * parent fragment does not implement the listener, for example when the host is an activity,
     * the click is ignored.
     */
    override fun onClick(v: View) {
        if (parentFragment is OnTariffButtonClickListener) {
            (parentFragment as OnTariffButtonClickListener).onTariffButtonClick(tariff, v.id)
        }
    }

    /**
     * Parcelable so it can travel in the arguments Bundle and be restored with the fragment. The
     * button fields are var, and an empty title hides that button.
     */
    @Parcelize
    data class Tariff(
            val type: Int,
            val name: String,
            val maxFilesLabel: String,
            val maxFileSizeLabel: String,
            val storageTimeLabel: String,
            val privateModeEnabled: Boolean,
            var btnOneTitle: String,
            var btnOneSubtitle: String,
            var btnTwoTitle: String,
            var btnTwoSubtitle: String
    ) : Parcelable

    /**
     * Implemented by the parent fragment. buttonId is the id of the tapped button layout.
     */
    interface OnTariffButtonClickListener {
        fun onTariffButtonClick(tariff: Tariff, buttonId: Int)

    }

    companion object {

        private const val ARGS_TARIFF = "tariff"

        /**
         * Putting the tariff in arguments, rather than a constructor, lets the system restore it
         * when it recreates the fragment.
         */
        fun newInstance(tariff: Tariff): UpgradeTariffFragment {
            val fragment = UpgradeTariffFragment()

            val args = Bundle()
            args.putParcelable(ARGS_TARIFF, tariff)
            fragment.arguments = args

            return fragment
        }
    }

}
