/*
 * Inflates each view binding against the app theme and checks that every root exists, so any
 * layout that cannot be inflated under Robolectric fails this test.
 */
package com.cynovio

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.cynovio.databinding.*
import org.junit.Assert.assertNotNull
import org.junit.Test

class BindingsTest : AppTest() {
    @Test
    fun everyBindingInflatesItsLayout() {
        // The wrapper supplies the app theme, which layouts that use theme attributes need when
        // they are inflated from the bare application.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_CynoVio))
        listOf(
            ActivityFormBinding.inflate(inflater).root, ActivityMainBinding.inflate(inflater).root,
            ActivityMapViewBinding.inflate(inflater).root, ActivityMySubmissionsBinding.inflate(inflater).root,
            ActivitySavedFormsBinding.inflate(inflater).root, ActivitySettingsBinding.inflate(inflater).root,
            DialogFormPickerBinding.inflate(inflater).root, ItemDraftBinding.inflate(inflater).root,
            ItemFormPickerBinding.inflate(inflater).root, SpinnerDropdownItemBinding.inflate(inflater).root,
        ).forEach { assertNotNull(it) }
    }
}
