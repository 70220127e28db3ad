package model;

/** The totals of one day; date_time_stamp is the day's local midnight in epoch seconds. */
public class SportsEveryDate {
	public long date_time_stamp;
	public int date_steps;
	public int date_cal;
	public int date_energy;
	public int date_goal_energy;
}
