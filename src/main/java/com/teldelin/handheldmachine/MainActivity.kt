/*
 * Drives a handheld loading-check screen: NFC tag scans are caught in the foreground, their IDs
 * turned into hex strings and passed to MainViewModel.getData, whose liveData fills in a bill's
 * details and decides whether the commit button is active. Photos are taken through
 * PictureSelector, compressed with Luban and uploaded via sendPicToServer, and pathResult then
 * links each server path back to its grid entry by compressed file path. selectList backs the
 * photo grid of up to three photos, where an entry with no compressPath is the empty add slot.
 * picUpload holds the uploaded paths that commit sends along with dispatchBillId, and a successful
 * commit resets both lists and hides the bill.
 */
package com.teldelin.handheldmachine

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.tencent.mmkv.MMKV
import com.teldelin.handheldmachine.utils.URL
import com.teldelin.handheldmachine.viewmodel.MainViewModel

import java.io.File

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import top.zibin.luban.Luban
import top.zibin.luban.OnNewCompressListener

class MainActivity : AppCompatActivity() {
    /**
     * Null only on devices without NFC, and in that case initView finishes the activity before the
     * adapter is used anywhere else.
     */
    private var mNfcAdapter: NfcAdapter? = null
    /**
     * These three are built in initView and handed to enableForegroundDispatch in onResume; they
     * stay uninitialised when initView returns early.
     */
    private lateinit var mPendingIntent: PendingIntent
    private lateinit var mFilters: Array<IntentFilter>
    private lateinit var mTechLists: Array<Array<String>>
    private var adapter: GridImageAdapter? = null
    lateinit var viewModel: MainViewModel
    /**
     * Bill status from the last liveData value; 3 and 4 are the only values that leave the commit
     * button clickable, and 3 picks the first confirmation text.
     */
    private var statuz = 0
    /**
     * Bill id sent by commit, replaced by each non-null liveData value.
     */
    private var dispatchBillId = ""
    /**
     * Items shown by the grid adapter: photos followed, while there are fewer than three, by one
     * empty LocalMedia acting as the add slot, e.g. [photo, photo, add].
     */
    private val selectList: ArrayList<LocalMedia> = ArrayList()
    /**
     * Server paths from successful uploads, in arrival order; each one is also stored in its
     * photo's customData so that deleting the photo can remove it here.
     */
    private val picUpload: ArrayList<String> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        initView()
        initListener()
        // Initial load with a fixed tag id
        viewModel.getData("42657B0623F39A9E")
    }

    private fun initListener() {
        findViewById<Button>(R.id.bt_commit).setOnClickListener {
            // The dialog text depends on whether statuz is 3 or 4, the two values that keep this
            // button clickable.
            val text = if (statuz == 3) "确定装车？" else "确定二次装车"
            AlertDialog.Builder(this).setMessage(text).setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("确定") { _, _ ->
                    viewModel.commit(
                        dispatchBillId,
                        picUpload
                    ).observe(this) {
                        // Code 0 means success; otherwise the server message is shown, with a
                        // fallback text when that message is null.
                        val message = if (it.code == 0) "操作成功" else if (it.msg != null) it.msg else "请重新操作"
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                        if (it.code == 0) {
                            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.cl_content).visibility = View.GONE
                            // The next bill starts with no photos
                            picUpload.clear()
                            // Leaves a single add slot, which is the same state initView starts
                            // with.
                            selectList.clear()
                            selectList.add(LocalMedia())
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }.create().show()
        }
        findViewById<Button>(R.id.bt_exit).setOnClickListener {
            AlertDialog.Builder(this).setMessage("确定退出吗").setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("确定") { _, _ ->
                    MMKV.defaultMMKV().clearAll()
                    startActivity(Intent(this, LoginActivity::class.java))
                }.create().show()
        }
        // Each non-null bill fills the detail fields, and then statuz decides the commit button.
        // Below 3 and above 4 it turns grey, becomes unclickable and gets an explanatory label,
        // while 3 or 4 make it green and clickable. A null value changes nothing.
        viewModel.liveData.observe(this) {
            if (it != null) {
                findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.cl_content).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_num).text = it.billNumber
                findViewById<TextView>(R.id.tv_num_plan).text = it.planNo
                findViewById<TextView>(R.id.tv_unit).text = it.saleClient
                findViewById<TextView>(R.id.tv_type).text = it.goodsName
                findViewById<TextView>(R.id.tv_num_car).text = it.plateNo
                findViewById<TextView>(R.id.tv_time_order).text = it.billTime
                findViewById<TextView>(R.id.tv_time).text = it.billEndTime
                statuz = it.statuz
                dispatchBillId = it.dispatchBillId
                // updateTime is shown only from status 3 up; for lower statuses the field keeps
                // whatever text it had before.
                if (it.statuz >= 3) {
                    findViewById<TextView>(R.id.tv_time_first).text = it.updateTime
                }
                if (it.statuz < 3) {
                    findViewById<Button>(R.id.bt_commit).background =
                        ContextCompat.getDrawable(this, R.drawable.bg_d1d1d1_radius_5)
                    findViewById<Button>(R.id.bt_commit).isClickable = false
                    findViewById<Button>(R.id.bt_commit).text = "没有一次过磅，无法转载核验"
                } else if (it.statuz > 4) {
                    findViewById<Button>(R.id.bt_commit).background =
                        ContextCompat.getDrawable(this, R.drawable.bg_d1d1d1_radius_5)
                    findViewById<Button>(R.id.bt_commit).isClickable = false
                    findViewById<Button>(R.id.bt_commit).text = "已经二次过磅，无法转载核验"
                } else {
                    findViewById<Button>(R.id.bt_commit).background =
                        ContextCompat.getDrawable(this, R.drawable.bg_21cd76_radius_5)
                    findViewById<Button>(R.id.bt_commit).isClickable = true
                    findViewById<Button>(R.id.bt_commit).text = "确定装车"
                }
            }
        }
        // Delivers the result of each sendPicToServer call, where it.file is the local path that
        // was uploaded.
        viewModel.pathResult.observe(this) {
            if (it.code == 0) {
                // Paths are stored in the order the server results arrive, and that is the list
                // commit sends. Each photo keeps its own path; one deleted meanwhile adds none.
                selectList.find { media -> media.compressPath == it.file }?.let { media ->
                    media.customData = it.path
                    picUpload.add(it.path)
                }
            } else ToastUtils.showShort(it.msg)
        }
    }

    private fun initView() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Without an adapter, or with NFC switched off, the activity finishes and returns before
        // the pending intent and filters are built.
        if (mNfcAdapter == null) {
            Toast.makeText(this, "请确认是否有NFC功能", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        if (!mNfcAdapter!!.isEnabled) {
            Toast.makeText(this, "请打开NFC", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // SINGLE_TOP makes tag intents come back to this running instance through onNewIntent
        // instead of starting a new activity.
        mPendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        )
        val filter = IntentFilter()
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED)
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
        mFilters = arrayOf(filter)
        // Tech lists passed alongside the filters to foreground dispatch.
        mTechLists = arrayOf(
            arrayOf(
                Ndef::class.java.name, NfcA::class.java.name,
                NfcB::class.java.name, NfcF::class.java.name,
                NfcV::class.java.name, MifareClassic::class.java.name
            )
        )
        findViewById<RecyclerView>(R.id.recycler).layoutManager =
            FullyGridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
        adapter = GridImageAdapter()
        // Both the image and the delete icon report child clicks, which the listener below
        // handles.
        adapter!!.addChildClickViewIds(R.id.fiv, R.id.iv_del)
        adapter!!.setOnItemChildClickListener { adapter, view, position ->
            LogUtils.e("点击:=====" + picUpload.size)
            // Any tap on a cell's image opens the camera, whether that cell is the add slot or a
            // photo.
            if (view.id == R.id.fiv) {
                choicePhotoWrapper()
            } else if (view.id == R.id.iv_del) {
                // customData holds the photo's uploaded path, null while its upload has not succeeded
                picUpload.remove(selectList[position].customData)
                selectList.removeAt(position)
                // Restore the empty "add" slot once the grid drops below its limit
                if (selectList.none { it.compressPath == null }) {
                    selectList.add(LocalMedia())
                }
                adapter.notifyDataSetChanged()
            }
        }
        // Starts with one add slot; the adapter is given this same list instance, so later edits
        // to selectList only need a notify.
        selectList.add(LocalMedia())
        adapter!!.setNewInstance(selectList)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Foreground dispatch routes matching tags to this activity only while it is resumed;
        // onPause turns it off again.
        mNfcAdapter!!.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists)
    }


    override fun onPause() {
        super.onPause()
        mNfcAdapter!!.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val tagId = getTagId(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
        // A null or empty ID is ignored, so only tags that have an ID trigger a new bill lookup.
        if (tagId != null && "" != tagId) {
            viewModel.getData(tagId)
        }
        Log.e("MainActivity", "onNewIntent: $tagId")
    }

    private fun getTagId(tagFromIntent: Tag): String? {
        for (tech in tagFromIntent.techList) {
            Log.e("MainActivity", "tech = $tech")
        }
        val hexId = bytesToHexString(tagFromIntent.id)
        // Parsed only for the log; this is null when the ID is too large for a Long, such as 16
        // hex digits starting with 8 to f.
        val numericId = hexId?.toLongOrNull(16)
        Log.e("MainActivity", "tag.id = $hexId")
        Log.e("MainActivity", "tag.id1 = $numericId")
        return hexId
    }

    private fun bytesToHexString(src: ByteArray?): String? {
        val stringBuilder = StringBuilder()
        // Null or empty input gives null, which onNewIntent treats as no tag ID.
        if (src == null || src.isEmpty()) {
            return null
        }
        val buffer = CharArray(2)
        for (i in src.indices) {
            // Using ushr on the sign-extended int and then masking yields the high nibble. For
            // byte 0xA5 (-91), the int 0xFFFFFFA5 gives 0xA, and the low nibble is 5, so "a5" is
            // appended, since forDigit emits lowercase.
            buffer[0] = Character.forDigit(src[i].toInt().ushr(4) and 0x0F, 16)
            buffer[1] = Character.forDigit(src[i].toInt() and 0x0F, 16)
            stringBuilder.append(buffer)
        }
        return stringBuilder.toString()
    }

    /**
     * EasyPermissions calls this method again once the request code passed to requestPermissions
     * below is granted.
     */
    @AfterPermissionGranted(URL.REQUEST_CODE_PERMISSION_TAKE_PHOTO)
    private fun choicePhotoWrapper() {
        LogUtils.e("choicePhotoWrapper")
        val perms = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
        if (EasyPermissions.hasPermissions(this, *perms)) {
            // Each camera shot is written to the sandbox folder and compressed by Luban before the
            // result callback runs.
            PictureSelector.create(this)
                .openCamera(SelectMimeType.ofImage())
                .setOutputCameraDir(getSandboxCameraOutputPath())
                .setCompressEngine(object : CompressFileEngine {
                    override fun onStartCompress(
                        context: Context,
                        source: ArrayList<Uri>,
                        call: OnKeyValueResultCallbackListener?
                    ) {
                        LogUtils.e("onStartCompress")
                        // ignoreBy(500) leaves files under 500 KB uncompressed; either way the
                        // selector receives the compressed path, or null when compression fails.
                        Luban.with(context).load(source).ignoreBy(500)
                            .setCompressListener(object : OnNewCompressListener {
                                override fun onStart() {
                                    LogUtils.e("压缩：onStart")
                                }

                                override fun onSuccess(source: String?, compressFile: File?) {
                                    LogUtils.e("压缩：onSuccess")
                                    call?.onCallback(source, compressFile?.absolutePath)
                                }

                                override fun onError(source: String?, e: Throwable?) {
                                    LogUtils.e("压缩：onError")
                                    call?.onCallback(source, null)
                                }
                            }).launch()
                    }
                })
                .forResult(object : OnResultCallbackListener<LocalMedia?> {
                    override fun onResult(result: ArrayList<LocalMedia?>?) {
                        if (result != null) {
                            // Only the first result is uploaded and added to the grid.
                            val media = result[0]
                            sendFile(media!!)
                        }
                    }

                    override fun onCancel() {}
                })
        } else {
            EasyPermissions.requestPermissions(
                this,
                "上传现场图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照",
                URL.REQUEST_CODE_PERMISSION_TAKE_PHOTO,
                *perms
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result lets EasyPermissions invoke the AfterPermissionGranted method once
        // all the requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    private fun sendFile(localMedia: LocalMedia) {
        LogUtils.e(localMedia.compressPath)
        // The upload starts before the grid changes; pathResult later finds this entry by its
        // compressPath.
        viewModel.sendPicToServer(localMedia.compressPath)
        // With three entries the last slot is replaced, otherwise the photo goes before the "add" slot
        if (selectList.size == 3) {
            // Example: [p1, p2, add] becomes [p1, p2, p3], while [p1, add] becomes [p1, p2, add]
            // through the insert below.
            selectList[selectList.size - 1] = localMedia
        } else {
            selectList.add(selectList.size - 1, localMedia)
        }
        LogUtils.e("文件个数：${selectList.size}")
        adapter?.notifyDataSetChanged()
    }

    private fun getSandboxCameraOutputPath(): String {
        // A Sandbox folder under the app's external files directory, created if it is missing and
        // returned with a trailing separator.
        val externalFilesDir = getExternalFilesDir("")
        val customFile = File(externalFilesDir!!.absolutePath, "Sandbox")
        if (!customFile.exists()) {
            customFile.mkdirs()
        }
        return customFile.absolutePath + File.separator
    }
}
