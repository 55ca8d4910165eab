/*
 * Checks LoginActivity under Robolectric against Backend: login fills the name and password fields
 * and clicks the login button, then each test reads the latest toast, Backend's request count, the
 * next started activity or the token stored in MMKV.
 */
package com.teldelin.handheldmachine

import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.viewModelScope
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : BackendTest() {
    /**
     * Lazy, so the activity is built on first use inside a test, after startBackend has pointed
     * requests at Backend.
     */
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }

    private fun login(name: String, pwd: String) {
        activity.findViewById<EditText>(R.id.et_name).setText(name)
        activity.findViewById<EditText>(R.id.et_pwd).setText(pwd)
        activity.findViewById<Button>(R.id.bt_login).performClick()
    }

    @Test
    fun emptyFieldsAreToastedAndNothingIsSent() {
        login("", "123456")
        assertEquals("请输入用户名！", ShadowToast.getTextOfLatestToast())
        login("clerk", "")
        assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast())
        // Both empty-field cases stop before any request, so Backend counted none.
        assertEquals(0, backend.requestCount)
    }

    @Test
    fun rightPasswordStoresTokenAndOpensMain() {
        login("clerk", "123456")
        // The login reply arrives on another thread, so the test waits until MainActivity has been
        // started.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Backend's login reply carries the user's adminId, and that is what must end up stored as
        // the token.
        assertEquals("1001", MMKV.defaultMMKV().decodeString("token"))
    }

    @Test
    fun wrongPasswordOpensNothing() {
        login("clerk", "654321")
        // the reply is in once the view model's request has run to its end
        waitUntil { backend.requestCount == 1 && activity.viewModel.viewModelScope.coroutineContext.job.children.none() }
        // Backend answered with code 1, so no activity is started and no token is stored.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(MMKV.defaultMMKV().decodeString("token"))
    }
}
