/*
 * Holds one word's start and length in the input, plus its text copied out when the lexeme is
 * built.
 */
package analyzer.solr;

/**
 * 词元: 输入里的一个词, 记下起始位置和长度.
 */
public class Lexeme {
	final int begin, length;
	private final String text;

	public Lexeme(char[] input, int begin, int length) {
		this.begin = begin;
		this.length = length;
		this.text = new String(input, begin, length);
	}

	public String getLexemeText() {
		return text;
	}
}
