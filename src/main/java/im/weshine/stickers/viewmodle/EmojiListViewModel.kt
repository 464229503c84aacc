/*
 * Loads one emoji pack from the API, tracks which image is selected, keeps favorite states for the
 * pack and for the selected image, and saves all of the pack's images to storage. setEmojiId must
 * come before loadEmojis, refreshFavorite or a pack toggle, because each of them does nothing
 * while the id is null. loadEmojis fills emojiListData and itemCount, and selectItem,
 * toggleFavorite and downloadAll then read that list by index. Network callbacks hand every
 * LiveData write to the UI thread through ThreadUtils. toggleFavorite and refreshFavorite share
 * the favored field as the state to fall back to when a request fails.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Intent
import android.net.Uri
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.SimpleCacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import im.weshine.gif.R
import im.weshine.stickers.GifApplication
import im.weshine.stickers.account.AccountManager
import im.weshine.stickers.util.AppConstants
import im.weshine.stickers.util.FileNameUtils
import im.weshine.stickers.util.FileUtil
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.EmojiList
import im.weshine.stickers.bean.IsFavorite
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.c.UiTask
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequest
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import com.google.gson.reflect.TypeToken

/**
 * Holds one emoji pack, the selected image index and two favorite states: favoriteData for the
 * whole pack ("emotion") and imageFavoriteData for the selected image ("gif").
 */
class EmojiListViewModel : ViewModel() {
    /**
     * Moves from loading to the fetched pack or an error in loadEmojis; its list is read by index
     * with no range check of its own in toggleFavorite and downloadAll.
     */
    val emojiListData = MutableLiveData<Resource<EmojiList>>()
    /**
     * While this is null, loadEmojis, refreshFavorite and a pack toggle return without sending a
     * request.
     */
    private var emojiId: String? = null
    /**
     * Stays 0 until a non-empty list arrives, so until then selectItem ignores every position;
     * downloadAll also uses it as its latch count and its 20-image cap.
     */
    private var itemCount: Int = 0

    fun setEmojiId(id: String?) {
        emojiId = id
    }

    fun setItemCount(count: Int) {
        itemCount = count
    }

    fun getItemCount(): Int {
        return itemCount
    }

    /**
     * The init block below sets this to 0, and toggleFavorite relies on that when it reads it with
     * !!.
     */
    val positionData = MutableLiveData<Int>()

    /**
     * Out-of-range positions are ignored. Before the selection moves, the shown image's favorite
     * state is written back into the previous item's isFavorite, so returning to it shows any
     * toggle; while that image's toggle is still loading, the item keeps its value.
     */
    fun selectItem(position: Int) {
        // A null position counts as item 0.
        val preSelect = positionData.value ?: 0
        if (position < 0 || position >= itemCount) {
            return
        }

        if (position != preSelect) {
            emojiListData.value?.apply {
                data?.list?.get(preSelect)?.apply {
                    imageFavoriteData.value?.data?.let { this.isFavorite = if (it) 1 else 0 }
                }
            }
            positionData.value = position

            // Any nonzero isFavorite means favored; refreshFavorite then re-queries only the
            // pack's state, not the image's.
            imageFavoriteData.value = Resource.success(emojiListData.value?.data?.list?.get(position)?.isFavorite != 0)
            refreshFavorite()

        } else if (position == 0 && preSelect == 0){
            // Selecting 0 while 0 is already selected, as on first display, still loads that
            // image's state; reselecting any other current item does nothing.
            imageFavoriteData.value = Resource.success(emojiListData.value?.data?.list?.get(position)?.isFavorite != 0)
            refreshFavorite()
        }
    }

    init {
        positionData.value = 0
    }

    /**
     * toggleFavorite starts a request of either kind only while this holds a SUCCESS status.
     */
    val favoriteData: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    val imageFavoriteData: MutableLiveData<Resource<Boolean>> = MutableLiveData()

    /**
     * Each toggle stores the prior state here before its request, and refreshFavorite stores the
     * last known pack state. A failing reply restores it; create and remove copy it at once, while
     * refreshFavorite reads it again when its reply lands.
     */
    private var favored = false

    init {
        favoriteData.value = Resource.success(false)
        imageFavoriteData.value = Resource.success(false)
    }

