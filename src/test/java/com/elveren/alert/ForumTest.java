/*
 * Drives the forum page of MainActivity under Robolectric against the replacement server. Seed
 * data is created by sending HTTP requests straight to the server with tokens issued by its
 * account store, bypassing the app. UI actions go through views found by exact text, and waitFor
 * polls the main looper because forum requests finish off the main thread. Checks are made on
 * shown text and on server state or recorded calls.
 */
package com.elveren.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import keystore.FakeAndroidKeyStore;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.Accounts;
import server.ReplacementServer;
import unnamed.ElverenApiClient;

/** The forum page against the replacement server: list by category, detail, like, comment, publish, mine. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ReplacementServer server;
    private Accounts.User me;
    private Accounts.User other;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        FakeAndroidKeyStore.install();
        server = ReplacementServer.start().useAsAppServer();
        // Registers the account the app is signed in as through the app's own client. The "我的"
        // lists later show this user's posts.
        new ElverenApiClient(RuntimeEnvironment.getApplication())
                .authenticate("/api/auth/register", "13800000001", "secret1", "Android", "");
        me = server.accounts.user("13800000001");
        // A second account that authors the posts and comments seen from the app.
        other = server.accounts.addUser("13900000002", "secret1", "member");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    @Test
    public void categoryChipFiltersListAndDetailShowsComments() throws Exception {
        String help = post(other, "求助：怎么设关键词", "help");
        post(other, "经验：夜间免打扰", "share");
        call(other, "POST", "/api/forum/posts/" + help + "/comments", new JSONObject().put("content", "设置页里添加"));
        openForum();
        // The list loads asynchronously, so the test waits until both seeded titles are shown.
        waitFor(() -> texts(main.forumList).contains("求助：怎么设关键词") && texts(main.forumList).contains("经验：夜间免打扰"));

        click("求助问答");
        // The help category chip hides the "share" post but keeps the "help" one.
        waitFor(() -> !texts(main.forumList).contains("经验：夜间免打扰"));
        assertTrue(texts(main.forumList).contains("求助：怎么设关键词"));

        ((View) find(root(), "求助：怎么设关键词").getParent()).performClick();
        waitFor(() -> texts(main.detailPanel).contains("设置页里添加"));
        // Opening the detail counts one view; the comment seeded in setUp gives a count of 1.
        assertTrue(texts(main.detailPanel).contains("浏览 1 · 赞 0 · 评论 1"));
    }

    @Test
    public void likeAndCommentReachServer() throws Exception {
        String id = post(other, "新人报到", "general");
        openForum();
        waitFor(() -> texts(main.forumList).contains("新人报到"));
        ((View) find(root(), "新人报到").getParent()).performClick();
        waitFor(() -> texts(main.detailPanel).contains("暂无评论"));

        // The like button's text ends with a space, and find matches text exactly.
        click("点赞 ");
        waitFor(() -> texts(main.detailPanel).contains("已赞 "));
        assertTrue(texts(main.detailPanel).contains("浏览 1 · 赞 1 · 评论 0"));
        // The like is confirmed through the server as another user, not only in the UI.
        assertEquals(1, call(other, "GET", "/api/forum/posts/" + id, null).getJSONObject("post").getInt("likeCount"));

        click("发表评论");
        // The comment dialog is the latest one shown, and its first EditText is the comment field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editTexts(dialog.getWindow().getDecorView()).get(0).setText("欢迎欢迎");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(main.detailPanel).contains("欢迎欢迎"));
        assertEquals("欢迎欢迎", call(other, "GET", "/api/forum/posts/" + id + "/comments", null)
                .getJSONArray("comments").getJSONObject(0).getString("content"));
    }

    @Test
    public void publishingWithImageUploadsAndShowsIt() throws Exception {
        openForum();
        click("发布");
        // The publish dialog appears asynchronously, so the test waits for it to be showing.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        fields.get(0).setText("晒图");
        fields.get(1).setText("今天的提醒截图");
        // A small PNG is written to the cache directory to stand as the picked image.
        File image = new File(main.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's result is delivered by calling onActivityResult directly with request code
        // 5001 and the file's Uri.
        main.onActivityResult(5001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("已选择图片：图片"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A post with an image gets " [图]" after its title in the list.
        waitFor(() -> texts(main.forumList).contains("晒图 [图]"));
        assertTrue(server.forum.posts.get(0).imageUrl.startsWith("/api/forum/images/"));
        ((View) find(root(), "晒图 [图]").getParent()).performClick();
        // The detail shows a loading placeholder until the image download completes.
        waitFor(() -> !texts(main.detailPanel).contains("图片加载中..."));
        assertTrue(server.calls.contains("GET " + server.forum.posts.get(0).imageUrl));

        // The viewer's share goes through the FileProvider declared in the manifest.
        imageView(main.detailPanel).performClick();
        View viewer = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(viewer, "分享").performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The share action starts a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.elveren.alert.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }

    /**
     * Depth-first search for the first ImageView, without any visibility check.
     */
    private static View imageView(View view) {
        if (view instanceof ImageView) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = imageView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void mineListsShowOwnPostsAndComments() throws Exception {
        String theirs = post(other, "别人的帖子", "general");
        post(me, "我的第一帖", "general");
        call(me, "POST", "/api/forum/posts/" + theirs + "/comments", new JSONObject().put("content", "路过支持"));
        openForum();
        click("我的");
        // The "我的" view lists only this user's own posts, so the other user's title must be
        // absent.
        waitFor(() -> texts(main.forumList).contains("我的第一帖") && !texts(main.forumList).contains("别人的帖子"));

        click("我的评论");
        waitFor(() -> texts(main.forumList).contains("路过支持"));
        // A comment row in "我的评论" also shows the title of the post it belongs to.
        assertTrue(texts(main.forumList).contains("别人的帖子"));
    }

    @Test
    public void profileEditSavesWithinLimits() throws Exception {
        openForum();
        click("我的");
        click("资料");
        waitFor(() -> find(root(), "编辑资料") != null);

        click("编辑资料");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // 33 characters is one over the 32-character nickname limit.
        editTexts(dialog.getWindow().getDecorView()).get(0).setText("长".repeat(33));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The limit is checked before any request, so draining the main looper is enough, and no
        // PUT reaches the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("昵称最多 32 字，签名最多 200 字", ShadowToast.getTextOfLatestToast());
        assertFalse(server.calls.contains("PUT /api/forum/me"));

        click("编辑资料");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        editTexts(dialog.getWindow().getDecorView()).get(0).setText("老张");
        editTexts(dialog.getWindow().getDecorView()).get(1).setText("专跑长三角");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved signature appears in the profile view once the save finishes.
        waitFor(() -> texts(main.forumList).contains("专跑长三角"));
        assertEquals("老张", call(me, "GET", "/api/forum/me", null).getString("nickname"));
        // The activity's display name follows the saved nickname as well.
        assertEquals("老张", main.getDisplayName());
    }

    private void openForum() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // "论坛" is clicked on the main looper only; callers wait for network results themselves.
        click("论坛");
    }

    private String post(Accounts.User user, String title, String category) throws Exception {
        JSONObject body = new JSONObject().put("title", title).put("content", title + "的正文").put("categoryId", category);
        // Returns the new post's id from the server's response, for later calls on that post.
        return call(user, "POST", "/api/forum/posts", body).getJSONObject("post").getString("id");
    }

    private JSONObject call(Accounts.User user, String method, String path, JSONObject body) throws Exception {
        // A fresh access token is issued straight from the server's account store on every call.
        String token = server.accounts.issueTokens(user).getString("accessToken");
        Request request = new Request.Builder().url(server.url() + path).header("Authorization", "Bearer " + token)
                .method(method, body == null ? null : RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is parsed as JSON whatever the HTTP status.
            return new JSONObject(response.body().string());
        }
    }

    private View root() {
        return main.getWindow().getDecorView();
    }

    private void click(String text) {
        View view = find(root(), text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
        // Only the main looper is drained, so background work started by the click is not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Unlike the admin test's finder, this one descends into hidden groups and applies
        // isShown, which needs every ancestor visible, only at the match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<EditText> editTexts(View view) {
        List<EditText> found = new ArrayList<>();
        // Fields are collected depth-first in layout order, so index 0 is the dialog's first
        // field.
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown text is collected, so hidden panels do not leak into the assertions.
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s of wall-clock time, draining the main looper before each check so
        // posts from background threads get delivered, with 20 ms sleeps in between.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
