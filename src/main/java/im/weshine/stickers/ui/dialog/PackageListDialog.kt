/*
 * Shows the emoji list held in an activity-scoped EmojiListViewModel as a horizontal pager, with a
 * counter, previous and next buttons, a favorite toggle, share buttons and a link to a detail
 * screen. The view model's positionData holds the current item. Swipes and the arrow buttons write
 * it through selectItem, and its observer updates the counter and scrolls the list to match.
 * Listeners and observers are bound from a callback posted after inflation. Showing slides the
 * content container in after the base show(), while the overridden dismiss() only starts a
 * slide-out whose end callback does the real close, with isAnimating guarding both.
 */
package im.weshine.stickers.ui.dialog

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.umeng.analytics.MobclickAgent
import im.weshine.gif.R
import im.weshine.stickers.GifApplication
import im.weshine.stickers.account.AccountManager
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.ShareContent
import im.weshine.stickers.c.UiTask
import im.weshine.stickers.c.ShareHelper
import im.weshine.stickers.ui.activity.imagepackage.EmojiDetailActivity
import im.weshine.stickers.ui.adapter.imagepackage.BigEmojiAdapter
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.view.click.setDebouncedClickListener
import im.weshine.stickers.viewmodle.EmojiListViewModel
import kotlinx.android.synthetic.main.dialog_package_list.*
import java.util.HashMap

class PackageListDialog : BaseDialog() {

