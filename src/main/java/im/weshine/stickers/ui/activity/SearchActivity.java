/*
 * Runs the keyword search screen: typed text fetches suggestions into a tips list, while an empty
 * field shows search history and a 3-column grid of hot words, the first three of which are joined
 * into the field's hint. Every entry path (editor action, tip, history item, hot word) leads into
 * search(). search() records history, sends analytics, and then either opens the web search page
 * or, when the screen was started with a "kw" extra, returns the chosen word to the caller as a
 * result. onCreate must run initViews, initData and bindListeners in that order, because each step
 * uses views or adapters set up by the one before. The hot-word page offset is kept in
 * AppConstants.hotWordOffset, so a new instance continues from it.
 */
package im.weshine.stickers.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import im.weshine.gif.R;
import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.bean.SearchSugg;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.ui.adapter.search.HistoryAdapter;
import im.weshine.stickers.ui.adapter.search.HotWordAdapter;
import im.weshine.stickers.ui.adapter.search.TipsAdapter;
import im.weshine.stickers.ui.custom.listView.RecyclerViewInScroll;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileNameUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Keyword passed in the "kw" extra. Null means search() opens the web page instead of
     * returning a result.
     */
    private String keyword = null;
    /**
     * Text of the latest suggestion response, or empty after the field is cleared. It is the
     * fallback when the editor action fires on an empty field.
     */
    private String lastKeyword = null;
    private InputMethodManager inputMethodManager;
    private RelativeLayout headContainer; //头部布局
    private TextView cancelButton;
    private EditText searchEdit;
    private ImageView removeContentButton;
    private HistoryAdapter historyAdapter;
    private RecyclerViewInScroll historyRecyclerView;
    private RecyclerViewInScroll hotRecyclerView;
    private RecyclerView tipsRecyclerView;
    private View hotHistoryContainer;
    private TextView historyControlButton;
    private HotWordAdapter hotWordAdapter;
    private TipsAdapter tipsAdapter;
    private View refreshButton;
    private View goGifButton;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Only one suggestion request is held; starting a new one cancels the previous one.
     */
    private HttpRequest<ArrayList<SearchSugg>> suggestRequest;
    private HttpRequest<List<SearchHot>> hotWordsRequest;
    /**
     * Starts from the shared static offset and is updated from each hot-word response's
     * pagination.
     */
    private int hotWordOffset = AppConstants.hotWordOffset;


    /**
     * Started this way, the "kw" extra is absent, so a chosen keyword goes to the web search page.
     */
    public static void startSearch(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    /**
     * With an Activity context, the caller receives RESULT_OK with the chosen word in "kw", or
     * RESULT_CANCELED. From any other context no result can come back. A null keyword still makes
     * search() open the web page.
     */
    public static void startSearchWithKeyword(Context context, String keyword, int requestCode) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("kw", keyword);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        headContainer = (RelativeLayout) findViewById(R.id.head_container);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        removeContentButton = (ImageView) findViewById(R.id.btn_remove_content);
        historyRecyclerView = (RecyclerViewInScroll) findViewById(R.id.recycle_view_history);
        hotRecyclerView = (RecyclerViewInScroll) findViewById(R.id.recycle_view_hot);
        tipsRecyclerView = (RecyclerView) findViewById(R.id.recycle_view_tips);
        hotHistoryContainer = findViewById(R.id.hot_his_container);
        historyControlButton = (TextView) findViewById(R.id.btn_history_control);
        refreshButton = findViewById(R.id.btn_refresh);
        goGifButton = findViewById(R.id.btn_go_gif);
    }

    private void initData() {
        // Default result, so leaving by cancel or back reports RESULT_CANCELED to a caller that
        // used startActivityForResult.
        setResult(RESULT_CANCELED);
        //接收上个页面传来的关键词，没有就为null
        keyword = getIntent().getStringExtra("kw");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        //历史
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        historyRecyclerView.setLayoutManager(linearLayoutManager);
        historyAdapter = new HistoryAdapter(this);
        historyRecyclerView.setAdapter(historyAdapter);
        updateHistoryControl(historyAdapter.getHistoryState());
        //tips
        this.linearLayoutManager = new LinearLayoutManager(this);
        this.linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        tipsRecyclerView.setLayoutManager(this.linearLayoutManager);
        tipsAdapter = new TipsAdapter(this);
        tipsRecyclerView.setAdapter(tipsAdapter);


        //熱搜
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        hotRecyclerView.setLayoutManager(gridLayoutManager);
        hotWordAdapter = new HotWordAdapter(this);
        hotRecyclerView.setAdapter(hotWordAdapter);
        requestHotWords();
    }

    private void bindListeners() {
        //历史记录
        historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(TextView textView) {
                if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                    // Source 2 marks a history click; search() logs it as a plain keyword search.
                    search(textView.getText().toString(), 2);
                }
            }
        });
        historyAdapter.setOnHistoryDeleteListener(new HistoryAdapter.OnHistoryDeleteListener() {
            @Override
            public void onHistoryDelete(int historyCount) {
                // The value goes through the same 0/1/2 switch as getHistoryState().
                updateHistoryControl(historyCount);
            }
        });

        historyControlButton.setOnClickListener(this);
        //热词
        hotWordAdapter.setOnHotWordClickListener(new HotWordAdapter.OnHotWordClickListener() {
            @Override
            public void onHotWordClick(TextView textView) {
                if (textView != null && !TextUtils.isEmpty(textView.getText())) {
                    // Source 3 is the only source that search() reports as a hot-word click.
                    search(textView.getText().toString(), 3);
                }
            }
        });
        //tips
        tipsAdapter.setOnTipClickListener(new TipsAdapter.OnTipClickListener() {
            @Override
            public void onTipClick(String text) {
                search(text, 1);
            }

            @Override
            public void onTipDetailClick(String text) {
                // Opens a detail page for the URL-encoded tip text in the in-app web view. This
                // bypasses search(), so no history entry or search event is recorded.
                WebViewActivity.open(SearchActivity.this,
                        "https://m.stickers.example/magic/detail?text=" + Uri.encode(text));
            }
        });

        cancelButton.setOnClickListener(this);
        removeContentButton.setOnClickListener(this);
        //回车键搜索事件
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Editable editable = searchEdit.getText();
                if (editable != null && !TextUtils.isEmpty(editable)) {
                    search(editable.toString(), 0);
                } else {
                    // An empty field falls back to lastKeyword; search() rejects it with a toast
                    // if it is null or blank.
                    search(lastKeyword, 0);
                }
                // Returning false lets the default editor handling run as well.
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text asks for suggestions on every change. requestSuggestions itself
                // does nothing while FileNameUtils.getNetworkState() is 0.
                if (!TextUtils.isEmpty(editable) && !editable.equals(lastKeyword)) {  //文本非空
                    removeContentButton.setVisibility(View.VISIBLE);
                    requestSuggestions(editable);
                } else {   //文本空
                    if (TextUtils.isEmpty(editable)) {
                        tipsRecyclerView.setVisibility(View.GONE);
                        hotHistoryContainer.setVisibility(View.VISIBLE);
                        // Resetting to empty means a later editor action on the empty field
                        // searches nothing and shows the toast.
                        lastKeyword = editable.toString();
                        removeContentButton.setVisibility(View.GONE);
                        if (tipsRecyclerView.getVisibility() == View.VISIBLE) {
                            tipsRecyclerView.setVisibility(View.GONE);
                            hotHistoryContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The text is set after the TextWatcher is attached, so a prefilled keyword immediately
        // requests suggestions and shows the clear button. A whitespace-only keyword is not placed
        // in the field.
        if (keyword != null && !TextUtils.isEmpty(keyword.trim())) {
            searchEdit.setText(keyword);
            try {
                // Moves the cursor to the end of the prefilled text.
                searchEdit.setSelection(keyword.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        refreshButton.setOnClickListener(this);
        goGifButton.setOnClickListener(this);
    }

    /**
     * Maps the adapter's state code to the footer button: 0 hides it, 1 offers to show all
     * records, and 2 offers to clear them. Any other value leaves the button unchanged.
     */
    private void updateHistoryControl(int historyItemCount) {
        switch (historyItemCount) {
            case 0:
                historyControlButton.setVisibility(View.GONE);
                break;
            case 1:
                historyControlButton.setVisibility(View.VISIBLE);
                historyControlButton.setText("显示所有搜索记录");
                break;
            case 2:
                historyControlButton.setVisibility(View.VISIBLE);
                historyControlButton.setText("清空搜索记录");
                break;
        }
    }

    private void requestSuggestions(final Editable editable) {
        // Suggestions are fetched only when FileNameUtils.getNetworkState() is not 0. Otherwise typed
        // text never brings up the tips list.
        if (FileNameUtils.getNetworkState() != FileNameUtils.NETWORK_NONE) {
            ApiRequest apiRequest = new ApiRequest("https://api.stickers.example/v3.0/sugg");
            apiRequest.addParam("kw", editable.toString());
            // Abandons the previous request before sending one for the newer text.
            if (suggestRequest != null) {
                suggestRequest.cancel();
                suggestRequest = null;
            }

            suggestRequest = new HttpRequest<ArrayList<SearchSugg>>()
                    .setUrl(apiRequest.buildUrl())
                    .setResponseType(new TypeToken<BaseBean<ArrayList<SearchSugg>>>() {
                    }.getType())
                    .setCallback(new HttpRequest.HttpCallback<ArrayList<SearchSugg>>() {
                        @Override
                        public void onSuccess(final ArrayList<SearchSugg> searchSuggs, BaseBean.Pagination pagination) {
                            ThreadUtils.runOnUiThread(new UiTask() {
                                @Override
                                public void run() {
                                    // editable.toString() is evaluated when this task runs, not
                                    // when the request was sent. The tips list replaces the
                                    // hot/history panel only while the field still has text.
                                    if (tipsRecyclerView.getVisibility() == View.GONE && !editable.toString().isEmpty()) {
                                        tipsRecyclerView.setVisibility(View.VISIBLE);
                                        hotHistoryContainer.setVisibility(View.GONE);
                                    }

                                    // A null or empty result falls back to setKeyword with the
                                    // current text.
                                    if (searchSuggs != null && !searchSuggs.isEmpty()) {
                                        tipsAdapter.setSuggestions(searchSuggs);
                                    } else {
                                        tipsAdapter.setKeyword(editable.toString());
                                    }
                                    // lastKeyword changes only when a response arrives, so it lags
                                    // behind the typed text while a request is pending.
                                    lastKeyword = editable.toString();
                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception e) {
                            ThreadUtils.runOnUiThread(new UiTask() {
                                @Override
                                public void run() {
                                    if (tipsRecyclerView.getVisibility() == View.GONE && !editable.toString().isEmpty()) {
                                        tipsRecyclerView.setVisibility(View.VISIBLE);
                                        hotHistoryContainer.setVisibility(View.GONE);
                                    }
                                    tipsAdapter.setKeyword(editable.toString());
                                }
                            });
                            lastKeyword = editable.toString();
                        }
                    });
            suggestRequest.execute();
        }
    }

    @Override
    protected void onPause() {
        // The page-end calls here pair with the page-start calls in onResume, so both analytics
        // services measure the time the search page is visible.
        MobclickAgent.onPageEnd("search");
        StatService.trackEndPage(GifApplication.getInstance(), "图片搜索");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onPageStart("search");
        StatService.trackBeginPage(GifApplication.getInstance(), "图片搜索");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels any outstanding suggestion request and releases the history adapter before the
        // superclass tears the screen down.
        if (suggestRequest != null) {
            suggestRequest.cancel();
        }

        if (historyAdapter != null) {
            historyAdapter.release();
        }

        super.onDestroy();
    }


    /**
     * keywordSource is 0 for the editor action, 1 for a tip, 2 for history and 3 for a hot word.
     * Blank or whitespace-only input clears the field and shows a toast saying the keyword cannot
     * be empty.
     */
    private void search(String kw, int keywordSource) {
        if (!TextUtils.isEmpty(kw) && !TextUtils.isEmpty(kw.trim())) {
            // History is added before the screen is left, in either branch.
            historyAdapter.addHistory(kw);
            // A null keyword means the screen was started without the "kw" extra, so the web
            // search page opens with the URL-encoded word. Otherwise the word goes back to the
            // caller in "kw" with RESULT_OK.
            if (keyword == null) {
                //跳到网页页面
                WebViewActivity.openWithKeyword(SearchActivity.this, "https://m.stickers.example/search?q="
                        + Uri.encode(kw), kw);
            } else {
                Intent intent = new Intent();
                intent.putExtra("kw", kw);
                setResult(RESULT_OK, intent);
                finish();
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("kw", kw);
            MobclickAgent.onEvent(SearchActivity.this, "gif_search", map);

            String event_name = "keyword";
            String eventid = "图片搜索";
            // Only source 3 changes the event: hot words are logged under "hotword" in the
            // hot-word click event. Sources 0 to 2 keep the default keyword search event.
            switch (keywordSource) {
                case 0:
                case 1:
                case 2:
                    event_name = "keyword";
                    eventid = "图片搜索";
                    break;
                case 3:
                    event_name = "hotword";
                    eventid = "热搜词点击";
                    break;
            }
            Properties properties = new Properties();
            properties.setProperty(event_name, kw);
            StatService.trackCustomKVEvent(GifApplication.getInstance(), eventid, properties);
            // The screen closes after every accepted search.
            finish();
        } else {
            searchEdit.setText(null);
            ToastUtils.show("搜索关键字不能为空");
        }
    }

    /**
     * Asks for 9 hot words starting at hotWordOffset. That offset is copied to AppConstants before
     * the response arrives, so a new instance asks for the same page.
     */
    private void requestHotWords() {
        ApiRequest apiRequest = new ApiRequest("https://api.stickers.example/v3.0/hotwords");
        apiRequest.addParam("limit", "9").addParam("offset", String.valueOf(hotWordOffset));
        AppConstants.hotWordOffset = hotWordOffset;
        // The HttpRequest is built once and reused. On later calls the pending request is
        // cancelled and the same object is executed again with the new URL.
        if (hotWordsRequest == null) {
            hotWordsRequest = new HttpRequest<List<SearchHot>>()
                    .setResponseType(new TypeToken<BaseBean<List<SearchHot>>>() {
                    }.getType())
                    .setCallback(new HttpRequest.HttpCallback<List<SearchHot>>() {
                        @Override
                        public void onSuccess(final List<SearchHot> hotWords, BaseBean.Pagination pagination) {
                            if (hotWords != null) {
                                ThreadUtils.runOnUiThread(new UiTask() {
                                    @Override
                                    public void run() {
                                        // The list goes to the adapter even when it is empty; the
                                        // hint changes only when there are words.
                                        hotWordAdapter.setData(hotWords);
                                        if (!hotWords.isEmpty()) {
                                            int length = hotWords.size();
                                            // The hint uses at most the first three words.
                                            if (length > 3) {
                                                length = 3;
                                            }

                                            StringBuilder sb = new StringBuilder();
                                            for (int i = 0; i < length; i++) {
                                                sb.append(hotWords.get(i).word).append("、");
                                            }

                                            // Removes the trailing separator: words a, b, c build
                                            // "a、b、c、" and end as "a、b、c".
                                            sb.deleteCharAt(sb.lastIndexOf("、"));
                                            searchEdit.setHint(sb.toString());
                                        }
                                    }
                                });
                            }

                            // This runs outside the UI task. Example: totalCount 20 with a
                            // returned offset of 18 gives 18 for the next refresh, while a
                            // returned offset of 20 or more wraps to 0. A null pagination leaves
                            // the offset unchanged, so the next refresh asks for the same page.
                            if (pagination != null) {
                                if (pagination.offset < pagination.totalCount) {
                                    hotWordOffset = pagination.offset;
                                } else {
                                    hotWordOffset = 0;
                                }
                            }
                        }

                        // Failures are ignored, and the grid and hint keep their previous content.
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
        } else {
            hotWordsRequest.cancel();
        }

        hotWordsRequest.setUrl(apiRequest.buildUrl()).execute();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_remove_content:  //清空文本输入区域
                searchEdit.setText(null);
                break;

            case R.id.btn_history_control:
                // Uses the same state codes as updateHistoryControl: 2 clears all history and 1
                // expands the list.
                if (historyAdapter.getHistoryState() == 2) {
                    historyAdapter.clearHistory();
                } else if (historyAdapter.getHistoryState() == 1) {
                    historyAdapter.showAllHistory();
                }
                break;
            case R.id.btn_cancel: //取消
                finish();
                break;

            case R.id.btn_refresh:  //热词刷新
                // Fetches hot words from the offset saved from the last response, then logs the
                // button click.
                requestHotWords();
                Properties properties = new Properties();
                properties.setProperty("name", "热词换一换按钮");
                StatService.trackCustomKVEvent(GifApplication.getInstance(), "搜索界面特殊按钮点击", properties);
                break;

            case R.id.btn_go_gif:  //去看看
                // Opens the sticker collection page in the in-app web view and logs the click.
                WebViewActivity.open(this, "https://m.stickers.example/package/all");
                Properties properties2 = new Properties();
                properties2.setProperty("name", "表情大全按钮");
                StatService.trackCustomKVEvent(GifApplication.getInstance(), "搜索界面特殊按钮点击", properties2);
                break;

        }
    }
}
