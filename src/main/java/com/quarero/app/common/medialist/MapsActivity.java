/*
 * Screen that hosts a map fragment and asks it for the map asynchronously. Once the map is ready,
 * it keeps the map, adds one titled marker at fixed coordinates (-34, 151) and moves the camera
 * there.
 */
package com.quarero.app.common.medialist;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quarero.dr.novatek.wh.R;

public class MapsActivity extends FragmentActivity implements
		OnMapReadyCallback {
    public GoogleMap googleMap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment supportMapFragment = (SupportMapFragment) this.getSupportFragmentManager()
                  .findFragmentById(R.id.map);
        // This activity is the callback, so googleMap stays null until onMapReady runs.
        supportMapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        LatLng sydney = new LatLng(-34.0, 151.0);
        this.googleMap.addMarker(new MarkerOptions().position(sydney).title("Marker in Sydney"));
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }
}
