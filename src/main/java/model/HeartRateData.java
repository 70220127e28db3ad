/*
 * Plain holder of a band heart-rate record's mode, value, index, timestamps and min, max and
 * average. toString leaves out the start and end timestamps.
 */
package model;

/** One heart-rate record of the band. */
public class HeartRateData {
	public int heartRate_mode;
	public long heartRate_time_stamp;
	public int heartRate_value;
	public int heartRate_index;
	public int heartRate_min;
	public int heartRate_max;
	public int heartRate_avg;
	public long heartRate_start_time_stamp;
	public long heartRate_end_time_stamp;

	@Override
	public String toString() {
		return "HeartRateData[mode=" + heartRate_mode + ", time=" + heartRate_time_stamp + ", value=" + heartRate_value
				+ ", index=" + heartRate_index + ", min=" + heartRate_min + ", max=" + heartRate_max + ", avg="
				+ heartRate_avg + "]";
	}
}