    /**
     * The current boolean picks the request: true calls removeFavorite and false calls
     * createFavorite. The chosen LiveData shows loading until the reply arrives.
     */
    fun toggleFavorite(type: Int = 0) {
        var id: String?
        var liveData: MutableLiveData<Resource<Boolean>>
        var favType: String
        // type 为 1 时收藏当前选中的单张图片，否则收藏整个表情包
        if (type == 1) {
            // With no list, no item or no item id, this returns before any state changes.
            id = emojiListData.value?.data?.list?.get(positionData.value!!)?.id ?: return
            liveData = imageFavoriteData
            favType = "gif"
        } else {
            id = emojiId
            liveData = favoriteData
            favType = "emotion"
        }

        // A toggle needs an id and a current boolean to flip; the check on favoriteData's status
        // applies to image toggles as well.
        if (id != null && liveData.value?.data != null) {
            if (favoriteData.value?.status == Resource.State.SUCCESS) {
                // The prior state is kept in favored; each request keeps its own copy, so a later
                // refreshFavorite does not change what its reply sets.
                favored = liveData.value!!.data!!
                liveData.value = Resource.loading()
                if (favored) {
                    removeFavorite(id, favType, liveData)
                } else {
                    createFavorite(id, favType, liveData)
                }
            }
        }
    }

    /**
     * Sends media_id and fav_type by POST to the create endpoint, with auth params in the URL. On
     * success the state becomes the negation of the copied prior state, so a prior false gives
     * true, and a toast is shown.
     */
    private fun createFavorite(id: String, type: String, liveData: MutableLiveData<Resource<Boolean>>) {
        val favored = this.favored
        val url = "https://api.app.example/v3.0/favorite/create"
        val apiRequest = ApiRequest(url)
        val request = apiRequest.addAuthParams()

        HttpRequest<Any>()
            .param("media_id", id)
            .param("fav_type", type)
            .setMethod("POST")
            .setCallback(object : HttpRequest.HttpCallback<Any> {
                override fun onFailure(e: Exception) {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            // setValue delivers each value to active observers at once, so they
                            // first see the error message and then the state from before the
                            // toggle.
                            liveData.value = Resource.error(e.message ?: "")
                            liveData.value = Resource.success(favored)
                        }
                    })
                }

