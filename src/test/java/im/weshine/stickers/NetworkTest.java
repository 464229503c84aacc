/*
 * Tests HttpRequest and ApiRequest against the test ApiServer: GET with pagination, a form POST
 * login, a multipart upload followed by downloads, and failures routed to onFailure. await turns
 * the callback API into a blocking Reply, and call, download, req and api build on it.
 */
package im.weshine.stickers;

import static org.junit.Assert.*;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.Consumer;

import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.bean.*;
import im.weshine.stickers.network.*;
import im.weshine.stickers.server.ApiServer;

public class NetworkTest extends AppTestBase {

    /**
     * Holds either data and page, or error, depending on which callback fired.
     */
    static class Reply<T> {
        T data;
        BaseBean.Pagination page;
        Exception error;
    }

    /**
     * Whichever callback fires first completes the future. If neither fires within 20 seconds, get
     * throws TimeoutException.
     */
    static <T> Reply<T> await(Consumer<HttpRequest.HttpCallback<T>> start) throws Exception {
        CompletableFuture<Reply<T>> done = new CompletableFuture<>();
        Reply<T> r = new Reply<>();
        start.accept(new HttpRequest.HttpCallback<T>() {
            public void onFailure(Exception e) {
                r.error = e;
                done.complete(r);
            }

            public void onSuccess(T data, BaseBean.Pagination p) {
                r.data = data;
                r.page = p;
                done.complete(r);
            }
        });
        return done.get(20, TimeUnit.SECONDS);
    }

    static <T> Reply<T> call(HttpRequest<T> request) throws Exception {
        return await(cb -> request.setCallback(cb).execute());
    }

    static Reply<Object> download(String url, File file) throws Exception {
        return await(cb -> HttpRequest.download(url, file, cb));
    }

    /**
     * The URL is fixed from the ApiRequest here, so later param calls on the HttpRequest are sent
     * separately from the URL's own query.
     */
    static <T> HttpRequest<T> req(ApiRequest request, TypeToken<BaseBean<T>> type) {
        return new HttpRequest<T>().setUrl(request.buildUrl()).setResponseType(type.getType());
    }

    static ApiRequest api(String path) {
        return new ApiRequest("https://api.stickers.example/v3.0/" + path);
    }

    static final TypeToken<BaseBean<JsonObject>> OBJ = new TypeToken<BaseBean<JsonObject>>() {};

    /** Phone login through the server (form POSTs). */
    static Login login() throws Exception {
        call(req(api("account/phone/code"), OBJ).setMethod("POST").param("phone", "13800138000"));
        // Reads back the code the server just issued for this phone through its debug endpoint.
        String code = call(req(new ApiRequest("http://x/debug/phonecode?phone=13800138000"), OBJ))
                .data.get("code").getAsString();
        Login login = call(req(api("account/login/phone"), new TypeToken<BaseBean<Login>>() {})
                .setMethod("POST").param("phone", "13800138000").param("code", code)).data;
        assertFalse(login.token.isEmpty());
        return login;
    }

    @Test
    public void getWithParamsAndPagination() throws Exception {
        TypeToken<BaseBean<List<SearchHot>>> type = new TypeToken<BaseBean<List<SearchHot>>>() {};
        Reply<List<SearchHot>> first = call(req(api("hotwords?limit=5").addParam("offset", "0"), type));
        assertEquals("早安", first.data.get(0).word);
        // Pagination offsets are given as the next offset. Page 0 to 5 reports 5, and the request
        // at 10 gets the last 2 of 12 items and reports 12.
        assertEquals(5, first.page.offset);
        Reply<List<SearchHot>> last = call(req(api("hotwords?limit=5").addParam("offset", "10"), type));
        assertEquals(2, last.data.size());
        assertEquals("狗子", last.data.get(1).word);
        assertEquals(12, last.page.offset);
        assertEquals(12, last.page.totalCount);
    }

    /**
     * Uploads both files under the same "file" field, then downloads each returned URL and
     * compares it byte for byte. The PNG-like file includes a zero byte, so any loss of binary
     * data would show.
     */
    @Test
    public void formPostLogsInThenMultipartAndDownload() throws Exception {
        Login login = login();
        File dir = Files.createTempDirectory("up").toFile();
        File a = new File(dir, "a.gif"), b = new File(dir, "b.png");
        Files.write(a.toPath(), "GIF89a first".getBytes("UTF-8"));
        Files.write(b.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 1, 2});
        JsonObject post = call(req(api("post"), OBJ).setMethod("POST")
                .param("token", login.token).param("uid", login.userId).param("text", "周末 快乐")
                .addFile("file", a.getPath()).addFile("file", b.getPath())).data;
        assertEquals("周末 快乐", post.get("text").getAsString());
        JsonArray files = post.getAsJsonArray("files");
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            File got = new File(dir, "got/" + i);
            Reply<Object> r = download(files.get(i).getAsString(), got);
            assertNull(r.error);
            assertArrayEquals(Files.readAllBytes((i == 0 ? a : b).toPath()), Files.readAllBytes(got.toPath()));
        }
    }

    @Test
    public void errorStatusAndServerDownGoToOnFailure() throws Exception {
        // Without a token the server answers with status 401, and the message of the error passed
        // to onFailure contains that status.
        Reply<JsonObject> r = call(req(api("post"), OBJ).setMethod("POST").param("text", "x"));
        assertNotNull(r.error);
        assertTrue(r.error.getMessage().contains("401"));
        File f = new File(Files.createTempDirectory("dl").toFile(), "x.png");
        assertNotNull(download(server.baseUrl() + "/uploads/none.png", f).error);
        // A failed download must not leave a partial file behind.
        assertFalse(f.exists());

        // Starting and then stopping a server gives a base URL that nothing listens on. Requests
        // built with api() fail after ApiConfig points there.
        ApiServer gone = ApiServer.start();
        gone.stop();
        ApiConfig.setBaseUrl(gone.baseUrl());
        assertNotNull(call(req(api("hotwords"), OBJ)).error);
        assertNotNull(download(gone.baseUrl() + "/static/ad.png", f).error);
        assertFalse(f.exists());
    }
}
