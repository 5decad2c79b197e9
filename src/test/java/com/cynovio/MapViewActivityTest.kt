/*
 * Checks that the map page gets a GeoJSON feature only for a submission that is synced and has
 * coordinates. A tap on a point calls back into the activity through the AndroidBridge interface,
 * and the satellite toggle recolours both buttons and switches the page's basemap by script.
 */
package com.cynovio

import android.graphics.Color
import android.webkit.WebView
import android.widget.TextView
import com.cynovio.database.LocalSubmission
import com.cynovio.ui.MapViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MapViewActivityTest : AppTest() {
    @Test
    fun syncedPointsBecomeMarkersAndTheBasemapToggles() {
        dao {
            // There are three rows: synced with GPS, pending, and synced without GPS. Only the
            // first should be mapped.
            val row = LocalSubmission(submissionId = "synced", formId = "household_survey", enumeratorName = "Jane",
                responses = "{}", latitude = -1.2921, longitude = 36.8219, isSynced = true, isSubmitted = true, isDraft = false)
            submissionDao().insert(row)
            submissionDao().insert(row.copy(submissionId = "pending", isSynced = false))
            submissionDao().insert(row.copy(submissionId = "no-gps", latitude = null, longitude = null))
        }
        val map = Robolectric.buildActivity(MapViewActivity::class.java).setup().get()
        val web = shadowOf(map.findViewById<WebView>(R.id.mapWebView))
        waitFor("page") { web.lastLoadDataWithBaseURL != null }
        val page = web.lastLoadDataWithBaseURL.data

        // The GeoJSON is cut out of the page script between "var geojsonData = " and the next
        // semicolon followed by a newline, so this parse depends on how that script line is
        // written.
        val features = JSONObject(page.substringAfter("var geojsonData = ").substringBefore(";\n")).getJSONArray("features")
        assertEquals(1, features.length())
        assertEquals("synced", features.getJSONObject(0).getJSONObject("properties").getString("submission_id"))
        // GeoJSON puts longitude before latitude.
        assertEquals("[36.8219,-1.2921]", features.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates").toString())
        assertTrue("1 synced point • You" in texts(map))

        assertTrue(page.contains("AndroidBridge.onPointTapped(p.submission_id)"))
        (web.getJavascriptInterface("AndroidBridge") as MapViewActivity.MapBridge).onPointTapped("synced")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Point: synced" }

        map.findViewById<TextView>(R.id.btnSatellite).performClick()
        assertEquals(Color.WHITE, map.findViewById<TextView>(R.id.btnSatellite).currentTextColor)
        assertEquals(Color.parseColor("#AAAAAA"), map.findViewById<TextView>(R.id.btnOSM).currentTextColor)
        // Only the last script run is checked.
        assertEquals("setBasemap('satellite');", web.lastEvaluatedJavascript)
    }
}
