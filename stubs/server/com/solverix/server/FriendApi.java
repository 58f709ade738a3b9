/*
 * Replacement server, friends, messages, chat and shake paths.
 */
package com.solverix.server;

import com.solverix.server.Backend.Apply;
import com.solverix.server.Backend.Notice;
import com.solverix.server.Backend.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendApi {
	/** A chat message; delivered once the receiver's chat has fetched it. */
	public static class Chat {
		public int from, to;
		public String text;
		public long date = System.currentTimeMillis();
		public boolean delivered;
	}

	/** Two users shaking within this time are paired. */
	static final long SHAKE_WINDOW = 30000;
	/** userId -> friends' ids (both directions) */
	private final Map<Integer, Set<Integer>> friends = new HashMap<Integer, Set<Integer>>();
	public final List<Chat> chats = new ArrayList<Chat>();
	/** userId -> time of the last shake (begin or end) */
	private final Map<Integer, Long> shakes = new HashMap<Integer, Long>();
	/** userId -> how many of the user's system messages were listed */
	private final Map<Integer, Integer> noticesSeen = new HashMap<Integer, Integer>();
	private final Backend backend;

	FriendApi(Backend backend) {
		this.backend = backend;
		// 按号码、手机号或昵称查找用户
		backend.on("/user/grepFriend", false, req -> {
			String key = req.get("friendKey", "");
			int me = req.getInt("userId", -1);
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (User u : backend.users) {
				if (key.equals(u.number) || key.equals(u.phone) || u.name != null && u.name.contains(key)) {
					found.add(new JSONObject().put("userId", String.valueOf(u.id)).put("userName", u.name)
							.put("headUrl", u.headUrl).put("mood", u.mood).put("isFriend", isFriend(me, u.id)));
				}
			}
			return Backend.ok(new JSONObject().put("userList", page(found, req)));
		});
		// 好友申请：对方不需要验证时直接成为好友
		backend.on("/apply/applyFriend", true, req -> {
			User target = backend.findUser(req.get("targetId"));
			if (target == null || target == req.user) {
				return Backend.code("1");
			}
			if (!isFriend(req.user.id, target.id)) {
				if ("0".equals(target.info.get("isAuthFriend"))) {
					befriend(req.user.id, target.id);
					backend.notice(target.id, req.user.name + " 加你为好友");
				} else {
					backend.apply("1", req.user.id, target.id, null, req.get("applyContent"));
				}
			}
			return Backend.ok(null);
		});
		// 同意好友申请
		backend.on("/user/approvalFriendApply", true, req -> {
			Apply a = pending(req, "1");
			if (a == null) {
				return Backend.code("1");
			}
			a.status = "1".equals(req.get("isApprove")) ? "1" : "2";
			if ("1".equals(a.status)) {
				befriend(a.fromUserId, a.toUserId);
				backend.notice(a.fromUserId, req.user.name + " 同意了你的好友申请");
			}
			return Backend.ok(null);
		});
		// 发给用户、还没处理的好友申请和入组申请，新的在前
		backend.on("/user/getApplyMsg", true, req -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = backend.applies.size() - 1; i >= 0; i--) {
				Apply a = backend.applies.get(i);
				User from = backend.findUser(String.valueOf(a.fromUserId));
				if (a.toUserId == req.user.id && "0".equals(a.status) && from != null) {
					list.add(new JSONObject().put("headUrl", from.headUrl).put("applyId", String.valueOf(a.id))
							.put("content", a.content).put("applyType", a.type).put("applyStatus", a.status)
							.put("date", String.valueOf(a.date)).put("applyUser", from.name)
							.put("inviterName", from.name)
							.put("groupName", a.groupId == null ? "" : backend.group.groupName(a.groupId)));
				}
			}
			return Backend.ok(new JSONObject().put("msgList", page(list, req)));
		});
		backend.on("/friend/removeFriend", true, req -> {
			int other = req.getInt("friendId", -1);
			if (!isFriend(req.user.id, other)) {
				return Backend.code("1");
			}
			friends.get(req.user.id).remove(other);
			friends.get(other).remove(req.user.id);
			return Backend.ok(null);
		});
		backend.on("/friend/sendMessage", true, req -> {
			User to = backend.findUser(req.get("friendId"));
			if (to == null || req.get("content", "").length() == 0) {
				return Backend.code("1");
			}
			Chat c = new Chat();
			c.from = req.user.id;
			c.to = to.id;
			c.text = req.get("content");
			chats.add(c);
			return Backend.ok(null);
		});
		// 聊天记录：最近的count条（第n页往前），旧的在前；对方发来的都算已送达
		backend.on("/friend/getChatRecord", true, req -> {
			List<Chat> talk = new ArrayList<Chat>();
			int other = req.getInt("friendId", -1);
			for (Chat c : chats) {
				if (c.from == req.user.id && c.to == other || c.from == other && c.to == req.user.id) {
					talk.add(c);
					c.delivered |= c.to == req.user.id;
				}
			}
			int count = req.getInt("count", 10);
			int end = Math.max(0, talk.size() - (req.getInt("currentPage", 1) - 1) * count);
			return Backend.ok(new JSONObject().put("chatMsgList", chatList(talk.subList(Math.max(0, end - count), end))));
		});
		// 对方发来、还没送达的消息
		backend.on("/friend/getNewFriendMsg", true, req -> {
			List<Chat> fresh = new ArrayList<Chat>();
			for (Chat c : chats) {
				if (c.to == req.user.id && c.from == req.getInt("friendId", -1) && !c.delivered) {
					c.delivered = true;
					fresh.add(c);
				}
			}
			return Backend.ok(new JSONObject().put("chatMsgList", chatList(fresh)));
		});
		// 消息中心：系统消息、验证消息，以及每个好友未读的聊天
		backend.on("/user/getUserMsg", true, req -> {
			int me = req.user.id;
			JSONArray list = new JSONArray();
			Notice lastNotice = null;
			int notices = 0;
			for (Notice n : backend.notices) {
				if (n.userId == me) {
					lastNotice = n;
					notices++;
				}
			}
			if (lastNotice != null) {
				list.put(row("系统消息", lastNotice.content, lastNotice.date, "S", notices - noticesSeen.getOrDefault(me, 0), ""));
			}
			Apply lastApply = null;
			int applies = 0;
			for (Apply a : backend.applies) {
				if (a.toUserId == me && "0".equals(a.status)) {
					lastApply = a;
					applies++;
				}
			}
			if (lastApply != null) {
				list.put(row("验证消息", backend.findUser(String.valueOf(lastApply.fromUserId)).name + "：" + lastApply.content,
						lastApply.date, "A", applies, ""));
			}
			Map<Integer, JSONObject> unread = new LinkedHashMap<Integer, JSONObject>();
			for (Chat c : chats) {
				if (c.to == me && !c.delivered) {
					User from = backend.findUser(String.valueOf(c.from));
					int n = unread.containsKey(c.from) ? unread.get(c.from).getInt("msgCount") : 0;
					unread.put(c.from, row(from.name, c.text, c.date, "F", n + 1, from.headUrl)
							.put("sendUserId", String.valueOf(c.from)));
				}
			}
			for (JSONObject o : unread.values()) {
				list.put(o);
			}
			return Backend.ok(new JSONObject().put("msgList", list));
		});
		// 系统消息，新的在前；列出后不再算未读
		backend.on("/user/getSystemMsg", true, req -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = backend.notices.size() - 1; i >= 0; i--) {
				Notice n = backend.notices.get(i);
				if (n.userId == req.user.id) {
					list.add(new JSONObject().put("title", "系统消息").put("content", n.content)
							.put("date", String.valueOf(n.date)));
				}
			}
			noticesSeen.put(req.user.id, list.size());
			return Backend.ok(new JSONObject().put("msgList", page(list, req)));
		});
		backend.on("/user/beginShake", false, req -> {
			User u = backend.findUser(req.get("userId"));
			if (u != null) {
				shakes.put(u.id, System.currentTimeMillis());
			}
			return Backend.ok(null);
		});
		// 摇一摇结束：找一个差不多同时摇动的其他用户
		backend.on("/user/endShake", true, req -> {
			long now = System.currentTimeMillis();
			shakes.put(req.user.id, now);
			User match = null;
			long best = 0;
			for (Map.Entry<Integer, Long> e : shakes.entrySet()) {
				if (e.getKey() != req.user.id && now - e.getValue() <= SHAKE_WINDOW && e.getValue() > best) {
					match = backend.findUser(String.valueOf(e.getKey()));
					best = e.getValue();
				}
			}
			JSONObject datas = new JSONObject().put("userId", match == null ? "" : String.valueOf(match.id));
			if (match != null) {
				datas.put("steps", String.valueOf(backend.sports.todaySteps(match.id))).put("headUrl", match.headUrl)
						.put("userName", match.name).put("gender", match.info.getOrDefault("gender", "0"));
			}
			return Backend.ok(datas);
		});
	}

	public boolean isFriend(int a, int b) {
		return friends.containsKey(a) && friends.get(a).contains(b);
	}

	private void befriend(int a, int b) {
		friends.computeIfAbsent(a, k -> new HashSet<Integer>()).add(b);
		friends.computeIfAbsent(b, k -> new HashSet<Integer>()).add(a);
	}

	/** The request's still open apply of the given type, sent to the request's user. */
	private Apply pending(Backend.Req req, String type) {
		for (Apply a : backend.applies) {
			if (String.valueOf(a.id).equals(req.get("applyId")) && a.type.equals(type)
					&& a.toUserId == req.user.id && "0".equals(a.status)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject row(String title, String content, long date, String type, int count, String headUrl)
			throws Exception {
		return new JSONObject().put("title", title).put("content", content).put("date", String.valueOf(date))
				.put("msgType", type).put("msgCount", String.valueOf(count)).put("headUrl", headUrl);
	}

	private static JSONArray chatList(List<Chat> list) throws Exception {
		JSONArray a = new JSONArray();
		for (Chat c : list) {
			a.put(new JSONObject().put("sendDate", String.valueOf(c.date)).put("information", c.text)
					.put("userId", String.valueOf(c.from)));
		}
		return a;
	}

	/** The page that currentPage (from 1) and count ask for. */
	private static JSONArray page(List<JSONObject> list, Backend.Req req) {
		int count = req.getInt("count", 10);
		int from = Math.max(0, (req.getInt("currentPage", 1) - 1) * count);
		return new JSONArray(list.subList(Math.min(from, list.size()), Math.min(from + count, list.size())));
	}
}
