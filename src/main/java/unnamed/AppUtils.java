/*
 * Gathers static helpers for images, compression, byte I/O and okhttp task logging, alongside five
 * abstract field-update hooks for FutureBase and FutureWaiter objects. Image bytes are downsampled
 * by decodeSampledBitmap, shown full screen by showImageViewer, and written out and sent through a
 * chooser by shareBitmap. Errors from sharing go through showToast, which posts to the main looper
 * so it can be called from any thread. writeTrie encodes sorted byte strings into an okio Buffer
 * as a flat int array whose nodes point to each other by negated int offsets. The compression and
 * little-endian helpers operate on plain streams and byte arrays.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import okhttp3.internal.concurrent.Task;
import okhttp3.internal.concurrent.TaskQueue;
import okhttp3.internal.concurrent.TaskRunner;
import okio.Buffer;
import okio.ByteString;

/**
 * Subclasses supply the five abstract operations: two plain writes onto a FutureWaiter, and three
 * boolean-returning calls on a FutureBase's waiters, value and listeners.
 */
public abstract class AppUtils {
    public static boolean enabled;
    public static final ByteArrayComparator byteArrayComparator = new ByteArrayComparator();

    public AppUtils() {}

    public AppUtils(int i) {}

    public abstract void putNext(FutureWaiter waiter, FutureWaiter next);
    public abstract void putThread(FutureWaiter waiter, Thread thread);
    public abstract boolean casWaiters(FutureBase future, FutureWaiter expected, FutureWaiter update);
    public abstract boolean casValue(FutureBase future, Object expected, Object update);
    public abstract boolean casListeners(FutureBase future, FutureListener expected);

    /**
     * The first decode pass, with inJustDecodeBounds, only measures the image; the second decodes
     * at a power-of-two sample size.
     */
    public static Bitmap decodeSampledBitmap(byte[] bytes) {
        Bitmap bitmap;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Bytes that do not form a decodable image leave the measured size at zero or below,
            // so null is returned without a second decode.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int max = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // The sample size doubles until the longer side fits in 2048: for 5000 px, 5000/1 and
            // 5000/2 are too large, and 5000/4 = 1250 stops at 4.
            while (max / sampleSize > 2048) {
                sampleSize *= 2;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
        } catch (final Throwable ignored) {
            return null;
        }
        return bitmap;
    }

    public static final void logFine(final Task task, final TaskQueue queue, String message) {
        // The message is padded to 22 characters so that task names line up in the FINE log after
        // the queue name.
        TaskRunner.Companion.getLogger().fine(queue.getName$okhttp() + " " + String.format("%-22s", message) + ": " + task.getName());
    }

