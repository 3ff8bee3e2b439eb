// Stand-in for the AppIntro onboarding library, which no registry here serves: only what the app calls.
package com.github.appintro

import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Shows the added slides one at a time, with Skip and Next, and Done on the last slide. Every
 * slide stays added (the others hidden), so each keeps its state while another is shown.
 */
open class AppIntro : AppCompatActivity() {

    private val slides = mutableListOf<Fragment>()
    private var current = -1
    private var colorTransitionsEnabled = false
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button

    /** While true the system Back does nothing. */
    var isSystemBackButtonLocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = android.R.id.tabcontent }
        val skipButton = Button(this).apply {
            text = "Skip"
            setOnClickListener { onSkipPressed(slides.getOrNull(current)) }
        }
        nextButton = Button(this).apply {
            text = "Next"
            setOnClickListener { showSlide(current + 1) }
        }
        doneButton = Button(this).apply {
            text = "Done"
            setOnClickListener { onDonePressed(slides.getOrNull(current)) }
        }
        val bar = LinearLayout(this).apply {
            addView(skipButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(nextButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(doneButton, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(container, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })
    }

    override fun onStart() {
        super.onStart()
        if (current < 0 && slides.isNotEmpty()) showSlide(0)
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        supportFragmentManager.beginTransaction()
            .add(android.R.id.tabcontent, fragment)
            .hide(fragment)
            .commit()
    }

    private fun showSlide(index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        slides.getOrNull(current)?.let { transaction.hide(it) }
        current = index
        val slide = slides[index]
        transaction.show(slide).commitNow()
        // This only sets each slide's default colour when the slide is shown. The AppIntro library
        // instead blends the colours of neighbouring slides while the user swipes.
        if (colorTransitionsEnabled && slide is SlideBackgroundColorHolder)
            slide.setBackgroundColor(slide.getDefaultBackgroundColor())
        val last = index == slides.lastIndex
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
    }

    fun setColorTransitionsEnabled(enabled: Boolean) {
        colorTransitionsEnabled = enabled
    }

    fun showStatusBar(show: Boolean) {
        if (show) window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When Back is unlocked, this always leaves the activity. The AppIntro library instead
        // goes back one slide and leaves only from the first slide.
        if (!isSystemBackButtonLocked) super.onBackPressed()
    }

    open fun onDonePressed(currentFragment: Fragment?) {}

    open fun onSkipPressed(currentFragment: Fragment?) {}
}
