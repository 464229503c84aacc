// Stand-in for the view accessors the Kotlin Android Extensions plugin would generate for
// layout/dialog_package_list.xml (the plugin does not load into kotlin-maven-plugin).
// Only the ids the Kotlin files use; each is looked up in the fragment's view (null without one).
package kotlinx.android.synthetic.main.dialog_package_list

import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import im.weshine.gif.R

val Fragment.mAnimContainer get() = view?.findViewById<View>(R.id.mAnimContainer)
val Fragment.recycleView get() = view?.findViewById<RecyclerView>(R.id.recycleView)
val Fragment.textCount get() = view?.findViewById<TextView>(R.id.textCount)
val Fragment.btn_close get() = view?.findViewById<View>(R.id.btn_close)
val Fragment.btn_forward get() = view?.findViewById<View>(R.id.btn_forward)
val Fragment.btn_next get() = view?.findViewById<View>(R.id.btn_next)
val Fragment.btnDownload get() = view?.findViewById<TextView>(R.id.btnDownload)
val Fragment.btnQQ get() = view?.findViewById<TextView>(R.id.btnQQ)
val Fragment.btnWechat get() = view?.findViewById<TextView>(R.id.btnWechat)
val Fragment.btnSP get() = view?.findViewById<TextView>(R.id.btnSP)
val Fragment.btnCollect get() = view?.findViewById<TextView>(R.id.btnCollect)
val Fragment.btnRelation get() = view?.findViewById<TextView>(R.id.btnRelation)
