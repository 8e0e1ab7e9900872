/*
 * Immutable value holding a guide's title, summary, step list and highlight number, with
 * field-by-field equality.
 */
package unnamed;

import java.util.List;

public final class Guide
{
	public final String title;
	public final String summary;
	public final List steps;
	public final int highlight;
	
	public Guide(String title, String summary, List steps, int highlight) {
		this.title = title;
		this.summary = summary;
		this.steps = steps;
		this.highlight = highlight;
	}
	
	/**
	 * All four fields must match; title, summary and steps are dereferenced, so a null in any of
	 * them throws NullPointerException.
	 */
	@Override
	public final boolean equals(final Object o) {
		if (this != o) {
			if (o instanceof Guide) {
				final Guide guide = (Guide)o;
				if (this.title.equals(guide.title) && this.summary.equals(guide.summary) && this.steps.equals(guide.steps)) {
					if (this.highlight == guide.highlight) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Expands to ((title*31 + summary)*31 + steps)*31 + highlight, over the same fields that
	 * equals compares.
	 */
	@Override
	public final int hashCode() {
		return Integer.hashCode(this.highlight) + (this.steps.hashCode() + (this.summary.hashCode() + this.title.hashCode() * 31) * 31) * 31;
	}
	
	@Override
	public final String toString() {
		return "Guide(title=" + this.title + ", summary=" + this.summary + ", steps=" + this.steps + ", highlight=" + this.highlight + ")";
	}
}
