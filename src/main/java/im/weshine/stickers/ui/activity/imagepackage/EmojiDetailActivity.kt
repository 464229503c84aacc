/*
 * Shows a sticker package's detail page: a three-column grid of related packages, under a header
 * with the package image, source, tags, share buttons and a favorite button. EmojiDetailViewModel
 * holds the current package id and exposes LiveData for package data and favorite state, which
 * this activity observes. Tapping a related item swaps the package id in place, so the same page
 * re-renders for the new package and scrolls back to the top. Header views are looked up each time
 * they are used rather than cached, so every step depends on the inflated header being attached
 * first.
 */
package im.weshine.stickers.ui.activity.imagepackage

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.umeng.analytics.MobclickAgent

import im.weshine.gif.R
import im.weshine.stickers.GifApplication
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.ShareContent
import im.weshine.stickers.c.ShareHelper
import im.weshine.stickers.c.UiTask
import im.weshine.stickers.account.AccountManager
import im.weshine.stickers.util.DensityUtils
import im.weshine.stickers.util.ImageLoader
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.WebViewActivity
import im.weshine.stickers.ui.adapter.AdapterWrapper
import im.weshine.stickers.ui.adapter.imagepackage.EmojiRelatedAdapter
import im.weshine.stickers.ui.dialog.LoginDialog
import im.weshine.stickers.view.click.setDebouncedClickListener
import im.weshine.stickers.viewmodle.EmojiDetailViewModel

class EmojiDetailActivity : BaseActivity() {

    /**
     * Lazily created so it exists before the lookups in initViews and registerEvents use it; it
     * holds only the related-package rows.
     */
    private val mAdapter: EmojiRelatedAdapter by lazy { EmojiRelatedAdapter(this) }

    /**
     * Wraps mAdapter to add header and footer rows. Positions the grid sees are wrapper positions,
     * so the header occupies position 0 ahead of the related items.
     */
    private val mWrapper: AdapterWrapper by lazy { AdapterWrapper(mAdapter, this) }

