/*
 * Fetches two lists for the UI, hot emoji and hot search words, and publishes each through its own
 * LiveData as a Resource that goes from loading to success or error. Each load sets loading on the
 * calling thread, builds the URL with ApiRequest and runs an HttpRequest. The request's callback
 * switches to the UI thread through ThreadUtils before it writes a value. Emoji loads build a new
 * request on every call. Hot-word loads reuse one lazily built requester and cancel it before each
 * new run.
 */
package im.weshine.stickers.viewmodle

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.google.gson.reflect.TypeToken
import im.weshine.stickers.util.AppConstants
import im.weshine.stickers.util.ThreadUtils
import im.weshine.stickers.bean.BaseBean
import im.weshine.stickers.bean.Emotions
import im.weshine.stickers.bean.Resource
import im.weshine.stickers.bean.SearchHot
import im.weshine.stickers.network.ApiRequest
import im.weshine.stickers.network.HttpRequest
import im.weshine.stickers.c.UiTask

class EmojiViewModel : ViewModel() {
    companion object
    /**
     * Holds hot search words; only loadHotWords and the hotRequester callback write it.
     */
    val hotLiveData = MutableLiveData<Resource<Array<SearchHot>>>()
    val emotionsLiveData = MutableLiveData<Resource<Array<Emotions.Emotion>>>()

    fun loadHotEmotions() {
        // The value is set directly, so loadHotEmotions must be called on the main thread, as
        // LiveData's setValue requires.
        emotionsLiveData.value = Resource.Factory.loading()

        val params = ApiRequest("https://api.example/v3.0/hotemojis")
                .addCommonParams().addParam("limit", 12.toString())

        HttpRequest<Array<Emotions.Emotion>>()
                .setResponseType(EmotionsTypeToken().type)
                .setCallback(object : HttpRequest.HttpCallback<Array<Emotions.Emotion>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                // If the exception has no message, calling toString on that null
                                // gives the text "null", so the error Resource is never built from
                                // a null string.
                                emotionsLiveData.value = Resource.Factory.error(e.message.toString())
                            }
                        })
                    }

                    override fun onSuccess(emotions: Array<Emotions.Emotion>?, info: BaseBean.Pagination?) {
                        // Only a non-empty array is posted. For a null or empty array no value
                        // follows the loading state.
                        if (emotions != null && emotions.isNotEmpty()) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun run() {
                                    emotionsLiveData.value = Resource.Factory.success(emotions)
                                }
                            })
                        }
                    }
                })
                .setUrl(params.buildUrl())
                .execute()
    }

    /**
     * Built on the first call to loadHotWords, so the same request object and callback serve every
     * hot-word load for the life of this ViewModel.
     */
    private val hotRequester by lazy {
        HttpRequest<Array<SearchHot>>().setResponseType(HotWordsTypeToken().type)
                .setCallback(object : HttpRequest.HttpCallback<Array<SearchHot>> {
                    override fun onFailure(e: Exception) {
                        ThreadUtils.runOnUiThread(object : UiTask() {
                            override fun run() {
                                hotLiveData.value = Resource.Factory.error(e.message.toString())
                            }
                        })
                    }

                    override fun onSuccess(data: Array<SearchHot>?, info: BaseBean.Pagination?) {
                        // Null is filtered here on the callback's thread, and emptiness is checked
                        // later on the UI thread. In either case an empty result sets no value.
                        if (data != null) {
                            ThreadUtils.runOnUiThread(object : UiTask() {
                                override fun run() {
                                    if (data.isNotEmpty()) {
                                        hotLiveData.value = Resource.Factory.success(data)
                                    }
                                }
                            })
                        }
                    }
                })
    }

    fun loadHotWords() {
        hotLiveData.value = Resource.Factory.loading()

        // Page size is 9. The offset is read from the shared AppConstants.hotWordOffset at each
        // call, so whatever code changes that value chooses the page.
        val params = ApiRequest("https://api.example/v3.0/hotwords")
                .addCommonParams().addParam("limit", 9.toString())
                .addParam("offset", AppConstants.hotWordOffset.toString())

        // The shared requester is reused, so any previous request is cancelled first.
        hotRequester.cancel()
        // setUrl replaces the previous URL on the shared requester before it runs again.
        hotRequester.setUrl(params.buildUrl())
                .execute()
    }

    override fun onCleared() {
        super.onCleared()
    }

    internal class HotWordsTypeToken : TypeToken<BaseBean<Array<SearchHot>>>()

    internal class EmotionsTypeToken : TypeToken<BaseBean<Array<Emotions.Emotion>>>()
}
