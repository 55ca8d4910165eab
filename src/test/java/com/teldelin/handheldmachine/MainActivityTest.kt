/*
 * Drives MainActivity under Robolectric against Backend, with NFC, a camera app and permissions
 * shadowed, and checks both the screen and Backend's bills and uploads after each step. open
 * brings the activity up and waits for its first bill; scan hands it a mock NFC tag as a new
 * intent; tap, answerCamera and takePhoto walk the photo grid through the camera and the upload;
 * confirm answers the commit or exit dialog. Replies arrive asynchronously, so every step waits
 * for a visible result before the next assertion.
 */
package com.teldelin.handheldmachine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.utils.DoubleUtils
import com.tencent.mmkv.MMKV
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BackendTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Granted together by camera(true), and handed back to onRequestPermissionsResult in
     * takenPhotoIsUploadedAndShown.
     */
    private val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

    private fun nfc(on: Boolean) {
        // Declares the NFC feature on every call; only the adapter's enabled flag depends on on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on)
    }

    private fun open(): ActivityController<MainActivity> {
        nfc(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup runs create, start and resume, but the bill number shows only once the
        // asynchronous query returns, so tests start from a loaded bill.
        waitUntil { text(controller.get(), R.id.tv_num) == "FY20261201001" }
        return controller
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun scan(controller: ActivityController<MainActivity>, vararg id: Int, billNumber: String) {
        // Each Int becomes one id byte through toByte, which keeps its low eight bits: 0xBE turns
        // into the signed Byte -66.
        val tag = Tag.createMockTag(ByteArray(id.size) { id[it].toByte() }, intArrayOf(1), arrayOf(Bundle()), 0L)
        // newIntent hands the discovered-tag intent to the running activity; the wait ends once
        // the scanned card's bill number is on screen.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        waitUntil { text(controller.get(), R.id.tv_num) == billNumber }
    }

    /** The device's camera app, and the permissions the clerk has granted. */
    private fun camera(granted: Boolean) {
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // Makes a capture intent resolve to an activity, so tapping the grid starts a request that
        // answerCamera can answer.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Without the grant, the first tap asks for permissions instead, as
        // takenPhotoIsUploadedAndShown checks.
        if (granted) shadowOf(app).grantPermissions(*perms)
        // PictureSelector keeps its last tap time in a static that outlives a test in the sandbox
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    }

    /** A person takes a second or so between taps: PictureSelector drops taps within 600 ms. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * One Boolean per adapter item, true where compressPath is set; the trailing false item is the
     * one takePhoto taps to shoot, and with three photos the grid has no such item.
     */
    private fun photos(activity: MainActivity) =
        (activity.findViewById<RecyclerView>(R.id.recycler).adapter as GridImageAdapter).data.map { it.compressPath != null }

    private fun tap(activity: MainActivity, position: Int, id: Int) {
        // Idles first so each tap comes a second after the last and is not dropped.
        idle()
        activity.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
    }

    /** Answers the camera as a device would, writing a JPEG (or nothing) where it points. */
    private fun answerCamera(activity: MainActivity, jpeg: Boolean = true) {
        // Kept so the wait below can spot a newly posted value by reference.
        val before = activity.viewModel.pathResult.value
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Takes the capture request off the queue, so a later call only finds a newer one.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Writes to the Uri the app put in EXTRA_OUTPUT; with jpeg false the stream is opened and
        // closed empty, which Backend's upload refuses as no file received.
        activity.contentResolver.openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            // A blank 64 by 48 RGB image encoded as JPEG.
            if (jpeg) ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }
        // The empty result intent is enough, since the photo is only at EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        // Compares by reference, so any newly posted value ends the wait, even one equal to the
        // old; the failing-upload steps in takenPhotoIsUploadedAndShown rely on this too.
        waitUntil { activity.viewModel.pathResult.value !== before }
    }

    private fun takePhoto(activity: MainActivity) {
        // The last grid item is the one that starts the camera.
        tap(activity, photos(activity).size - 1, R.id.fiv)
        answerCamera(activity)
    }

    /** Taps a button and answers its dialog with 确定, returning the dialog's message. */
    private fun confirm(activity: MainActivity, button: Int): String {
        activity.findViewById<Button>(button).performClick()
        // The latest dialog is the one this click just opened; after 确定, a second of idling lets
        // the resulting request start before the message is read from its shadow.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return shadowOf(dialog).message.toString()
    }

    /** ToastUtils (blankj) shows its text in a toast view of its own. */
    private fun utilToast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text

    /**
     * The image paths verify stored on the bill, in order, as a List<String>.
     */
    private fun imgPaths(id: String) = backend.bill(id)!!.getJSONArray("imgPaths").let { a -> List(a.length()) { a.getString(it) } }

    // As on a device, an activity that finishes in onCreate gets no onResume.
    @Test
    fun withoutNfcItFinishes() {
        // Without NFC hardware the activity finishes during create, after the first toast.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
        assertEquals("请确认是否有NFC功能", ShadowToast.getTextOfLatestToast())
        ShadowNfcAdapter.setNfcHardwareExists(true)
        // Hardware present but the adapter off gives the second toast.
        nfc(false)
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).create().get().isFinishing)
        assertEquals("请打开NFC", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensTheFixedCardsBillWithDispatchWhileResumed() {
        val controller = open()
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_content).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_empty).visibility)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        // enabledActivity and disabledActivity record foreground dispatch: on while resumed, off
        // again after pause.
        assertEquals(activity, adapter.enabledActivity)
        controller.pause()
        assertEquals(activity, adapter.disabledActivity)
    }

    @Test
    fun scannedCardsBillFollowsItsStatus() {
        // Set before open, so the first bill loads with statuz 2.
        backend.bill("DB001")!!.put("statuz", 2)
        val controller = open()
        val activity = controller.get()
        val button = activity.findViewById<Button>(R.id.bt_commit)
        // Reads fill colour, clickability and text together; 0xFFD1D1D1 is above Int.MAX_VALUE, so
        // Kotlin types the literals as Long, and toInt keeps their low 32 bits to match the signed
        // Int colour.
        fun state() = listOf((button.background as GradientDrawable).color!!.defaultColor, button.isClickable, button.text)
        assertEquals(listOf(0xFFD1D1D1.toInt(), false, "没有一次过磅，无法转载核验"), state())
        // At statuz 2 the first-weighing time is blank.
        assertEquals("", text(activity, R.id.tv_time_first))
        scan(controller, 0x04, 0xBE, billNumber = "FY20261201003")
        assertEquals(listOf("JH2026120003", "宁波港务集团", "矿粉", "浙C24680", "2026-12-01 11:00:00", "2026-12-05 18:00:00", "2026-12-01 12:40:00"),
            listOf(R.id.tv_num_plan, R.id.tv_unit, R.id.tv_type, R.id.tv_num_car, R.id.tv_time_order, R.id.tv_time, R.id.tv_time_first).map { text(activity, it) })
        // This scanned bill allows loading: green, clickable, confirm text.
        assertEquals(listOf(0xFF21CD76.toInt(), true, "确定装车"), state())
        scan(controller, 0xE5, 0xF6, billNumber = "FY20261201004")
        assertEquals(listOf(0xFFD1D1D1.toInt(), false, "已经二次过磅，无法转载核验"), state())
    }

    @Test
    fun takenPhotoIsUploadedAndShown() {
        val activity = open().get()
        camera(granted = false)
        tap(activity, 0, R.id.fiv)
        // With permissions missing, the tap asks for them under request code 1.
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        // Drops any capture request queued so far, so answerCamera waits for the one started after
        // the grant.
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(app).grantPermissions(*perms)
        // IntArray(3) is three zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission is reported granted.
        activity.onRequestPermissionsResult(1, perms, IntArray(perms.size))
        answerCamera(activity)
        // One uploaded photo plus the item for taking the next.
        assertEquals(listOf(true, false), photos(activity))
        assertEquals(backend.uploads.keys.single(), activity.viewModel.pathResult.value!!.path)
        // Backend builds each path as /filePath/n_fileName, so the app's filePath part starts with
        // android.
        assertTrue(backend.uploads.keys.single().startsWith("/android/"))
        tap(activity, 1, R.id.fiv)
        answerCamera(activity, jpeg = false)
        // The empty file fails Backend's check, and its message is shown through ToastUtils.
        assertEquals("没有收到文件", utilToast())
        // With the server down the upload call fails, and the app shows its generic retry message.
        backend.stop()
        tap(activity, 2, R.id.fiv)
        answerCamera(activity)
        assertEquals("请重新操作", utilToast())
    }

    @Test
    fun deletedPhotoLeavesGridAndUploads() {
        val activity = open().get()
        camera(granted = true)
        tap(activity, 0, R.id.fiv)
        // This first shot writes no bytes, so its upload is refused and uploads holds only the
        // next two.
        answerCamera(activity, jpeg = false)
        repeat(2) { takePhoto(activity) }
        assertEquals(listOf(true, true, true), photos(activity))
        tap(activity, 0, R.id.iv_del)
        // Deleting one of three brings the trailing item for new photos back.
        assertEquals(listOf(true, true, false), photos(activity))
        tap(activity, 0, R.id.iv_del)
        assertEquals(listOf(true, false), photos(activity))
        confirm(activity, R.id.bt_commit)
        waitUntil { ShadowToast.getTextOfLatestToast() == "操作成功" }
        // Position 0 held first the refused shot, then the first upload, so only the second
        // upload, drop(1), is sent with the bill.
        assertEquals(backend.uploads.keys.drop(1), imgPaths("DB001"))
    }

    @Test
    fun confirmedLoadingMovesTheBillOn() {
        val controller = open()
        val activity = controller.get()
        camera(granted = true)
        takePhoto(activity)
        assertEquals("确定装车？", confirm(activity, R.id.bt_commit))
        waitUntil { ShadowToast.getTextOfLatestToast() == "操作成功" }
        // verify adds one to statuz and accepts only 3 or 4, so DB001 went from 3 to 4.
        assertEquals(4, backend.bill("DB001")!!.getInt("statuz"))
        assertEquals(backend.uploads.keys.toList(), imgPaths("DB001"))
        assertTrue(backend.bill("DB001")!!.has("deviceId"))
        // After success the screen empties and the grid is back to its single add item.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cl_content).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_empty).visibility)
        assertEquals(listOf(false), photos(activity))
        // refused: another handheld has loaded this truck meanwhile
        scan(controller, 0x04, 0xBE, billNumber = "FY20261201003")
        // Changed after the scan, so the screen still offers loading while verify now refuses,
        // since 5 is above 4.
        backend.bill("DB003")!!.put("statuz", 5)
        assertEquals("确定二次装车", confirm(activity, R.id.bt_commit))
        waitUntil { ShadowToast.getTextOfLatestToast() == "已经二次过磅，无法装车核验" }
        // A refused verify leaves the bill on screen.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_content).visibility)
        backend.bill("DB003")!!.put("statuz", 4)
        confirm(activity, R.id.bt_commit)
        waitUntil { ShadowToast.getTextOfLatestToast() == "操作成功" }
        // No photo was taken for DB003, so the stored list is empty.
        assertEquals(listOf<String>(), imgPaths("DB003"))
        backend.stop()
        // The bill is still on screen after the refusal, so the button can be confirmed once more,
        // this time failing with the server down.
        confirm(activity, R.id.bt_commit)
        waitUntil { ShadowToast.getTextOfLatestToast() == "请重新操作" }
    }

    @Test
    fun exitClearsMmkvAndOpensLogin() {
        val activity = open().get()
        // Stored after open, so the check below shows that exit cleared it.
        MMKV.defaultMMKV().encode("token", "1001")
        assertEquals("确定退出吗", confirm(activity, R.id.bt_exit))
        assertNull(MMKV.defaultMMKV().decodeString("token"))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