    // Encodes the sorted byte strings in [startIndex, endIndex) as a trie of ints into buffer.
    public static void writeTrie(long nodeOffset, Buffer buffer, int byteIndex, ArrayList list, int startIndex, int endIndex, ArrayList values) throws IOException {
        // The range must be non-empty and sorted, and every entry must be at least byteIndex long;
        // otherwise Preconditions throws, here or at the end for an empty range.
        if (startIndex < endIndex) {
            for (int index = startIndex; index < endIndex; index++) {
                if (((ByteString) list.get(index)).size() < byteIndex) {
                    Preconditions.throwIllegalArgumentMessage("Failed requirement.");
                    return;
                }
            }
            ByteString first = (ByteString) list.get(startIndex);
            ByteString last = (ByteString) list.get(endIndex - 1);
            int prefixValue;
            // In sorted order only the first entry can end exactly at byteIndex. Its value becomes
            // this node's prefix value and it leaves the range, while -1 marks a node with no
            // value.
            if (byteIndex == first.size()) {
                prefixValue = ((Number) values.get(startIndex)).intValue();
                startIndex++;
                first = (ByteString) list.get(startIndex);
            } else {
                prefixValue = -1;
            }
            // Because the list is sorted, different bytes at byteIndex in the first and last
            // entries mean at least two branches, which gives a select node. Otherwise every entry
            // shares the byte, which gives a scan node.
            if (first.getByte(byteIndex) != last.getByte(byteIndex)) {
                // Select node: the entries differ at byteIndex
                int rangeCount = 1;
                // Distinct bytes are counted as changes between neighbours: bytes a, a, b, c give
                // 3 ranges.
                for (int i = startIndex + 1; i < endIndex; i++) {
                    if (((ByteString) list.get(i - 1)).getByte(byteIndex) != ((ByteString) list.get(i)).getByte(byteIndex)) {
                        rangeCount++;
                    }
                }
                // Children start after the ints already in this buffer, the buffer's own base
                // nodeOffset, 2 header ints, rangeCount bytes and rangeCount pointers: an empty
                // buffer at base 0 with 3 ranges gives 0 + 0 + 2 + 6 = 8.
                long childNodesOffset = buffer.size() / 4L + nodeOffset + 2L + rangeCount * 2;
                buffer.writeInt(rangeCount);
                buffer.writeInt(prefixValue);
                // Each distinct byte is written once, masked to 0..255, in the same order the
                // ranges are visited below.
                for (int i = startIndex; i < endIndex; i++) {
                    byte rangeByte = ((ByteString) list.get(i)).getByte(byteIndex);
                    if (i == startIndex || rangeByte != ((ByteString) list.get(i - 1)).getByte(byteIndex)) {
                        buffer.writeInt(rangeByte & 0xff);
                    }
                }
                Buffer childNodes = new Buffer();
                int rangeEnd;
                for (; startIndex < endIndex; startIndex = rangeEnd) {
                    byte rangeByte = ((ByteString) list.get(startIndex)).getByte(byteIndex);
                    // rangeEnd advances past every entry sharing rangeByte, so [startIndex,
                    // rangeEnd) is one branch.
                    int rangeStart = rangeEnd = startIndex + 1;
                    while (true) {
                        if (rangeEnd >= endIndex) {
                            rangeEnd = endIndex;
                            break;
                        }
                        if (rangeByte != ((ByteString) list.get(rangeEnd)).getByte(byteIndex)) {
                            break;
                        }
                        rangeEnd++;
                    }
                    // A branch holding a single entry that ends right after this byte stores its
                    // value inline; any other branch gets a child node.
                    if (rangeStart == rangeEnd && byteIndex + 1 == ((ByteString) list.get(startIndex)).size()) {
                        buffer.writeInt(((Number) values.get(startIndex)).intValue());
                    } else {
                        // A child reference is written negated so readers can tell it from a
                        // value. It points to the end of childNodes so far plus childNodesOffset,
                        // which is where the recursive call places that child.
                        buffer.writeInt((int) (childNodes.size() / 4L + childNodesOffset) * -1);
                        writeTrie(childNodesOffset, childNodes, byteIndex + 1, list, startIndex, rangeEnd, values);
                    }
                }
                // Children follow all range bytes and pointers, matching the childNodesOffset
                // computed above.
                buffer.writeAll(childNodes);
                return;
            }
            // Scan node: the entries share a common prefix from byteIndex
            int min = Math.min(first.size(), last.size());
            int prefixLength = 0;
            for (int i = byteIndex; i < min && first.getByte(i) == last.getByte(i); i++) {
                prefixLength++;
            }
            // Layout is 2 header ints, prefixLength byte ints, then one int that is either a value
            // or a child pointer.
            long childNodesOffset = buffer.size() / 4L + nodeOffset + 2L + prefixLength + 1L;
            // A negative first int marks a scan node, while select nodes start with a positive
            // range count.
            buffer.writeInt(-prefixLength);
            buffer.writeInt(prefixValue);
            int prefixEnd = byteIndex + prefixLength;
            for (; byteIndex < prefixEnd; byteIndex++) {
                buffer.writeInt(first.getByte(byteIndex) & 0xff);
            }
            // A lone remaining entry must end exactly at the prefix end, and its value is written
            // in the pointer slot. Anything longer fails the check.
            if (startIndex + 1 == endIndex) {
                if (prefixEnd == ((ByteString) list.get(startIndex)).size()) {
                    buffer.writeInt(((Number) values.get(startIndex)).intValue());
                    return;
                }
                Preconditions.throwIllegalState("Check failed.");
                return;
            }
            Buffer childNodes = new Buffer();
            // childNodes is still empty here, so the pointer is exactly -childNodesOffset.
            buffer.writeInt((int) (childNodes.size() / 4L + childNodesOffset) * -1);
            writeTrie(childNodesOffset, childNodes, prefixEnd, list, startIndex, endIndex, values);
            buffer.writeAll(childNodes);
            return;
        }
        Preconditions.throwIllegalArgumentMessage("Failed requirement.");
    }

