/*
 * Builds a settings screen entirely in code, with no layout XML: a status card, one master switch,
 * four feature switches and a version footer, all inside a scroll view. Each switch reads its
 * starting state from the shared preference file and writes every change straight back, then shows
 * a toast. The four feature switches are collected in a list so the master switch can grey them
 * out, both once when the screen is built and again whenever the master is toggled. The
 * preferences must be opened before any row is built, since each row reads them.
 */
package com.cyvevik.xposed.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * 模块主界面：5 个功能开关 + 模块激活状态。
 *
 * 配置存放在名为 cyvevik_prefs 的 SharedPreferences 中，
 * 通过 MODE_WORLD_READABLE 让 hook 端跨进程可读。
 * 修改设置后，强行停止并重新打开目标应用即可生效。
 */
class MainActivity : Activity() {

    /**
     * Assigned at the start of onCreate; every row reads and writes through it, so touching it any
     * earlier throws.
     */
    private lateinit var prefs: SharedPreferences

    /** SharedPreferences 的开关键名。 */
    companion object {
        /**
         * No defaults are stored with the keys; each addSwitchRow call passes its own, and
         * KEY_HOMEPAGE_HIDE is the only one that defaults to false.
         */
        const val KEY_ENABLED = "enabled"
        const val KEY_HOMEPAGE_CONVERT = "homepage_convert"
        const val KEY_HOMEPAGE_HIDE = "homepage_hide"
        const val KEY_RELATE_AND_PLAYER = "relate_and_player"
        const val KEY_ROUTER_INTERCEPT = "router_intercept"
    }

    /**
     * 取 World-Readable 方式打开的配置 SharedPreferences。
     * 跨进程读写依赖 MODE_WORLD_READABLE；现代 Android 上该常量可能抛
     * SecurityException，此时降级为当前应用私有 SharedPreferences，
     * 保证主界面始终可显示、不崩溃。
     */
    private fun openPrefs(): SharedPreferences {
        return try {
            @Suppress("DEPRECATION")
            getSharedPreferences("cyvevik_prefs", Context.MODE_WORLD_READABLE)
        } catch (e: SecurityException) {
            // The file name is the same, so keys and values stay the same whichever mode opened
            // it; only its visibility to other processes differs.
            getSharedPreferences("cyvevik_prefs", Context.MODE_PRIVATE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = openPrefs()

        val density = resources.displayMetrics.density

        // 滚动容器（五开关较多，保证小屏可滚动）
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16, density), dp(16, density), dp(16, density), dp(24, density))
        }
        scroll.addView(root)

