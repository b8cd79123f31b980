/*
 * Draws values per month as grouped bars or as connected lines in one Swing component. Each call
 * of paintComponent recomputes everything from the three fields set in the constructor. It finds a
 * scale that always includes zero and rounds it to even steps through niceStep, then paints the
 * grid with amounts, the zero line, the month labels, the series and the legend, in that order.
 * Each series' values are read by month position, so each values array needs at least as many
 * entries as there are months.
 */
package lish.frontend.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.NumberFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleToIntFunction;

import javax.swing.JComponent;
import javax.swing.UIManager;

import org.minimalj.frontend.Frontend;

/**
 * Values per month as bars side by side or as lines, with a legend above and the amounts on the
 * left. Shown as the content of a page in the Swing frontend.
 */
class MonthChart extends JComponent implements Frontend.IContent {
	private static final long serialVersionUID = 1L;

	private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("MM.yy");
	/**
	 * Pixel margins around the plot area; TICKS is the number of steps the amount range is divided
	 * into before niceStep rounds the step.
	 */
	private static final int LEFT = 80, RIGHT = 10, TOP = 26, BOTTOM = 22, TICKS = 4;

	/**
	 * values[m] belongs to months.get(m); the colour is used for both the bars or line and the
	 * legend swatch.
	 */
	record Series(String name, Color color, double[] values) {
	}

	private final List<YearMonth> months;
	private final List<Series> series;
	private final boolean bars;

	MonthChart(List<YearMonth> months, List<Series> series, boolean bars) {
		this.months = months;
		this.series = series;
		this.bars = bars;
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
	}

	/**
	 * The last count months, the current one last.
	 */
	static List<YearMonth> lastMonths(int count) {
		List<YearMonth> months = new ArrayList<>(count);
		// Counting down from count - 1 puts the oldest month first; for count 3 in March this
		// gives January, February, March.
		for (int i = count - 1; i >= 0; i--) {
			months.add(YearMonth.now().minusMonths(i));
		}
		return months;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy of the Graphics takes the hint, font and stroke changes, so they never reach the
		// caller's Graphics; it is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// a little smaller than the labels, so twelve months fit below a dash
		g2.setFont(getFont().deriveFont(getFont().getSize2D() * 0.85f));
		FontMetrics fm = g2.getFontMetrics();
		Color foreground = getForeground();

		// The zero line is always inside the scale, so bars start from it.
		double min = 0, max = 0;
		for (Series s : series) {
			for (double v : s.values()) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		// Round steps (1, 2 or 5 times a power of ten) for the amounts on the left.
		double step = niceStep((max - min) / TICKS);
		// For values from -30 to 170 the raw step is 200 / 4 = 50, niceStep gives 50, min becomes
		// -50 and max 200, so there are 5 ticks.
		min = Math.floor(min / step) * step;
		// With all values zero the step is 1, and this keeps max at min + step, so the range and
		// the scale below are never zero.
		max = Math.max(Math.ceil(max / step) * step, min + step);
		int ticks = (int) Math.round((max - min) / step);
		int width = getWidth() - LEFT - RIGHT;
		int height = getHeight() - TOP - BOTTOM;
		double scale = height / (max - min);
		double maxValue = max;
		// Maps an amount to a pixel row, higher amounts further up; maxValue is an effectively
		// final copy for the lambda.
		DoubleToIntFunction y = v -> TOP + (int) Math.round((maxValue - v) * scale);

		NumberFormat amountFormat = NumberFormat.getIntegerInstance();
		for (int i = 0; i <= ticks; i++) {
			double v = min + step * i;
			int yv = y.applyAsInt(v);
			// Alpha 40 makes the grid line a faint version of the text colour.
			g2.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 40));
			g2.drawLine(LEFT, yv, LEFT + width, yv);
			g2.setColor(foreground);
			String amount = amountFormat.format(v);
			// The amount is right-aligned 6 px left of the plot and roughly centred on its grid
			// line.
			g2.drawString(amount, LEFT - 6 - fm.stringWidth(amount), yv + fm.getAscent() / 2);
		}
		// The zero line is drawn at full colour over the faint grid.
		g2.drawLine(LEFT, y.applyAsInt(0), LEFT + width, y.applyAsInt(0));

		double slot = (double) width / months.size();
		for (int m = 0; m < months.size(); m++) {
			String month = months.get(m).format(MONTH_FORMAT);
			g2.drawString(month, (int) (LEFT + slot * m + (slot - fm.stringWidth(month)) / 2), getHeight() - 6);
		}

		g2.setStroke(new BasicStroke(2f));
		for (int s = 0; s < series.size(); s++) {
			Series serie = series.get(s);
			g2.setColor(serie.color());
			// Bars fill 80% of a month's slot, leaving 10% on each side, split among the series;
			// with a slot of 50 and two series each bar is 20 wide and the second starts 25 into
			// the slot.
			double barWidth = slot * 0.8 / series.size();
			for (int m = 0; m < months.size(); m++) {
				double v = serie.values()[m];
				if (bars) {
					int x = (int) (LEFT + slot * m + slot * 0.1 + barWidth * s);
					// A bar runs from the zero line to the value, so negative values hang below
					// zero and the height is never negative; its width is at least 1 px.
					int top = y.applyAsInt(Math.max(v, 0));
					g2.fillRect(x, top, Math.max((int) barWidth - 1, 1), y.applyAsInt(Math.min(v, 0)) - top);
				} else if (m > 0) {
					int x = (int) (LEFT + slot * m + slot / 2);
					g2.drawLine((int) (x - slot), y.applyAsInt(serie.values()[m - 1]), x, y.applyAsInt(v));
				}
			}
		}

		// Legend entries run left to right in the top margin, each advanced by its swatch, gap,
		// name width and 16 px.
		int x = LEFT;
		for (Series s : series) {
			g2.setColor(s.color());
			g2.fillRect(x, 8, 10, 10);
			g2.setColor(foreground);
			g2.drawString(s.name(), x + 14, 8 + fm.getAscent() - 2);
			x += 14 + fm.stringWidth(s.name()) + 16;
		}
		g2.dispose();
	}

	/**
	 * Returns the smallest of 1, 2, 5 or 10 times a power of ten that is at least rawStep: 0.3
	 * gives 0.5 and 70 gives 100.
	 */
	private static double niceStep(double rawStep) {
		if (rawStep <= 0) {
			return 1;
		}
		double magnitude = Math.pow(10, Math.floor(Math.log10(rawStep)));
		for (double factor : new double[] { 1, 2, 5 }) {
			if (factor * magnitude >= rawStep) {
				return factor * magnitude;
			}
		}
		return 10 * magnitude;
	}
}
