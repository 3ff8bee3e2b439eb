/*
 * Shows the main screen and starts OnboardingActivity when the app-tour button is tapped.
 */
package com.priralor.app202020.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.priralor.app202020.R
import com.priralor.app202020.activities.OnboardingActivity
import com.priralor.app202020.databinding.FragmentMainBinding

class MainFragment : Fragment(R.layout.fragment_main) {


    companion object {
        fun newInstance() = MainFragment()
    }

    lateinit var binding: FragmentMainBinding

    /**
     * Builds an explicit Intent from the fragment's current context, so it should run while the
     * fragment is attached.
     */
    fun startOnboarding() =
        startActivity(Intent(context, OnboardingActivity::class.java))

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // binding is assigned here, so anything that uses it must run after onViewCreated.
        binding = FragmentMainBinding.bind(view)
        binding.btAppTour.setOnClickListener { startOnboarding() }
    }
}
