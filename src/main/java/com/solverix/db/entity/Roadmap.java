/*
 * Data holder for one roadmap row, that is one run, as RoadmapDetailOperate reads and writes it.
 */
package com.solverix.db.entity;

/**
 * 跑步路线实体（一次跑步）
 *
 */
public class Roadmap {
	/**
	 * Assigned by the database. It is null on an instance built for addRoadmap, which does not use
	 * it.
	 */
	private Integer roadmapId;
	private Integer userId;
	/**
	 * 所属活动，不是活动中的跑步为null
	 */
	private Integer eventId;
	/**
	 * 路线截图的本地路径
	 */
	private String headId;
	public Integer getRoadmapId() {
		return roadmapId;
	}
	public void setRoadmapId(Integer roadmapId) {
		this.roadmapId = roadmapId;
	}
	public Integer getUserId() {
		return userId;
	}
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	public Integer getEventId() {
		return eventId;
	}
	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}
	public String getHeadId() {
		return headId;
	}
	public void setHeadId(String headId) {
		this.headId = headId;
	}
}
