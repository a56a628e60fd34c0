package com.cybemex.discoverdailymi

import android.view.LayoutInflater
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun inflates() {
        val app = RuntimeEnvironment.getApplication()
        val v = LayoutInflater.from(app).inflate(R.layout.activity_splash, null)
        assertEquals("Sign In", v.findViewById<Button>(R.id.buttonSignIn).text.toString())
        assertEquals(app, JarvisApplication.instance)
    }
}
