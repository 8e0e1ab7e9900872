/*
 * Publishes a forum post for a MainActivity. If the activity holds a selected image, run() uploads
 * it first and then sends the post with the returned image URL. It tries a compressed JPEG upload.
 * When compression gives nothing usable, it streams the original content instead, after reading
 * its size from the content resolver. The payload goes out through requestAuthed, and the returned
 * status, or "pending", is handed to a UiTask on the UI thread; an Exception goes to an
 * ErrorToastTask there instead.
 */
package unnamed;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.elveren.alert.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ForumPostTask implements Runnable {
    public final MainActivity activity;
    public final String title;
    public final String content;
    /**
     * categoryIndex selects the entry sent as categoryId; an index outside this list throws
     * IndexOutOfBoundsException inside run(), which the outer catch turns into an error toast.
     */
    public final ArrayList categoryIds;
    public final int categoryIndex;
    /**
     * Handed on to the UiTask that receives the post status.
     */
    public final TextView statusView;

    public ForumPostTask(MainActivity activity, String title, String content, ArrayList categoryIds, int categoryIndex, TextView statusView) {
        this.activity = activity;
        this.title = title;
        this.content = content;
        this.categoryIds = categoryIds;
        this.categoryIndex = categoryIndex;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        try {
            // The image is read from the activity when run() executes, not at construction, so
            // whatever is selected at that moment is what gets uploaded.
            Uri imageUri = activity.selectedImageUri;
            // Stays empty when no image is selected, and then the imageUrl key is left out of the
            // payload.
            String imageUrl = "";
            if (imageUri != null) {
                byte[] imageBytes = activity.compressImage(imageUri);
                // Null, or fewer than 12 compressed bytes, falls through to uploading the original
                // content instead.
                if (imageBytes != null && imageBytes.length >= 12) {
                    InputStream stream = new ByteArrayInputStream(imageBytes);
                    try {
                        // optString gives an empty string when the response lacks imageUrl, and
                        // the check after the upload rejects that.
                        imageUrl = activity.getRepository().uploadForumImage("forum-" + System.currentTimeMillis() + ".jpg", "image/jpeg", imageBytes.length, stream).optString("imageUrl", "");
                    } catch (Throwable error) {
                        // The stream is closed on failure too; a close error is attached as
                        // suppressed, so the upload error is the one rethrown.
                        try {
                            stream.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    stream.close();
                } else {
                    // Fall back to uploading the original content; its size comes from the content provider
                    long size;
                    sizeLookup:
                    {
                        try {
                            Cursor cursor = activity.getContentResolver().query(imageUri, new String[]{"_size"}, null, null, null);
                            cursorCheck:
                            {
                                if (cursor != null) {
                                    try {
                                        // An empty cursor, or a missing or null _size column,
                                        // leaves the size unknown and falls through to the -1
                                        // assignment.
                                        if (!cursor.moveToFirst()) break cursorCheck;
                                        int columnIndex = cursor.getColumnIndex("_size");
                                        if (columnIndex < 0 || cursor.isNull(columnIndex)) break cursorCheck;
                                        size = cursor.getLong(columnIndex);
                                    } catch (Throwable error) {
                                        try {
                                            cursor.close();
                                        } catch (Throwable closeError) {
                                            error.addSuppressed(closeError);
                                        }
                                        throw error;
                                    }
                                    cursor.close();
                                    // Only a size that was actually read skips the fallback
                                    // assignment below.
                                    break sizeLookup;
                                }
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception ignored) {
                        }
                        // Any failed or empty lookup ends here, and -1 fails the range check
                        // below, so content of unknown size is never uploaded.
                        size = -1L;
                    }
                    // Accepts 12 to 5242880 bytes (5 MiB) inclusive; a 6000000-byte file or an
                    // unknown size throws forum_image_too_large.
                    if (size < 12L || size > 5242880L) {
                        throw new IllegalStateException("forum_image_too_large");
                    }
                    ContentResolver contentResolver = activity.getContentResolver();
                    String type = contentResolver.getType(imageUri);
                    // A missing or blank type falls back to the generic binary MIME type.
                    String mimeType = type == null || type.trim().isEmpty() ? "application/octet-stream" : type;
                    InputStream stream = contentResolver.openInputStream(imageUri);
                    try {
                        // openInputStream can return null, and that is reported as
                        // forum_image_invalid rather than failing later.
                        if (stream == null) {
                            throw new IllegalStateException("forum_image_invalid");
                        }
                        // This path sends the provider's display name and the queried size, unlike
                        // the compressed path, which sends a generated name and the array length.
                        imageUrl = activity.getRepository().uploadForumImage(activity.queryDisplayName(imageUri), mimeType, size, stream).optString("imageUrl", "");
                    } catch (Throwable error) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    stream.close();
                }
                // Both upload paths end here: a selected image that produced no URL aborts the
                // post.
                if (imageUrl.isEmpty()) {
                    throw new IllegalStateException("forum_image_invalid");
                }
            }
            JSONObject payload = new JSONObject()
                    .put("title", title)
                    .put("content", content)
                    .put("authorName", activity.getDisplayName())
                    .put("categoryId", categoryIds.get(categoryIndex));
            if (!imageUrl.isEmpty()) {
                payload.put("imageUrl", imageUrl);
            }
            // Only the nested post object is read; a missing object or a missing status both count
            // as pending.
            JSONObject response = activity.getRepository().requestAuthed("POST", "/api/forum/posts", payload).optJSONObject("post");
            String status = response != null ? response.optString("status", "pending") : "pending";
            activity.runOnUiThread(new UiTask(activity, status, statusView, 9));
        } catch (Exception error) {
            // Exceptions from compression, size checks, uploads or the request are reported on the
            // UI thread instead of propagating out of run().
            activity.runOnUiThread(new ErrorToastTask(activity, error, 3));
        }
    }
}
