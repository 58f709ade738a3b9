/*
 * Runs the friend features end to end against the in-process test server: search by number and by
 * name with paging, the info screen's add and delete, requests and their approval, the message
 * center, chat delivery by polling, and shake pairing. One phone plays every user: as() stores a
 * user's id, login name and a new session in sp. Tests therefore switch sides between steps, and
 * must do so before the screen that should act as that user makes its requests. request() sends a
 * friend request through the real send screen, with() builds intents from key, value pairs, and
 * chat() puts a message into the server's store directly.
 */
package com.solverix.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.db.FriendChatOperate;
import com.solverix.friend.activity.FriendChatActivity;
import com.solverix.friend.activity.FriendInfoActivity;
import com.solverix.friend.activity.FriendSelectActivity;
import com.solverix.friend.activity.FriendSendAuthActivity;
import com.solverix.friend.activity.ShakeFriendActivity;
import com.solverix.server.Backend;
import com.solverix.server.FriendApi;
import com.solverix.user.activity.AuthMsgActivity;
import com.solverix.user.activity.MessageCenterListActivity;
import com.solverix.user.activity.SystemMsgActivity;
import com.solverix.user.entity.ChatEntity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest extends Jobs {

	/** The phone now belongs to an existing user. */
	private void as(Backend.User u) {
		// A fresh server session for u is stored together with the id and login name, so every
		// later request goes out as u.
		sp.edit().putString("userId", String.valueOf(u.id)).putString("loginName", u.phone)
				.putString("JSESSIONID", server.newSession(u)).commit();
	}

	private static Intent with(Class<?> c, String... kv) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), c);
		// The arguments are read as key, value pairs, and each pair is put as a String extra.
		for (int i = 0; i < kv.length; i += 2) {
			it.putExtra(kv[i], kv[i + 1]);
		}
		return it;
	}

	/** A friend request from a to b sent through FriendSendAuthActivity. */
	private void request(Backend.User a, Backend.User b, String text) throws Exception {
		as(a);
		FriendSendAuthActivity send = Robolectric.buildActivity(FriendSendAuthActivity.class,
				with(FriendSendAuthActivity.class, "targetId", String.valueOf(b.id))).setup().get();
		((EditText) send.findViewById(R.id.friend_send_auth_et)).setText(text);
		// The confirm menu item sends the request; the screen finishes after the server answers,
		// which is what the wait detects.
		send.onOptionsItemSelected(new RoboMenuItem(R.id.sure_item));
		waitFor(send::isFinishing);
	}

	@Test
	public void searchByNumberAndNamePagedOpensInfo() throws Exception {
		Backend.User target = login("Seek Target");
		// Eleven matching names fill one page of ten and leave one more for the next page.
		for (int i = 0; i < 11; i++) {
			server.user.addUser("pager" + i, "1371000000" + i, null, "secret1");
		}
		login("Seeker");
		FriendSelectActivity a = Robolectric.buildActivity(FriendSelectActivity.class,
				with(FriendSelectActivity.class, "userNumber", target.number)).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.search_friend_lv);
		waitFor(() -> lv.getAdapter() != null && lv.getCount() == 1);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(String.valueOf(target.id), info.getStringExtra("userId"));
		// by name, ten a page; reaching the end loads the next page
		((EditText) a.findViewById(R.id.friend_name_et)).setText("pager");
		a.findViewById(R.id.search_friend_btn).performClick();
		waitFor(() -> lv.getCount() == 10);
		// Selecting the last row scrolls the list to its end, which makes the paged list fetch
		// page two.
		lv.setSelection(9);
		waitFor(() -> lv.getCount() == 11);
		// Row 10, the eleventh row, holds pager10.
		assertEquals("pager10", ((Map<?, ?>) lv.getAdapter().getItem(10)).get("userName"));
		((EditText) a.findViewById(R.id.friend_name_et)).setText("nobody-by-this-name");
		a.findViewById(R.id.search_friend_btn).performClick();
		// a row still shown while the new search runs opens its user
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals(((Map<?, ?>) lv.getAdapter().getItem(0)).get("userId"),
				shadowOf(a).getNextStartedActivity().getStringExtra("userId"));
		// The empty answer then clears the list.
		waitFor(() -> lv.getCount() == 0);
		((EditText) a.findViewById(R.id.friend_name_et)).setText("");
		a.findViewById(R.id.search_friend_btn).performClick();
		// Blank search text is rejected at once with a toast.
		assertEquals("请输入搜索内容！", ShadowToast.getTextOfLatestToast());
		// no user stored: told so, and the button works again
		sp.edit().remove("userId").commit();
		FriendSelectActivity out = Robolectric.buildActivity(FriendSelectActivity.class).setup().get();
		((EditText) out.findViewById(R.id.friend_name_et)).setText("pager");
		out.findViewById(R.id.search_friend_btn).performClick();
		waitFor(() -> "请先登录！".equals(ShadowToast.getTextOfLatestToast())
				&& out.findViewById(R.id.search_friend_btn).isClickable());
	}

	@Test
	public void friendInfoAddRemoveChatAndCard() throws Exception {
		Backend.User b = login("Info B");
		// The flag "0" in B's info is what lets A's request below make them friends at once.
		b.info.put("isAuthFriend", "0");
		Backend.User a = login("Info A");
		// no isFriend (shake) -> add; the add reply befriends at once when B needs no approval
		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class,
				with(FriendInfoActivity.class, "userId", String.valueOf(b.id))).setup().get();
		assertEquals(View.VISIBLE, info.findViewById(R.id.add_friend_ll).getVisibility());
		info.findViewById(R.id.add_friend_btn).performClick();
		// Add opens the request screen with B's id as targetId; the request is then sent for real
		// by request().
		Intent add = shadowOf(info).getNextStartedActivity();
		assertEquals(String.valueOf(b.id), add.getStringExtra("targetId"));
		request(a, b, "hello");
		assertTrue(server.friend.isFriend(a.id, b.id));
		// isFriend as a String, as the group screens send it
		FriendInfoActivity friend = Robolectric.buildActivity(FriendInfoActivity.class,
				with(FriendInfoActivity.class, "userId", String.valueOf(b.id), "isFriend", "true")).setup().get();
		assertEquals(View.VISIBLE, friend.findViewById(R.id.del_friend_ll).getVisibility());
		// The add panel is hidden with INVISIBLE, not GONE, while the delete panel shows.
		assertEquals(View.INVISIBLE, friend.findViewById(R.id.add_friend_ll).getVisibility());
		friend.findViewById(R.id.friend_info_send_msg_btn).performClick();
		// Send message opens the chat with B's id as sendUserId.
		assertEquals(String.valueOf(b.id), shadowOf(friend).getNextStartedActivity().getStringExtra("sendUserId"));
		friend.findViewById(R.id.friend_two_code_tr).performClick();
		// The two-code screen is checked by class name only.
		assertEquals("com.solverix.user.activity.UserTwoCodeActivity", started(friend));
		friend.findViewById(R.id.friend_info_del_btn).performClick();
		// Delete answers with the friend_info_del_desc toast after the server round.
		waitFor(() -> friend.getString(R.string.friend_info_del_desc).equals(ShadowToast.getTextOfLatestToast()));
		// The check uses the ids in reverse order, so the removal holds in both directions.
		assertFalse(server.friend.isFriend(b.id, a.id));
	}

	@Test
	public void requestApprovedByTheOtherUser() throws Exception {
		Backend.User b = login("Auth B");
		Backend.User a = login("Auth A");
		Backend.User c = login("Auth C");
		request(a, b, "I am A");
		// B needs approval by default, so the request alone does not make them friends.
		assertFalse(server.friend.isFriend(a.id, b.id));
		// A second request, from C, is put straight into the server.
		server.apply("0", c.id, b.id, "1", "let me in");
		as(b);
		AuthMsgActivity auth = Robolectric.buildActivity(AuthMsgActivity.class).setup().get();
		ListView lv = (ListView) auth.findViewById(R.id.auth_msg_lv);
		// B's list shows both requests: C's at row 0 and A's at row 1, titled with A's name.
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() == 2);
		assertEquals("let me in", ((TextView) lv.getChildAt(0).findViewById(R.id.auth_item_content_tv)).getText());
		assertEquals("Auth A", ((TextView) lv.getChildAt(1).findViewById(R.id.auth_item_title_tv)).getText());
		// Agreeing on A's row makes A and B friends once the do_success toast appears.
		lv.getChildAt(1).findViewById(R.id.auth_agree_btn).performClick();
		waitFor(() -> auth.getString(R.string.do_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.friend.isFriend(a.id, b.id));
		// A is told; the request is no longer listed
		as(a);
		SystemMsgActivity sys = Robolectric.buildActivity(SystemMsgActivity.class).setup().get();
		ListView sl = (ListView) sys.findViewById(R.id.system_msg_lv);
		// A receives one system message that names B as the one who agreed.
		waitFor(() -> sl.getAdapter() != null && sl.getCount() == 1);
		assertEquals("Auth B 同意了你的好友申请", ((Map<?, ?>) sl.getAdapter().getItem(0)).get("content"));
		as(b);
		AuthMsgActivity again = Robolectric.buildActivity(AuthMsgActivity.class).setup().get();
		ListView lv2 = (ListView) again.findViewById(R.id.auth_msg_lv);
		// Only C's request is still listed for B.
		waitFor(() -> lv2.getAdapter() != null && lv2.getCount() == 1);
	}

	@Test
	public void messageCenterListsAndKeepsChats() throws Exception {
		Backend.User b = login("Center B");
		Backend.User a = login("Center A");
		// The pending request gives B a request row in the message center besides the chat.
		request(a, b, "friends?");
		as(a);
		ActivityController<FriendChatActivity> cc = Robolectric.buildActivity(FriendChatActivity.class,
				with(FriendChatActivity.class, "sendUserId", String.valueOf(b.id))).setup();
		FriendChatActivity chat = cc.get();
		((EditText) chat.findViewById(R.id.chat_text_editor)).setText("hi B");
		// Sending runs in the background; the chat lists the message once the server has accepted
		// it.
		chat.findViewById(R.id.chat_send_button).performClick();
		ListView history = (ListView) chat.findViewById(R.id.chatting_history_lv);
		waitFor(() -> history.getAdapter() != null && history.getCount() == 1);
		// A's chat is paused before the phone switches to B.
		cc.pause();
		as(b);
		MessageCenterListActivity center = Robolectric.buildActivity(MessageCenterListActivity.class).setup().get();
		ListView lv = (ListView) center.findViewById(R.id.msg_center_lv);
		waitFor(() -> lv.getAdapter() != null);
		// There are two rows: the request, of type "A", and then the chat from A.
		assertEquals(2, lv.getCount());
		assertEquals("A", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("msgType"));
		Map<?, ?> row = (Map<?, ?>) lv.getAdapter().getItem(1);
		assertEquals("hi B", row.get("content"));
		// The unread count comes from the server as the String "1".
		assertEquals("1", row.get("msgCount"));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Intent open = shadowOf(center).getNextStartedActivity();
		assertEquals(String.valueOf(a.id), open.getStringExtra("sendUserId"));
		// The phone's local chat store holds the message for the pair B, A.
		assertEquals("hi B", new FriendChatOperate(center).getFriendChat(String.valueOf(b.id), String.valueOf(a.id))
				.getContent());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// The request row opens AuthMsgActivity.
		assertEquals(AuthMsgActivity.class.getName(), started(center));
		// read in the chat: the server lists it no more, the phone keeps the row
		ActivityController<FriendChatActivity> read = Robolectric.buildActivity(FriendChatActivity.class, open).setup();
		ListView readLv = (ListView) read.get().findViewById(R.id.chatting_history_lv);
		waitFor(() -> readLv.getAdapter() != null && readLv.getCount() == 1);
		read.pause();
		MessageCenterListActivity again = Robolectric.buildActivity(MessageCenterListActivity.class).setup().get();
		ListView lv2 = (ListView) again.findViewById(R.id.msg_center_lv);
		waitFor(() -> lv2.getAdapter() != null);
		// Row 1 now comes from the phone's store: it keeps A's name as the title and an Integer
		// count of 0, unlike the server's String count.
		Map<?, ?> kept = (Map<?, ?>) lv2.getAdapter().getItem(1);
		assertEquals("Center A", kept.get("title"));
		assertEquals(0, kept.get("msgCount"));
	}

	@Test
	public void messageCenterRowsShowTheirOwnHeads() throws Exception {
		Backend.User b = login("Head B");
		Backend.User a = login("Head A");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 40 by 40 PNG becomes A's head, served by the test server.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		a.headUrl = server.keepFile(png.toByteArray(), ".png");
		// B gets one system message and one chat from A, both put straight on the server.
		server.notice(b.id, "welcome");
		FriendApi.Chat chat = new FriendApi.Chat();
		chat.from = a.id;
		chat.to = b.id;
		chat.text = "hi";
		server.friend.chats.add(chat);
		as(b);
		MessageCenterListActivity center = Robolectric.buildActivity(MessageCenterListActivity.class).setup().get();
		ListView lv = (ListView) center.findViewById(R.id.msg_center_lv);
		waitFor(() -> lv.getAdapter() != null);
		// row 0: the system message (no head); row 1: A's chat (A's head). A row is recycled for
		// row 0 while A's head is still on its way; the heads download one after another.
		View recycled = lv.getAdapter().getView(1, null, lv);
		// The same row is rebound to the system message before A's head has arrived.
		lv.getAdapter().getView(0, recycled, lv);
		View row = lv.getAdapter().getView(1, null, lv);
		// A second fresh row for A's chat gets the head once its download completes.
		waitFor(() -> head(row));
		// The download started for the rebound row must not land in it, because that row now shows
		// the system message.
		assertFalse(head(recycled));
		lv.getAdapter().getView(0, row, lv);
		// Rebinding a row that shows a head to the system message clears the head.
		assertFalse(head(row));
	}

	private static boolean head(View row) {
		// Only a BitmapDrawable holding a bitmap counts as a head; an empty ImageView or any other
		// drawable does not.
		Drawable d = ((ImageView) row.findViewById(R.id.msg_center_item_head_iv)).getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void chatReachesTheOtherUserByPolling() throws Exception {
		Backend.User b = login("Chat B");
		Backend.User a = login("Chat A");
		ActivityController<FriendChatActivity> ca = Robolectric.buildActivity(FriendChatActivity.class,
				with(FriendChatActivity.class, "sendUserId", String.valueOf(b.id))).setup();
		FriendChatActivity chatA = ca.get();
		ListView lvA = (ListView) chatA.findViewById(R.id.chatting_history_lv);
		((EditText) chatA.findViewById(R.id.chat_text_editor)).setText("first");
		chatA.findViewById(R.id.chat_send_button).performClick();
		// A's own message shows once the send succeeds.
		waitFor(() -> lvA.getAdapter() != null && lvA.getCount() == 1);
		// a message the server refuses (blank once trimmed) is not shown as sent
		((EditText) chatA.findViewById(R.id.chat_text_editor)).setText("   ");
		chatA.findViewById(R.id.chat_send_button).performClick();
		// The button becomes clickable again when the refusal comes back, and the count is checked
		// only after that.
		waitFor(() -> chatA.findViewById(R.id.chat_send_button).isClickable());
		assertEquals(1, lvA.getCount());
		as(b);
		ActivityController<FriendChatActivity> cb = Robolectric.buildActivity(FriendChatActivity.class,
				with(FriendChatActivity.class, "sendUserId", String.valueOf(a.id))).setup();
		FriendChatActivity chatB = cb.get();
		ListView lvB = (ListView) chatB.findViewById(R.id.chatting_history_lv);
		waitFor(() -> lvB.getAdapter() != null && lvB.getCount() == 1);
		// On B's side the same message is marked as coming in.
		assertTrue(((ChatEntity) lvB.getAdapter().getItem(0)).isComeMsg());
		// A writes again while B's chat is open: B's timer brings it
		as(a);
		((EditText) chatA.findViewById(R.id.chat_text_editor)).setText("second");
		chatA.findViewById(R.id.chat_send_button).performClick();
		waitFor(() -> lvA.getCount() == 2);
		// The phone switches back to B so that B's timer polls with B's session.
		as(b);
		// B's open chat receives the message through its own polling, with no action taken.
		waitFor(() -> lvB.getCount() == 2);
		ChatEntity got = (ChatEntity) lvB.getAdapter().getItem(1);
		assertEquals("second", got.getContent());
		assertTrue(got.isComeMsg());
		ca.pause();
		cb.pause();
		// a poll under way when B's chat paused brings its message but starts no polling again
		chat(a, b, "third");
		// excute runs one poll directly on the paused screen.
		chatB.excute();
		waitFor(() -> lvB.getCount() == 3);
		// Destroying the screen leaves no poll that could pick up the fourth message.
		cb.stop().destroy();
		FriendApi.Chat later = chat(a, b, "fourth");
		// After six seconds with no screen polling, the fourth message is still not marked
		// delivered.
		Thread.sleep(6000);
		assertFalse(later.delivered);
	}

	/** A chat message from a to b held by the server. */
	private FriendApi.Chat chat(Backend.User a, Backend.User b, String text) {
		FriendApi.Chat c = new FriendApi.Chat();
		c.from = a.id;
		c.to = b.id;
		c.text = text;
		// The chat list is changed under the server's monitor, because background requests may be
		// touching it at the same time.
		synchronized (server) {
			server.friend.chats.add(c);
		}
		return c;
	}

	@Test
	public void shakePairsUsersShakingTogether() throws Exception {
		Backend.User a = login("Shake A");
		Backend.User b = login("Shake B");
		// Both users shake on the same phone, so their screens share the application's sensor
		// manager.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		as(a);
		ActivityController<ShakeFriendActivity> ca = Robolectric.buildActivity(ShakeFriendActivity.class).setup();
		ShakeFriendActivity sa = ca.get();
		// A strong reading followed by a calm one makes one shake by A.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 25, 0, 9.8f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.8f }).build());
		// The half second and the idle wait let A's shake request finish.
		Thread.sleep(500);
		waitFor(() -> true);
		// A shook alone, so no user is shown and tapping the head opens nothing.
		assertEquals(View.INVISIBLE, sa.findViewById(R.id.shake_user_gl).getVisibility());
		sa.findViewById(R.id.shake_user_head_iv).performClick();
		assertNull(started(sa));
		// A's screen is paused before B takes the phone.
		ca.pause();
		as(b);
		ShakeFriendActivity sb = Robolectric.buildActivity(ShakeFriendActivity.class).setup().get();
		// B shakes along the y axis, soon after A.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 21, 9.8f }).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 1, 9.8f }).build());
		waitFor(() -> sb.findViewById(R.id.shake_user_gl).getVisibility() == View.VISIBLE);
		// The match shows A's name, and tapping the head opens A's info screen.
		assertEquals("Shake A", ((TextView) sb.findViewById(R.id.shake_user_name_tv)).getText());
		sb.findViewById(R.id.shake_user_head_iv).performClick();
		Intent info = shadowOf(sb).getNextStartedActivity();
		assertEquals(FriendInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(String.valueOf(a.id), info.getStringExtra("userId"));
	}
}
