/*
 * Holds one build's view name, job name and build number; all three are set only by the
 * constructor and never change.
 */
package io.jenkins.plugins.model;

public class Data {
	private String viewName;
	private String jobName;
	private int buildNumber;

	public Data(String viewName, String jobName, int buildNumber) {
		this.viewName = viewName;
		this.jobName = jobName;
		this.buildNumber = buildNumber;
	}

	public String getViewName() {
		return viewName;
	}

	public String getJobName() {
		return jobName;
	}

	public int getBuildNumber() {
		return buildNumber;
	}
}
