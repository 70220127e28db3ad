package model;

/** A piece of a night: one sleep type from startTime to endTime (ms). */
public class SleepTime {
	public int sleepType;
	public long startTime;
	public long endTime;

	public SleepTime(int sleepType, long startTime, long endTime) {
		this.sleepType = sleepType;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