                override fun onSuccess(result: Any?, meta: BaseBean.Pagination?) {
                    // A success with no body still ends loading with the new state.
                    run {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                liveData.value = Resource.success(!favored)
                                ToastUtils.show(GifApplication.getInstance().getString(R.string.collect))
                            }
                        })
                    }
                }
            })
            .setUrl(request.buildUrl())
            .execute()
    }

    /**
     * Follows the same flow as createFavorite, except that the id goes in the ids parameter and
     * the remove endpoint is called. A prior true therefore ends as false on success.
     */
    private fun removeFavorite(id: String, type: String, liveData: MutableLiveData<Resource<Boolean>>) {
        val favored = this.favored
        val url = "https://api.app.example/v3.0/favorite/remove"
        val apiRequest = ApiRequest(url)
        val request = apiRequest.addAuthParams()

        HttpRequest<Any>()
            .param("ids", id)
            .param("fav_type", type)
            .setMethod("POST")
            .setCallback(object : HttpRequest.HttpCallback<Any> {
                override fun onFailure(e: Exception) {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            liveData.value = Resource.error(e.message ?: "")
                            liveData.value = Resource.success(favored)
                        }
                    })
                }

                override fun onSuccess(result: Any?, meta: BaseBean.Pagination?) {
                    run {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                liveData.value = Resource.success(!favored)
                                ToastUtils.show(GifApplication.getInstance().getString(R.string.delete_collect))
                            }
                        })
                    }
                }
            })
            .setUrl(request.buildUrl())
            .execute()
    }

    /**
     * Saves every image of the loaded pack under emojiDir, in a folder named after the pack, at
     * most 20 per call. For each image it uses an existing file, then a copy from Fresco's disk
     * cache, then a download. The background thread waits on a latch until every item is settled,
     * then shows a toast.
     */
    fun downloadAll() {
        if (itemCount <= 20) {
            var rootDirName: String? = emojiListData.value?.data?.name
            // A missing pack name, or one whose canonical path would leave emojiDir (for example
            // one containing ../), is replaced by the current time in milliseconds.
            if (null == rootDirName || !isInsideDir(AppConstants.emojiDir, AppConstants.emojiDir + "/" + rootDirName)) {
                rootDirName = System.currentTimeMillis().toString()
            }
            ThreadUtils.runInBackground(object : UiTask() {
                override fun run() {
                    // One count per item; the loop counts down directly for skipped, existing or
                    // copied items and leaves the rest to DownloadCallback, so await waits for
                    // those callbacks.
                    val latch = CountDownLatch(getItemCount())

                    // 是否都下载成功
                    val success = Ref.BooleanRef()
                    success.element = true

                    for (item in emojiListData.value?.data?.list!!) {
                        // After a DownloadCallback has cleared the flag, items the loop has not
                        // reached yet are skipped but still counted down.
                        if (!success.element) {
                            latch.countDown()
                            continue
                        }

                        val url = item.images.originUrl
                        val name = FileNameUtils.toFileName(url) + fileSuffixOf(url)
                        val pathname = AppConstants.emojiDir + "/" + rootDirName + "/" + name
                        val downloadFile = File(pathname)
                        // A readable file already at the target path counts as done, so a repeated
                        // call only fetches what is missing.
                        if (downloadFile.exists() && downloadFile.isFile && downloadFile.canRead()) {
                            latch.countDown()
                            continue
                        }

                        val pipelineFactory = Fresco.getImagePipelineFactory()
                        val cacheKey = SimpleCacheKey(url)
                        // The disk cache is looked up with the image URL as key; a cached file is
                        // copied instead of being downloaded again.
                        val binaryResource = pipelineFactory.mainFileCache.getResource(cacheKey)
                        if (binaryResource is FileBinaryResource) {
                            val resource = binaryResource.file
                            if (null != resource && resource.exists() && resource.isFile && resource.canRead()) {
                                if (downloadFile.parentFile.exists() && downloadFile.parentFile.isDirectory) {
                                    // do nothing
                                } else {
                                    FileUtil.delete(pathname)
                                }
                                FileUtil.copyFile(resource.path, pathname)
                                // Only a copy that leaves a readable file counts as done;
                                // otherwise the item falls through to the network download.
                                if (downloadFile.exists() && downloadFile.isFile && downloadFile.canRead()) {
                                    // 通知更新相册
                                    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                                    intent.data = Uri.fromFile(downloadFile)
                                    GifApplication.getInstance().sendBroadcast(intent)
                                    latch.countDown()
                                    continue
                                }
                            }
                        }

                        HttpRequest.download(url, downloadFile, DownloadCallback(success, latch, downloadFile))
                    }

                    latch.await()
                    // If any download failed, the whole pack folder is deleted.
                    if (success.element) {
                        ToastUtils.show("表情包\"$rootDirName\"下载完成")
                    } else {
                        ToastUtils.show("下载失败！请检查网络并重新下载")
                        FileUtil.deleteDir(AppConstants.emojiDir + "/" + rootDirName)
                    }
                }
            })
        } else {
            ToastUtils.show("一次最多只能下载20张图片")
        }
    }

    /**
     * Compares canonical paths, so .. segments are resolved first. The added separator rejects the
     * base itself and siblings that share its prefix: with base /x/emoji, /x/emoji/a passes but
     * /x/emoji2 does not. An IOException counts as outside.
     */
    private fun isInsideDir(baseDir: String, path: String): Boolean {
        return try {
            val basePath = File(baseDir).canonicalPath
            File(path).canonicalPath.startsWith(basePath + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    // 从图片地址中取出文件后缀，取不到时默认为 .gif
    private fun fileSuffixOf(url: String): String {
        if (LoginUtils.isEmpty(url)) {
            return ".gif"
        }

        var suffix = url
        if (url.contains("/")) {
            val index = url.lastIndexOf('/')
            suffix = url.substring(index)
        }

        if (suffix.contains(".")) {
            val index = suffix.lastIndexOf('.')
            suffix = suffix.substring(index)
            // The pattern is one character of any kind followed by word characters only, so .png
            // passes while .jpg?w=100 fails and is trimmed below.
            if (suffix.matches("^.\\w+$".toRegex())) {
                return suffix
            }

            // The suffix is cut at the first !, then ?, then |; for example .webp!thumb gives
            // .webp and .jpg?w=100 gives .jpg.
            if (suffix.contains("!")) {
                val end = suffix.indexOf('!')
                suffix = suffix.substring(0, end)
            }
            if (suffix.contains("?")) {
                val end = suffix.indexOf('?')
                suffix = suffix.substring(0, end)
            }
            if (suffix.contains("|")) {
                val end = suffix.indexOf('|')
                suffix = suffix.substring(0, end)
            }
        } else {
            suffix = ".gif"
        }
        return suffix
    }

    /**
     * Fetches the pack for emojiId, sending auth params and an id parameter, and parses the reply
     * with EmojiListTypeToken.
     */
    fun loadEmojis() {
        if (emojiId == null) return

        emojiListData.value = Resource.loading()

        val url = "https://api.app.example/v3.0/emotions"
        val apiRequest = ApiRequest(url)
        val request = apiRequest.addAuthParams().addParam("id", emojiId!!)

        HttpRequest<EmojiList>()
            .setResponseType(EmojiListTypeToken().type)
            .setCallback(object : HttpRequest.HttpCallback<EmojiList> {
                override fun onFailure(e: Exception) {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            emojiListData.value = Resource.error(e.message.toString())
                        }
                    })
                }

                override fun onSuccess(result: EmojiList?, meta: BaseBean.Pagination?) {
                    // An empty or missing list is dropped without posting anything, so
                    // emojiListData stays loading and itemCount keeps its old value.
                    if (result?.list.isNullOrEmpty()) return

                    // itemCount is set before the list is posted, so selectItem's range check
                    // already fits the new list when observers react to it.
                    setItemCount(result?.list!!.size)
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            emojiListData.value = Resource.success(result)
                        }
                    })
                }
            })
            .setUrl(request.buildUrl())
            .execute()
    }

    fun refreshFavorite() {
        // Without a login token the pack reads as not favored at once and no request is sent, even
        // when emojiId is null.
        if (LoginUtils.isEmpty(AccountManager.getToken())) {
            favoriteData.value = Resource.success(false)
            return
        }

        if (emojiId == null) return

        val url = "https://api.app.example/v3.0/favorite/isFavored"
        val apiRequest = ApiRequest(url).addAuthParams().addParam("media_id", emojiId!!).addParam("fav_type", "emotion")

        // Saves the current state as the fallback; if favoriteData holds no boolean, favored keeps
        // its earlier value.
        favoriteData.value?.data?.apply { favored = this}

        favoriteData.value = Resource.loading()
        HttpRequest<IsFavorite>()
            .setResponseType(IsFavoriteTypeToken().type)
            .setCallback(object : HttpRequest.HttpCallback<IsFavorite> {
                override fun onFailure(e: Exception) {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            // A failure restores the saved state without posting an error, unlike
                            // the toggle requests.
                            favoriteData.value = Resource.success(favored)
                        }
                    })
                }

                override fun onSuccess(result: IsFavorite?, meta: BaseBean.Pagination?) {
                    // A reply with no body keeps the last known state, as a failure does.
                    run {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                favoriteData.value = Resource.success(if (result == null) favored else result.isFavored != 0)
                            }
                        })
                    }
                }
            })
            .setUrl(apiRequest.buildUrl())
            .execute()
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Subclassing TypeToken keeps the generic BaseBean<EmojiList> type at runtime for
     * setResponseType, which a plain class literal would lose.
     */
    private class EmojiListTypeToken : TypeToken<BaseBean<EmojiList>>()

    private class IsFavoriteTypeToken : TypeToken<BaseBean<IsFavorite>>()

    /**
     * Settles one downloadAll item. A failure clears the shared flag, which makes the loop skip
     * later items and leads to the folder being deleted; a success asks the media scanner to index
     * the file. Each path counts the latch down once.
     */
    private class DownloadCallback internal constructor(
        private val success: Ref.BooleanRef,
        private val latch: CountDownLatch,
        private val file: File
    ) : HttpRequest.HttpCallback<Any> {

        override fun onFailure(e: Exception) {
            success.element = false
            latch.countDown()
        }

        override fun onSuccess(result: Any?, meta: BaseBean.Pagination?) {
            // 通知更新相册
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(file)
            GifApplication.getInstance().sendBroadcast(intent)
            latch.countDown()
        }

    }
}
