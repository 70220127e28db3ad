package model;

/** One step record of the band: a time (epoch seconds) and the steps and calories since the one before. */
public class SportsData {
	public int sport_type;
	public long sport_time_stamp;
	public int sport_steps;
	public int sport_cal;
	public int sport_energy;

	@Override
	public String toString() {
		return "SportsData[type=" + sport_type + ", time=" + sport_time_stamp + ", steps=" + sport_steps + ", cal="
				+ sport_cal + ", energy=" + sport_energy + "]";
	}
}
