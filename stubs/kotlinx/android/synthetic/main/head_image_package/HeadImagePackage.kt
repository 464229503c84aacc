// Stand-in for the view accessors the Kotlin Android Extensions plugin would generate for
// layout/head_image_package.xml (the plugin does not load into kotlin-maven-plugin).
// Only the ids the Kotlin files use; each lookup goes through findViewById, so a header view is
// found once the header is attached to the activity's view tree.
package kotlinx.android.synthetic.main.head_image_package

import android.app.Activity
import android.widget.TextView
import im.weshine.gif.R

val Activity.textTitleHead get() = findViewById<TextView>(R.id.textTitleHead)
val Activity.textDesHead get() = findViewById<TextView>(R.id.textDesHead)
val Activity.btn_download_all get() = findViewById<TextView>(R.id.btn_download_all)
val Activity.btn_collect_all get() = findViewById<TextView>(R.id.btn_collect_all)
