/*
 * Carries the values of one route point through plain getters and setters with no checks or
 * conversion, so every value, including null, is stored exactly as given.
 */
package com.solverix.db.entity;

/**
 * 跑步路线实体
 *
 * Holder for one point of a route. All fields are boxed, so each stays null until it is set.
 */
public class RoadmapDetail {
	private Integer roadmapDetailId;
	private Integer roadmapId;
	private Double longitude;
	private Double latitude;
	private Integer spendTime;
	private Integer distance;
	/**
	 * Because this is a boxed Long, unboxing it to long before it is set throws a
	 * NullPointerException.
	 */
	private Long locationTime;
	public Integer getRoadmapDetailId() {
		return roadmapDetailId;
	}
	public void setRoadmapDetailId(Integer roadmapDetailId) {
		this.roadmapDetailId = roadmapDetailId;
	}
	public Integer getRoadmapId() {
		return roadmapId;
	}
	public void setRoadmapId(Integer roadmapId) {
		this.roadmapId = roadmapId;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Integer getSpendTime() {
		return spendTime;
	}
	public void setSpendTime(Integer spendTime) {
		this.spendTime = spendTime;
	}
	public Integer getDistance() {
		return distance;
	}
	public void setDistance(Integer distance) {
		this.distance = distance;
	}
	public Long getLocationTime() {
		return locationTime;
	}
	public void setLocationTime(Long locationTime) {
		this.locationTime = locationTime;
	}
	
	
}
