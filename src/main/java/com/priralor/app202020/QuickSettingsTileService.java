/*
 * Backs a Quick Settings tile that toggles MainService. A tap asks the system whether the service
 * is running, sends a stop or start action through Util.startBrakeService, then repaints the tile.
 * Each time the tile starts listening or is added, it is repainted from the service's actual
 * running state.
 */
package com.priralor.app202020;

import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.N)
public class QuickSettingsTileService extends TileService {

    /**
     * Label and state always change together; updateTile is what pushes them to the system UI, so
     * the tile stays unchanged on screen without it.
     */
    public final void updateTileState(boolean isActive) {
        Tile tile = this.getQsTile();

        if (isActive) {
            tile.setLabel(getString(R.string.quick_settings_tile_title_active));
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setLabel(getString(R.string.quick_settings_tile_title_inactive));
            tile.setState(Tile.STATE_INACTIVE);
        }

        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();

        if (Util.isServiceRunning(getApplicationContext(), MainService.class)) {
            // The Service is active, turn it off
            Util.startBrakeService(getApplicationContext(), "ACTION_STOP_FOREGROUND_SERVICE");
            // The tile follows the request just sent rather than a fresh check, so it can briefly
            // disagree with the service until the next onStartListening.
            updateTileState(false);
        } else {
            // Run Service
            Util.startBrakeService(getApplicationContext(), "ACTION_QUICK_SETTINGS_START");
            updateTileState(true);
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // Re-reading the real service state here corrects the tile if the service was started or
        // stopped elsewhere while the panel was closed.
        updateTileState(Util.isServiceRunning(getApplicationContext(), MainService.class));
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        updateTileState(Util.isServiceRunning(getApplicationContext(), MainService.class));
    }
    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }
}
