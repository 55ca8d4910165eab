/*
 * Collects a user name and password, rejects either one if it is empty, hashes the password with
 * MD5 and passes both to LoginViewModel.login. The result comes back through the view model's
 * liveData. A value of 0 opens MainActivity, and any other value, including null, shows an error
 * toast.
 */
package com.teldelin.handheldmachine

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.EncryptUtils
import com.teldelin.handheldmachine.viewmodel.LoginViewModel
import java.util.Locale

class LoginActivity : AppCompatActivity() {
    lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // A ViewModelProvider scoped to this activity returns the same LoginViewModel across
        // configuration changes, so liveData keeps its last value.
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        findViewById<Button>(R.id.bt_login).setOnClickListener {
            // A null or empty user name shows a toast and returns before any hashing or login
            // call.
            if (findViewById<EditText>(R.id.et_name).text == null || findViewById<EditText>(R.id.et_name).text.toString() == "") {
                Toast.makeText(this, "请输入用户名！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (findViewById<EditText>(R.id.et_pwd).text == null || findViewById<EditText>(R.id.et_pwd).text.toString() == "") {
                Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The password is sent as a lowercase MD5 hex string
            val pwd = EncryptUtils.encryptMD5ToString(findViewById<EditText>(R.id.et_pwd).text.toString()).toLowerCase(Locale.getDefault())
            viewModel.login(findViewById<EditText>(R.id.et_name).text.toString(), pwd)
        }

        // The activity is the lifecycle owner, so results arrive only while it is started. A
        // recreated activity receives the latest stored value again.
        viewModel.liveData.observe(this) {
            // Zero is the only success code, and null falls through to the error toast.
            if (it != null && it == 0) {
                startActivity(Intent(this, MainActivity::class.java))
            } else {
                Toast.makeText(this, "用户名或者密码错误！", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
