// Stand-in for the view accessors the Kotlin Android Extensions plugin would generate for
// layout/fragment_home_gif.xml (the plugin does not load into kotlin-maven-plugin).
// Only the ids the Kotlin files use; each is looked up in the fragment's view (null without one).
package kotlinx.android.synthetic.main.fragment_home_gif

import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import im.weshine.gif.R

val Fragment.swipeRefresh get() = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
val Fragment.btn_search get() = view?.findViewById<TextView>(R.id.btn_search)
val Fragment.textHotWord get() = view?.findViewById<TextView>(R.id.textHotWord)
val Fragment.recycle_view_hot get() = view?.findViewById<RecyclerView>(R.id.recycle_view_hot)
val Fragment.textEmoji get() = view?.findViewById<TextView>(R.id.textEmoji)
val Fragment.recycle_view_gif get() = view?.findViewById<RecyclerView>(R.id.recycle_view_gif)
val Fragment.btnAllEmoji get() = view?.findViewById<TextView>(R.id.btnAllEmoji)
val Fragment.btnMagic get() = view?.findViewById<TextView>(R.id.btnMagic)
val Fragment.btnTricks get() = view?.findViewById<TextView>(R.id.btnTricks)