        // 模块激活状态卡片
        val activeNow = isModuleActive()
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16, density), dp(14, density), dp(16, density), dp(14, density))
            background = GradientDrawable().apply {
                cornerRadius = dp(12, density).toFloat()
                setColor(if (activeNow) Color.parseColor("#E8F5E9") else Color.parseColor("#FFF3E0"))
            }
            addView(TextView(this@MainActivity).apply {
                text = if (activeNow) "CyveVik 模块已激活 (LSPosed)" else "CyveVik 模块未激活"
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(if (activeNow) Color.parseColor("#1B5E20") else Color.parseColor("#E65100"))
            })
            addView(TextView(this@MainActivity).apply {
                text = if (activeNow) "修改设置后，强行停止并重新打开目标应用即可生效。"
                       else "请在 LSPosed 管理器中启用本模块，勾选推荐作用域中的目标应用后重启即可。"
                textSize = 13f
                setTextColor(if (activeNow) Color.parseColor("#2E7D32") else Color.parseColor("#BF360C"))
                setPadding(0, dp(4, density), 0, 0)
            })
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(16, density) })

        // 总开关 + 四功能开关
        val sw = mutableListOf<Switch>()
        // The master row is not added to sw, so sw ends up holding only the four feature switches
        // that follow.
        val master = addSwitchRow(root, sw, density,
            title = "启用屏蔽竖屏模式",
            desc = "模块总开关",
            key = KEY_ENABLED, default = true, isMaster = true)
        addSwitchRow(root, sw, density,
            title = "首页竖屏视频转为普通播放器",
            desc = "将首页竖屏卡片原位转为普通视频并去掉竖屏角标，保证双列布局不乱",
            key = KEY_HOMEPAGE_CONVERT, default = true)
        addSwitchRow(root, sw, density,
            title = "直接隐藏首页竖屏卡片",
            desc = "开启后在数据层直接过滤首页竖屏卡片（不留空白占位）；关闭则保留卡片并转为普通播放",
            key = KEY_HOMEPAGE_HIDE, default = false)
        addSwitchRow(root, sw, density,
            title = "屏蔽播放页与后续推荐竖屏模式",
            desc = "转换后续推荐中的竖屏链接，隐藏播放器内竖屏入口并禁用自动进入竖屏",
            key = KEY_RELATE_AND_PLAYER, default = true)
        addSwitchRow(root, sw, density,
            title = "路由层强制拦截",
            desc = "全局兜底拦截竖屏路由并重定向到普通视频播放页，防止任意入口误入竖屏模式",
            key = KEY_ROUTER_INTERCEPT, default = true)

        // 总开关联动：关闭总开关时，其余四个功能开关灰显不可操作
        val applyMaster = { on: Boolean -> sw.forEach { it.isEnabled = on } }
        // Needed at startup because the change listener only fires on later toggles; if the master
        // was saved as off, all four feature rows start disabled.
        applyMaster(master.isChecked)

        // 底部版本
        root.addView(TextView(this@MainActivity).apply {
            text = "CyveVik（去你妈的竖屏视频）v1.0.0"
            textSize = 12f
            alpha = 0.6f
            setPadding(dp(4, density), dp(8, density), dp(4, density), 0)
        })

        // The whole view tree is built first and only then attached as the content view.
        setContentView(scroll)
    }

    /** 添加一个标题 + 说明 + 开关的卡片行，并返回该 Switch 以便联动。 */
    private fun addSwitchRow(
        root: LinearLayout,
        switches: MutableList<Switch>,
        density: Float,
        title: String,
        desc: String,
        key: String,
        default: Boolean,
        isMaster: Boolean = false,
    ): Switch {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14, density), dp(12, density), dp(14, density), dp(12, density))
            background = GradientDrawable().apply {
                cornerRadius = dp(10, density).toFloat()
                setStroke(dp(1, density), Color.parseColor("#22888888"))
            }
        }
        // 文本区
        val text = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        text.addView(TextView(this).apply {
            this.text = title
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
        })
        text.addView(TextView(this).apply {
            this.text = desc
            textSize = 12.5f
            alpha = 0.72f
            setPadding(0, dp(3, density), dp(8, density), 0)
        })
        // Zero width with weight 1 lets the text column take all the space left after the switch's
        // natural width, so long descriptions wrap instead of pushing the switch off screen.
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // 开关
        val sw = Switch(this).apply {
            // The saved state is set before the listener is attached, so restoring it neither
            // writes back nor shows a toast.
            isChecked = prefs.getBoolean(key, default)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; every change, the master's included, ends with the toast.
            setOnCheckedChangeListener { _, isOn ->
                prefs.edit().putBoolean(key, isOn).apply()
                // 总开关变化时联动其余功能开关的可用状态
                if (isMaster) switches.forEach { it.isEnabled = isOn }
                Toast.makeText(this@MainActivity,
                    "已保存，重启目标应用生效", Toast.LENGTH_SHORT).show()
            }
        }
        // A tap anywhere on the row also toggles the switch, but only while the switch is enabled,
        // so greyed feature rows ignore taps; toggle() runs the same listener, so a row tap is
        // saved like a direct switch tap.
        row.addView(sw)
        // 点击整行也能切换
        row.setOnClickListener { if (sw.isEnabled) sw.toggle() }
        root.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(10, density) })
        // Only feature switches join the list, so turning the master off never disables the master
        // itself.
        if (!isMaster) switches.add(sw)
        return sw
    }

    /**
     * The result is truncated rather than rounded: dp(14) at density 2.75 is 38.5, which gives 38
     * px.
     */
    private fun dp(value: Int, density: Float): Int = (value * density).toInt()

    /** 判定模块是否已激活；本身始终返回 false。 */
    fun isModuleActive(): Boolean {
        return false
    }
}
