package im.weshine.stickers.viewmodle

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.l
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.ShareChoiceDialog.AppConstants
import im.weshine.stickers.ShareChoiceDialog.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.SearchHot
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequester
import im.weshine.stickers.c.UiTask

class EmojiViewModel : ViewModel() {
    companion object
    val hotLiveData = l<Resource<Array<SearchHot>>>()
    val emotionsLiveData = l<Resource<Array<Emotions.Emotion>>>()

    fun loadHotEmotions() {
        emotionsLiveData.a(Resource.Factory.loading())

        val params = ApiRequest("https://api.example/v3.0/hotemojis")
                .addCommonParams().addParam("limit", 12.toString())

        HttpRequester<Array<Emotions.Emotion>>()
                .resultType(EmotionsTypeToken().type)
                .callback(object : HttpRequester.HttpCallback<Array<Emotions.Emotion>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun execute() {
                                // A null message becomes the text "null" through toString().
                                emotionsLiveData.a(Resource.Factory.error(e.message.toString()))
                            }
                        })
                    }

                    override fun onSuccess(emotions: Array<Emotions.Emotion>?, info: BaseBean<Any?>.Meta?) {
                        // A null or empty array sends no new state, so emotionsLiveData keeps the
                        // loading value given above.
                        if (emotions != null && emotions.isNotEmpty()) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun execute() {
                                    emotionsLiveData.a(Resource.Factory.success(emotions))
                                }
                            })
                        }
                    }
                })
                .request(params.build())
                .start()
    }

    /**
     * Built once and reused by every loadHotWords call. The callback is bound a single time, so
     * each new request reports through the same handlers.
     */
    private val hotRequester by lazy {
        HttpRequester<Array<SearchHot>>().resultType(HotWordsTypeToken().type)
                .callback(object : HttpRequester.HttpCallback<Array<SearchHot>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun execute() {
                                hotLiveData.a(Resource.Factory.error(e.message.toString()))
                            }
                        })
                    }

                    override fun onSuccess(data: Array<SearchHot>?, info: BaseBean<Any?>.Meta?) {
                        // Null is filtered here on the request side, but emptiness is checked only
                        // once on the UI thread. Either way an empty result leaves hotLiveData at
                        // loading.
                        if (data != null) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun execute() {
                                    if (data.isNotEmpty()) {
                                        hotLiveData.a(Resource.Factory.success(data))
                                    }
                                }
                            })
                        }
                    }
                })
    }

    fun loadHotWords() {
        hotLiveData.a(Resource.Factory.loading())

        // The offset is read from AppConstants on every call, so a changed value takes effect on
        // the next load. At most 9 words are asked for.
        val params = ApiRequest("https://api.example/v3.0/hotwords")
                .addCommonParams().addParam("limit", 9.toString())
                .addParam("offset", AppConstants.hotWordsOffset.toString())

        // The shared requester is reused, so any previous request is cancelled first.
        hotRequester.cancel()
        hotRequester.request(params.build())
                .start()
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Subclassing TypeToken keeps the full generic type past erasure. resultType gets the BaseBean
     * wrapper, while the callback receives only the inner array.
     */
    internal class HotWordsTypeToken : TypeToken<BaseBean<Array<SearchHot>>>()

    internal class EmotionsTypeToken : TypeToken<BaseBean<Array<Emotions.Emotion>>>()
}
