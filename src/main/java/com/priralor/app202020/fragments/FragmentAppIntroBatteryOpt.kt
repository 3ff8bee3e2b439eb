/*
 * Builds an intro slide about battery optimisation. newInstance stores the colour, image id and
 * texts in the arguments Bundle, the lazy fields read them back, and onViewCreated binds them into
 * the layout. As a SlideBackgroundColorHolder, the slide reports its colour through
 * getDefaultBackgroundColor and repaints its root view through setBackgroundColor, which only
 * works once onViewCreated has assigned binding.
 */
package com.priralor.app202020.fragments

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.appintro.SlideBackgroundColorHolder
import com.priralor.app202020.R
import com.priralor.app202020.Util
import com.priralor.app202020.databinding.FragmentAppIntroBatteryOptBinding

/**
 * The background colour, image, texts and checkbox values go into the arguments Bundle, so the
 * fragment manager can recreate the slide.
 */
class FragmentAppIntroBatteryOpt :
    Fragment(R.layout.fragment_app_intro_battery_opt), SlideBackgroundColorHolder {

    companion object {
        fun newInstance(
            backgroundColor: Int = 0x26A69A,
            imageDrawable: Int = -1,
            description: String = "",
            title: String = "",
            checkBoxText: String = "",
            buttonText: String = "",
            checkBoxIsChecked: Boolean = false
        ) = FragmentAppIntroBatteryOpt().apply {
            // These keys must match the ones the lazy fields read; a mismatched key silently
            // yields 0 for ints or the empty-string fallback for texts.
            arguments = Bundle().apply {
                putInt("arg_background_color", backgroundColor)
                putInt("arg_image_drawable", imageDrawable)
                putString("arg_description", description)
                putString("arg_title", title)
                putString("arg_check_box_text", checkBoxText)
                putBoolean("arg_check_box_def_value", checkBoxIsChecked)
                putString("arg_button_text", buttonText)
            }
        }
    }

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentAppIntroBatteryOptBinding
    /**
     * Each value is read from the arguments once, on first use. A missing arguments Bundle gives
     * newInstance's default colour, -1 or an empty string.
     */
    private val backgroundColor: Int by lazy { arguments?.getInt("arg_background_color")     ?: 0x26A69A }
    /**
     * Bundle.getInt returns 0 for a missing key, so -1 appears only when arguments is null or the
     * caller passed it; -1 is the no-image marker.
     */
    private val imageDrawable: Int   by lazy { arguments?.getInt("arg_image_drawable")       ?: -1  }
    private val title: String        by lazy { arguments?.getString("arg_title")             ?: ""  }
    private val description: String  by lazy { arguments?.getString("arg_description")       ?: ""  }
    private val buttonText: String   by lazy { arguments?.getString("arg_button_text")       ?: ""  }

    override fun getDefaultBackgroundColor(): Int = backgroundColor

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentAppIntroBatteryOptBinding.bind(view)

        binding.description.text = description
        binding.title.text = title
        binding.button.text = buttonText
        // The image is skipped when no context is attached, and an id of -1 leaves the layout's
        // image unchanged.
        context?.let { nnContext ->
            if (imageDrawable != -1)
                binding.image.setImageDrawable(ContextCompat.getDrawable(nnContext, imageDrawable))
        }
        // Below API 23 the button is hidden and gets no listener; from API 23 a tap passes the
        // current context, possibly null, to Util.openBatteryOptimizationPreferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) binding.button.visibility = View.GONE
        else
            binding.button.setOnClickListener {
                Util.openBatteryOptimizationPreferences(context)
            }

    }

    override fun setBackgroundColor(backgroundColor: Int) {
        binding.main.setBackgroundColor(backgroundColor)
    }
}
