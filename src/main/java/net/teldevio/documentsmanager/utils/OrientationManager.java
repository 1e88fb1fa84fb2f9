package net.teldevio.documentsmanager.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/**
 * Follows the device's rotation from the sensors and tells its listener when
 * the screen turns between portrait and landscape, as
 * Configuration.ORIENTATION_PORTRAIT or Configuration.ORIENTATION_LANDSCAPE.
 */
public class OrientationManager extends OrientationEventListener {

	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private OrientationChangeListener listener;

	public OrientationManager(Context context) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void setOrientationChangedListener(OrientationChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN) {
			return;
		}

		int newOrientation;
		if ((degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315)) {
			newOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			newOrientation = Configuration.ORIENTATION_PORTRAIT;
		}

		if (newOrientation != orientation) {
			orientation = newOrientation;
			if (listener != null) {
				listener.onOrientationChanged(orientation);
			}
		}
	}

	public static interface OrientationChangeListener {
		void onOrientationChanged(int orientation);
	}
}
