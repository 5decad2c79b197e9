/*
 * Shows the user's synced submissions as markers on a Leaflet map inside a WebView. onCreate sets
 * up the WebView and a JavaScript bridge, then loadUserSubmissions reads settings and recent
 * submissions from the database. It turns them into a GeoJSON FeatureCollection, stores that in
 * submissionsJson, updates the header and loads generated HTML with the JSON embedded. The back,
 * fit and basemap buttons call JavaScript functions defined in that page, so they depend on it
 * having loaded. Marker taps call back into MapBridge, and a server request is attempted only when
 * no local points were found.
 */
package com.cynovio.ui

import android.graphics.Color
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cynovio.R
import com.cynovio.database.CynoVioDatabase
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MapViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var db: CynoVioDatabase
    /**
     * Holds "osm" or "satellite" so that tapping the option already active does nothing.
     */
    private var currentBasemap = "osm"
    /**
     * GeoJSON text that is embedded in the page; it stays an empty JSON array until
     * loadUserSubmissions replaces it.
     */
    private var submissionsJson = "[]"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view)
        db = CynoVioDatabase.getInstance(this)

        webView = findViewById(R.id.mapWebView)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webView.webChromeClient = WebChromeClient()
        // Exposes MapBridge to page scripts as the global AndroidBridge, which each marker's click
        // handler calls.
        webView.addJavascriptInterface(MapBridge(), "AndroidBridge")

        findViewById<ImageButton>(R.id.btnMapBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnFitAll).setOnClickListener {
            // In the page, fitAllPoints collects every marker, fits the map to their bounds padded
            // by 20%, and does nothing when there are no markers.
            webView.evaluateJavascript("fitAllPoints();", null)
        }

        setupBasemapToggle()
        loadUserSubmissions()
    }

    private fun setupBasemapToggle() {
        val btnOsm = findViewById<TextView>(R.id.btnOSM)
        val btnSat = findViewById<TextView>(R.id.btnSatellite)
        btnOsm.setOnClickListener {
            // The early return keeps a repeated tap from re-running the toggle styling and the
            // layer swap.
            if (currentBasemap == "osm") return@setOnClickListener
            currentBasemap = "osm"
            updateToggleUI(btnOsm, btnSat)
            // setBasemap in the page swaps the tile layers, with satellite also adding a label
            // overlay, then removes and re-adds markersLayer so the markers draw above the tiles.
            webView.evaluateJavascript("setBasemap('osm');", null)
        }
        btnSat.setOnClickListener {
            if (currentBasemap == "satellite") return@setOnClickListener
            currentBasemap = "satellite"
            updateToggleUI(btnSat, btnOsm)
            webView.evaluateJavascript("setBasemap('satellite');", null)
        }
    }

    private fun updateToggleUI(active: TextView, inactive: TextView) {
        active.setBackgroundResource(R.drawable.toggle_selected)
        active.setTextColor(Color.WHITE)
        // Resource id 0 clears the background of the option that is no longer selected.
        inactive.setBackgroundResource(0)
        inactive.setTextColor(Color.parseColor("#AAAAAA"))
    }

    private fun loadUserSubmissions() {
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed. Missing
        // settings become empty strings, and the later isNotEmpty checks treat them as not
        // configured.
        lifecycleScope.launch {
            val enumeratorName = db.settingsDao().get("enumerator_name") ?: ""
            val serverUrl = db.settingsDao().get("server_url") ?: ""
            val token = db.settingsDao().get("auth_token") ?: ""

            // Load synced local submissions that have GPS coordinates
            val localSubs = db.submissionDao().getRecent(500)
                .filter { it.isSynced && it.latitude != null && it.longitude != null }

            // One GeoJSON Feature is appended per submission that passed the filter above.
            val features = JSONArray()
            localSubs.forEach { sub ->
                val props = JSONObject().apply {
                    put("submission_id", sub.submissionId)
                    put("enumerator_name", sub.enumeratorName)
                    put("form_id", sub.formId)
                    put("timestamp", sub.submittedAt)
                    // A null accuracy is written as 0.0, which the page's truthiness test treats
                    // as false, so no accuracy row is shown.
                    put("gps_accuracy", sub.gpsAccuracy ?: 0.0f)
                    // The key is written only when a photo path exists. An absent key is undefined
                    // in the page, which hides the photo badge.
                    if (sub.photoPath != null) put("has_photo", true)
                }
                val geom = JSONObject().apply {
                    put("type", "Point")
                    put("coordinates", JSONArray().apply {
                        // GeoJSON puts longitude before latitude, and the page reads coords[1] as
                        // latitude and coords[0] as longitude.
                        put(sub.longitude)
                        put(sub.latitude)
                    })
                }
                features.put(JSONObject().apply {
                    put("type", "Feature")
                    put("geometry", geom)
                    put("properties", props)
                })
            }

            val geojson = JSONObject().apply {
                put("type", "FeatureCollection")
                put("features", features)
            }
            // This string is inserted verbatim as a JavaScript object literal by buildMapHtml.
            submissionsJson = geojson.toString()

            // Update header
            val count = features.length()
            findViewById<TextView>(R.id.tvMapTitle).text =
                "${enumeratorName.ifEmpty { "My" }} Submissions Map"
            // With a count of 1 and no name, this reads "1 synced point • You". With a count of 3
            // it reads "3 synced points".
            findViewById<TextView>(R.id.tvMapStats).text =
                "$count synced point${if (count != 1) "s" else ""} • ${enumeratorName.ifEmpty { "You" }}"

            // This must run after submissionsJson is assigned, because the HTML captures the data
            // when it is built.
            loadMapHtml()

            // Try the server when it is configured and no local points were found
            if (serverUrl.isNotEmpty() && token.isNotEmpty() && count == 0) {
                fetchFromServer(serverUrl, token, enumeratorName)
            }
        }
    }

    /**
     * Sends getForms with a bearer token. An unsuccessful response returns silently, and any
     * exception is swallowed. On success it only shows a toast and adds no points, so the map
     * keeps whatever local data it had.
     */
    private fun fetchFromServer(serverUrl: String, token: String, enumeratorName: String) {
        lifecycleScope.launch {
            try {
                val api = com.cynovio.api.ApiClient.getApi(serverUrl)
                val formsResp = api.getForms("Bearer $token")
                if (!formsResp.isSuccessful) return@launch
                Toast.makeText(
                    this@MapViewActivity,
                    "Showing locally cached points. Sync to update.",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) { /* keep showing cached points */ }
        }
    }

    private fun loadMapHtml() {
        val html = buildMapHtml(submissionsJson, currentBasemap)
        // The https base URL gives the inline page a web origin for its scripts, stylesheet and
        // tile requests. A null history URL is passed.
        webView.loadDataWithBaseURL(
            "https://appassets.androidplatform.net",
            html, "text/html", "UTF-8", null
        )
    }

    /**
     * The Kotlin template substitutes only geojsonData, and trimIndent strips the common
     * indentation. On load, the page starts with OSM tiles at a fixed centre and zoom 6, then
     * calls renderPoints. renderPoints clears markersLayer, returns on an empty feature list, then
     * adds one marker per feature and fits the view. Popups title-case the form id, escape the
     * form title and enumerator name, show coordinates to five decimals, and show accuracy to one
     * decimal when it is non-zero.
     */
    private fun buildMapHtml(geojsonData: String, basemap: String): String = """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1.0,maximum-scale=1.0"/>
<link rel="stylesheet" href="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.css"/>
<style>
  * { margin:0; padding:0; box-sizing:border-box; }
  html, body, #map { width:100%; height:100vh; }
  .custom-popup { font-family: -apple-system, sans-serif; }
  .popup-title { font-weight:700; font-size:14px; color:#1C1C1E; margin-bottom:4px; }
  .popup-row { font-size:12px; color:#8E8E93; margin:2px 0; }
  .popup-badge { display:inline-block; background:#E8F5E9; color:#1B5E20; 
                 border-radius:4px; padding:2px 6px; font-size:11px; font-weight:700; margin-top:4px; }
</style>
</head>
<body>
<div id="map"></div>
<script src="https://cdnjs.cloudflare.com/ajax/libs/leaflet/1.9.4/leaflet.min.js"></script>
<script>
var map = L.map('map', { zoomControl: true, attributionControl: false });

var osmLayer = L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png', {
  maxZoom: 19,
  attribution: '© <a href="https://www.openstreetmap.org/copyright">OpenStreetMap</a>',
  crossOrigin: true
});

var satLayer = L.tileLayer(
  'https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}', {
  maxZoom: 21
});

var hybridLabels = L.tileLayer(
  'https://mt1.google.com/vt/lyrs=h&x={x}&y={y}&z={z}', {
  maxZoom: 21, opacity: 0.8
});

// Default OSM
osmLayer.addTo(map);
map.setView([-1.2921, 36.8219], 6);

var markersLayer = L.layerGroup().addTo(map);

var geojsonData = $geojsonData;

function escapeHtml(s) {
  return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
    .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
}

function renderPoints() {
  markersLayer.clearLayers();
  if (!geojsonData.features || geojsonData.features.length === 0) {
    return;
  }

  var icon = L.divIcon({
    className: '',
    html: '<div style="width:14px;height:14px;background:#007AFF;border:3px solid #FFFFFF;border-radius:50%;box-shadow:0 2px 6px rgba(0,0,0,0.4)"></div>',
    iconSize: [14, 14],
    iconAnchor: [7, 7]
  });

  geojsonData.features.forEach(function(f) {
    var p = f.properties;
    var coords = f.geometry.coordinates;
    var lat = coords[1], lng = coords[0];

    var formTitle = p.form_id.replace(/_/g, ' ')
      .replace(/\b\w/g, function(c){ return c.toUpperCase(); });

    var date = p.timestamp ? new Date(p.timestamp).toLocaleDateString('en-KE', {
      month: 'short', day: 'numeric', year: 'numeric'
    }) : 'Unknown date';

    var popupHtml = '<div class="custom-popup">' +
      '<div class="popup-title">' + escapeHtml(formTitle) + '</div>' +
      '<div class="popup-row">📋 ' + escapeHtml(p.enumerator_name) + '</div>' +
      '<div class="popup-row">📅 ' + date + '</div>' +
      '<div class="popup-row">📍 ' + lat.toFixed(5) + ', ' + lng.toFixed(5) + '</div>' +
      (p.gps_accuracy ? '<div class="popup-row">🎯 Accuracy: ±' + parseFloat(p.gps_accuracy).toFixed(1) + 'm</div>' : '') +
      (p.has_photo ? '<div class="popup-badge">📷 Has Photo</div>' : '') +
      '</div>';

    L.marker([lat, lng], { icon: icon })
      .bindPopup(popupHtml, { maxWidth: 240 })
      .on('click', function() { AndroidBridge.onPointTapped(p.submission_id); })
      .addTo(markersLayer);
  });

  fitAllPoints();
}

function fitAllPoints() {
  var layers = [];
  markersLayer.eachLayer(function(l) { layers.push(l); });
  if (layers.length > 0) {
    var group = L.featureGroup(layers);
    map.fitBounds(group.getBounds().pad(0.2));
  }
}

function setBasemap(type) {
  // Remove only tile layers, never the markers layer
  map.eachLayer(function(l) {
    if (l !== markersLayer && !(l instanceof L.LayerGroup)) {
      map.removeLayer(l);
    }
  });
  if (type === 'osm') {
    osmLayer.addTo(map);
  } else {
    satLayer.addTo(map);
    hybridLabels.addTo(map);
  }
  // Always bring markers back on top
  markersLayer.removeFrom(map);
  markersLayer.addTo(map);
}

renderPoints();
</script>
</body>
</html>
        """.trimIndent()

    inner class MapBridge {
        @JavascriptInterface
        fun onPointTapped(submissionId: String) {
            runOnUiThread {
                Toast.makeText(this@MapViewActivity, "Point: $submissionId", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
