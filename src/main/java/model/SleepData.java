package model;

/** One sleep record: from its time on, the night is of this sleep type until the next record. */
public class SleepData {
	public int id;
	public int sleep_type;
	public long sleep_time_stamp;

	public SleepData() {
	}

	public SleepData(int sleep_type, long sleep_time_stamp) {
		this.sleep_type = sleep_type;
		this.sleep_time_stamp = sleep_time_stamp;
	}

	public SleepData(int id, int sleep_type, long sleep_time_stamp) {
		this(sleep_type, sleep_time_stamp);
		this.id = id;
	}

	@Override
	public String toString() {
		return "SleepData[id=" + id + ", type=" + sleep_type + ", time=" + sleep_time_stamp + "]";
	}
}
