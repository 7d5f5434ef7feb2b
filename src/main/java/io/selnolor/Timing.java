/*
 * Accumulates elapsed milliseconds over any number of start and stop pairs, with start holding 0
 * while the timing is stopped.
 */
package io.selnolor;

public class Timing
{
	private String type;
	private String name;

	private long start = 0L;
	private float total = 0f;

	public Timing(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	public void start()
	{
		// A second start while running is ignored, so the first start time is kept.
		if (start != 0)
			return;

		start = now();
	}

	public void stop()
	{
		if (start == 0)
			return;

		// For example, a start at 5,000,000 ns and a stop at 7,500,000 ns add 2.5 ms to the total.
		total += (now() - start) / 1000000f;
		start = 0L;
	}

	protected long now()
	{
		return System.nanoTime();
	}

	public boolean isRunning()
	{
		return start != 0;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	public float getTotal()
	{
		return total;
	}

	@Override
	public String toString()
	{
		return String.format("%s %s %f ms", type, name, total);
	}

}
