/*
 * Builds an intro slide with a checkbox. newInstance packs the colour, image id, texts and the
 * checkbox's starting state into the arguments Bundle, the lazy fields read them once, and
 * onViewCreated binds them into the layout. The host reads the user's choice back through
 * isCheckBoxChecked. As a SlideBackgroundColorHolder, the slide supplies its colour from
 * getDefaultBackgroundColor and repaints the root view with setBackgroundColor, which needs
 * onViewCreated to have run first.
 */
package com.priralor.app202020.fragments

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.github.appintro.SlideBackgroundColorHolder
import com.priralor.app202020.R
import com.priralor.app202020.databinding.FragmentAppIntroCrashlyticsBinding

/**
 * Everything, the background colour included, is passed through the arguments Bundle, so the
 * fragment manager can recreate the slide.
 */
class FragmentAppIntroCrashlytics :
    Fragment(R.layout.fragment_app_intro_crashlytics), SlideBackgroundColorHolder {

    companion object {
        fun newInstance(
            backgroundColor: Int = 0x26A69A,
            imageDrawable: Int = -1,
            description: String = "",
            title: String = "",
            checkBoxText: String = "",
            checkBoxIsChecked: Boolean = false
        ) = FragmentAppIntroCrashlytics().apply {
            arguments = Bundle().apply {
                putInt("arg_background_color", backgroundColor)
                putInt("arg_image_drawable", imageDrawable)
                putString("arg_description", description)
                putString("arg_title", title)
                putString("arg_check_box_text", checkBoxText)
                putBoolean("arg_check_box_def_value", checkBoxIsChecked)
            }
        }
    }

    lateinit var binding: FragmentAppIntroCrashlyticsBinding
    /**
     * Each value is read once, on first access. Without arguments they fall back to newInstance's
     * default colour, -1, an empty string or false.
     */
    private val backgroundColor: Int by lazy { arguments?.getInt("arg_background_color")     ?: 0x26A69A }
    private val imageDrawable: Int   by lazy { arguments?.getInt("arg_image_drawable")       ?: -1       }
    private val title: String        by lazy { arguments?.getString("arg_title")             ?: ""      }
    private val description: String  by lazy { arguments?.getString("arg_description")       ?: ""      }
    private val checkBoxText: String by lazy { arguments?.getString("arg_check_box_text")    ?: ""      }
    /**
     * getBoolean gives false for a missing key, the same as the fallback used when arguments is
     * null.
     */
    private val checkBoxDefault: Boolean by lazy { arguments?.getBoolean("arg_check_box_def_value") ?: false }

    override fun getDefaultBackgroundColor(): Int = backgroundColor

    /**
     * Returns false before the view is bound and the live checkbox state afterwards, which starts
     * at checkBoxDefault. A caller reading too early therefore cannot tell unchecked from not
     * shown yet.
     */
    val isCheckBoxChecked: Boolean get() { return if (this::binding.isInitialized) binding.checkBox.isChecked else false }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentAppIntroCrashlyticsBinding.bind(view)

        binding.checkBox.isChecked = checkBoxDefault
        binding.checkBox.text = checkBoxText
        binding.description.text = description
        binding.title.text = title
        // The image is set only when a context is attached and the id is not -1, the no-image
        // marker.
        context?.let { nnContext ->
            if (imageDrawable != -1)
                binding.image.setImageDrawable(ContextCompat.getDrawable(nnContext, imageDrawable))
        }

    }

    /**
     * Paints binding.main, so the view must already have been bound by onViewCreated.
     */
    override fun setBackgroundColor(backgroundColor: Int) {
        binding.main.setBackgroundColor(backgroundColor)
    }

}
