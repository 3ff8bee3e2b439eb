// Stand-in for the AppIntro onboarding library, which no registry here serves: only what the app calls.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/** A plain slide: an image, a title and a description on a coloured background. */
class AppIntroFragment : Fragment() {

    companion object {
        fun newInstance(title: CharSequence, description: CharSequence, imageDrawable: Int, backgroundColor: Int) =
            AppIntroFragment().apply {
                arguments = Bundle().apply {
                    putCharSequence("title", title)
                    putCharSequence("description", description)
                    putInt("image", imageDrawable)
                    putInt("color", backgroundColor)
                }
            }
    }

    /**
     * Unlike the library, which inflates its own slide layout and accepts title and description
     * colours, this stub builds the views in code with fixed 48-pixel padding and always-white
     * text.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            setBackgroundColor(args.getInt("color"))
            addView(ImageView(context).apply { setImageResource(args.getInt("image")) })
            addView(TextView(context).apply {
                text = args.getCharSequence("title")
                textSize = 24f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            })
            addView(TextView(context).apply {
                text = args.getCharSequence("description")
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            })
        }
    }
}
