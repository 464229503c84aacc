/*
 * Holds one sticker package's detail and the current user's favorite flag for a screen, publishing
 * both as Resource-wrapped LiveData. Setting an id fetches the detail; checkFavorite asks the
 * server for the flag, and toggleFavorite posts an add or remove request chosen from the current
 * flag. Every network callback hops to the UI thread through ThreadUtils before writing LiveData,
 * as setValue must run on the main thread. The private favorite field carries the pre-request flag
 * across each request, so callbacks can restore it or report its inverse.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.gif.R
import im.weshine.stickers.GifApplication
import im.weshine.stickers.account.AccountManager
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.EmojiPackage
import im.weshine.stickers.bean.IsFavorite
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequest
import im.weshine.stickers.c.UiTask
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.util.ToastUtils

class EmojiDetailViewModel : ViewModel() {
    /**
     * Favorite state captured before a request; a successful toggle reports its inverse, a failure keeps it.
     */
    private var favorite = false
    /**
     * A null id makes loadPackage, checkFavorite and toggleFavorite return without doing anything.
     */
    private var packageId: String? = null
    val packageData = MutableLiveData<Resource<EmojiPackage>>()
    val favoriteData = MutableLiveData<Resource<Boolean>>()

    init {
        // Starting at success(false) gives checkFavorite data to read and lets toggleFavorite pass
        // its SUCCESS check before any server reply.
        favoriteData.value = Resource.success(false)
    }

    fun getPackageId():String?{
        return packageId
    }

    fun setPackageId(packageId : String?) {
        // Reloads only on a real change: calling setPackageId("a") twice fetches once. Passing
        // null stores null, and loadPackage then returns early.
        if(this.packageId == null || !this.packageId.equals(packageId)){
            this.packageId =packageId
            loadPackage()
        }
    }


    fun loadPackage(){
        if (packageId == null){
            return
        }
        // Posted synchronously before the request, so observers see loading first and then success
        // or error.
        packageData.value = Resource.loading()
        val request = ApiRequest("https://api.stickers.example/v3.0/detail").addParam("id",packageId)
        HttpRequest<EmojiPackage>().setResponseType(EmojiPackageType().type).setCallback(object :HttpRequest.HttpCallback<EmojiPackage>{
            override fun onFailure(e: java.lang.Exception) {
                ThreadUtils.runOnUiThread(object : UiTask() {
                    override fun run() {
                        packageData.value = Resource.error(e.message.toString())
                    }
                })
            }

            override fun onSuccess(response: EmojiPackage?, pagination: BaseBean.Pagination?) {
                // A null body posts nothing, so packageData keeps the loading value.
                response?.let {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            packageData.value = Resource.success(it)
                        }
                    })
                }
            }
        }).setUrl(request.buildUrl()).execute()
    }


    fun checkFavorite(){
        // Without a logged-in user the package is never a favorite
        if (LoginUtils.isNotLogin(AccountManager.getUser())){
            favorite = false
            favoriteData.value = Resource.success(false)
            return
        }
        if (packageId == null){
            return
        }
        // Only a value that carries data is queried; that value is saved in favorite so failures
        // can fall back to it.
        if (favoriteData.value?.data != null){
            favorite = favoriteData.value?.data!!
            favoriteData.value = Resource.loading()

            val request = ApiRequest("https://api.stickers.example/v3.0/favorite/isFavored").addAuthParams().addParam("media_id",packageId).addParam("fav_type","gif")
            HttpRequest<IsFavorite>().setResponseType(IsFavoriteType().type).setCallback(object : HttpRequest.HttpCallback<IsFavorite>{
                override fun onSuccess(response: IsFavorite?, pagination: BaseBean.Pagination?) {
                    response.let {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                // Any nonzero isFavored counts as favorited: 1 gives true, 0 gives
                                // false. A reply with no body keeps the last known state.
                                favoriteData.value = Resource.success(if (it == null) favorite else it.isFavored != 0)
                            }
                        })
                    }
                }

                override fun onFailure(e: java.lang.Exception) {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            // A failed check reports the last known flag as success rather than an
                            // error.
                            favoriteData.value = Resource.success(favorite)
                        }
                    })
                }
            }).setUrl(request.buildUrl()).execute()
        }
    }


    fun toggleFavorite() {
        // Acts only on a SUCCESS value with data, so a toggle is ignored until the previous
        // request has settled.
        if (packageId == null || favoriteData.value?.data == null
                || favoriteData.value?.status != Resource.State.SUCCESS) {
            return
        }

        val preState = favoriteData.value?.data!!
        // Saved so the callbacks can derive the result: with preState true, removeFavorite runs
        // and success posts !true = false.
        favorite = preState
        favoriteData.value = Resource.loading()

        // The state before the toggle decides whether to remove or add
        if (preState) {
            removeFavorite()
        } else {
            addFavorite()
        }
    }


    private fun addFavorite() {
        val request = ApiRequest("https://api.stickers.example/v3.0/favorite/create").addAuthParams()
        // Sends the id as media_id in a POST; the auth parameters are in the URL built from
        // request.
        HttpRequest<Any>().param("media_id",packageId).param("fav_type","gif").setMethod("POST").setCallback(object : HttpRequest.HttpCallback<Any>{
            override fun onSuccess(response: Any?, pagination: BaseBean.Pagination?) {
                run {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            // With favorite false before the add, success posts true and shows the
                            // collect toast.
                            favoriteData.value = Resource.success(!favorite)
                            ToastUtils.show(GifApplication.getInstance().getString(R.string.collect))
                        }
                    })
                }
            }

            override fun onFailure(e: java.lang.Exception) {
                ThreadUtils.runOnUiThread(object : UiTask() {
                    override fun run() {
                        // An active observer receives the error message first, then the restored
                        // pre-toggle flag that replaces it.
                        favoriteData.value = Resource.error(e.message?:"")
                        favoriteData.value = Resource.success(favorite)
                    }
                })
            }
        }).setUrl(request.buildUrl()).execute()
    }

    private fun removeFavorite() {
        val request = ApiRequest("https://api.stickers.example/v3.0/favorite/remove").addAuthParams()
        // The remove endpoint takes the id under "ids" rather than "media_id".
        HttpRequest<Any>().param("ids",packageId).param("fav_type","gif").setMethod("POST").setCallback(object : HttpRequest.HttpCallback<Any>{
            override fun onSuccess(response: Any?, pagination: BaseBean.Pagination?) {
                run {
                    ThreadUtils.runOnUiThread(object : UiTask() {
                        override fun run() {
                            // With favorite true before the removal, success posts false and shows
                            // the delete_collect toast.
                            favoriteData.value = Resource.success(!favorite)
                            ToastUtils.show(GifApplication.getInstance().getString(R.string.delete_collect))
                        }
                    })
                }
            }

            override fun onFailure(e: java.lang.Exception) {
                ThreadUtils.runOnUiThread(object : UiTask() {
                    override fun run() {
                        // Same as the add failure: error first, then the pre-toggle flag is
                        // restored.
                        favoriteData.value = Resource.error(e.message?:"")
                        favoriteData.value = Resource.success(favorite)
                    }
                })
            }
        }).setUrl(request.buildUrl()).execute()
    }


    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Anonymous TypeToken subclasses keep the full generic type BaseBean<T> at runtime, which Gson
     * needs to parse the wrapped response; a plain class reference would lose the type argument
     * through erasure.
     */
    class IsFavoriteType:TypeToken<BaseBean<IsFavorite>>()

    class EmojiPackageType : TypeToken<BaseBean<EmojiPackage>>()
}
