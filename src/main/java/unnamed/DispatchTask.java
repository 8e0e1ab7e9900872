/*
 * Runs one of several small actions chosen by kind, with first and second carrying that action's
 * arguments, cast to per-kind types inside run. Kind 0 starts the embedded speech engine for an
 * EmbeddedTtsPlayer and speaks what queued up meanwhile. Kinds 1, 2, 3, 8 and 9 set a zoom image,
 * share a bitmap, show a toast, rebuild the shared-message list or show a QR code dialog. Kinds 4
 * to 7 finish order-detail requests, and any other kind shows a long toast for an exception.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.reecedunn.espeak.SpeechSynthesis;
import com.elveren.alert.LoadOrderDetailActivity;
import com.elveren.alert.MainActivity;
import com.elveren.alert.R;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchTask implements Runnable {
	/**
	 * Picks the branch in run; if first and second do not have the types that branch casts to, run
	 * throws ClassCastException.
	 */
	public final int kind;
	public final Object first;
	public final Object second;

	/**
	 * Builds a kind 3 task that shows text as a short toast in context.
	 */
	public DispatchTask(ContextWrapper context, String text) {
		this.kind = 3;
		this.first = context;
		this.second = text;
	}

	@Override
	public final void run() {
		// kind selects the action; first and second carry its arguments
		switch (this.kind) {
		case 0: {
			EmbeddedTtsPlayer player = (EmbeddedTtsPlayer) this.second;
			Context ctx = (Context) this.first;
			try {
				// Without voice data, pending utterances are dropped and starting is reset, the
				// same cleanup the catch block does.
				if (!VoiceDataUtils.ensureVoiceData(ctx)) {
					Log.e("ElverenTts", "embedded voice data unavailable");
					synchronized (player.stateLock) {
						player.starting = false;
						player.pendingUtterances.clear();
					}
					return;
				}
				// The callback is bound to player; a non-positive sample rate is treated as a
				// failure and goes to the catch block.
				SpeechSynthesis synth = new SpeechSynthesis(ctx, new SynthCallback(player));
				if (synth.getSampleRate() <= 0) {
					throw new IllegalStateException("invalid sample rate: " + synth.getSampleRate());
				}
				EmbeddedTtsPlayer.selectChineseVoice(synth);
				// These settings are applied before the synthesizer is published to player, so
				// queued utterances are spoken with them.
				synth.Rate.setValue(170);
				synth.Volume.setValue(100);
				synth.Pitch.setValue(50);
				synth.PitchRange.setValue(50);
				synth.Punctuation.setValue(0);
				final ArrayDeque<String> queued;
				// Publishes the synthesizer and copies and clears the pending queue under
				// stateLock, so the copy can be spoken after the lock is released.
				synchronized (player.stateLock) {
					player.synthesizer = synth;
					player.ready = true;
					player.starting = false;
					queued = new ArrayDeque(player.pendingUtterances);
					player.pendingUtterances.clear();
				}
				Log.i("ElverenTts", "embedded TTS ready sampleRate=" + synth.getSampleRate() + " voices="
						+ synth.getAvailableVoices().size());
				// speak whatever was queued while the engine was starting
				while (!queued.isEmpty()) {
					player.speak(queued.removeFirst());
				}
			} catch (final Throwable t) {
				// Catches Throwable, so Errors also land here and leave the player with starting
				// cleared and its queue emptied.
				Log.e("ElverenTts", "embedded TTS initialization failed", t);
				synchronized (player.stateLock) {
					player.starting = false;
					player.pendingUtterances.clear();
				}
			}
			return;
		}
		case 9: {
			MainActivity activity = ((MainActivityTask) this.second).activity;
			final String groupQrDataUrl = (String) this.first;
			// first is a data URL; null or empty means no group QR code is set.
			if (groupQrDataUrl == null || groupQrDataUrl.length() == 0) {
				Toast.makeText(activity, "售后群暂未配置，请联系管理员", Toast.LENGTH_LONG).show();
				return;
			}
			// Index of the base64 marker; the payload starts 8 characters later, the marker's
			// length. Example: "data:image/png;base64,AAAA" gives index 14 and payload "AAAA" from
			// position 22.
			int commaIndex = groupQrDataUrl.indexOf(";base64,");
			if (commaIndex < 0) {
				Toast.makeText(activity, "售后群二维码数据无效，请联系管理员", Toast.LENGTH_LONG).show();
				return;
			}
			byte[] bytes;
			try {
				bytes = Base64.decode(groupQrDataUrl.substring(commaIndex + 8), Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				// Bad base64 gets the invalid-data toast below, as an undecodable image does.
				bytes = new byte[0];
			}
			// decodeByteArray returns null for an empty or non-image array, which leads to the
			// invalid-data toast.
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null) {
				Toast.makeText(activity, "售后群二维码数据无效，请联系管理员", Toast.LENGTH_LONG).show();
				return;
			}
			ImageView imageView = new ImageView(activity);
			imageView.setImageBitmap(bitmap);
			imageView.setClickable(true);
			imageView.setOnClickListener(new ClickDispatcher(activity, bitmap, 3));
			imageView.setAdjustViewBounds(true);
			// Caps the image at 320dp per side; adjustViewBounds keeps its aspect ratio within
			// those limits.
			imageView.setMaxWidth(activity.dp(320));
			imageView.setMaxHeight(activity.dp(320));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundColor(Color.WHITE);
			int padding = activity.dp(12);
			imageView.setPadding(padding, padding, padding, padding);
			new AlertDialog.Builder(activity).setTitle("售后群二维码").setMessage("请使用微信扫一扫识别二维码进群").setView(imageView)
					.setPositiveButton("我知道了", null).show();
			return;
		}
		case 8: {
			MainActivity activity = ((MainActivityTask) this.second).activity;
			// first holds the shared messages to show, and second supplies the MainActivity.
			final ArrayList<JSONObject> list = (ArrayList) this.first;
			int primaryColor = activity.primaryColor;
			int textColor = activity.textColor;
			DateTimeFormatter dateFmt = activity.dateFormatter;
			ViewGroup sharedMessageList = activity.sharedMessageList;
			// Without the list container nothing is updated, including the status and counter
			// texts.
			if (sharedMessageList == null) {
				return;
			}
			// Clears earlier cards so that a repeated call replaces the list instead of appending
			// to it.
			sharedMessageList.removeAllViews();
			if (activity.shareStatusText != null) {
				activity.shareStatusText.setText(
						list.isEmpty() ? "暂无命中你关键词的共享消息" : "已加载 " + list.size() + " 条共享消息");
			}
			int todayCount = 0;
			// Takes the first 10 characters of the current time's formatted text as the day
			// prefix; a message counts as today's when its own formatted time starts with the same
			// 10 characters. The formatter's output must be at least 10 characters long or
			// substring throws.
			String todayPrefix = dateFmt.format(Instant.now()).substring(0, 10);
			// Duplicate group names collapse here, so the groups counter shows distinct groups.
			HashSet<String> groupNames = new HashSet();
			for (JSONObject message : list) {
				LinearLayout card = activity.createCard(activity.dp(12), activity.dp(14));
				android.view.ViewGroup.LayoutParams cardParams = card.getLayoutParams();
				if (cardParams instanceof LinearLayout.LayoutParams) {
					((LinearLayout.LayoutParams) cardParams).bottomMargin = activity.dp(10);
				}
				String groupName = message.optString("groupName", "未命名群");
				groupNames.add(groupName);
				String timeStr = message.optString("createdAt", "");
				String formatted = "";
				if (!timeStr.isEmpty()) {
					// An unparsable createdAt is swallowed and leaves formatted empty, so the card
					// shows the no-time text and does not count toward today.
					try {
						formatted = dateFmt.format(Instant.parse(timeStr));
					} catch (Throwable t) {
					}
				}
				if (formatted.startsWith(todayPrefix)) {
					todayCount++;
				}
				ViewGroup top = LayoutHelper.alignedLayout(activity, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL);
				top.addView(activity.createIconBadge(R.drawable.ic_people, primaryColor, 40, -1379085));
				LinearLayout header = new LinearLayout(activity);
				header.setOrientation(LinearLayout.VERTICAL);
				header.setPadding(activity.dp(12), 0, activity.dp(8), 0);
				TextView nameView = new TextView(activity);
				nameView.setText(groupName);
				nameView.setTextSize(15.5f);
				nameView.setTextColor(textColor);
				nameView.setTypeface(Typeface.DEFAULT_BOLD);
				header.addView(nameView);
				TextView timeView = new TextView(activity);
				timeView.setText(formatted.isEmpty() ? "时间未记录" : formatted);
				timeView.setTextSize(11.5f);
				timeView.setTextColor(-7627871);
				timeView.setPadding(0, activity.dp(4), 0, 0);
				header.addView(timeView);
				top.addView(header, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				card.addView(top);
				JSONArray keywords = message.optJSONArray("matchedKeywords");
				HorizontalScrollView scroll = new HorizontalScrollView(activity);
				scroll.setHorizontalScrollBarEnabled(false);
				LinearLayout keywordBar = LayoutHelper.orientedLayout(activity, LinearLayout.HORIZONTAL);
				keywordBar.setPadding(0, activity.dp(12), 0, 0);
				// A missing matchedKeywords array leaves the count at 0, which also selects the
				// placeholder badge below.
				int keywordCount = 0;
				if (keywords != null) {
					keywordCount = keywords.length();
				}
				for (int k = 0; k < keywordCount; k++) {
					TextView badge = activity.createBadge(keywords.optString(k), primaryColor, -1379085);
					LinearLayout.LayoutParams keywordParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					keywordParams.rightMargin = activity.dp(6);
					keywordBar.addView(badge, keywordParams);
				}
				if (keywordCount == 0) {
					keywordBar.addView(activity.createBadge("未记录命中词", -7627871, -919817));
				}
				scroll.addView(keywordBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				card.addView(scroll);
				// optString without a default returns an empty string for a missing key, so the
				// content bubble is then skipped.
				String text = message.optString("content");
				if (text != null && text.length() > 0) {
					TextView content = new TextView(activity);
					content.setText(text);
					content.setTextSize(14.0f);
					content.setTextColor(textColor);
					content.setPadding(activity.dp(12), activity.dp(11), activity.dp(12), activity.dp(11));
					content.setBackground(
							MainActivity.solidRoundRect(activity.dp(10), -591366));
					LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					contentParams.topMargin = activity.dp(10);
					card.addView(content, contentParams);
				}
				TextView contact = activity.createTextView("联系人：" + message.optString("senderName", "未知")
						+ " · " + message.optString("senderPhone", "未提供"), 12.5f, activity.mutedColor, false);
				contact.setPadding(0, activity.dp(10), 0, 0);
				card.addView(contact);
				sharedMessageList.addView(card);
			}
			// The empty-state view is added only when there are no cards.
			if (list.isEmpty()) {
				sharedMessageList.addView(
						activity.createEmptyState(R.drawable.ic_share, "暂无共享消息", "命中关键词的消息会同步显示在这里"));
			}
			// Each counter is written only if its view exists; the values are the today count, the
			// list size and the distinct group count.
			if (activity.shareTodayText != null) {
				activity.shareTodayText.setText(String.valueOf(todayCount));
			}
			if (activity.shareTotalText != null) {
				activity.shareTotalText.setText(String.valueOf(list.size()));
			}
			if (activity.shareGroupsText != null) {
				activity.shareGroupsText.setText(String.valueOf(groupNames.size()));
			}
			return;
		}
		case 7: {
			LoadOrderDetailActivity activity = ((LoadOrderTask) this.second).activity;
			final Throwable error = (Throwable) this.first;
			// Clears pending so the button can start a new request, then shows the localized error
			// with a cancel-failure fallback.
			activity.pending = false;
			activity.showToast(LoadOrderDetailActivity.localizeError(activity, error, "取消失败，请稍后再试"));
			return;
		}
		case 6: {
			LoadOrderDetailActivity activity = ((LoadOrderTask) this.second).activity;
			final Throwable error = (Throwable) this.first;
			// Same as the cancel failure case, with a claim-failure fallback message.
			activity.pending = false;
			activity.showToast(LoadOrderDetailActivity.localizeError(activity, error, "接单失败，请稍后再试"));
			return;
		}
		case 5: {
			LoadOrderDetailActivity activity = ((LoadOrderTask) this.second).activity;
			final JSONObject response = (JSONObject) this.first;
			// Claim succeeded: the order in the response, if present, replaces the shown one, and
			// the detail is then reloaded either way.
			activity.pending = false;
			final JSONObject nextOrder = response.optJSONObject("order");
			activity.showToast("接单成功");
			if (nextOrder != null) {
				activity.updateOrder(nextOrder);
			}
			activity.loadDetail();
			return;
		}
		case 4: {
			LoadOrderDetailActivity activity = ((LoadOrderTask) this.second).activity;
			final JSONObject detail = (JSONObject) this.first;
			// first is the fetched order detail, passed straight to updateOrder.
			activity.updateOrder(detail);
			return;
		}
		case 3:
			try {
				// Any failure while showing the toast is swallowed.
				Toast.makeText((ContextWrapper) this.first, (String) this.second, Toast.LENGTH_SHORT).show();
			} catch (Throwable ignored) {
			}
			return;
		case 2: {
			Bitmap bitmap = (Bitmap) this.first;
			ImageShareTask task = (ImageShareTask) this.second;
			AppUtils.shareBitmap(task.context, bitmap);
			return;
		}
		case 1: {
			Bitmap bitmap = (Bitmap) this.first;
			BackgroundTask task = (BackgroundTask) this.second;
			// Skips the update once the dialog in task.text is no longer showing, so a late bitmap
			// does not touch a closed dialog.
			if (!((Dialog) task.text).isShowing()) {
				return;
			}
			((ZoomImageView) task.handler).setImageBitmap(bitmap);
			return;
		}
		default: {
			// first must be an Exception and second a MainActivityTask here.
			String message = ErrorMessages.describe((Exception) this.first);
			Toast.makeText(((MainActivityTask) this.second).activity, message, Toast.LENGTH_LONG).show();
			return;
		}
		}
	}

	/**
	 * Argument order is swapped: parameter second comes before first, so callers pass (second,
	 * first, kind).
	 */
	public DispatchTask(Object second, Object first, int kind) {
		this.kind = kind;
		this.second = second;
		this.first = first;
	}
}
