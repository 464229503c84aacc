// Stand-in for the view accessors the Kotlin Android Extensions plugin would generate for
// layout/activity_image_package.xml (the plugin does not load into kotlin-maven-plugin).
// Only the ids the Kotlin files use; each lookup goes through findViewById.
package kotlinx.android.synthetic.main.activity_image_package

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import im.weshine.gif.R

val Activity.recycleView get() = findViewById<RecyclerView>(R.id.recycleView)
val Activity.btnBack get() = findViewById<ImageView>(R.id.btnBack)
val Activity.textTitle get() = findViewById<TextView>(R.id.textTitle)
