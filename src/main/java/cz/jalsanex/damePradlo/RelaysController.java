/*
 * Switches named USB relays by starting a bash process that runs usbrelay with NAME=1 (on) or
 * NAME=0 (off). Every method returns as soon as the process is started, without waiting for it to
 * finish. A process that cannot be started is logged, not thrown. The named helpers tie fixed
 * relay names to temperature, time-pulse and start-button LED actions.
 */
package cz.jalsanex.damePradlo;

import java.io.IOException;

public class RelaysController {

	// the relay name is passed as a positional shell argument, never spliced into the script
	public void enableRelay(String name) {
		final String[] command = {"/bin/bash", "-c", "usbrelay \"$1\"=1", "bash", name};
		try {
			final ProcessBuilder pb = new ProcessBuilder(command);
			pb.start();
		} catch (IOException e) {
			ExceptionHandler.logException(e);
		}
	}

	public void disableRelay(String name) {
		final String[] command = {"/bin/bash", "-c", "usbrelay \"$1\"=0", "bash", name};
		try {
			final ProcessBuilder pb = new ProcessBuilder(command);
			pb.start();
		} catch (IOException e) {
			ExceptionHandler.logException(e);
		}
	}

	public void triggerRelayOnce(String name) {
		triggerRelayOnce(name, 0.2);
	}

	/**
	 * Interval is in seconds and reaches sleep as text, so 1.5 becomes "1.5". The off step runs
	 * only if the on and sleep steps succeed, because they are chained with &&.
	 */
	public void triggerRelayOnce(String name, double interval) {
		final String[] command = {"/bin/bash", "-c", "usbrelay \"$1\"=1 && sleep \"$2\" && usbrelay \"$1\"=0", "bash", name, String.valueOf(interval)};
		try {
			final ProcessBuilder pb = new ProcessBuilder(command);
			pb.start();
		} catch (IOException e) {
			ExceptionHandler.logException(e);
		}
	}

	public void setHighTemperature() {
		triggerRelayOnce("H-M_1");
	}

	public void setMediumTemperature() {
		triggerRelayOnce("H-M_2");
	}

	public void setLowTemperature() {
		triggerRelayOnce("L-P_1");
	}

	public void addTimePulseOnce() {
		triggerRelayOnce("L-P_2");
	}

	/**
	 * Pulses are spaced by this loop's 750 ms sleep, not by process completion. That gap exceeds
	 * the default 0.2 s pulse, so pulses do not overlap. A count of zero or less sends none.
	 */
	public void addTimePulseTimes(int times) {
		for (int i = 0; i < times; i++) {
			addTimePulseOnce();
			try {
				Thread.sleep(750);
			} catch (InterruptedException e) {
				// An interrupt cancels the pulses still to come and stays set for the caller.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public void enableSmallWasherStartButtonLED() { enableRelay("M-V_1"); }
	public void enableLargeWasherStartButtonLED() { enableRelay("M-V_2"); }

	public void disableSmallWasherStartButtonLED() { disableRelay("M-V_1"); }
	public void disableLargeWasherStartButtonLED() { disableRelay("M-V_2"); }

	public void blinkSmallWasherOnce() { triggerRelayOnce("M-V_1", 1.5); }
	public void blinkLargeWasherOnce() { triggerRelayOnce("M-V_2", 1.5); }

}
