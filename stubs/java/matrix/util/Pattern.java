// Stand-in for the host platform's name pattern: names joined with commas.
package matrix.util;

public class Pattern {
	private String pattern;

	public Pattern(String first) {
		pattern = first;
	}

	public void addPattern(String more) {
		pattern = pattern + "," + more;
	}

	public String getPattern() {
		return pattern;
	}
}
