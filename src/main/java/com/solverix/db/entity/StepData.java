package com.solverix.db.entity;

/**
 * 记步实体
 * 
 * All fields are boxed and may be null. isSend is text, and StepOperate treats "0" as unsent.
 */
public class StepData {
	/**
	 * 记步ID
	 */
	private Integer stepId;
	
	/**
	 * 计步用户ID
	 */
	private Integer userId;
	
	/**
	 * 日期
	 */
	private Long runDate;
	
	/**
	 * 总步数
	 */
	private Integer totalSteps;
	
	/**
	 * 分小时的步数
	 */
	private String stepsHour;
	
	/**
	 * 是否发送给服务器
	 */
	private String isSend;

	public Integer getStepId() {
		return stepId;
	}

	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public Long getRunDate() {
		return runDate;
	}

	public void setRunDate(Long runDate) {
		this.runDate = runDate;
	}

	public Integer getTotalSteps() {
		return totalSteps;
	}

	public void setTotalSteps(Integer totalSteps) {
		this.totalSteps = totalSteps;
	}

	public String getStepsHour() {
		return stepsHour;
	}

	public void setStepsHour(String stepsHour) {
		this.stepsHour = stepsHour;
	}

	public String getIsSend() {
		return isSend;
	}

	public void setIsSend(String isSend) {
		this.isSend = isSend;
	}
	
}
