/*
 * Loads hot search words and hot emoticon packages through a view model shared with the host
 * activity and shows them in two grids, with buttons that open search, web pages, a text dialog
 * and a tricks list while logging analytics events. Loading starts in onCreate, but the grids,
 * click handlers and LiveData observers are set up only the first time the fragment becomes
 * visible. After that, each new visibility reloads only the hot words. Pull-to-refresh and network
 * recovery request data again, and both observers share refreshPending so that the refresh
 * indicator stops only after both results arrive.
 */
package im.weshine.stickers.ui.fragment.home

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.stat.StatService
import com.umeng.analytics.MobclickAgent
import im.weshine.gif.R
import im.weshine.stickers.GifApplication
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.SearchHot
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.activity.SearchActivity
import im.weshine.stickers.ui.activity.WebViewActivity
import im.weshine.stickers.ui.activity.imagepackage.ImagePackageActivity
import im.weshine.stickers.ui.activity.tricks.TricksListActivity
import im.weshine.stickers.ui.adapter.home.EmotionAdapter
import im.weshine.stickers.ui.adapter.search.HotWordAdapter
import im.weshine.stickers.ui.dialog.MagicDialog
import im.weshine.stickers.ui.fragment.BaseFragment
import im.weshine.stickers.util.FileNameUtils
import im.weshine.stickers.view.click.setDebouncedClickListener
import im.weshine.stickers.viewmodle.EmojiViewModel
import kotlinx.android.synthetic.main.fragment_home_gif.*
import java.net.URLEncoder
import java.util.Properties

/**
 * 首页，分为热词，动图表情，工具三个部分
 */
class HomeEmojiFragment : BaseFragment() {

    companion object {
        private val TAG = HomeEmojiFragment::class.java.simpleName

        /**
         * Returns a new instance with no arguments bundle.
         */
        fun createFragment(): HomeEmojiFragment {
            return HomeEmojiFragment()
        }
    }

    /**
     * Obtained with the activity as scope, so this instance and its LiveData outlive this
     * fragment's views and are shared with anything else in the same activity that asks for
     * EmojiViewModel.
     */
    private lateinit var emojiViewModel: EmojiViewModel
    /**
     * Both adapters are created on first access, using whatever activity is attached at that
     * moment; that first access is in initRecyclerViews or onNetworkChanged.
     */
    private val mHotAdapter: HotWordAdapter by lazy { HotWordAdapter(activity) }
    private val mEmojiAdapter: EmotionAdapter by lazy { EmotionAdapter(activity) }

    /**
     * Guards the one-time setup in onVisible; onCreate resets it so a newly created instance sets
     * up its views again.
     */
    private var initialized = false

    // set by pull-to-refresh; the first finished request clears it, the next one stops the refresh indicator
    private var refreshPending = false

