package model;

/** One bar of the step week: the day's steps and its short date label. */
public class AllRecordData {
	public int steps;
	public String date;
}
