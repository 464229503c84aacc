package im.weshine.stickers.viewmodle

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.l
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.ShareChoiceDialog.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.Tricks
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequester
import im.weshine.stickers.c.UiTask

class TricksListViewModel : ViewModel() {
    val tricksLiveData = l<Resource<Array<Tricks>>>()

    fun loadTricks() {
        tricksLiveData.a(Resource.Factory.loading())

        // Only the common parameters are sent; the list takes no paging or limit.
        val params = ApiRequest("https://api.example/v3.0/trickemolist").addCommonParams()

        HttpRequester<Array<Tricks>>()
                .resultType(TricksListTypeToken().type)
                .callback(object : HttpRequester.HttpCallback<Array<Tricks>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun execute() {
                                // Switches to the UI thread before handing over the error. A
                                // missing message reads "null".
                                tricksLiveData.a(Resource.Factory.error(e.message.toString()))
                            }
                        })
                    }

                    override fun onSuccess(data: Array<Tricks>?, info: BaseBean<Any?>.Meta?) {
                        // Null or empty lists send nothing further, so the loading state set at
                        // the start stays in place.
                        if (data != null && data.isNotEmpty()) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun execute() {
                                    tricksLiveData.a(Resource.Factory.success(data))
                                }
                            })
                        }
                    }
                })
                .request(params.build())
                .start()
    }

    override fun onCleared() {
        super.onCleared()
    }

    internal class TricksListTypeToken : TypeToken<BaseBean<Array<Tricks>>>()
}
