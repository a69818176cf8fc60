package lv.welnemex.famipilot.child

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AppLimitActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appName = intent.getStringExtra(EXTRA_APP_NAME).orEmpty()
        val usedMinutes = intent.getIntExtra(EXTRA_USED_SECONDS, 0) / 60
        val limitMinutes = intent.getIntExtra(EXTRA_LIMIT_SECONDS, 0) / 60
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(244, 247, 251))
            addView(TextView(this@AppLimitActivity).apply {
                text = "⏳ $appName: дневной лимит закончился"
                textSize = 20f
                setTextColor(Color.rgb(23, 32, 51))
            })
            addView(TextView(this@AppLimitActivity).apply {
                text = "Использовано $usedMinutes мин из $limitMinutes мин"
                textSize = 16f
                setTextColor(Color.rgb(23, 32, 51))
            })
            addView(Button(this@AppLimitActivity).apply {
                text = "На главный экран"
                isAllCaps = false
                setOnClickListener {
                    startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            })
        })
    }

    companion object {
        private const val EXTRA_PACKAGE = "famipilot_limit_package"
        private const val EXTRA_APP_NAME = "famipilot_limit_app_name"
        private const val EXTRA_USED_SECONDS = "famipilot_limit_used_seconds"
        private const val EXTRA_LIMIT_SECONDS = "famipilot_limit_limit_seconds"

        fun show(ctx: Context, packageName: String, appName: String, usedSeconds: Int, limitSeconds: Int) {
            ctx.startActivity(Intent(ctx, AppLimitActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_PACKAGE, packageName)
                putExtra(EXTRA_APP_NAME, appName)
                putExtra(EXTRA_USED_SECONDS, usedSeconds)
                putExtra(EXTRA_LIMIT_SECONDS, limitSeconds)
            })
        }
    }
}
