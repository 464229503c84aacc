/*
 * Loads the full list of tricks and publishes it in tricksLiveData as a Resource that goes through
 * loading, then success or error. Call loadTricks on the main thread, because it sets loading
 * directly. Results from the network callback are moved to the UI thread through ThreadUtils
 * before they are written.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.Tricks
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequest
import im.weshine.stickers.c.UiTask

class TricksListViewModel : ViewModel() {
    val tricksLiveData = MutableLiveData<Resource<Array<Tricks>>>()

    fun loadTricks() {
        tricksLiveData.value = Resource.Factory.loading()

        // Only the common parameters are sent, with no limit or offset, so each call asks for the
        // same list.
        val params = ApiRequest("https://api.example/v3.0/trickemolist").addCommonParams()

        HttpRequest<Array<Tricks>>()
                .setResponseType(TricksListTypeToken().type)
                .setCallback(object : HttpRequest.HttpCallback<Array<Tricks>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                // A failure with no message shows as the text "null" in the error
                                // Resource.
                                tricksLiveData.value = Resource.Factory.error(e.message.toString())
                            }
                        })
                    }

                    override fun onSuccess(data: Array<Tricks>?, info: BaseBean.Pagination?) {
                        // A null or empty array posts nothing, so after such a response observers
                        // see only the loading state.
                        if (data != null && data.isNotEmpty()) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun run() {
                                    tricksLiveData.value = Resource.Factory.success(data)
                                }
                            })
                        }
                    }
                })
                .setUrl(params.buildUrl())
                .execute()
    }

    override fun onCleared() {
        super.onCleared()
    }

    internal class TricksListTypeToken : TypeToken<BaseBean<Array<Tricks>>>()
}
