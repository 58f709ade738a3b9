/*
 * Replacement server, group paths: groups and their sub-groups (parentId), members with their roles (main = the
 * group's owner, manager) and peek flag, invite codes, join requests (Backend.apply type "0", to the owner), and the
 * step rankings (today's steps from the sports paths). A member's isFriend is the friendship (FriendApi) between the
 * member and the user who asks.
 */
package com.solverix.server;

import com.solverix.server.Backend.Apply;
import com.solverix.server.Backend.Req;
import com.solverix.server.Backend.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupApi {
	/** A group; a sub-group has the id of its group in parentId. */
	public static class Group {
		public String id, number, name, bulletin, headUrl = "", parentId;
		public final List<Member> members = new ArrayList<Member>();
		public final List<String> inviteCodes = new ArrayList<String>();
	}

	/** A user in a group: main = owner, manager, peek = the group's "peek steps" switch. */
	public static class Member {
		public int userId;
		public boolean main, manager, peek;
	}

	public final List<Group> groups = new ArrayList<Group>();
	private final Backend backend;
	private final Random random = new Random();

	GroupApi(Backend backend) {
		this.backend = backend;
		// 我的群：加入的总群，以及我在其中的小组名
		backend.on("/group/getUserGroupList", true, req -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Group g : groups) {
				if (g.parentId == null && member(g, req.user.id) != null) {
					Group small = smallGroupOf(g, req.user.id);
					rows.add(new JSONObject().put("groupId", g.id).put("groupName", g.name).put("bulletin", g.bulletin)
							.put("memberNumber", String.valueOf(g.members.size()))
							.put("childrenGroupName", small == null ? "" : small.name).put("headUrl", g.headUrl));
				}
			}
			return list("groupList", rows, req);
		});
		// 按群号、群名或邀请码查找总群
		backend.on("/group/grepGroup", true, req -> {
			String key = req.get("groupKey", "").trim();
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Group g : groups) {
				boolean invite = g.inviteCodes.contains(key);
				if (g.parentId == null && key.length() > 0 && (invite || key.equals(g.number) || g.name.contains(key))) {
					Member m = member(g, req.user.id);
					rows.add(new JSONObject().put("groupNumber", g.number).put("groupName", g.name)
							.put("groupPeople", String.valueOf(g.members.size())).put("groupBulletin", g.bulletin)
							.put("groupId", g.id).put("headUrl", g.headUrl).put("isJoined", m != null)
							.put("isManager", m != null && m.manager).put("isMainGroup", m != null && m.main)
							.put("isInvite", invite));
				}
			}
			return list("groupList", rows, req);
		});
		// 建群（有parentGroupId时为小组，需是总群的群主或管理员），建群者为群主
		backend.on("/group/createGroup", true, req -> {
			String parentId = req.get("parentGroupId", null);
			Group parent = parentId == null ? null : byId(parentId);
			if (req.get("groupName", null) == null || req.get("groupBulletin", null) == null
					|| (parentId != null && (parent == null || !admin(parent, req.user.id)))) {
				return Backend.code("1");
			}
			Group g = new Group();
			g.id = String.valueOf(groups.size() + 1);
			g.number = String.valueOf(200000 + groups.size() + 1);
			g.name = req.get("groupName");
			g.bulletin = req.get("groupBulletin");
			g.parentId = parentId;
			groups.add(g);
			join(g, req.user.id).main = true;
			return Backend.ok(new JSONObject().put("groupId", g.id).put("groupName", g.name)
					.put("groupNumber", g.number).put("headUrl", g.headUrl));
		});
		backend.on("/group/getGroupInfo", true, req -> {
			Group g = byId(req.get("groupId"));
			if (g == null) {
				return Backend.code("1");
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Member m : g.members) {
				rows.add(memberRow(m, req.user.id));
			}
			Group parent = g.parentId == null ? null : byId(g.parentId);
			Member mine = member(g, req.user.id);
			JSONObject datas = list("memberList", rows, req).getJSONObject("datas");
			return Backend.ok(datas.put("groupNumber", g.number).put("groupName", g.name)
					.put("groupBulletin", g.bulletin).put("groupPeople", String.valueOf(g.members.size()))
					.put("createUserName", names(g, true)).put("managerName", names(g, false))
					.put("smallGroupOfGroupName", parent == null ? "" : parent.name)
					.put("smallGroupOfGroupId", parent == null ? "" : parent.id).put("headUrl", g.headUrl)
					.put("isPeek", mine != null && mine.peek));
		});
		// 退出群；退出总群时也退出其中的小组
		backend.on("/group/exitGroup", true, req -> {
			Group g = byId(req.get("groupId"));
			if (g == null || member(g, req.user.id) == null) {
				return Backend.code("1");
			}
			leave(g, req.user.id);
			return Backend.ok(null);
		});
		// 加群：有效的邀请码直接加入；beInvitedId为管理员把总群成员拉进小组；否则向群主发送申请
		backend.on("/apply/applyJoinGroup", true, req -> {
			Group g = byId(req.get("targetId"));
			if (g == null) {
				return Backend.code("1");
			}
			String invited = req.get("beInvitedId", null);
			if (invited != null) {
				Group parent = g.parentId == null ? null : byId(g.parentId);
				if (!admin(g, req.user.id) && (parent == null || !admin(parent, req.user.id))) {
					return Backend.code("1");
				}
				for (String id : invited.split(",")) {
					int userId = Integer.parseInt(id.trim());
					if (member(g, userId) == null && (parent == null || member(parent, userId) != null)) {
						join(g, userId);
					}
				}
				return Backend.ok(null);
			}
			String content = req.get("applyContent", "");
			if (member(g, req.user.id) != null) {
				return Backend.code("1");
			} else if (g.inviteCodes.contains(content)) {
				join(g, req.user.id);
			} else {
				int owner = 0;
				for (Member m : g.members) {
					if (m.main && owner == 0) {
						owner = m.userId;
					}
				}
				backend.apply("0", req.user.id, owner, g.id, content);
			}
			return Backend.ok(null);
		});
		// 群主（或群管理员）处理加群申请，同意后申请人成为群成员
		backend.on("/group/approvalGroupApply", true, req -> {
			Apply a = null;
			for (Apply x : backend.applies) {
				if (String.valueOf(x.id).equals(req.get("applyId"))) {
					a = x;
				}
			}
			Group g = a == null ? null : byId(a.groupId);
			if (g == null || !"0".equals(a.type) || !"0".equals(a.status)
					|| (a.toUserId != req.user.id && !admin(g, req.user.id))) {
				return Backend.code("1");
			}
			if ("1".equals(req.get("isApprove"))) {
				if (member(g, a.fromUserId) == null) {
					join(g, a.fromUserId);
				}
				a.status = "1";
			} else {
				a.status = "2";
			}
			return Backend.ok(null);
		});
		backend.on("/group/setInGroupPeek", true, req -> {
			Member m = member(byId(req.get("groupId")), req.user.id);
			if (m == null) {
				return Backend.code("1");
			}
			m.peek = "1".equals(req.get("isPeek"));
			return Backend.ok(null);
		});
		// 群名只有群主能改，群公告群主和管理员都能改
		backend.on("/group/updateGroup", true, req -> {
			Group g = byId(req.get("groupId"));
			Member m = member(g, req.user.id);
			String name = req.get("groupName", null), bulletin = req.get("groupBulletin", null);
			if (m == null || (name != null && !m.main) || (bulletin != null && !m.main && !m.manager)) {
				return Backend.code("1");
			}
			g.name = name == null ? g.name : name;
			g.bulletin = bulletin == null ? g.bulletin : bulletin;
			return Backend.ok(null);
		});
		// 邀请码：六个大写字母，不会与数字群号相同
		backend.on("/group/genInviteCode", true, req -> {
			Group g = byId(req.get("groupId"));
			if (g == null || !admin(g, req.user.id)) {
				return Backend.code("1");
			}
			String code;
			do {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < 6; i++) {
					sb.append((char) ('A' + random.nextInt(26)));
				}
				code = sb.toString();
			} while (byCode(code));
			g.inviteCodes.add(code);
			return Backend.ok(new JSONObject().put("inviteCode", code));
		});
		backend.on("/group/getChildrenGroupList", true, req -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Group c : children(byId(req.get("groupId")))) {
				rows.add(new JSONObject().put("groupId", c.id).put("headUrl", c.headUrl).put("groupName", c.name)
						.put("groupNumber", c.number).put("groupBulletin", c.bulletin)
						.put("groupPeople", String.valueOf(c.members.size())));
			}
			return Backend.ok(new JSONObject().put("groupList", new JSONArray(rows)));
		});
		backend.on("/group/getGroupMemberHead", true, req -> {
			Group g = byId(req.get("groupId"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; g != null && i < g.members.size(); i++) {
				rows.add(memberRow(g.members.get(i), req.user.id));
			}
			return list("memberList", rows, req);
		});
		// 群主或管理员删除普通成员
		backend.on("/group/delMember", true, req -> {
			Group g = byId(req.get("groupId"));
			Member m = member(g, req.getInt("memberId", -1));
			if (m == null || m.main || m.manager || !admin(g, req.user.id)) {
				return Backend.code("1");
			}
			leave(g, m.userId);
			return Backend.ok(null);
		});
		// 群主设置群主、管理员
		backend.on("/group/updateGroupMain", true, req -> role(req, "isGroupMain"));
		backend.on("/group/updateManager", true, req -> role(req, "isManager"));
		// 总排名：群成员按今天的步数排序
		backend.on("/group/getGroupRank", true, req -> {
			Group g = byId(req.get("groupId"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Member m : ranked(g == null ? new ArrayList<Member>() : g.members)) {
				User u = backend.findUser(String.valueOf(m.userId));
				rows.add(new JSONObject().put("userId", String.valueOf(u.id)).put("userName", u.name)
						.put("headUrl", u.headUrl).put("totalSteps", String.valueOf(steps(m.userId)))
						.put("aveSteps", String.valueOf(weekAverage(m.userId))).put("rank", rows.size() + 1)
						.put("isFriend", backend.friend.isFriend(req.user.id, u.id)));
			}
			return list("groupMemberRankList", rows, req);
		});
		// 组排名：小组按成员今天的步数之和排序
		backend.on("/group/getGroupInsideRank", true, req -> {
			List<Group> ranked = new ArrayList<Group>(children(byId(req.get("groupId"))));
			ranked.sort((a, b) -> groupSteps(b) - groupSteps(a));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Group c : ranked) {
				Member m = member(c, req.user.id);
				rows.add(new JSONObject().put("groupId", c.id).put("groupName", c.name).put("headUrl", c.headUrl)
						.put("totalSteps", String.valueOf(groupSteps(c))).put("isJoined", String.valueOf(m != null))
						.put("isManager", String.valueOf(m != null && m.manager))
						.put("isMainGroup", String.valueOf(m != null && m.main)));
			}
			return list("groupList", rows, req);
		});
		// 组成员排名：我所在小组的成员
		backend.on("/group/getJoinSmallGroupRank", true, req -> {
			Group g = byId(req.get("groupId"));
			Group small = g == null ? null : smallGroupOf(g, req.user.id);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (Member m : ranked(small == null ? new ArrayList<Member>() : small.members)) {
				User u = backend.findUser(String.valueOf(m.userId));
				rows.add(new JSONObject().put("userId", String.valueOf(u.id)).put("userName", u.name)
						.put("headUrl", u.headUrl).put("totalSteps", String.valueOf(steps(m.userId)))
						.put("isFriend", String.valueOf(backend.friend.isFriend(req.user.id, u.id))));
			}
			return list("memeberList", rows, req);
		});
		// 可加入小组的人：总群中还没有加入任何小组的成员
		backend.on("/group/getJoinSmallGroupUser", true, req -> {
			Group g = byId(req.get("groupId"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = 0; g != null && i < g.members.size(); i++) {
				User u = backend.findUser(String.valueOf(g.members.get(i).userId));
				if (smallGroupOf(g, u.id) == null) {
					rows.add(new JSONObject().put("userId", String.valueOf(u.id)).put("userName", u.name)
							.put("headUrl", u.headUrl));
				}
			}
			return list("memeberList", rows, req);
		});
	}

	/** The group's name by its id ("" for none). */
	public String groupName(String groupId) {
		Group g = byId(groupId);
		return g == null ? "" : g.name;
	}

	public Group byId(String id) {
		for (Group g : groups) {
			if (g.id.equals(id)) {
				return g;
			}
		}
		return null;
	}

	public Member member(Group g, int userId) {
		for (int i = 0; g != null && i < g.members.size(); i++) {
			if (g.members.get(i).userId == userId) {
				return g.members.get(i);
			}
		}
		return null;
	}

	private boolean admin(Group g, int userId) {
		Member m = member(g, userId);
		return m != null && (m.main || m.manager);
	}

	private Member join(Group g, int userId) {
		Member m = new Member();
		m.userId = userId;
		g.members.add(m);
		return m;
	}

	private void leave(Group g, int userId) {
		g.members.remove(member(g, userId));
		for (Group c : children(g)) {
			c.members.remove(member(c, userId));
		}
	}

	private List<Group> children(Group g) {
		List<Group> list = new ArrayList<Group>();
		for (Group c : groups) {
			if (g != null && g.id.equals(c.parentId)) {
				list.add(c);
			}
		}
		return list;
	}

	private Group smallGroupOf(Group g, int userId) {
		for (Group c : children(g)) {
			if (member(c, userId) != null) {
				return c;
			}
		}
		return null;
	}

	private boolean byCode(String code) {
		for (Group g : groups) {
			if (g.inviteCodes.contains(code)) {
				return true;
			}
		}
		return false;
	}

	/** Names of the owners (main) or of the managers, comma separated. */
	private String names(Group g, boolean main) {
		StringBuilder sb = new StringBuilder();
		for (Member m : g.members) {
			if (main ? m.main : m.manager) {
				sb.append(sb.length() > 0 ? "," : "").append(backend.findUser(String.valueOf(m.userId)).name);
			}
		}
		return sb.toString();
	}

	private JSONObject memberRow(Member m, int asker) throws Exception {
		User u = backend.findUser(String.valueOf(m.userId));
		return new JSONObject().put("headUrl", u.headUrl).put("userName", u.name).put("userId", String.valueOf(u.id))
				.put("isFriend", String.valueOf(backend.friend.isFriend(asker, u.id)))
				.put("isManager", String.valueOf(m.manager)).put("isMainGroup", String.valueOf(m.main));
	}

	/** updateGroupMain / updateManager: the owner sets or clears a member's role. */
	private JSONObject role(Req req, String param) throws Exception {
		Group g = byId(req.get("groupId"));
		Member me = member(g, req.user.id), m = member(g, req.getInt("memberId", -1));
		if (me == null || !me.main || m == null) {
			return Backend.code("1");
		}
		if (param.equals("isGroupMain")) {
			m.main = "1".equals(req.get(param));
		} else {
			m.manager = "1".equals(req.get(param));
		}
		return Backend.ok(null);
	}

	private int steps(int userId) {
		return backend.sports.todaySteps(userId);
	}

	/** Average of the last seven days' steps, today included. */
	private int weekAverage(int userId) {
		Calendar c = SportsApi.midnight(Calendar.getInstance());
		int total = 0;
		for (int i = 0; i < 7; i++, c.add(Calendar.DAY_OF_MONTH, -1)) {
			total += backend.sports.daySteps(userId, c.getTimeInMillis());
		}
		return total / 7;
	}

	private int groupSteps(Group g) {
		int total = 0;
		for (Member m : g.members) {
			total += steps(m.userId);
		}
		return total;
	}

	private List<Member> ranked(List<Member> members) {
		List<Member> list = new ArrayList<Member>(members);
		list.sort((a, b) -> steps(b.userId) - steps(a.userId));
		return list;
	}

	/** {"datas":{name:[the requested page of rows]}} (currentPage from 1, count rows). */
	private static JSONObject list(String name, List<JSONObject> rows, Req req) throws Exception {
		int count = req.getInt("count", 10), from = (req.getInt("currentPage", 1) - 1) * count;
		JSONArray page = new JSONArray();
		for (int i = Math.max(0, from); i < rows.size() && i < from + count; i++) {
			page.put(rows.get(i));
		}
		return Backend.ok(new JSONObject().put(name, page));
	}
}
