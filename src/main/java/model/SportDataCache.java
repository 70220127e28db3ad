package model;

/** The steps, calories and distance of one hour of one day. */
public class SportDataCache {
	public long sportDataDate;
	public int sportDataHour;
	public int sportDataSteps;
	public int sportDataCal;
	public float sportDataDis;

	public SportDataCache(long sportDataDate, int sportDataHour, int sportDataSteps, int sportDataCal, float sportDataDis) {
		this.sportDataDate = sportDataDate;
		this.sportDataHour = sportDataHour;
		this.sportDataSteps = sportDataSteps;
		this.sportDataCal = sportDataCal;
		this.sportDataDis = sportDataDis;
	}
}
