package com.jaltetia.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsLoadingThenIdleOnceTheModelIsLoaded() {
        val activity = started {
            for (id in listOf(R.id.ivResult, R.id.tvCount, R.id.layoutButtons)) assertNotNull(it.findViewById<View>(id))
            assertEquals(it.getString(R.string.status_loading), it.text(R.id.tvStatus))
        }
        assertEquals(activity.getString(R.string.status_idle), activity.text(R.id.tvStatus))
    }
}
