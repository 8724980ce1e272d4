/*
 * Shows a Street View panorama for a point passed in the launching intent: the eco extra becomes
 * the title and the lat and lon doubles set the panorama position.
 */
package com.solberio.movil;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class VistaCalle extends FragmentActivity {
	public StreetViewPanorama panorama;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle datos = this.getIntent().getExtras();
		setContentView(R.layout.vista_calle);
		setTitle(datos.getString("eco"));
		// The fragment is found in the vista_calle layout, so setContentView has to run before
		// this lookup.
		panorama = ((SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.vista))
				.getStreetViewPanorama();
		panorama.setPosition(new LatLng(datos.getDouble("lat"), datos.getDouble("lon")));
	}
}
