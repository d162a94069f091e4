/*
 * Shows a loading screen whose heading reads "please wait" and whose status text reads "connecting
 * to server". When its view is created it also asks the hosting activity to show its loader, but
 * only if that host is an AccessActivity.
 */
package org.drasalix.myopia.kotlin.presentation.loader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.drasalix.myopia.R
import org.drasalix.myopia.kotlin.core.extensions.lifecycleActivity
import org.drasalix.myopia.kotlin.presentation.access.AccessActivity

class LoaderFragment : Fragment() {

    companion object {
        const val ARG_TAG = "loaderFragment"

        fun newInstance(): Fragment {
            return LoaderFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }

    //  UI  ////////////////////////////////////////////////////////////////////

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loader, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only an AccessActivity host is asked to show its loader. Any other host, or a null
        // result, is left alone.
        lifecycleActivity?.let {
            if (it is AccessActivity)
                it.showLoader()
        }

        // The safe call skips setting the text when the layout has no view with this id.
        requireView().findViewById<TextView>(R.id.tv_heading)?.let {
            it.text = getString(R.string.please_wait)
        }

        requireView().findViewById<TextView>(R.id.tv_status_text)?.let {
            it.text = getString(R.string.connecting_to_server)
        }
    }


    fun isConnected() {

    }

    fun isDisconnected() {

    }
}
