/*
 * Shows one sticker package as a three-column grid with a header holding the title, description,
 * download-all and collect-all buttons. The package id, name and description arrive as intent
 * extras from start. onCreate sets the id on EmojiListViewModel and starts loading. LiveData
 * observers then fill the adapter and the header and set the collect button's state. Header clicks
 * call back into the view model, and every onResume reloads the favorite state.
 */
package im.weshine.stickers.ui.activity.imagepackage

import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import im.weshine.gif.R
import im.weshine.stickers.account.AccountManager
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.c.UiTask
import im.weshine.stickers.ui.activity.BaseActivity
import im.weshine.stickers.ui.adapter.AdapterWrapper
import im.weshine.stickers.ui.adapter.imagepackage.EmojiListAdapter
import im.weshine.stickers.ui.dialog.LoginDialog
import im.weshine.stickers.ui.dialog.PackageListDialog
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.view.click.setDebouncedClickListener
import im.weshine.stickers.viewmodle.EmojiListViewModel
import kotlinx.android.synthetic.main.activity_image_package.*
import kotlinx.android.synthetic.main.head_image_package.*

class ImagePackageActivity : BaseActivity() {

    companion object {
        private val TAG = ImagePackageActivity::class.java.simpleName
        /**
         * Puts the three values under the "package_id", "package_name" and "package_des" keys that
         * initList and initHead read back. des may be null.
         */
        fun start(context: Context, id: String, name: String, des: String?) {
            val intent = Intent(context, ImagePackageActivity::class.java)
            intent.putExtra("package_id", id).putExtra("package_name", name).putExtra("package_des", des)
            context.startActivity(intent)
        }
    }

    private lateinit var viewModel: EmojiListViewModel
    // The list items go into mAdapter, but the RecyclerView is given mWrapper, which wraps
    // mAdapter and adds the header row.
    private val mAdapter by lazy { EmojiListAdapter(this) }
    private val mWrapper by lazy { AdapterWrapper(mAdapter, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_package)
        viewModel = ViewModelProviders.of(this).get(EmojiListViewModel::class.java)
        initList()
        observeViewModel()
    }

    private fun initList() {
        // The id must be set before loadEmojis runs.
        viewModel.setEmojiId(intent?.getStringExtra("package_id"))
        viewModel.loadEmojis()

        val manager = GridLayoutManager(this, 3)
        recycleView?.layoutManager = manager
        // header and footer rows span the full grid width
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 3 spans per row, a header or footer position returns 3 and fills a whole
                // row. Every other position returns 1, so three stickers share a row.
                return if (mWrapper.getItemViewType(position) == AdapterWrapper.getHeaderType() ||
                        mWrapper.getItemViewType(position) == AdapterWrapper.getFooterType()) {
                    3
                } else {
                    1
                }
            }
        }
        recycleView?.adapter = mWrapper

        val head = layoutInflater.inflate(R.layout.head_image_package, null)
        // initHead is posted rather than called directly. The header is inflated without a parent,
        // so the activity's synthetic lookups of its buttons and texts only resolve once the
        // header is attached inside the list.
        head.post{initHead()}
        mWrapper.addHeaderView(head)
    }

    private fun observeViewModel() {
        viewModel.emojiListData.observe(this, android.arch.lifecycle.Observer {
            // Null emissions are skipped.
            it?:return@Observer
            when (it.status) {
                Resource.State.SUCCESS -> {
                    it.data?.let {
                        mAdapter.setData(it.list.toList())
                        // The loaded package name replaces the title that initHead set from the
                        // intent.
                        textTitleHead?.text = it.name
                        // For example, 21 items hide the download-all button, while 20 or fewer
                        // show it.
                        if (viewModel.getItemCount() > 20) {
                            btn_download_all?.visibility = View.GONE
                        } else {
                            btn_download_all?.visibility = View.VISIBLE
                        }
                    }
                }
                Resource.State.ERROR -> {
                    ToastUtils.show(it.msg)
                }
                Resource.State.LOADING -> {
                }
            }
        })

        viewModel.favoriteData.observe(this, android.arch.lifecycle.Observer {
            it?:return@Observer
            when (it.status) {
                Resource.State.SUCCESS -> {
                    it.data?.let {
                        // The button's selected state follows the favorite boolean directly.
                        btn_collect_all?.isSelected = it
                    }
                }
                Resource.State.ERROR -> {
                    ToastUtils.show(it.msg)
                }
                Resource.State.LOADING -> {
                }
            }
        })

        mAdapter.setOnItemClickListener(object : EmojiListAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The tapped position is stored in the view model before the dialog opens.
                viewModel.selectItem(position)
                val dialog = PackageListDialog()
                dialog.show(supportFragmentManager, "")
            }
        })
        btnBack?.setDebouncedClickListener() {
            finish()
        }
    }

    private fun initHead() {
        btn_download_all?.setDebouncedClickListener {
            viewModel.downloadAll()
        }
        btn_collect_all?.setDebouncedClickListener {
            // If no token is stored, the login dialog opens first. Only onLoginSuccess goes on to
            // toggle the favorite, posted as a UiTask. Cancel and failure do nothing.
            if (LoginUtils.isEmpty(AccountManager.getToken())) {
                val fragment = LoginDialog()
                fragment.setListener(object : LoginDialog.LoginDialogListener {
                    override fun onCancel() {
                    }

                    override fun onLoginSuccess() {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                viewModel.toggleFavorite()
                            }
                        })
                    }

                    override fun onLoginFail() {
                    }
                })
                fragment.show(supportFragmentManager, "")
            } else {
                viewModel.toggleFavorite()
            }
        }
        textTitleHead?.text = intent?.getStringExtra("package_name")
        val des = intent?.getStringExtra("package_des")
        // A non-empty description is shown and picks the first top-bar title. A null or empty one
        // hides the description view and picks the other title.
        if (!LoginUtils.isEmpty(des)) {
            textDesHead?.visibility = View.VISIBLE
            textDesHead?.text = des
            textTitle?.text = "套路"
        } else {
            textDesHead?.visibility = View.GONE
            textTitle?.text = "表情包"
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the collect button's
        // state is fetched again each time the screen returns to the foreground.
        viewModel.refreshFavorite()
    }

}
