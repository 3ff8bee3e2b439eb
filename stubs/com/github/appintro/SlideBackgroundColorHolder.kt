// Stand-in for the AppIntro onboarding library, which no registry here serves: only what the app calls.
package com.github.appintro

/**
 * A slide that paints its own background: [AppIntro] gives it its default colour when it is shown
 * with colour transitions on.
 */
interface SlideBackgroundColorHolder {
    fun getDefaultBackgroundColor(): Int
    fun setBackgroundColor(backgroundColor: Int)
}