    private lateinit var viewModel: EmojiDetailViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list)
        // Must be assigned before initViews and registerEvents, since both use viewModel
        // immediately.
        viewModel = ViewModelProviders.of(this).get(EmojiDetailViewModel::class.java)
        initViews()
        registerEvents()
    }

    companion object Launcher {

        private val TAG = EmojiDetailActivity::class.java.simpleName

        /**
         * The "package_id" extra key must match the key initViews reads back; a missing extra
         * reaches the view model as null.
         */
        fun start(context: Context, id: String) {
            val intent = Intent(context, EmojiDetailActivity::class.java)
            intent.putExtra("package_id", id)
            context.startActivity(intent)
        }
    }

    private fun initViews() {
        viewModel.setPackageId(intent?.getStringExtra("package_id"))
        val mLayoutManager =
            GridLayoutManager(this, 3)
        val recyclerView = findViewById<RecyclerView>(R.id.recycleView)!!
        recyclerView.layoutManager = mLayoutManager
        // Header and footer rows span the whole grid width
        mLayoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(i: Int): Int {
                // With 3 spans per row, a related item takes 1 span, giving three per row. Header
                // and footer take all 3. Both types are checked against the wrapper, not mAdapter,
                // because the wrapper owns the header positions.
                return if (mWrapper.getItemViewType(i) != AdapterWrapper.getHeaderType()
                    && mWrapper.getItemViewType(i) != AdapterWrapper.getFooterType()
                ) {
                    1
                } else {
                    3
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycleView)!!.adapter = mWrapper
        // Inflated with no parent and handed to the wrapper. The findViewById calls for header
        // views below only succeed once this header has been attached to the RecyclerView.
        mWrapper.addHeaderView(layoutInflater.inflate(R.layout.head_gif_detail, null))
        findViewById<TextView>(R.id.textTitle)!!.text =
            GifApplication.getInstance().getString(R.string.emoji_detail)
    }

    private fun registerEvents() {
        viewModel.packageData.observe(this, PackageObserver())
        viewModel.favoriteData.observe(this, Observer<Resource<Boolean>> { resource ->
            if (resource != null) {
                when (resource.status) {
                    im.weshine.stickers.bean.Resource.State.SUCCESS -> {
                        val favorite = resource.data
                        if (favorite != null) {
                            // The collect button's selected state mirrors the latest favorite
                            // value; a success with null data leaves it unchanged.
                            findViewById<TextView>(R.id.btnCollect)?.isSelected = favorite
                        }
                    }
                    im.weshine.stickers.bean.Resource.State.ERROR -> {
                        ToastUtils.show(resource.msg)
                    }
                    im.weshine.stickers.bean.Resource.State.LOADING -> {
                    }
                }
            }
        })
        mAdapter.setOnItemClickListener(object : EmojiRelatedAdapter.OnItemClickListener {
            override fun onItemClick(gif: EmojiPackage.Related) {
                // Switches the whole page to the tapped package rather than opening a new
                // activity. Favorite state is re-queried because it belongs to the new id.
                viewModel.setPackageId(gif.id)
                viewModel.checkFavorite()
            }
        })
        val btnBack = findViewById<ImageView>(R.id.btnBack)!!
        btnBack.setDebouncedClickListener { finish() }
    }

    private inner class PackageObserver : Observer<im.weshine.stickers.bean.Resource<EmojiPackage>> {
        override fun onChanged(resource: im.weshine.stickers.bean.Resource<EmojiPackage>?) {
            if (resource != null) {
                when (resource.status) {
                    im.weshine.stickers.bean.Resource.State.SUCCESS -> {
                        val emojiPackage = resource.data
                        if (emojiPackage != null) {
                            // Related items are set immediately, but header rendering is posted.
                            // The post defers it to a later main-thread message, so addTags reads
                            // tagsContainer's measuredWidth after pending layout has had a chance
                            // to run; before any measure pass that width is 0.
                            mAdapter.setData(emojiPackage.related)
                            val recyclerView = findViewById<RecyclerView>(R.id.recycleView)
                            if (recyclerView != null) {
                                recyclerView.post(BindAndScroll(emojiPackage))
                            }
                        }
                    }
                    im.weshine.stickers.bean.Resource.State.ERROR -> {
                        ToastUtils.show(resource.msg)
                    }
                    im.weshine.stickers.bean.Resource.State.LOADING -> {
                    }
                }
            }
        }

        private inner class BindAndScroll internal constructor(private val emojiPackage: EmojiPackage) :
            Runnable {
            override fun run() {
                renderHeader(emojiPackage)
                // Resets to the header after switching packages from a related item lower in the
                // grid.
                findViewById<RecyclerView>(R.id.recycleView)!!.scrollToPosition(0)
            }
        }
    }

    private fun renderHeader(emojiPackage: EmojiPackage) {
        // Each render overwrites the header fields. A null image leaves the previously loaded
        // image in place.
        if (emojiPackage.image != null) {
            ImageLoader.load(findViewById<SimpleDraweeView>(R.id.imageGif), emojiPackage.image.url)
        }
        val textOrigin = findViewById<TextView>(R.id.textOrigin)!!
        textOrigin.text = String.format("来源 %s", emojiPackage.source)
        val tags = emojiPackage.tags

        // Null tags leave the tag views' visibility as the previous render set it. An empty list
        // hides the origin text along with the tag section, even though the origin text was just
        // set above.
        if (tags != null) {
            if (tags.size > 0) {
                findViewById<TextView>(R.id.textTags)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.textOrigin)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.tagsContainer)?.visibility = View.VISIBLE
                findViewById<View>(R.id.line)?.visibility = View.VISIBLE
                addTags(tags)
            } else {
                findViewById<TextView>(R.id.textTags)?.visibility = View.GONE
                findViewById<TextView>(R.id.textOrigin)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.tagsContainer)?.visibility = View.GONE
                findViewById<View>(R.id.line)?.visibility = View.GONE
            }
        }
        // The related heading and its divider show only when there is at least one related
        // package.
        if (emojiPackage.related == null || emojiPackage.related.size == 0) {
            findViewById<TextView>(R.id.textRelation)?.visibility = View.GONE
            findViewById<View>(R.id.line_2)?.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.textRelation)?.visibility = View.VISIBLE
            findViewById<View>(R.id.line_2)?.visibility = View.VISIBLE
        }
        // Listeners are reassigned on every render, replacing the previous ones. Each one reads
        // the current package at click time through share, not the package captured here.
        findViewById<TextView>(R.id.btnDownload)?.setDebouncedClickListener {
            share("DownloadImage")
        }
        findViewById<TextView>(R.id.btnQQ)?.setDebouncedClickListener {
            share("QQ")
        }
        findViewById<TextView>(R.id.btnWechat)?.setDebouncedClickListener {
            share("WeChatSession")
        }
        findViewById<TextView>(R.id.btnSP)?.setDebouncedClickListener {
            share("small_program")
        }
        findViewById<TextView>(R.id.btnCollect)?.setDebouncedClickListener {
            // Ask for login first when required, then toggle the favorite state
            if (LoginUtils.isNotLogin(AccountManager.getUser())) {
                val loginDialog = LoginDialog()
                loginDialog.setListener(object : LoginDialog.LoginDialogListener {
                    override fun onLoginSuccess() {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                viewModel.toggleFavorite()
                            }
                        })
                    }

                    override fun onCancel() {
                    }

                    override fun onLoginStart() {
                    }
                })
                loginDialog.show(supportFragmentManager, "")
            } else {
                viewModel.toggleFavorite()
            }
        }
    }

    private fun share(method: String) {
        // Sharing is a no-op until the current package has an image with an originUrl. The same
        // URL is used as both the image and the target link.
        if (viewModel.packageData.value?.data?.image?.originUrl == null) return
        val shareContent = ShareContent()
        shareContent.contentType = "image"
        shareContent.imageUrl = viewModel.packageData.value?.data?.image?.originUrl
        shareContent.title = ""
        shareContent.targetUrl = viewModel.packageData.value?.data?.image?.originUrl
        shareContent.summary = ""
        shareContent.shareMethod = method
        shareContent.contentId = viewModel.getPackageId()
        shareContent.mediaType = "image"
        // The analytics event records method, content type and URL before the share is handed to
        // ShareHelper.
        val props = HashMap<String, String>()
        props["shareMethodType"] = shareContent.shareMethod
        props["shareContentType"] = shareContent.contentType
        props["shareContent"] = shareContent.targetUrl
        MobclickAgent.onEvent(this, "share", props)
        ShareHelper.shareContent(this, shareContent)
    }

    private fun addTags(tags: List<EmojiPackage.Tag>) {
        // Wraps tags into horizontal rows by hand. Each tag costs its text width plus 6 margins (2
        // margins of padding and 1 margin of outer spacing on each side) plus 2px. Example with
        // margin 10px and a container 500px wide: maxWidth is 490. Text widths 100, 150 and 120
        // cost 162, 212 and 182. The running totals are 162, then 374, then 556. Since 556 exceeds
        // 490, the first row holds two tags and the third starts a new row at 182.
        val margin = DensityUtils.dp2px(5f)
        val containerLayout = findViewById<LinearLayout>(R.id.tagsContainer)!!
        val maxWidth = containerLayout.measuredWidth - margin
        var nowWidth = 0f

        var layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        // Clears rows left from a previous package before rebuilding.
        findViewById<LinearLayout>(R.id.tagsContainer)!!.removeAllViews()
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // One params object is shared by every tag view, so all tags get the same centered gravity
        // and margin.
        params.gravity = Gravity.CENTER
        params.setMargins(margin, margin, margin, margin)


        // Start a new row once the accumulated tag width exceeds the container width
        for (tag in tags) {
            val tagView = TextView(this)
            tagView.text = tag.name
            tagView.textSize = 14f
            tagView.maxLines = 1
            tagView.setTextColor(resources.getColor(R.color.gray_353535))
            tagView.background = resources.getDrawable(R.drawable.rect_border_gray_353535)
            tagView.setPadding(margin * 2, margin, margin * 2, margin)
            tagView.setDebouncedClickListener { search(tag.name) }
            val width = measureText(tagView)
            nowWidth = nowWidth + width + margin * 6 + 2
            // Once a tag pushes the running total past maxWidth, the current row is committed and
            // that tag starts the next row, so the running total restarts at its own cost alone.
            if (nowWidth > maxWidth) {
                findViewById<LinearLayout>(R.id.tagsContainer)!!.addView(layout)
                layout = LinearLayout(this)
                nowWidth = width + margin * 6 + 2
                layout.orientation = LinearLayout.HORIZONTAL
            }
            layout.addView(tagView, params)
        }
        // Commits the last, partly filled row, which the loop never adds itself.
        findViewById<LinearLayout>(R.id.tagsContainer)!!.addView(layout)
    }

    private fun search(tag: String) {
        // The tag is URL-encoded into the search query, and the raw tag is passed separately as
        // the keyword.
        WebViewActivity.openWithKeyword(
            this,
            "https://app.example/search?q=" + Uri.encode(tag),
            tag
        )
    }

    fun measureText(view: TextView): Float {
        // Measures only the text with the view's paint; padding and margins are added by addTags.
        return view.paint.measureText(view.text.toString())
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Re-queries favorite state on every resume, so the collect button reflects changes made
        // while the activity was in the background.
        viewModel.checkFavorite()
    }
}
