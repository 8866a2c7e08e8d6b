package com.meldafen.androidapp;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Gives the app Android's own managed dialogs under Robolectric, whose ShadowActivity calls
 * onPrepareDialog only when a dialog is first made and keeps no dialog over a rotation. Android
 * prepares a dialog each time it is shown and restores the shown ones after a rotation; the app's
 * listings and its rotation handling rest on both. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(AndroidActivity.class, mActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(AndroidActivity.class, mActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(AndroidActivity.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface AndroidActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