    public static byte[] deflate(byte[] input) throws IOException {
        // BEST_SPEED trades ratio for speed. The Deflater is ended in the finally block, because a
        // DeflaterOutputStream given its own Deflater does not end it when closed.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflaterOut = new DeflaterOutputStream(dest, deflater)) {
            deflaterOut.write(input);
        } finally {
            deflater.end();
        }
        // The try-with-resources close finishes the stream before toByteArray, so the final
        // compressed block is included.
        return dest.toByteArray();
    }

    public static void shareBitmap(ContextWrapper wrapper, Bitmap bitmap) {
        // A recycled bitmap is ignored silently, with no toast.
        if (bitmap.isRecycled()) {
            return;
        }
        File cacheDir = new File(wrapper.getCacheDir(), "share");
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            boolean hasAlpha = bitmap.hasAlpha();
            // Bitmaps with alpha go to lossless PNG, because JPEG keeps no transparency; the rest
            // go to JPEG at quality 92. The millisecond timestamp keeps files from repeated shares
            // apart.
            File outputFile = new File(cacheDir, "elveren_" + System.currentTimeMillis() + (hasAlpha ? ".png" : ".jpg"));
            boolean saved = false;
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(outputFile);
                Bitmap.CompressFormat format = hasAlpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                saved = bitmap.compress(format, hasAlpha ? 100 : 92, outputStream);
            } catch (final Throwable ignored) {
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (final Throwable ignored2) {
                    }
                }
            }
            // A false compress result and an exception thrown while writing both end in the
            // failure toast before any intent is built.
            if (!saved) {
                showToast(wrapper, "\u5206\u4eab\u5931\u8d25");
                return;
            }
            try {
                // The authority is the package name plus ".fileprovider", which has to match a
                // FileProvider declared for this package, or getUriForFile throws into the catch
                // below.
                Uri uri = FileProvider.getUriForFile(wrapper, wrapper.getPackageName() + ".fileprovider", outputFile);
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType(hasAlpha ? "image/png" : "image/jpeg");
                intent.putExtra("android.intent.extra.STREAM", uri);
                // FLAG_GRANT_READ_URI_PERMISSION is set on both the intent and the chooser so the
                // receiving app can read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, "\u5206\u4eab\u56fe\u7247");
                chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (!(wrapper instanceof Activity)) {
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                wrapper.startActivity(chooser);
            } catch (final Throwable throwable) {
                showToast(wrapper, "\u5206\u4eab\u5931\u8d25\uff1a" + throwable.getMessage());
            }
        } else {
            showToast(wrapper, "\u5206\u4eab\u5931\u8d25\uff1a\u65e0\u6cd5\u5199\u5165\u7f13\u5b58\u76ee\u5f55");
        }
    }

    public static int dpToPx(ContextWrapper wrapper, float dp) {
        // The cast truncates: 30 dp at density 2.75 is 82.5, giving 82.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, wrapper.getResources().getDisplayMetrics());
    }

    /**
     * The unit is chosen by magnitude, and the value is rounded half away from zero by adding or
     * subtracting half a unit before integer division, then padded to 6 characters. For example,
     * 1,500,000 ns gives (1,500,000 + 500,000) / 1,000,000 = 2, which is "  2 ms". The 999,500
     * thresholds send 999,600 ns to "1 ms" rather than "1000 µs", and seconds carry a trailing
     * space to keep the unit three characters wide.
     */
    public static final String formatDuration(final long nanos) {
        return String.format("%6s", (nanos <= -999500000L) ? ((nanos - 500000000) / 1000000000 + " s ") : ((nanos <= -999500L) ? ((nanos - 500000) / 1000000 + " ms") : ((nanos <= 0L) ? ((nanos - 500) / 1000 + " \u00b5s") : ((nanos < 999500) ? ((nanos + 500) / 1000 + " \u00b5s") : ((nanos < 999500000) ? ((nanos + 500000) / 1000000 + " ms") : ((nanos + 500000000) / 1000000000 + " s "))))));
    }

    public static LayoutOptions readViewOptions(final Context context, final AttributeSet set, final int defStyleAttr, final int defStyleRes) {
        final LayoutOptions options = new LayoutOptions();
        // The indices read below are positions in Styleables.LAYOUT_OPTIONS, so they must follow
        // that array's order. Defaults are orientation 1, span count 1 and both flags false.
        final TypedArray attributes = context.obtainStyledAttributes(set, Styleables.LAYOUT_OPTIONS, defStyleAttr, defStyleRes);
        options.orientation = attributes.getInt(0, 1);
        options.spanCount = attributes.getInt(10, 1);
        options.reverseLayout = attributes.getBoolean(9, false);
        options.stackFromEnd = attributes.getBoolean(11, false);
        // The TypedArray is recycled only after every value has been copied out.
        attributes.recycle();
        return options;
    }

    /**
     * read may return fewer bytes than asked, so the loop keeps going until count bytes are in.
     * End of stream throws through Preconditions, and count 0 returns an empty array.
     */
    public static byte[] readBytes(InputStream inputStream, int count) throws IOException {
        byte[] buffer = new byte[count];
        int bytesRead;
        for (int offset = 0; offset < count; offset += bytesRead) {
            bytesRead = inputStream.read(buffer, offset, count - offset);
            if (bytesRead < 0) {
                Preconditions.throwIllegalState(kotlin.jvm.internal.Intrinsics.stringPlus("Not enough bytes to read: ", count));
                return null;
            }
        }
        return buffer;
    }

    /**
     * Compressed input is fed in 2048-byte chunks until the inflater finishes or expectedSize
     * input bytes have been handed over. The output array is always maxOutputSize long, so bytes
     * after the real inflated length stay zero.
     */
    public static byte[] inflateStream(FileInputStream inputStream, int expectedSize, int maxOutputSize) throws IOException {
        Inflater inflater = new Inflater();
        try {
            byte[] output = new byte[maxOutputSize];
            byte[] buffer = new byte[2048];
            int inputRead = 0;
            int outputWritten = 0;
            // inflate is called once per chunk, and inputRead counts bytes handed to the inflater,
            // not bytes it consumed.
            while (!inflater.finished() && !inflater.needsDictionary() && inputRead < expectedSize) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead < 0) {
                    throw new IllegalStateException("Invalid zip data. Stream ended after $totalBytesRead bytes. Expected " + expectedSize + " bytes");
                }
                inflater.setInput(buffer, 0, bytesRead);
                try {
                    int inflated = inflater.inflate(output, outputWritten, maxOutputSize - outputWritten);
                    inputRead += bytesRead;
                    outputWritten += inflated;
                } catch (final DataFormatException exception) {
                    throw new IllegalStateException(exception.getMessage());
                }
            }
            // The input total must equal expectedSize exactly, and the inflater must report
            // finished; anything else throws IllegalStateException.
            if (inputRead != expectedSize) {
                throw new IllegalStateException("Didn't read enough bytes during decompression. expected=" + expectedSize + " actual=" + inputRead);
            }
            if (!inflater.finished()) {
                throw new IllegalStateException("Inflater did not finish");
            }
            return output;
        } finally {
            // end releases the inflater's native memory on success and on every thrown exception.
            inflater.end();
        }
    }

    public static long readLittleEndianLong(final InputStream inputStream, final int count) throws IOException {
        final byte[] bytes = readBytes(inputStream, count);
        long value = 0L;
        for (int i = 0; i < count; ++i) {
            // Byte i lands at bits 8*i and up: bytes 0x34, 0x12 with count 2 give 0x1234. A count
            // above 8 shifts bits out of the long.
            value += ((long)(bytes[i] & 0xFF) << 8 * i);
        }
        return value;
    }

    public static void showImageViewer(Context context, Bitmap bitmap, byte[] bytes) {
        Bitmap ownedBitmap;
        if (context == null) {
            return;
        }
        // Find Activity from context (may be ContextThemeWrapper / Application context).
        Activity activity = null;
        {
            Context c = context;
            // Wrappers are unwrapped at most 6 levels deep to find the Activity the dialog needs.
            // An application context or a deeper chain returns without showing anything.
            for (int depth = 0; depth < 6 && !(c instanceof Activity); depth++) {
                if (!(c instanceof ContextWrapper)) {
                    break;
                }
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c instanceof Activity) {
                activity = (Activity) c;
            }
        }
        if (activity == null) {
            return;
        }
        // A recycled bitmap is not displayed; the viewer then waits for the bytes to be decoded,
        // if any were given.
        ownedBitmap = (bitmap != null && !bitmap.isRecycled()) ? bitmap : null;

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);

        ZoomImageView zoomView = new ZoomImageView(activity);
        zoomView.setBackgroundColor(Color.BLACK);
        // The same one-element array goes to ShareClickListener and BackgroundTask, so both see
        // one shared bitmap reference.
        final Bitmap[] holder = new Bitmap[]{ownedBitmap};
        if (ownedBitmap != null) {
            zoomView.setImageBitmap(ownedBitmap);
        }
        root.addView(zoomView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 底部 hint
        TextView hint = new TextView(activity);
        hint.setText("\u53cc\u6307\u7f29\u653e \u00b7 \u53cc\u51fb\u653e\u5927 \u00b7 \u5355\u51fb\u5173\u95ed");
        hint.setTextSize(12);
        hint.setTextColor(0x99FFFFFF);
        FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hintLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        hintLp.bottomMargin = dpToPx(activity, 30);
        root.addView(hint, hintLp);

        // 分享按钮
        TextView shareBtn = new TextView(activity);
        shareBtn.setText("\u5206\u4eab");
        shareBtn.setTextSize(14);
        shareBtn.setTextColor(Color.WHITE);
        shareBtn.setGravity(Gravity.CENTER);
        shareBtn.setPadding(dpToPx(activity, 14), dpToPx(activity, 8), dpToPx(activity, 14), dpToPx(activity, 8));
        shareBtn.setBackgroundColor(0x40000000);
        shareBtn.setOnClickListener(new ShareClickListener(activity, bytes, holder));
        FrameLayout.LayoutParams shareLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        shareLp.gravity = Gravity.TOP | Gravity.START;
        shareLp.topMargin = dpToPx(activity, 34);
        shareLp.leftMargin = dpToPx(activity, 16);
        root.addView(shareBtn, shareLp);

        // 关闭按钮
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("\u2715");
        closeBtn.setTextSize(17);
        closeBtn.setTextColor(Color.WHITE);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setBackgroundColor(0x40000000);
        closeBtn.setOnClickListener(new DetailClickListener(2, dialog));
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dpToPx(activity, 38), dpToPx(activity, 38));
        closeLp.gravity = Gravity.TOP | Gravity.END;
        closeLp.topMargin = dpToPx(activity, 34);
        closeLp.rightMargin = dpToPx(activity, 16);
        root.addView(closeBtn, closeLp);

        zoomView.setOnSingleTapListener(new SwitchTask(0, dialog));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // FLAG_DIM_BEHIND with dimAmount 1 blacks out whatever is behind the dialog.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 1f;
            window.setAttributes(lp);
        }
        try {
            // If show throws, for instance because the activity window is gone, the method returns
            // before starting any decode thread.
            dialog.show();
        } catch (final Throwable t) {
            return;
        }

        // Decoding runs off the main thread only when bytes are non-empty. The thread is a daemon
        // so it does not keep the process alive.
        if (bytes != null && bytes.length > 0) {
            Thread decodeThread = new Thread(new BackgroundTask(bytes, holder, zoomView, dialog, 0), "image-viewer-decode");
            decodeThread.setDaemon(true);
            decodeThread.start();
        }
    }

    public static void showToast(ContextWrapper wrapper, String message) {
        // Posting to the main looper's Handler lets callers on background threads show a toast.
        DispatchTask dispatchTask = new DispatchTask(wrapper, message);
        new Handler(Looper.getMainLooper()).post(dispatchTask);
    }

    public static void writeLittleEndianLong(ByteArrayOutputStream byteArrayOutputStream, long value, int byteCount) throws IOException {
        byte[] buffer = new byte[byteCount];
        for (int index = 0; index < byteCount; index += 1) {
            // Byte i takes bits 8*i to 8*i+7, and higher bits are dropped: 0x1234 with 2 bytes
            // writes 0x34, 0x12.
            buffer[index] = (byte)((value >> (index * 8)) & 0xFFL);
        }
        byteArrayOutputStream.write(buffer);
    }

    public static void writeShort(ByteArrayOutputStream byteArrayOutputStream, int value) throws IOException {
        // Only the low 16 bits of value are written, low byte first.
        writeLittleEndianLong(byteArrayOutputStream, value, 2);
    }
}
