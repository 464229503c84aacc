package im.weshine.stickers.viewmodle

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.l
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.ShareChoiceDialog.LoginUtils
import im.weshine.stickers.ShareChoiceDialog.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.TricksDetail
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequester
import im.weshine.stickers.c.UiTask

class TricksDetailViewModel : ViewModel() {
    var trickId: String? = null
    var extraId: String? = null

    val detailLiveData = l<Resource<TricksDetail?>>()

    fun loadDetail() {
        // Without an id no request is made and no loading state is given, so detailLiveData keeps
        // its previous value.
        if (LoginUtils.isEmpty(trickId)) {
            return
        }

        detailLiveData.a(Resource.Factory.loading())

        val params = ApiRequest("https://api.example/v3.0/trickemojidetail")
                .addCommonParams().addParam("id", "${trickId}")

        HttpRequester<TricksDetail>()
                .resultType(TricksDetailTypeToken().type)
                .callback(object : HttpRequester.HttpCallback<TricksDetail> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun execute() {
                                // Failures arrive off the UI thread and are handed over through
                                // runOnUiThread. A null message becomes "null".
                                detailLiveData.a(Resource.Factory.error(e.message.toString()))
                            }
                        })
                    }

                    override fun onSuccess(data: TricksDetail?, info: BaseBean<Any?>.Meta?) {
                        // A null detail produces no update, leaving detailLiveData at loading.
                        if (data != null) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun execute() {
                                    detailLiveData.a(Resource.Factory.success(data))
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

    /**
     * Captures BaseBean<TricksDetail> so the wrapper's generic field can be parsed.
     */
    internal class TricksDetailTypeToken : TypeToken<BaseBean<TricksDetail>>()
}
