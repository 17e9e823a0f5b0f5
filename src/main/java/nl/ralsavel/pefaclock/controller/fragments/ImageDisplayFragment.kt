package nl.ralsavel.pefaclock.controller.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.ortiz.touchview.TouchImageView
import com.squareup.picasso.Picasso

import nl.ralsavel.pefaclock.R
import nl.ralsavel.pefaclock.controller.activities.MainActivity

class ImageDisplayFragment : Fragment() {

    companion object {
        const val TAG = "ImageDisplayFragment"
        const val IMAGE_URL = "IMAGE_URL"

        /**
         * Creates a new [ImageDisplayFragment] instance.
         * This method should be used to create new instances of this fragment.
         *
         * @param imageUrl The url of the image that is to be displayed.
         * @return A new instance of [ImageDisplayFragment].
         */
        fun newInstance(imageUrl: String): ImageDisplayFragment {
            val fragment = ImageDisplayFragment()
            val args = Bundle()
            args.putString(IMAGE_URL, imageUrl)
            // Arguments are kept by the framework and restored when the fragment is recreated, so
            // the URL survives rotation where a constructor parameter would not.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_image_display, container, false)
        val touchImageView = view.findViewById(R.id.image) as TouchImageView
        touchImageView.setOnClickListener {
            // Tapping the image closes the viewer. The host must be a MainActivity, or the cast
            // throws.
            val activity = activity as MainActivity?
            activity!!.removeFromBackStack(TAG)
        }
        val imageUrl = arguments?.getString(IMAGE_URL)
        // Without a URL the view stays empty rather than failing.
        if (imageUrl != null)
            Picasso.get().load(imageUrl).into(touchImageView)
        return view
    }
}
