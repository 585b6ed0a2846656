package app.itag.tracking;

/**
 * A stored step-count record.
 */
public final class StepRecord
{
	/**
	 * Start of the recording.
	 */
	public long startTime;

	/**
	 * End of the recording.
	 */
	public long endTime;

	/**
	 * Row id of the record in the step log.
	 */
	public long rowId;

	/**
	 * Number of steps counted.
	 */
	public long steps;
}
