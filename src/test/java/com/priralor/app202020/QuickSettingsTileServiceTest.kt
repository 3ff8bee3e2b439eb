/*
 * Taps the tile twice. With nothing listed as running, the tap sends the quick-settings start
 * action, which is fed into a fresh MainService. Once reportMainServiceRunning lists the service,
 * the tap sends the stop action. The tile's label and state are checked after each tap.
 */
package com.priralor.app202020

import android.service.quicksettings.Tile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The quick-settings tile. */
@RunWith(RobolectricTestRunner::class)
class QuickSettingsTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tapStartsOrStopsTheServiceAndTheTileShowsIt() {
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onClick()
        val start = shadowOf(app).nextStartedService
        assertEquals(MainService.ACTION_QUICK_SETTINGS_START, start.action)
        val started = Robolectric.buildService(MainService::class.java, start).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(started).lastForegroundNotification)
        // These are read before reportMainServiceRunning, while the activity manager still lists
        // nothing as running.
        assertEquals(app.getString(R.string.quick_settings_tile_title_active), tile.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        reportMainServiceRunning(app)
        tile.onClick()
        assertEquals(MainService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).nextStartedService.action)
        assertEquals(app.getString(R.string.quick_settings_tile_title_inactive), tile.qsTile.label)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
