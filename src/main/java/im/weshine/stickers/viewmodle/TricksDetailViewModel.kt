/*
 * Loads the detail of one trick by id and publishes it in detailLiveData as a Resource that goes
 * through loading, then success or error. Callers must set trickId before calling loadDetail. The
 * HTTP callback switches to the UI thread before it writes the LiveData.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.util.LoginUtils
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.TricksDetail
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequest
import im.weshine.stickers.c.UiTask

class TricksDetailViewModel : ViewModel() {
    var trickId: String? = null
    var extraId: String? = null

    val detailLiveData = MutableLiveData<Resource<TricksDetail?>>()

    fun loadDetail() {
        // When LoginUtils.isEmpty reports no usable id, the method returns before setting loading,
        // so detailLiveData keeps whatever value it had.
        if (LoginUtils.isEmpty(trickId)) {
            return
        }

        detailLiveData.value = Resource.Factory.loading()

        val params = ApiRequest("https://api.example/v3.0/trickemojidetail")
                .addCommonParams().addParam("id", "${trickId}")

        HttpRequest<TricksDetail>()
                .setResponseType(TricksDetailTypeToken().type)
                .setCallback(object : HttpRequest.HttpCallback<TricksDetail> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                // A missing exception message reaches observers as the text
                                // "null".
                                detailLiveData.value = Resource.Factory.error(e.message.toString())
                            }
                        })
                    }

                    override fun onSuccess(data: TricksDetail?, info: BaseBean.Pagination?) {
                        // A null body sets no value. Any non-null detail is posted, with no
                        // further checks on its content.
                        if (data != null) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun run() {
                                    detailLiveData.value = Resource.Factory.success(data)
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

    internal class TricksDetailTypeToken : TypeToken<BaseBean<TricksDetail>>()
}
