package io.selnolor;

import io.selnolor.channel.ChannelListener;
import io.selnolor.channel.Message;
import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A manager of Timing instances.
 *
 * This class manages the particular Timing instances taken during a single
 * reporting window. It aggregates the data reported by each Timing,
 * {@link #sendingReport(java.util.Map) reporting it} to selnolor.io
 *
 * To nest and named timing, use {@link #start(String, String)}:
 *
 * <pre><code>
 * Timing timed = TimingManager.getDefault().start("request", "total");
 * // Do something
 * timed.stop()
 * </pre></code>
 *
 */
public class TimingManager implements ChannelListener {
	/**
	 * Represents the aggregated for a particular type and name pair
	 *
	 */
	public static class TimingAggregate {
		private int count = 0;
		private float total = 0;

		public int getCount() {
			return count;
		}
		@JsonProperty("total_duration")
		public float getTotal() {
			return total;
		}

		@Override
		public String toString() {
			// Float division, so a count of 0 gives NaN instead of throwing; 12.5 ms over 5
			// timings prints 2.5 ms avg.
			return String.format("%f ms / %d = %f ms avg", total, count, total / count);
		}
	}

	/**
	 * Represents the root aggregate.
	 *
	 */
	public static class TimingAggregates {
		private Map<String, Map<String, TimingAggregate>> aggregatesByType;

		public TimingAggregates() {
			aggregatesByType = new HashMap<String, Map<String, TimingAggregate>>();
		}

		public Map<String, Map<String, TimingAggregate>> getAggregatesByType() {
			return aggregatesByType;
		}

		/**
		 * Lookup also creates: an unknown type is stored with an empty name map, so it then shows
		 * up in getAggregatesByType.
		 */
		public Map<String, TimingAggregate> getAggregatesByName(String type) {
		    Map<String, TimingAggregate> aggregatesByName = aggregatesByType.get(type);
		    if (aggregatesByName == null) {
		    	aggregatesByName = new HashMap<String, TimingAggregate>();
		    	aggregatesByType.put(type, aggregatesByName);
		    }
		    return aggregatesByName;
		}

		/**
		 * Same create-on-miss rule; a new aggregate starts at count 0 and total 0 until
		 * aggregate() records into it.
		 */
		public TimingAggregate getAggregate(String type, String name) {
		    Map<String, TimingAggregate> aggregatesByName = getAggregatesByName(type);
		    TimingAggregate aggregate = aggregatesByName.get(name);
		    if (aggregate == null) {
		    	aggregate = new TimingAggregate();
		    	aggregatesByName.put(name, aggregate);
		    }
		    return aggregate;
		}

		/**
		 * Each call is one sample: calls with 3.0 and 4.5 give count 2, total 7.5. A null total
		 * fails on unboxing.
		 */
		public void aggregate(String type, String name, Float total) {
		    TimingAggregate aggregate = getAggregate(type, name);
		    aggregate.count++;
		    aggregate.total += total;
		}

		@Override
		public String toString() {
			// Type "request" gets no header and one "Total request time" line per name, without
			// the count; other types list each name with total and count. Line order follows
			// HashMap iteration and varies.
			String pieces = "\nTimings for request (in ms):\n";

			for (Map.Entry<String, Map<String, TimingAggregate>> entry: aggregatesByType.entrySet()) {
				String type = entry.getKey();
				Map<String, TimingAggregate> aggregatesByName = entry.getValue();

				if (!"request".equals(type)) {
					pieces += "\tType: " + type + "\n";
				}
				for (Map.Entry<String, TimingAggregate> subentry: aggregatesByName.entrySet()) {
					String name = subentry.getKey();
					TimingAggregate aggregate = subentry.getValue();

					if ("request".equals(type)) {
						pieces += "\tTotal request time: " + String.format("%.6f", aggregate.getTotal()) + "\n";
					} else {
						pieces += "\t\t" + name + ": " + String.format("%.6f", aggregate.getTotal()) + " (" + aggregate.getCount() + ")\n";
					}
				}
			}

			return pieces;
		}
	}

	private static final Logger logger = Logger.getLogger(TimingManager.class.getName());
	private static final TimingManager defaultInstance = new TimingManager();

	public static TimingManager getDefault() {
		return defaultInstance;
	}

	// Timings being measured. Use a queue to keep a linear ordering.
	private Queue<Timing> timings;
	/**
	 * Concurrent queue, so start() may add from many threads while aggregate() drains.
	 */
	public TimingManager() {
		this.timings = new ConcurrentLinkedQueue<Timing>();
	}

	/**
	 * Start a new Timing for the given type and name.
	 *
	 * This will add the timing to the queue aggregated in the next report
	 * (i.e. for the current request). Calling {@link Timing#stop()} is
	 * up to the user.
	 *
	 * @param type   the type
	 * @param name   the name of this particular instance or nil
	 *
	 * @return the new, started Timing instance
	 */
	public Timing start(String type, String name) {
		Timing timing = new Timing(type, name);
		this.timings.add(timing);
		// Every timing is also queued on the default instance, so the default report covers all
		// managers; the check keeps the default from queuing a timing twice.
		if (this != defaultInstance) {
			defaultInstance.timings.add(timing);
		}
		timing.start();
		return timing;
	}

	public Collection<Timing> getTimings() {
		return timings;
	}

	@Override
	public void sendingReport(Map<String, Object> reportData) {
		// Drains the queue, so each report holds only timings stopped since the previous drain.
		TimingAggregates aggregates = aggregate();
		Map<String, Map<String, TimingAggregate>> aggregatesByType = aggregates.getAggregatesByType();
		reportData.put("timings", aggregatesByType);
		logger.log(Level.FINE, "Aggregated timings: {0}", aggregatesByType);
	}

	@Override
	public void messageReceived(Message message) {
	}

	// Drain the queued timings into aggregates by type and name
	public TimingAggregates aggregate() {
		TimingAggregates aggregates = new TimingAggregates();

		Timing timing;
		List<Timing> running = new ArrayList<Timing>();
		// Stops when poll finds the queue empty; timings added during the drain may land in this
		// report or the next. Timings still running are queued again, for a report after they stop.
		while ((timing = this.timings.poll()) != null) {
			if (timing.isRunning()) {
				running.add(timing);
			} else {
				aggregates.aggregate(timing.getType(), timing.getName(), timing.getTotal());
			}
		}
		this.timings.addAll(running);

		return aggregates;
	}
}
