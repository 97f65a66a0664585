package se.alvolix.notificationlog

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun lockCoversTheContentUntilThePromptIsAnswered() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        activity.openPage(R.id.nav_settings)
        activity.findViewById<SwitchMaterial>(R.id.app_lock).performClick()
        val overlay = activity.findViewById<View>(R.id.lock_overlay)

        fun backgroundAndBack() {
            controller.pause().stop().restart().start().resume()
            shadowOf(Looper.getMainLooper()).idle()
        }

        backgroundAndBack()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, overlay.visibility)

        // A rotation keeps the unlock; a trip to the background after it asks again.
        val prompt = ShadowBiometricPrompt.getCurrentPrompt()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.lock_overlay).visibility)
        assertSame(prompt, ShadowBiometricPrompt.getCurrentPrompt())
        backgroundAndBack()
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.lock_overlay).visibility)
        assertNotSame(prompt, ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(controller.get().isFinishing)
    }
}
