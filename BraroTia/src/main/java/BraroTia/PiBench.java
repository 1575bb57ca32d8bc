/*
 * Builds the benchmark menu and the CPU/Memory progress screen, then starts FibonacciBenchmark,
 * plus FibonacciPrinter when the block size is 2048000. count is read and written only through the
 * synchronized accessors, so every thread that advances or reads it sees the latest value.
 */
package BraroTia;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

// CPU/Memory benchmark: the benchmark menu, and the Fibonacci threads with their shared counter and progress gauge
public class PiBench extends FPC {

	static Gauge gauge = new Gauge("Progress", false, 10, 0);
	private static int count = 0;
	private static int mark = 0;

	static synchronized int getCount() {
		return count;
	}

	static synchronized void setCount(int value) {
		count = value;
	}

	static synchronized void advance() {
		count++;
	}

	// progress step 0..10
	static int currentValue() {
		// Divides by a tenth of the block; e.g. with testBlockSize 16000, a count of 8000 gives
		// 8000 / 1600 = 5.
		return getCount() / (testBlockSize / 10);
	}

	static void setMark(int value) {
		mark = value;
	}

	static String getLabel() {
		return "**************\nCalculated ";
	}

	// benchmark menu
	static void presentaPiBench() {
		int formSize = benchForm.size();
		for (int x = 0; x < formSize; x++) {
			benchForm.delete(0);
		}
		showForm(benchForm);
		StringItem benchItem = new StringItem("\n", "Choose a benchmark from the menu:\n" +
				"- 16k ... 1M digit: CPU/Memory benchmark\n" +
				"- 2M multi thread: CPU/Memory benchmark on two threads\n" +
				"- RMS speedometer: storage speed\n" +
				"- Max memory alloc: heap available\n" +
				"- 3Dimension: 3D graphics benchmark");
		benchItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		benchItem.setLayout(Item.LAYOUT_LEFT);
		benchForm.append(benchItem);
		display.setCurrent(benchForm);
	}

	// runs the benchmark of testBlockSize numbers; FibonacciBenchmark shows the result on completedForm
	static void startPiBench() {
		// completedForm is emptied now, before the benchmark thread writes its result there.
		int formSize = completedForm.size();
		for (int x = 0; x < formSize; x++) {
			completedForm.delete(0);
		}
		formSize = cpuLoadForm.size();
		for (int x = 0; x < formSize; x++) {
			cpuLoadForm.delete(0);
		}
		showForm(cpuLoadForm);
		StringItem loadItem = new StringItem("\n", "Calculating " + testBlockSize + " Fibonacci numbers...\n");
		loadItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		loadItem.setLayout(Item.LAYOUT_LEFT);
		cpuLoadForm.append(loadItem);
		gauge.setValue(0);
		cpuLoadForm.append(gauge);
		// Reset before the thread starts so currentValue begins at 0.
		setCount(0);
		new FibonacciBenchmark().start();
		if (testBlockSize == 2048000) {
			new FibonacciPrinter().start();
		}
	}
}
