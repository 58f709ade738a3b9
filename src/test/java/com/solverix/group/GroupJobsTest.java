/*
 * Drives the group screens end to end under Robolectric: each test logs users in, seeds groups,
 * members and step counts straight into the server model, opens activities from intents, taps
 * their views and then checks both the rendered rows and the server's stored state. The helpers
 * turn alternating key/value strings into request parameters or intent extras, read row text
 * through an adapter, and catch the next started intent, so that each screen is built from the
 * intent the previous screen launched. All tests share one phone session, so the order of login,
 * as and call decides whose request is made.
 */
package com.solverix.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solverix.Jobs;
import com.solverix.R;
import com.solverix.friend.activity.FriendInfoActivity;
import com.solverix.group.activity.ChildrenGroupListActivity;
import com.solverix.group.activity.GroupBulletinUpdateActivity;
import com.solverix.group.activity.GroupCreateActivity;
import com.solverix.group.activity.GroupHeadListActivity;
import com.solverix.group.activity.GroupInfoActivity;
import com.solverix.group.activity.GroupInviteCodeActivity;
import com.solverix.group.activity.GroupListActivity;
import com.solverix.group.activity.GroupMainUpdateActivity;
import com.solverix.group.activity.GroupManagerUpdateActivity;
import com.solverix.group.activity.GroupMemberActivity;
import com.solverix.group.activity.GroupMemberListActivity;
import com.solverix.group.activity.GroupNameUpdateActivity;
import com.solverix.group.activity.GroupSelectActivity;
import com.solverix.group.activity.GroupSendAuthActivity;
import com.solverix.group.activity.GroupTwoCodeActivity;
import com.solverix.server.Backend;
import com.solverix.server.GroupApi;
import com.solverix.user.activity.AuthMsgActivity;
import com.solverix.util.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tests rely on the most recent login or as call deciding whose session the screens and call()
 * use, which is why as() switches back to the owner after other users are logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends Jobs {
	/** A path called as the phone's logged-in user, as the screens call it. */
	private JSONObject call(String path, String... kv) throws Exception {
		// kv alternates key and value, so call(path, "a", "1", "b", "2") sends a=1 and b=2; an odd
		// count throws at kv[i + 1] for the last key.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		// The reply comes back as parsed JSON, and callers read resultCode or datas from it.
		return NetworkUtils.requestUrlByGet(params, path, sp);
	}

	/**
	 * A null parentId gives a top-level group and a group id gives a sub-group of it, as the
	 * ranking and children-list checks show; the new group's id is read from datas.groupId.
	 */
	private String create(String name, String parentId) throws Exception {
		return call("/group/createGroup", "groupName", name, "groupBulletin", "bulletin of " + name, "parentGroupId",
				parentId).getJSONObject("datas").getString("groupId");
	}

	/** The phone logged in again as an existing user. */
	private void as(Backend.User u) {
		// commit() rather than apply() writes synchronously, so an activity opened on the next
		// line already reads the new userId and the fresh session for u.
		sp.edit().putString("userId", String.valueOf(u.id)).putString("JSESSIONID", server.newSession(u)).commit();
	}

	/**
	 * Adds the member straight to the server's group, with only userId set, without going through
	 * a join request.
	 */
	private void addMember(String groupId, Backend.User u) {
		GroupApi.Member m = new GroupApi.Member();
		m.userId = u.id;
		server.group.byId(groupId).members.add(m);
	}

	/**
	 * The day key is today's local midnight in milliseconds, so any two calls on the same day for
	 * the same user overwrite each other instead of adding up.
	 */
	private void stepsToday(Backend.User u, int steps) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// computeIfAbsent creates the per-user TreeMap on first use; the steps are stored as a
		// one-element array.
		server.sports.steps.computeIfAbsent(u.id, k -> new TreeMap<Long, int[]>()).put(c.getTimeInMillis(),
				new int[] { steps });
	}

	/**
	 * extras also alternate key and value, and every extra is put as a String; setup() takes the
	 * activity through create, start and resume before it is returned.
	 */
	private static <T extends Activity> T open(Class<T> type, String... extras) {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity that the app started (waiting for its worker threads). */
	private static Intent next(Activity a) throws Exception {
		// Peeking does not consume the intent, so the wait can poll; the following get removes it,
		// and each next() call therefore returns a different launch in the order they were made.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * The view with that id must be a TextView in the row, or the cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A fresh row is built with no view to reuse, so it shows the adapter's data for that position
	 * whatever rows are on screen.
	 */
	private static View row(AdapterView<?> list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void myGroupsPagedThenMembersWithTheirSteps() throws Exception {
		// Ten top-level groups plus one sub-group are made as gl-me below, so the list needs two
		// pages.
		Backend.User friend = login("gl-friend");
		friend.info.put("isAuthFriend", "0");
		stepsToday(friend, 800);
		Backend.User me = login("gl-me");
		stepsToday(me, 500);
		// Made as gl-me, the latest login; the isFriend checks further down expect gl-friend to
		// count as my friend after it.
		call("/apply/applyFriend", "targetId", "" + friend.id);
		String first = create("跑团一", null);
		String small = create("小组一", first);
		// Groups two to eleven bring the top-level count to 11: ten on page one and one more on
		// page two.
		for (int i = 2; i <= 11; i++) {
			create("跑团" + i, null);
		}
		addMember(first, friend);
		addMember(small, friend);
		GroupListActivity list = open(GroupListActivity.class);
		AdapterView<?> lv = list.findViewById(R.id.group_list_lv);
		// page 1 (ten groups), then page 2 when the list reaches its end
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
		// Selecting the last row of page one (index 9) reaches the list's end, and the count goes
		// from 10 to 11.
		lv.setSelection(9);
		waitFor(() -> lv.getAdapter().getCount() == 11);
		assertEquals("跑团一", text(row(lv, 0), R.id.group_list_item_group_name_tv));
		// The first group has two members: gl-me, its creator, and gl-friend, added directly.
		assertEquals("2人", text(row(lv, 0), R.id.group_list_item_group_members_tv));
		assertEquals("小组一", text(row(lv, 0), R.id.group_list_item_childrenGroupName_tv));
		lv.performItemClick(null, 0, 0);
		Intent next = next(list);
		assertEquals(GroupMemberActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(first, next.getStringExtra("groupId"));

		GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, next).setup().get();
		AdapterView<?> total = members.findViewById(R.id.group_member_list_lv);
		// The ranking sorts by today's steps, so gl-friend with 800 comes first and gl-me with 500
		// is second.
		waitFor(() -> total.getAdapter() != null && total.getAdapter().getCount() == 2);
		assertEquals("gl-friend", text(row(total, 0), R.id.group_member_item_name_tv));
		assertEquals("800", text(row(total, 0), R.id.group_member_item_steps_tv));
		assertEquals("2", text(row(total, 1), R.id.group_member_item_rank_tv));
		assertEquals("500", text(row(total, 1), R.id.group_member_item_steps_tv));
		// a member who is my friend opens as a friend, from the ranking and from the group's info
		total.performItemClick(null, 0, 0);
		// The ranking passes isFriend as a String extra; the member tab further down passes it as
		// a boolean.
		assertEquals("true", next(members).getStringExtra("isFriend"));
		total.performItemClick(null, 1, 1);
		assertEquals("false", next(members).getStringExtra("isFriend"));
		GroupInfoActivity info = open(GroupInfoActivity.class, "groupId", first);
		GridView heads = info.findViewById(R.id.group_info_member_head_gv);
		// Two members plus one further tile give three; position 1 is gl-friend.
		waitFor(() -> heads.getAdapter() != null && heads.getAdapter().getCount() == 3);
		heads.performItemClick(null, 1, 1);
		Intent open = next(info);
		assertEquals(String.valueOf(friend.id), open.getStringExtra("userId"));
		FriendInfoActivity asFriend = Robolectric.buildActivity(FriendInfoActivity.class, open).setup().get();
		// The delete-friend row being visible shows that the friend screen treated this user as a
		// friend.
		assertEquals(View.VISIBLE, asFriend.findViewById(R.id.del_friend_ll).getVisibility());
		// the group tab: its sub-groups with their members' steps
		members.findViewById(R.id.group_rank_tab_btn).performClick();
		AdapterView<?> inside = members.findViewById(R.id.group_member_inside_rank_lv);
		waitFor(() -> inside.getAdapter() != null && inside.getAdapter().getCount() == 1);
		assertEquals("小组一", text(row(inside, 0), R.id.group_member_item_name_tv));
		// The sub-group's members are gl-me (its creator) and gl-friend, so its steps are 500 +
		// 800 = 1300.
		assertEquals("1300", text(row(inside, 0), R.id.group_member_item_steps_tv));
		// the group-member tab: the members of my sub-group, my friend opening as a friend
		members.findViewById(R.id.group_member_rank_tab_btn).performClick();
		AdapterView<?> mine = members.findViewById(R.id.group_member_small_group_rank_lv);
		// Both members of the sub-group are listed; gl-me is row 1, so row 0 is gl-friend.
		waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 2);
		assertEquals("gl-me", text(row(mine, 1), R.id.group_member_item_name_tv));
		mine.performItemClick(null, 0, 0);
		assertTrue(next(members).getBooleanExtra("isFriend", false));
	}

	@Test
	public void createAGroupThenItsCardAndMyGroups() throws Exception {
		login("gc-owner");
		GroupCreateActivity create = open(GroupCreateActivity.class);
		((TextView) create.findViewById(R.id.group_name_et)).setText("晨");
		((TextView) create.findViewById(R.id.group_bulletin_et)).setText("每天早上六点");
		// A one-character name is refused before any request, and the toast can be checked without
		// waiting.
		create.findViewById(R.id.create_group_btn).performClick();
		assertEquals("群名称长度为2-10个字符!", ShadowToast.getTextOfLatestToast());
		((TextView) create.findViewById(R.id.group_name_et)).setText("晨跑团");
		create.findViewById(R.id.create_group_btn).performClick();
		// With a valid name the create screen launches the card screen, passing groupId and
		// groupNumber.
		Intent card = next(create);
		assertEquals(GroupTwoCodeActivity.class.getName(), card.getComponent().getClassName());
		GroupApi.Group g = server.group.byId(card.getStringExtra("groupId"));
		assertEquals("晨跑团", g.name);
		assertEquals("每天早上六点", g.bulletin);
		assertEquals(g.number, card.getStringExtra("groupNumber"));

		GroupTwoCodeActivity code = Robolectric.buildActivity(GroupTwoCodeActivity.class, card).setup().get();
		assertEquals("晨跑团", text(code.getWindow().getDecorView(), R.id.two_code_group_name_tv));
		// endsWith is used because the number is shown after other text.
		assertTrue(text(code.getWindow().getDecorView(), R.id.two_code_group_number_tv).endsWith(g.number));
		// The code image view holds a drawable once the card has been drawn.
		assertNotNull(((ImageView) code.findViewById(R.id.group_two_code_iv)).getDrawable());
		// shared to WeChat friends (the stand-in SDK)
		code.findViewById(R.id.group_info_share_iv).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		((ListView) share.findViewById(R.id.content_list)).performItemClick(null, 2, 2);
		assertFalse(share.isShowing());

		// Only the group just made belongs to gc-owner, so the list shows exactly one row.
		AdapterView<?> mine = open(GroupListActivity.class).findViewById(R.id.group_list_lv);
		waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 1);
		assertEquals("晨跑团", text(row(mine, 0), R.id.group_list_item_group_name_tv));
	}

	@Test
	public void findAndJoinByRequestOrByInviteCode() throws Exception {
		Backend.User owner = login("gj-owner");
		String id = create("夜跑团", null);
		GroupApi.Group g = server.group.byId(id);
		GroupInviteCodeActivity invite = open(GroupInviteCodeActivity.class, "groupId", id);
		// The code is made after a tap and shows up asynchronously, hence the wait for non-empty
		// text.
		invite.findViewById(R.id.group_invite_gen_btn).performClick();
		TextView codeTv = invite.findViewById(R.id.group_invite_code_tv);
		waitFor(() -> codeTv.getText().length() > 0);
		String code = codeTv.getText().toString();

		// by the number of a scanned card, then a join request that the owner approves
		Backend.User joiner = login("gj-joiner");
		// Opening the search with groupNumber finds the group by its number without typing
		// anything.
		GroupSelectActivity select = open(GroupSelectActivity.class, "groupNumber", g.number);
		AdapterView<?> found = select.findViewById(R.id.search_group_lv);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		Intent it = next(select);
		// The default of true makes the check fail if the extra is missing altogether.
		assertFalse(it.getBooleanExtra("isJoined", true));
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, it).setup().get();
		// A non-member joining by search is sent to the request screen and is not added directly.
		info.findViewById(R.id.join_group_btn).performClick();
		it = next(info);
		assertEquals(GroupSendAuthActivity.class.getName(), it.getComponent().getClassName());
		GroupSendAuthActivity auth = Robolectric.buildActivity(GroupSendAuthActivity.class, it).setup().get();
		((TextView) auth.findViewById(R.id.group_send_auth_et)).setText("我想一起跑");
		auth.onOptionsItemSelected(new RoboMenuItem(R.id.sure_item));
		waitFor(auth::isFinishing);
		// The newest request is the last one in the list; it goes to the group's owner with the
		// typed text.
		Backend.Apply apply = server.applies.get(server.applies.size() - 1);
		assertEquals(owner.id, apply.toUserId);
		assertEquals("我想一起跑", apply.content);
		// the owner approves it among the requests
		as(owner);
		AuthMsgActivity requests = Robolectric.buildActivity(AuthMsgActivity.class).setup().get();
		ListView lv = requests.findViewById(R.id.auth_msg_lv);
		// The agree button is tapped on the child the list lays out, so the wait is on laid-out
		// children, not on the adapter count.
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() == 1);
		assertEquals("夜跑团", ((TextView) lv.getChildAt(0).findViewById(R.id.auth_item_title_tv)).getText());
		// The joiner is not a member until the owner agrees.
		assertNull(server.group.member(g, joiner.id));
		lv.getChildAt(0).findViewById(R.id.auth_agree_btn).performClick();
		waitFor(() -> server.group.member(g, joiner.id) != null);

		// by an invite code typed into the search
		Backend.User second = login("gj-second");
		// A fresh search screen, opened with no extras, searched with the invite code typed in.
		select = open(GroupSelectActivity.class);
		((TextView) select.findViewById(R.id.group_name_et)).setText(code);
		select.findViewById(R.id.search_group_btn).performClick();
		AdapterView<?> byCode = select.findViewById(R.id.search_group_lv);
		waitFor(() -> byCode.getAdapter() != null && byCode.getAdapter().getCount() == 1);
		byCode.performItemClick(null, 0, 0);
		info = Robolectric.buildActivity(GroupInfoActivity.class, next(select)).setup()
				.get();
		// Joining from a group found by its invite code adds the member at once: the quit button
		// appears and the server holds the member.
		info.findViewById(R.id.join_group_btn).performClick();
		View quit = info.findViewById(R.id.quit_group_btn);
		waitFor(() -> quit.getVisibility() == View.VISIBLE);
		assertNotNull(server.group.member(g, second.id));
		// a new search: the rows shown open their group until it answers, here with nothing
		((TextView) select.findViewById(R.id.group_name_et)).setText("zzz");
		select.findViewById(R.id.search_group_btn).performClick();
		// The tap comes straight after the search starts, while the old rows are still shown, so
		// it opens the group found earlier; the empty result replaces them afterwards.
		byCode.performItemClick(null, 0, 0);
		assertEquals(id, next(select).getStringExtra("groupId"));
		waitFor(() -> byCode.getAdapter().getCount() == 0);
		// a search that fails (the session gone) gives the button back
		sp.edit().putString("JSESSIONID", "gone").remove("password").commit();
		View search = select.findViewById(R.id.search_group_btn);
		search.performClick();
		// The button is not clickable while a search is running, and must be clickable again after
		// a failed one.
		waitFor(search::isClickable);
	}

	@Test
	public void manageNameBulletinPeekAndQuit() throws Exception {
		Backend.User owner = login("gm-owner");
		String id = create("管理团", null);
		GroupApi.Group g = server.group.byId(id);
		// The same owner intent is used twice, so the second screen loads the values the first one
		// saved.
		Intent asOwner = new Intent().putExtra("groupId", id).putExtra("isJoined", true).putExtra("isMainGroup", true);
		GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, asOwner).setup().get();
		info.findViewById(R.id.group_info_name_tr).performClick();
		GroupNameUpdateActivity name = Robolectric
				.buildActivity(GroupNameUpdateActivity.class, next(info)).setup().get();
		((TextView) name.findViewById(R.id.group_update_name_et)).setText("新名字");
		name.onOptionsItemSelected(new RoboMenuItem(R.id.sure_item));
		// Saving the name goes back to the group's info by starting it again.
		assertEquals(GroupInfoActivity.class.getName(), next(name).getComponent().getClassName());
		info.findViewById(R.id.group_info_bulltin_tr).performClick();
		GroupBulletinUpdateActivity bulletin = Robolectric.buildActivity(GroupBulletinUpdateActivity.class,
				next(info)).setup().get();
		((TextView) bulletin.findViewById(R.id.group_update_bulletin_et)).setText("周末一起去爬山");
		bulletin.onOptionsItemSelected(new RoboMenuItem(R.id.sure_item));
		assertEquals(GroupInfoActivity.class.getName(), next(bulletin).getComponent().getClassName());
		// One tap on the switch is expected to turn the owner's peek flag on at the server.
		info.findViewById(R.id.group_info_peek_wiperSwitch2).performClick();
		waitFor(() -> server.group.member(g, owner.id).peek);

		GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, asOwner).setup().get();
		TextView shown = again.findViewById(R.id.group_info_bulletin_tv);
		// Waiting for the bulletin also covers the name, which is checked without a wait.
		waitFor(() -> shown.getText().length() > 0);
		assertEquals("新名字", ((TextView) again.findViewById(R.id.group_info_name_tv)).getText().toString());
		assertEquals("周末一起去爬山", shown.getText().toString());
		// the switch shows the stored "on": a tap turns it off
		again.findViewById(R.id.group_info_peek_wiperSwitch2).performClick();
		waitFor(() -> !server.group.member(g, owner.id).peek);

		// a plain member may not rename, and quits
		Backend.User member = login("gm-member");
		addMember(id, member);
		// The direct update as a plain member returns resultCode "1", and the group's name stays
		// unchanged, as the last check confirms.
		assertEquals("1", call("/group/updateGroup", "userId", "" + member.id, "groupId", id, "groupName", "我的")
				.getString("resultCode"));
		// Without isMainGroup the screen acts for a plain member.
		GroupInfoActivity mine = Robolectric.buildActivity(GroupInfoActivity.class,
				new Intent().putExtra("groupId", id).putExtra("isJoined", true)).setup().get();
		mine.findViewById(R.id.group_info_name_tr).performClick();
		// Tapping the name row starts nothing; this is checked at once, with no wait.
		assertNull(shadowOf(mine).getNextStartedActivity());
		// Quitting brings back the join button and removes the member from the server.
		mine.findViewById(R.id.quit_group_btn).performClick();
		View join = mine.findViewById(R.id.join_group_btn);
		waitFor(() -> join.getVisibility() == View.VISIBLE);
		assertNull(server.group.member(g, member.id));
		assertEquals("新名字", g.name);
	}

	@Test
	public void rolesMembersAndSubGroups() throws Exception {
		Backend.User owner = login("gr-owner");
		String id = create("大团", null);
		GroupApi.Group g = server.group.byId(id);
		// Logging in a and b leaves b as the session, so the next line switches back to the owner.
		Backend.User a = login("gr-a"), b = login("gr-b");
		addMember(id, a);
		addMember(id, b);
		as(owner);
		// managers: a tapped on, shown on reopening
		GroupManagerUpdateActivity managers = open(GroupManagerUpdateActivity.class, "groupId", id);
		GridView grid = managers.findViewById(R.id.group_member_head_list_gv);
		// Three tiles: the owner, a and b.
		waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);
		// Tapping a (position 1) makes a a manager.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitFor(() -> server.group.member(g, a.id).manager);
		GridView again = open(GroupManagerUpdateActivity.class, "groupId", id).findViewById(R.id.group_member_head_list_gv);
		waitFor(() -> again.getAdapter() != null);
		// The hidden tick text reads "1" for a manager and "0" for everyone else.
		assertEquals("1", text(row(again, 1), R.id.group_user_is_checked));
		assertEquals("0", text(row(again, 2), R.id.group_user_is_checked));
		// a change that the server refuses (b owns nothing) goes back on screen
		as(b);
		GridView refused = open(GroupManagerUpdateActivity.class, "groupId", id).findViewById(R.id.group_member_head_list_gv);
		waitFor(() -> refused.getAdapter() != null && refused.getChildCount() == 3);
		// b is not an owner: the tap first unticks a on screen, and once the server refuses, the
		// tick is put back to "1".
		refused.performItemClick(refused.getChildAt(1), 1, 1);
		assertEquals("0", text(refused.getChildAt(1), R.id.group_user_is_checked));
		waitFor(() -> text(refused.getChildAt(1), R.id.group_user_is_checked).equals("1"));
		as(owner);
		// owners: b made one, then back
		GroupMainUpdateActivity mains = open(GroupMainUpdateActivity.class, "groupId", id);
		GridView mainGrid = mains.findViewById(R.id.group_member_head_list_gv);
		waitFor(() -> mainGrid.getAdapter() != null && mainGrid.getChildCount() == 3);
		// b at position 2 is made an owner by one tap and stops being one after a second tap.
		mainGrid.performItemClick(mainGrid.getChildAt(2), 2, 2);
		waitFor(() -> server.group.member(g, b.id).main);
		mainGrid.performItemClick(mainGrid.getChildAt(2), 2, 2);
		waitFor(() -> !server.group.member(g, b.id).main);
		// heads: a tap deletes only in delete mode (the last tile); the manager stays, d and e go,
		// both tapped before either answer
		Backend.User d = login("gr-d"), e = login("gr-e");
		addMember(id, d);
		addMember(id, e);
		as(owner);
		GroupHeadListActivity heads = Robolectric.buildActivity(GroupHeadListActivity.class,
				new Intent().putExtra("groupId", id).putExtra("isMainGroup", true)).setup().get();
		GridView headGrid = heads.findViewById(R.id.group_member_head_list_gv);
		// Six tiles: the owner, a, b, d, e and the delete tile at position 5.
		waitFor(() -> headGrid.getAdapter() != null && headGrid.getChildCount() == 6);
		// b is tapped before delete mode is on, so b stays; then the delete tile turns delete mode
		// on, the manager a is tapped and stays, and d and e are removed.
		headGrid.performItemClick(headGrid.getChildAt(2), 2, 2);
		headGrid.performItemClick(headGrid.getChildAt(5), 5, 5);
		headGrid.performItemClick(headGrid.getChildAt(1), 1, 1);
		headGrid.performItemClick(headGrid.getChildAt(3), 3, 3);
		headGrid.performItemClick(headGrid.getChildAt(4), 4, 4);
		// After the removals four tiles remain (owner, a, b and the delete tile), and the delete
		// tile has an empty name.
		waitFor(() -> server.group.member(g, e.id) == null && headGrid.getAdapter().getCount() == 4);
		assertEquals("gr-a", text(row(headGrid, 1), R.id.group_info_member_head_item_name_iv));
		assertEquals("gr-b", text(row(headGrid, 2), R.id.group_info_member_head_item_name_iv));
		assertEquals("", text(row(headGrid, 3), R.id.group_info_member_head_item_name_iv));
		assertNotNull(server.group.member(g, b.id));
		assertNull(server.group.member(g, d.id));
		// Six plain members gr-c0 to gr-c5 bring the group to nine members.
		for (int i = 0; i < 6; i++) {
			addMember(id, login("gr-c" + i));
		}
		as(owner);

		// a sub-group made from the children list
		ChildrenGroupListActivity children = Robolectric.buildActivity(ChildrenGroupListActivity.class,
				new Intent().putExtra("groupId", id).putExtra("parentGroupId", id).putExtra("isMainGroup", true))
				.setup().get();
		// The create menu item on the children list opens the create screen for a sub-group of
		// this group.
		children.onOptionsItemSelected(new RoboMenuItem(R.id.create_group));
		GroupCreateActivity create = Robolectric
				.buildActivity(GroupCreateActivity.class, next(children)).setup().get();
		((TextView) create.findViewById(R.id.group_name_et)).setText("小组甲");
		((TextView) create.findViewById(R.id.group_bulletin_et)).setText("小组甲的公告");
		create.findViewById(R.id.create_group_btn).performClick();
		assertEquals(GroupTwoCodeActivity.class.getName(), next(create).getComponent().getClassName());
		// The new sub-group is the only child listed.
		AdapterView<?> list = open(ChildrenGroupListActivity.class, "groupId", id).findViewById(R.id.children_group_lv);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("小组甲", text(row(list, 0), R.id.group_list_item_group_name_tv));

		// members added to it from its info, opened from the group's ranking
		GroupMemberActivity rank = open(GroupMemberActivity.class, "groupId", id);
		rank.findViewById(R.id.group_rank_tab_btn).performClick();
		AdapterView<?> inside = rank.findViewById(R.id.group_member_inside_rank_lv);
		waitFor(() -> inside.getAdapter() != null && inside.getAdapter().getCount() == 1);
		inside.performItemClick(null, 0, 0);
		GroupInfoActivity small = Robolectric.buildActivity(GroupInfoActivity.class,
				next(rank)).setup().get();
		// memeber_add opens the candidate list for the sub-group.
		small.onOptionsItemSelected(new RoboMenuItem(R.id.memeber_add));
		GroupMemberListActivity add = Robolectric.buildActivity(GroupMemberListActivity.class,
				next(small)).setup().get();
		ListView candidates = add.findViewById(R.id.small_group_member_lv);
		// Eight candidates: the nine members of the group minus the owner, who is already in the
		// sub-group as its creator.
		waitFor(() -> candidates.getAdapter() != null && candidates.getAdapter().getCount() == 8);
		// the first one, then the last one, ticked after scrolling down
		((CheckBox) candidates.getChildAt(0).findViewById(R.id.member_checked_cb)).setChecked(true);
		scrollToEnd(candidates);
		View last = candidates.getChildAt(candidates.getChildCount() - 1);
		((CheckBox) last.findViewById(R.id.member_checked_cb)).setChecked(true);
		add.onOptionsItemSelected(new RoboMenuItem(R.id.sure_item));
		assertEquals(GroupInfoActivity.class.getName(), next(add).getComponent().getClassName());
		// The sub-group's id is read from the item map of the children list opened earlier.
		GroupApi.Group sub = server.group.byId(((Map<?, ?>) list.getAdapter().getItem(0)).get("groupId").toString());
		// Three members: the creator plus the two ticked, added in the order they were ticked.
		assertEquals(3, sub.members.size());
		assertEquals("gr-a", server.findUser("" + sub.members.get(1).userId).name);
		assertEquals("gr-c5", server.findUser("" + sub.members.get(2).userId).name);
		// The bottom row still shows gr-c5 after rows were reused while scrolling, so the tick
		// went to the right member.
		assertEquals("gr-c5", text(last, R.id.group_info_member_head_item_name_iv));

		// a group longer than the screen, the owner alone with a head picture
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG is stored on the server as the owner's head picture.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		owner.headUrl = server.keepFile(png.toByteArray(), ".png");
		// Thirty more members make 39; the head grid adds its delete tile for 40, while the
		// manager and owner grids show 39.
		for (int i = 0; i < 30; i++) {
			addMember(id, login("gr-m" + i));
		}
		as(owner);
		// each grid, scrolled down, shows the rows of plain members so: tapped, the delete tile marks them
		heads = Robolectric.buildActivity(GroupHeadListActivity.class,
				new Intent().putExtra("groupId", id).putExtra("isMainGroup", true)).setup().get();
		GridView longHeads = heads.findViewById(R.id.group_member_head_list_gv);
		// in touch mode, as a finger leaves a phone: no selected row pulls the grid back to its top
		heads.getWindow().getDecorView().getViewRootImpl().touchModeChanged(true);
		plainAtTheEnd(longHeads, 40);
		// Position 39 is the delete tile; one tap turns delete mode on, so the first visible tile
		// shows its delete icon.
		longHeads.performItemClick(longHeads.getChildAt(longHeads.getChildCount() - 1), 39, 39);
		assertEquals(View.VISIBLE, longHeads.getChildAt(0).findViewById(R.id.group_memeber_del_iv).getVisibility());
		// scrolled down to the next row, the tile tapped until the icons are gone (delete mode off), scrolled
		// back: a tap on a member deletes nobody
		int row = longHeads.getChildAt(4).getTop();
		longHeads.scrollListBy(row);
		waitFor(() -> true);
		// do-while taps the tile at least once and keeps tapping until the icon is hidden, which
		// means delete mode is off.
		do {
			longHeads.performItemClick(longHeads.getChildAt(longHeads.getChildCount() - 1), 39, 39);
		} while (longHeads.getChildAt(0).findViewById(R.id.group_memeber_del_iv).getVisibility() == View.VISIBLE);
		longHeads.scrollListBy(-row);
		waitFor(() -> true);
		int members = g.members.size();
		// With delete mode off, tapping the first visible member must delete nobody; the sleep
		// gives any request time to land before the count is compared.
		longHeads.performItemClick(longHeads.getChildAt(0), longHeads.getFirstVisiblePosition(), 0);
		Thread.sleep(300);
		assertEquals(members, g.members.size());
		// The manager and owner grids have no delete tile, so 39 tiles each.
		plainAtTheEnd(open(GroupManagerUpdateActivity.class, "groupId", id).findViewById(R.id.group_member_head_list_gv), 39);
		plainAtTheEnd(open(GroupMainUpdateActivity.class, "groupId", id).findViewById(R.id.group_member_head_list_gv), 39);

		// the ranking's second page, failed once, is asked for again when its tab is shown again
		GroupMemberActivity ranking = open(GroupMemberActivity.class, "groupId", id);
		AdapterView<?> ranked = ranking.findViewById(R.id.group_member_list_lv);
		// The first page holds ten members.
		waitFor(() -> ranked.getAdapter() != null && ranked.getAdapter().getCount() == 10);
		// With a member of userId -1 in the group, page two is expected to fail; the wait on new
		// log entries under the activity's tag detects the failure.
		GroupApi.Member gone = new GroupApi.Member();
		gone.userId = -1;
		g.members.add(gone);
		int logged = ShadowLog.getLogsForTag("GroupMemberActivity").size();
		ranked.setSelection(9);
		waitFor(() -> ShadowLog.getLogsForTag("GroupMemberActivity").size() > logged);
		// The sleep and the wait let the failure finish being handled before the member is
		// removed.
		Thread.sleep(200);
		waitFor(() -> true);
		g.members.remove(gone);
		ranking.findViewById(R.id.total_rank_tab_btn).performClick();
		// When the tab is shown again, page two is asked for again and succeeds: 10 + 10 = 20
		// rows.
		waitFor(() -> ranked.getAdapter().getCount() == 20);
	}

	/** Scrolls a list or grid down to its last row, as a finger does (rows scrolled off are used again). */
	private static void scrollToEnd(AbsListView list) throws Exception {
		// Scrolls half a screen at a time until the last row is visible; an empty list stops at
		// once, since -1 is not below -1.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(list.getHeight() / 2);
			waitFor(() -> true);
		}
	}

	/**
	 * A grid of the long group, once the owner's head picture came, scrolled to its end: the rows shown, the
	 * plain members', have no head picture, badge or tick of the members whose rows they were before.
	 */
	private static void plainAtTheEnd(GridView grid, int count) throws Exception {
		// The owner's row is first, so its drawable shows that the head picture has loaded before
		// scrolling.
		waitFor(() -> grid.getCount() == count && ((ImageView) grid.getChildAt(0)
				.findViewById(R.id.group_info_member_head_item_head_iv)).getDrawable() != null);
		scrollToEnd(grid);
		// The last child is skipped because in the head grid it is the delete tile.
		for (int i = 0; i < grid.getChildCount() - 1; i++) {
			View row = grid.getChildAt(i);
			assertNull(((ImageView) row.findViewById(R.id.group_info_member_head_item_head_iv)).getDrawable());
			TextView checked = row.findViewById(R.id.group_user_is_checked);
			View main = row.findViewById(R.id.group_member_group_main_tv);
			// Rows without the tick text, as in the head grid, must hide the owner badge; rows
			// with it must read "0".
			assertTrue(checked == null ? main.getVisibility() != View.VISIBLE : checked.getText().toString().equals("0"));
		}
	}
}