    private lateinit var viewModel: EmojiListViewModel
    /**
     * PagerSnapHelper settles each scroll on one item; it is attached to recycleView in
     * bindClickListeners, after the layout manager and adapter are set.
     */
    private val snapHelper: PagerSnapHelper by lazy {
        PagerSnapHelper()
    }
    private val mAdapter: BigEmojiAdapter by lazy {
        BigEmojiAdapter(context)
    }
    /**
     * Reports the first visible item to the view model. While autoUpdate holds, each scroll step
     * reports it. Any scroll-state change stops reporting, and once the list is idle the settled
     * position is reported and reporting resumes.
     */
    private val mScrollListener: RecyclerView.OnScrollListener by lazy {
        object : RecyclerView.OnScrollListener() {
            // Follows the scroll position until the scroll state changes; turned back on once idle
            var autoUpdate = true

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                autoUpdate = false
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The position is read inside a posted UI task, and autoUpdate stays false
                    // until that task runs, so onScrolled calls in between report nothing.
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            viewModel.selectItem(layoutManager.findFirstVisibleItemPosition())
                            autoUpdate = true
                        }
                    })
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                if (autoUpdate) {
                    viewModel.selectItem(layoutManager.findFirstVisibleItemPosition())
                }
                super.onScrolled(recyclerView, dx, dy)
            }
        }
    }
    /**
     * A horizontal, non-reversed layout, so position 0 sits at the start edge; the scroll listener
     * reads this same instance, and it is the one installed on recycleView.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }
    /**
     * Set from the start to the end of either slide animation. dismiss() does nothing while it is
     * true, so a dismiss during the slide-in, or a second one during the slide-out, is dropped.
     */
    private var isAnimating = false

    /**
     * Loaded with the application context when the dialog object is built, before any view exists;
     * the init block attaches its listener.
     */
    private val slideOutAnimation: Animation = AnimationUtils.loadAnimation(GifApplication.getInstance(), R.anim.dialog_out_up)

    private val slideInAnimation: Animation = AnimationUtils.loadAnimation(GifApplication.getInstance(), R.anim.dialog_in_up)

    /**
     * Each dialog object owns its two Animation instances, so their listeners are attached once
     * here and can reach this dialog's fields and its base dismiss().
     */
    init {
        slideOutAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isAnimating = true
            }

            // The base dismiss() is called only here, so the real dismissal waits until the slide-out
            // has finished and the container is hidden.
            override fun onAnimationEnd(animation: Animation) {
                isAnimating = false
                mAnimContainer?.apply {
                    visibility = View.GONE
                }
                super@PackageListDialog.dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        slideInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                isAnimating = true
            }

            // The slide-in end only clears the flag, which lets dismiss() start the slide-out
            // again.
            override fun onAnimationEnd(animation: Animation) {
                isAnimating = false
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the host window is fullscreen, the dialog takes the fullscreen style to match.
        if ((activity!!.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            this.setStyle(STYLE_NORMAL, R.style.MDialog_Fullscreen)
        } else {
            this.setStyle(STYLE_NORMAL, R.style.MDialog)
        }
        // Obtained through the host activity, so the view model outlives this dialog, and any
        // component asking the same activity for EmojiListViewModel gets the same instance.
        viewModel = ViewModelProviders.of(activity!!).get(EmojiListViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.dialog_package_list, container)
        // A tap on the root view that no child consumes takes the animated dismiss().
        view?.apply {
            setDebouncedClickListener(this) {
                dismiss()
            }
        }
        // The synthetic view references used in bindClickListeners are looked up through the
        // fragment's view, which is not available until onCreateView has returned, so binding is
        // posted.
        view?.post {
            bindClickListeners()
        }
        return view
    }

    private fun bindClickListeners() {
        btn_close?.apply {
            setDebouncedClickListener(this) {
                dismiss()
            }
        }
        btnDownload?.apply {
            setDebouncedClickListener(this) {
                shareEmojiImage("DownloadImage")
            }
        }
        btnQQ?.apply {
            setDebouncedClickListener(this) {
                shareEmojiImage("QQ")
            }
        }
        btnWechat?.apply {
            setDebouncedClickListener(this) {
                shareEmojiImage("WeChatSession")
            }
        }
        btnSP?.apply {
            setDebouncedClickListener(this) {
                shareEmojiImage("small_program")
            }
        }
        btnCollect?.apply {
            setDebouncedClickListener(this) {
                // With an empty token, the favorite is toggled only after the LoginDialog
                // reports a login, and then refreshed. Otherwise it toggles at once.
                if (LoginUtils.isEmpty(AccountManager.getToken())) {

                    LoginDialog().apply {
                        setListener(object : LoginDialog.LoginDialogListener {
                            override fun onCancel() {
                            }

                            override fun onLoginSuccess() {
                                ThreadUtils.runOnUiThread(object : UiTask() {
                                    override fun run() {
                                        viewModel.toggleFavorite(1)
                                        viewModel.refreshFavorite()
                                    }
                                })
                            }

                            override fun onLoginFail() {
                            }
                        })
                    }.show(childFragmentManager, "")

                } else {
                    viewModel.toggleFavorite(1)
                }
            }
        }
        btnRelation?.apply {
            setDebouncedClickListener(this) {
                openEmojiDetail()
            }
        }

        mAdapter.setOnItemClickListener(object : BigEmojiAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                openEmojiDetail()
            }
        })

        // The empty handler makes the container consume taps, so clicks inside the panel never
        // reach the root view's dismiss listener.
        mAnimContainer?.apply {
            setDebouncedClickListener(this) {
            }
        }

        recycleView?.apply {
            layoutManager = this@PackageListDialog.layoutManager
        }
        recycleView?.apply {
            adapter = mAdapter
        }

        btn_next?.apply {
            setDebouncedClickListener(this) {
                // positionData must already hold a value, or the !! throws. Example: with 5 items
                // at position 4, the next position 5 is not below 5, so nothing changes.
                val position = viewModel.positionData.value!! + 1
                if (viewModel.getItemCount() > position) {
                    viewModel.selectItem(position)
                }
            }
        }
        btn_forward?.apply {
            setDebouncedClickListener(this) {
                // From position 0 the previous one would be -1, so the first item stays selected.
                val position = viewModel.positionData.value!! - 1
                if (position >= 0) {
                    viewModel.selectItem(position)
                }
            }
        }

        snapHelper.attachToRecyclerView(recycleView)

        // Each successful load replaces the adapter's data with a copy of the list. An error shows
        // its message, and LOADING changes nothing.
        viewModel.emojiListData.observe(this, Observer<Resource<EmojiList>> {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        it.data?.run {
                            mAdapter.setData(this.list.toList())
                        }
                    }
                    Resource.State.ERROR -> ToastUtils.show(it.msg)
                    Resource.State.LOADING -> {
                    }
                }
            }
        })

        // The favorite button's selected state mirrors the Boolean result, so a toggle shows up
        // only after the view model publishes SUCCESS.
        viewModel.imageFavoriteData.observe(this, Observer<Resource<Boolean>> {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        it.data?.run {
                            btnCollect?.isSelected = this
                        }
                    }
                    Resource.State.ERROR -> ToastUtils.show(it.msg)
                    Resource.State.LOADING -> {
                    }
                }
            }
        })

        recycleView?.apply {
            addOnScrollListener(mScrollListener)
        }
        // Example: position 2 with 10 items shows 3/10. The list is then scrolled to that item,
        // which dispatches onScrolled and can report the first visible item back through
        // selectItem.
        viewModel.positionData.observe(this, Observer<Int> {
            it?.run {
                textCount?.text = String.format("%d/%d", this + 1, viewModel.getItemCount())
                recycleView?.apply {
                    scrollToPosition(this@run)
                }
            }
        })
    }

    /**
     * Opens whichever item positionData currently selects, then closes the dialog with the
     * animated dismiss().
     */
    private fun openEmojiDetail() {
        // The id is read from the current list at the index in positionData, so positionData must
        // be set when an item or btnRelation is tapped.
        val emojiId = viewModel.emojiListData.value?.data?.list?.get(viewModel.positionData.value!!)?.id
        EmojiDetailActivity.start(activity!!, emojiId.toString())

        dismiss()
    }

    private fun shareEmojiImage(type: String) {
        viewModel.apply {
            // Sharing happens only when the item at the current position has images with a
            // non-null originUrl. The method string passed by each button becomes shareMethod.
            emojiListData.value?.data?.list?.get(positionData.value!!)?.run {
                images?.run {
                    if (originUrl != null) {
                        val shareContent = ShareContent()
                        shareContent.contentType = "image"
                        shareContent.imageUrl = emojiListData.value?.data?.list?.get(positionData.value!!)?.images?.originUrl
                        shareContent.title = ""
                        // The target URL is the same image URL, so the analytics map's
                        // shareContent entry is that URL.
                        shareContent.targetUrl = shareContent.imageUrl
                        shareContent.summary = ""
                        shareContent.shareMethod = type
                        // contentId is the id of the list item selected by positionData.
                        shareContent.contentId = id
                        shareContent.mediaType = "image"

                        // The analytics event "share" is sent through MobclickAgent before the
                        // share is handed to ShareHelper.
                        val map = HashMap<String, String?>()
                        map["shareMethodType"] = shareContent.shareMethod
                        map["shareContentType"] = shareContent.contentType
                        map["shareContent"] = shareContent.targetUrl

                        MobclickAgent.onEvent(context, "share", map)
                        // 分享图片
                        ShareHelper.shareContent(activity, shareContent)
                    }
                }
            }
        }

        // Calls the base dismiss() directly, skipping the slide-out animation. It closes whether or not
        // anything was shared, for example when originUrl is null.
        super.dismiss()
    }

    /**
     * The container is made visible and slid in from a posted callback, after the base show() has
     * returned.
     */
    override fun show(manager: FragmentManager, tag: String) {
        super.show(manager, tag)
        ThreadUtils.runOnUiThread(object : UiTask() {
            override fun run() {
                mAnimContainer?.apply {
                    visibility = View.VISIBLE
                    mAnimContainer?.startAnimation(slideInAnimation)
                }
            }
        })
    }

    /**
     * The slide-out's end callback performs the real dismissal. With mAnimContainer absent or an
     * animation running, this call does nothing.
     */
    override fun dismiss() {
        if (!isAnimating) {
            mAnimContainer?.apply {
                this.startAnimation(slideOutAnimation)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
