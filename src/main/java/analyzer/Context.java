/*
 * Collects the lexemes that the sub-segmenters find: each one appends through addLexeme, and
 * IKSegmentation then sorts and reads the shared list.
 */
package analyzer;

import analyzer.solr.Lexeme;

import java.util.ArrayList;
import java.util.List;

/**
 * 分词算法上下文, 收集各子分词器在输入里找到的词元.
 */
public class Context {
	/** 找到的词元, 顺序按子分词器和位置先后, 由分词器排序. */
	public final List<Lexeme> lexemes = new ArrayList<>();

	/** 加入 input 里从 begin 起长 length 的词元. */
	public void addLexeme(char[] input, int begin, int length) {
		lexemes.add(new Lexeme(input, begin, length));
	}
}