    /**
     * Inflates with a null root, so root layout attributes that need a parent are not applied;
     * returns null when no inflater is given.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_home_gif, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        emojiViewModel = ViewModelProviders.of(activity).get(EmojiViewModel::class.java)
        // These requests start before any view exists; their results wait in the LiveData and are
        // delivered once initClickListeners attaches the observers.
        emojiViewModel.loadHotEmotions()
        emojiViewModel.loadHotWords()
        initialized = false
    }

    override fun onVisible() {
        (activity as BaseActivity).setStatusBarColor(R.color.colorPrimary)
        // The status bar colour is applied on every appearance, but views, listeners and observers
        // are wired only once.
        if (!initialized) {
            initialized = true
            initRecyclerViews()
            initClickListeners()
        } else {
            // Only hot words are refreshed on return; emoticons reload only through
            // pull-to-refresh or network recovery.
            emojiViewModel.loadHotWords()
        }

    }

    private fun initRecyclerViews() {
        //热词列表
        val layoutManagerHotList = GridLayoutManager(activity, 3)
        // Hot words use a three-column grid, and emoticons below use four columns.
        recycle_view_hot?.layoutManager = layoutManagerHotList
        recycle_view_hot?.adapter = mHotAdapter

        //表情列表
        val layoutManagerEmoji = GridLayoutManager(activity, 4)
        recycle_view_gif?.layoutManager = layoutManagerEmoji
        recycle_view_gif?.adapter = mEmojiAdapter
        // 刷新样式
        swipeRefresh?.setColorSchemeResources(R.color.colorPrimary)
    }

    /**
     * Besides the button handlers, this registers the LiveData observers with the fragment as
     * lifecycle owner, so it must run once after the view exists.
     */
    private fun initClickListeners() {
        // 搜索
        btn_search?.setDebouncedClickListener {
            SearchActivity.startSearch(activity)
            //添加统计
            val properties = Properties()
            properties.setProperty("name", "套路")
            StatService.trackCustomKVEvent(GifApplication.getInstance(), "首页功能按钮点击", properties)
        }

        // 全部表情
        val jumpToAllEmoji: (View) -> Unit = {
            WebViewActivity.open(activity, "https://m.sticker-app.example/package/all")
            //添加统计
            val properties = Properties()
            properties.setProperty("name", "表情大全按钮")
            StatService.trackCustomKVEvent(GifApplication.getInstance(), "首页功能按钮点击", properties)
        }
        // The handler is kept in a local lambda and then passed as the click listener.
        btnAllEmoji?.setDebouncedClickListener(
                jumpToAllEmoji)

        // 神配图
        btnMagic?.setDebouncedClickListener {
            //添加统计
            val properties = Properties()
            properties.setProperty("name", "神配图")
            StatService.trackCustomKVEvent(GifApplication.getInstance(), "首页功能按钮点击", properties)
            // Cancel does nothing. On confirm, a null text opens nothing, and any other text is
            // URL-encoded into the query, e.g. "a b" becomes "a+b".
            val magicDialog = MagicDialog()
            magicDialog.setListener(object : MagicDialog.MagicDialogListener {
                override fun onCancel() { }
                override fun onConfirm(text: String?) {
                    text?.let { WebViewActivity.open(activity, "https://m.sticker-app.example/magic/detail?text=${URLEncoder.encode(it, "UTF-8")}") }
                }
            })
            // Throws if the fragment is no longer attached to an activity.
            magicDialog.show(activity!!.supportFragmentManager, "tag_magic")
        }

        // 套路
        btnTricks?.setDebouncedClickListener {
            TricksListActivity.start(activity)
        }

        swipeRefresh?.setOnRefreshListener {
            emojiViewModel.loadHotEmotions()
            emojiViewModel.loadHotWords()
            // Two requests mean two results. The first observer to report clears this flag, and
            // the second observer then turns the indicator off.
            refreshPending = true
        }

        // A null resource is ignored, and any status other than SUCCESS or ERROR, such as loading,
        // changes nothing.
        emojiViewModel.hotLiveData.observe(this, Observer<Resource<Array<SearchHot>>> {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        // When no refresh is pending, setting isRefreshing to false simply keeps
                        // the indicator hidden after ordinary loads.
                        if (refreshPending) {
                            refreshPending = false
                        } else {
                            swipeRefresh?.isRefreshing = false
                        }
                        it.data?.let { data ->
                            mHotAdapter.setData(data.asList())
                            // 更新搜索栏上的文字
                            val text = StringBuilder()
                            // idx is the smaller of the word count and 3. With words A, B, C and D
                            // the button reads "A、B、C"; with two words it reads "A、B".
                            var idx = 0
                            if (data.size <= 3) {
                                idx = data.size
                            } else {
                                idx = 3
                            }
                            for (i in 0 until idx) {
                                text.append(data[i].word)
                                text.append("、")
                            }
                            // With empty data nothing is appended, the deletion is skipped and the
                            // search button text becomes empty.
                            if (text.isNotEmpty()) {
                                // The separator appended after the last word is always the final
                                // "、", so lastIndexOf removes exactly that one, even if a word
                                // contains the same character.
                                text.deleteCharAt(text.lastIndexOf("、"))
                            }
                            btn_search?.text = text
                        }
                        // This is checked after setData, so the section label is hidden when the
                        // returned list is empty.
                        textHotWord?.visibility = if (mHotAdapter.itemCount > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                    }
                    // On error the adapter keeps its earlier words, and the label follows whatever
                    // is still shown.
                    Resource.State.ERROR -> {
                        if (refreshPending) {
                            refreshPending = false
                        } else {
                            swipeRefresh?.isRefreshing = false
                        }
                        textHotWord?.visibility = if (mHotAdapter.itemCount > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    else -> {

                    }
                }
            }
        })
        // Mirrors the hot-word observer for the emoticon grid, and uses the same shared
        // refreshPending flag.
        emojiViewModel.emotionsLiveData.observe(this, Observer<Resource<Array<Emotions.Emotion>>> {
            if (it != null) {
                when (it.status) {
                    Resource.State.SUCCESS -> {
                        if (refreshPending) {
                            refreshPending = false
                        } else {
                            swipeRefresh?.isRefreshing = false
                        }
                        // Null data leaves the current emoticons in place.
                        it.data?.let { emotions -> mEmojiAdapter.setEmotions(emotions.asList()) }
                        textEmoji?.visibility = if (mEmojiAdapter.itemCount > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                    Resource.State.ERROR -> {
                        if (refreshPending) {
                            refreshPending = false
                        } else {
                            swipeRefresh?.isRefreshing = false
                        }
                        textEmoji?.visibility = if (mEmojiAdapter.itemCount > 0) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }

                    else -> {

                    }
                }
            }
        })

        //Click Events
        mHotAdapter.setOnHotWordClickListener(
              object : HotWordAdapter.OnHotWordClickListener{
                  override fun onHotWordClick(view: TextView?) {
                      // Taps on a missing view or on empty text are ignored.
                      if (null != view && !TextUtils.isEmpty(view.text)) {
                          openSearch(view.text.toString())
                      }
                  }
              }

        )

        mEmojiAdapter.setOnEmotionClickListener(
               object : EmotionAdapter.OnEmotionClickListener{
                   override fun onEmotionClick(emotion: Emotions.Emotion) {
                       // The emotion id is passed as a string together with its name; the last
                       // argument is null.
                       ImagePackageActivity.start(activity, emotion.id.toString(), emotion.name, null)
                   }
               }
        )
    }

    /**
     * Opens the web search with the URL-encoded keyword, also passing the raw keyword, and then
     * records the tap in two analytics services.
     */
    private fun openSearch(keyword: String) {
        // 表情包搜索页
        WebViewActivity.openWithKeyword(activity, "https://m.sticker-app.example/search?q=${URLEncoder.encode(keyword, "UTF-8")}", keyword)

        //添加统计
        val map = HashMap<String, String>()
        map["kw"] = keyword
        MobclickAgent.onEvent(activity, "gif_search", map)

        val properties = Properties()
        properties.setProperty("hotword", keyword)
        StatService.trackCustomKVEvent(GifApplication.getInstance(), "热搜词点击", properties)
    }

    override fun onInvisible() {

    }

    override fun onStart() {
        super.onStart()
    }

    override fun onNetworkChanged(newState: Int) {
        super.onNetworkChanged(newState)
        // Reloads happen only when a network is available again, and only for sections whose
        // adapter is still empty. A section that already shows data keeps it until a
        // pull-to-refresh.
        if (newState != FileNameUtils.NETWORK_NONE) {
            // Reading the lazy adapters here creates them if the fragment has not yet become
            // visible.
            if (mEmojiAdapter.itemCount == 0) {
                emojiViewModel.loadHotEmotions()
            }
            if (mHotAdapter.itemCount == 0) {
                emojiViewModel.loadHotWords()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
