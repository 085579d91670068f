/*
 * Shows one named place on a Google map. onCreate sets up the toolbar and reads the place name and
 * the latitude and longitude strings from the launching intent. It then asks the map fragment for
 * its map asynchronously. When the map is ready, onMapReady uses the name, lat and lng fields to
 * place a scaled custom marker and animate the camera to it. Those three fields are the only state
 * the two callbacks share, so they are filled before getMapAsync is called.
 */
package ru.solnovik.easystarttext.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.solnovik.easystarttext.R;

public class ActivityMap extends AppCompatActivity implements OnMapReadyCallback {
    private static final String LOG_TAG = "EasyStartText+";
    String name;
    /**
     * Stays 0.0 when the extra is missing or is not a number, because the parse error is caught
     * and dropped; the marker then lands at 0,0. If lat parses and lng fails, lat keeps its parsed
     * value.
     */
    double lat;
    double lng;

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initialization();

        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        try {
            lat = Double.parseDouble(intent.getStringExtra("lat"));
            lng = Double.parseDouble(intent.getStringExtra("lng"));
        } catch (Exception ex) {
        }
        // The fragment comes from the activity_map layout by id and is cast to the support map
        // fragment type; this activity is passed as the OnMapReadyCallback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLng latLng = new LatLng(lat ,lng);

        Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.marker)).getBitmap();
        // Scales the marker drawable to a fixed 80 by 100 pixels at any screen density; false
        // turns off bilinear filtering during the scale.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, 80, 100, false);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(resizedBitmap);

        map.addMarker(new MarkerOptions().position(latLng).title(name).icon(icon));

        // The camera targets the same point as the marker, at zoom 15 with a 20 degree tilt, and
        // animateCamera moves there smoothly instead of jumping.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lng))
                .zoom(15)
                .tilt(20)
                .build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void initialization() {
        initToolbar();
    }

    /**
     * Installs the layout's toolbar as the action bar, sets the title text, colour and logo, and
     * makes the back label call onBackPressed, which returns to the screen that opened the map.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textTitle = (TextView) toolbar.findViewById(R.id.text_title);
        textTitle.setText("Карта");
        textTitle.setTextColor(getResources().getColor(R.color.blue));

        ImageView logo = (ImageView) toolbar.findViewById(R.id.logo_image);
        logo.setImageResource(R.drawable.icon_service);

        TextView backPress = (TextView) toolbar.findViewById(R.id.back_press);
        backPress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
