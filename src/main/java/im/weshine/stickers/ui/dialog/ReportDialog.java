/*
 * A reason picker for reporting one piece of content. onCreate fills a list from the
 * report_reasons string array. Tapping a row sends a POST with the user's token and uid, the
 * content id and the chosen reason, then closes the dialog. The answer arrives later through the
 * callback and only shows a success or failure toast. setContentId has to be called before a
 * reason is picked, because report() reads contentId when it builds the request.
 */
package im.weshine.stickers.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.util.ToastUtils;

/**
 * Lists the report reasons for one content id; picking one posts the report for the signed-in
 * user and toasts the result.
 */
public class ReportDialog extends Dialog {
    private String contentId;

    public ReportDialog(Activity activity) {
        super(activity, R.style.MDialog);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_report);
        // The same array backs both the adapter and the click handler, so a row position indexes
        // the reason text directly.
        final String[] reasons = getContext().getResources().getStringArray(R.array.report_reasons);
        ListView listView = (ListView) findViewById(R.id.list_report_reason);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, reasons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                report(reasons[position]);
                // The dialog closes as soon as the request is sent, without waiting for the
                // response. The toast is shown later from the callback.
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void report(String reason) {
        // The reason is sent as its display text, not as an index.
        new HttpRequest<JsonElement>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/report").buildUrl())
                .setMethod("POST")
                .setResponseType(new TypeToken<BaseBean<JsonElement>>() {
                }.getType())
                .param("token", AccountManager.getToken())
                .param("uid", AccountManager.getUid())
                .param("id", contentId)
                .param("reason", reason)
                .setCallback(new HttpRequest.HttpCallback<JsonElement>() {
                    @Override
                    public void onFailure(Exception e) {
                        ToastUtils.show(R.string.report_fail);
                    }

                    @Override
                    public void onSuccess(JsonElement data, BaseBean.Pagination pagination) {
                        // Counts as success only when the response data is present and is not JSON
                        // null. A null or JsonNull data field shows the failure toast.
                        ToastUtils.show(data != null && !data.isJsonNull() ? R.string.report_success
                                : R.string.report_fail);
                    }
                })
                .execute();
    }
}
